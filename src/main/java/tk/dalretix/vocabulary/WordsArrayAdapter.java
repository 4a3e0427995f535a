/*
 * Backs a list of vocabulary words, binding each row to a word's text, date, type name and icon,
 * transcription and its translations. Type names are loaded once from a DbOpenHelper at
 * construction, while translations are queried per row each time it is bound. The first filter run
 * snapshots the shown list into originalWordList; later runs filter that snapshot and replace the
 * shown list, and remove and clear then update both lists. Row selection is kept by position in a
 * SparseBooleanArray, and mNotifyOnChange decides whether changes trigger a redraw at once.
 */
package tk.dalretix.vocabulary;

import android.app.Activity;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tk.dalretix.vocabulary.sql_services.DbOpenHelper;

public class WordsArrayAdapter extends ArrayAdapter<Word> {


    /**
     * Created on the first getFilter call and reused afterwards.
     */
    private WordsFilter wordsFilter;
    /**
     * Null until the first filter run; from then on it is the master list that every filter starts
     * from.
     */
    private List<Word> originalWordList;

    private Context mContext;
    /**
     * List currently shown: at first the constructor's list itself, then each filter result in
     * turn.
     */
    private List<Word> words;
    private int layout;
    /**
     * Selected positions; only true entries are kept, so its size is the number of selected rows.
     */
    private SparseBooleanArray mSelectedItemsIds;
    private List<String> typeNames = new ArrayList<>();
    /**
     * When false, edits and sorts skip the redraw; the next notifyDataSetChanged sets it back to
     * true.
     */
    private boolean mNotifyOnChange = true;

    private DbOpenHelper dbOpenHelper;
    private LayoutInflater inflater;

    public WordsArrayAdapter(Activity context, int resourceId,
                              List<Word> values) {
        super(context, resourceId, values);
        // The database is chosen from SelectBaseActivity.currentDb as it stands when the adapter
        // is built.
        dbOpenHelper = new DbOpenHelper(context, SelectBaseActivity.currentDb);
        mContext = context;
        this.words = values;
        // Read once; getView indexes this list by a word's type id, so every type id must be a
        // valid index into it.
        typeNames = dbOpenHelper.getTypeNames();
        this.layout = resourceId;
        mSelectedItemsIds = new SparseBooleanArray();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public Word getItem(int pos) {
        // Reads words rather than the superclass's list, so positions match the filtered rows on
        // screen.
        return words.get(pos);
    }

    @Override
    public void remove(Word object) {
        // Once a filter has run, removals go to the unfiltered master list as well as to the
        // filtered list on screen.
        if (originalWordList != null) {
            // Locks on the context, the same monitor the filter holds while creating and copying
            // originalWordList.
            synchronized (mContext) {
                originalWordList.remove(object);
            }
        }
        words.remove(object);
        if (mNotifyOnChange){
            notifyDataSetChanged();
        }

    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Makes setNotifyOnChange(false) last only until the next notification.
        mNotifyOnChange = true;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        if (convertView == null) {
            rowView = inflater.inflate(layout, parent, false);
        } else {
            rowView = convertView;
        }

        // The holder is cached in the row's tag, so findViewById runs only once per inflated row.
        ViewHolder holder = (ViewHolder) rowView.getTag();
        if (holder == null) {
            holder = new ViewHolder();

            holder.word = (TextView) rowView.findViewById(R.id.item_word);
            holder.type = (TextView) rowView.findViewById(R.id.item_Type);
            holder.date = (TextView) rowView.findViewById(R.id.item_Date);
            holder.transcription = (TextView) rowView.findViewById(R.id.item_transcription);
            holder.translation = (TextView) rowView.findViewById(R.id.item_translate);
            holder.imageTypeWord = (ImageView) rowView.findViewById(R.id.imageTypeWord);

            rowView.setTag(holder);
        }


        // Every field is set on each bind, because a recycled row still shows the previous word's
        // values.
        holder.word.setText(words.get(position).getWord());
        holder.date.setText(words.get(position).getDateFormat());
        holder.type.setText(typeNames.get(words.get(position).getTypeId()));

        String transcription = words.get(position).getTranscription();
        if (transcription != null && !transcription.isEmpty()) {
            // A transcription of abc is shown as |abc|; null or empty shows nothing.
            holder.transcription.setText("|" + transcription + "|");
        } else {
            holder.transcription.setText("");
        }

        // One database query per bound row, repeated whenever the row scrolls back into view.
        List<String> translations = dbOpenHelper.getTranslations(words.get(position).getId());
        String  trString = "";
        for (int i = 0; i < translations.size(); i++) {
            trString += translations.get(i) + ", ";
        }
        if (!trString.isEmpty()) {
            // Drops the trailing separator: cat and kitten build "cat, kitten, ", which becomes
            // "cat, kitten".
            trString = trString.substring(0, trString.length() - 2);
        }
        holder.translation.setText(trString);
        holder.imageTypeWord.setImageResource(new Type(words.get(position).getTypeId()).getTypeIcon());


        return rowView;

    }

    @Override
    public void clear() {
        // Same rule as remove: after filtering, clear empties the master list and the list on
        // screen.
        if (originalWordList != null) {
            synchronized (mContext) {
                originalWordList.clear();
            }
        }
        words.clear();
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }


    @Override
    public void setNotifyOnChange(boolean notifyOnChange) {
        mNotifyOnChange = notifyOnChange;
    }

    public void toggleSelection(int position) {
        // A position with no entry reads as false, so the first toggle selects it.
        selectView(position, !mSelectedItemsIds.get(position));
    }

    public void removeSelection() {
        // Replaces the array, so a reference taken earlier from getSelectedIds keeps the old
        // selection.
        mSelectedItemsIds = new SparseBooleanArray();
        if (mNotifyOnChange){
            notifyDataSetChanged();
        }
    }

    public void selectView(int position, boolean value) {
        if (value) {
            // Deselection deletes the key instead of storing false, keeping getSelectedCount equal
            // to the selected rows.
            mSelectedItemsIds.put(position, value);
        } else {
            mSelectedItemsIds.delete(position);
        }

        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }


    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    @Override
    public int getCount() {
        return words.size();
    }


    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }


    public void sort(final int order,final int dir){
        // Sorts the shown list in place; after a filter this reorders only the filtered copy, not
        // originalWordList.
        Collections.sort(words, new ComparatorWords(order, dir));
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }


    /**
     * Caches a row's child views so binding does not search the layout again.
     */
    class ViewHolder {
        public TextView date;
        public TextView word;
        public TextView transcription;
        public TextView translation;
        public TextView type;
        public ImageView imageTypeWord;

    }


    @Override
    public Filter getFilter() {
        if (wordsFilter == null) {
            wordsFilter = new WordsFilter();
        }
        return wordsFilter;
    }

    private class WordsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The first run copies the current list, so later filters always start from the full
            // set.
            if (originalWordList == null) {
                synchronized (mContext) {
                    // keep the unfiltered list for later filtering
                    originalWordList = new ArrayList<Word>(words);
                }
            }
            if (prefix == null || prefix.length() == 0) {
                synchronized (mContext) {
                    // An empty or null prefix yields a copy of the full list.
                    ArrayList<Word> list = new ArrayList<>(originalWordList);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                // Matching ignores case and tests the whole word, then each space-separated part:
                // with prefix cr, ice cream matches through cream.
                String prefixString = prefix.toString().toLowerCase();
                final List<Word> values = originalWordList;
                final int count = values.size();
                final ArrayList<Word> newValues = new ArrayList<>(count);

                for (int i = 0; i < count; i++) {
                    final Word value = values.get(i);
                    final String valueText = value.getWord().toLowerCase();

                    // First match against the whole, non-splitted value
                    if (valueText.startsWith(prefixString)) {
                        newValues.add(value);
                    } else {
                        final String[] wordParts = valueText.split(" ");
                        final int wordCount = wordParts.length;

                        // Start at index 0, in case valueText starts with space(s)
                        for (int k = 0; k < wordCount; k++) {
                            if (wordParts[k].startsWith(prefixString)) {
                                newValues.add(value);
                                break;
                            }
                        }
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
            words = (List<Word>) results.values;

            // With no matches the list is reported invalid instead of changed.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
