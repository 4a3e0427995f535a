/*
 * Shows the words of the base named by SelectBaseActivity.currentDb. The search field filters the
 * list, the options menu adds a word and picks the sort order kept in the default preferences, a
 * tap on a row edits its word, and a multi-select action bar deletes words. Adding and editing
 * share one dialog that can also fetch translations and a transcription online.
 */
package tk.dalretix.vocabulary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import tk.dalretix.vocabulary.sql_services.DbOpenHelper;
import tk.dalretix.vocabulary.task_manager.TranslationTask;

public class WordBaseActivity extends Activity {

    /**
     * Opened once on the base named by SelectBaseActivity.currentDb. Every read and write on this
     * screen goes through it.
     */
    private DbOpenHelper dbOpenHelper;
    /**
     * Replaced on every loadWords call. The listeners read this field each time, so they always
     * reach the current adapter.
     */
    private WordsArrayAdapter adapter;
    private ListView wordsListView;
    private EditText searchEdit;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsActivity.reloadTheme(getApplicationContext(), this);
        setContentView(R.layout.activity_word_base);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        dbOpenHelper = new DbOpenHelper(this, SelectBaseActivity.currentDb);
        searchEdit = (EditText) findViewById(R.id.searchWord);
        wordsListView = (ListView) findViewById(R.id.wordsListView);
        // Needs both searchEdit and wordsListView, so it runs only after both are found.
        loadWords();

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters whichever adapter is current. A newer adapter made by loadWords is
                // filtered inside loadWords instead.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        wordsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem reads the filtered list, so the position matches the row the user sees.
                showWordDialog(adapter.getItem(position));
            }
        });

        // Selections are kept in the adapter, as on the base list.
        wordsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        wordsListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The title shows the number of checked rows as the list view counts them.
                mode.setTitle(String.valueOf(wordsListView.getCheckedItemCount()));
                // Mirrors the list's checked state into the adapter. Each check-state change flips
                // that one position once.
                adapter.toggleSelection(position);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() != R.id.delete_word_item) {
                    return false;
                }
                // The keys are positions in the list as currently shown, which may be filtered.
                // Only true entries are stored.
                SparseBooleanArray selected = adapter.getSelectedIds();
                for (int i = 0; i < selected.size(); i++) {
                    // The adapter isn't changed inside the loop, so each position still points at
                    // the row that was selected. Words are deleted by their text.
                    dbOpenHelper.deleteWord(adapter.getItem(selected.keyAt(i)).getWord());
                }
                // The list is read again: after a filter pass, the adapter's remove would keep
                // removed words on screen.
                loadWords();
                // Finishing the mode calls onDestroyActionMode, which clears the adapter's
                // selection.
                mode.finish();
                return true;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.menu_words_delete, menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                adapter.removeSelection();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returns false because the menu is not changed after it is created.
                return false;
            }
        });
    }

    // Reads the base again, sorted by the saved choice and filtered by the search text.
    private void loadWords() {
        // Builds a new adapter from the database. This drops any filter state, which the check
        // below puts back.
        adapter = new WordsArrayAdapter(this, R.layout.words_layout, dbOpenHelper.getAllWords());
        sortWords();
        wordsListView.setAdapter(adapter);
        // Reapplies the typed search, so after a reload the list stays filtered.
        if (searchEdit.length() > 0) {
            adapter.getFilter().filter(searchEdit.getText());
        }
    }

    // Sorts by the order and direction kept in the default preferences.
    private void sortWords() {
        // Falls back to ORDER_WORD and DIR_ASC when nothing is stored. Both values go to the
        // adapter's sort.
        adapter.sort(prefs.getInt(PrefConst.SORT_WORD_TYPE, ComparatorWords.ORDER_WORD),
                prefs.getInt(PrefConst.SORT_WORD_DIR, ComparatorWords.DIR_ASC));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_word_base, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An editor is made for every menu choice, but only the sort items write to it and commit.
        SharedPreferences.Editor edit = prefs.edit();
        switch (item.getItemId()) {
            case R.id.action_add_word:
                // Returns before the commit: adding a word opens the dialog and changes no
                // preference.
                showWordDialog(null);
                return true;
            case R.id.sort_word:
                // Order and direction are stored under separate keys, so picking one keeps the
                // other.
                edit.putInt(PrefConst.SORT_WORD_TYPE, ComparatorWords.ORDER_WORD);
                break;
            case R.id.sort_date:
                edit.putInt(PrefConst.SORT_WORD_TYPE, ComparatorWords.ORDER_DATE);
                break;
            case R.id.sort_type:
                edit.putInt(PrefConst.SORT_WORD_TYPE, ComparatorWords.ORDER_TYPE);
                break;
            case R.id.sort_asc:
                edit.putInt(PrefConst.SORT_WORD_DIR, ComparatorWords.DIR_ASC);
                break;
            case R.id.sort_desc:
                edit.putInt(PrefConst.SORT_WORD_DIR, ComparatorWords.DIR_DESC);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Commits before sorting, so sortWords reads the value just chosen.
        edit.commit();
        // Sorts the current adapter in place; the words aren't read again from the base.
        sortWords();
        return true;
    }

    /**
     * Opens the word dialog: empty for a new word (word == null), filled for an edit. Saving an
     * empty word does nothing.
     */
    private void showWordDialog(final Word word) {
        // Inflated with no parent, because the AlertDialog hosts the view.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.word_dialog, null);
        final EditText wordEdit = (EditText) dialogView.findViewById(R.id.dialogWord);
        final EditText transcriptionEdit = (EditText) dialogView.findViewById(R.id.dialogTranscription);
        final EditText newTranslationEdit = (EditText) dialogView.findViewById(R.id.dialogNewTranslation);
        final Spinner typeSpinner = (Spinner) dialogView.findViewById(R.id.typeSpinner);
        ListView translationsView = (ListView) dialogView.findViewById(R.id.dialogTranslations);

        // Spinner positions are the type ids, as TranslationTask expects.
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, dbOpenHelper.getTypeNames());
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);

        // Backing list of translationAdapter. The adapter's add and remove change it, and the OK
        // handler reads it to build the saved translations.
        final List<String> translationStrings = new ArrayList<>();
        if (word != null) {
            wordEdit.setText(word.getWord());
            transcriptionEdit.setText(word.getTranscription());
            typeSpinner.setSelection(word.getTypeId());
            // For an edit, the translations come from the database by the word's id.
            translationStrings.addAll(dbOpenHelper.getTranslations(word.getId()));
        }
        final ArrayAdapter<String> translationAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, translationStrings);
        translationsView.setAdapter(translationAdapter);
        // A tap on a translation removes it.
        translationsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // remove drops the first equal string, so with two equal translations the first
                // one goes.
                translationAdapter.remove(translationStrings.get(position));
            }
        });

        dialogView.findViewById(R.id.addTranslationButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field adds nothing.
                if (newTranslationEdit.length() > 0) {
                    translationAdapter.add(newTranslationEdit.getText().toString());
                    // Clears the field for the next translation.
                    newTranslationEdit.setText("");
                }
            }
        });
        dialogView.findViewById(R.id.translateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Given the list, its adapter and the type spinner, so results can fill the
                // translations and set the type. It runs on the word as typed, even an empty one.
                new TranslationTask(WordBaseActivity.this, translationStrings, translationAdapter,
                        typeSpinner).execute(wordEdit.getText().toString());
            }
        });
        dialogView.findViewById(R.id.transcriptionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = wordEdit.getText().toString();
                // The word text goes both to the constructor and to execute.
                new TranscriptionTask(WordBaseActivity.this, text, transcriptionEdit).execute(text);
            }
        });

        new AlertDialog.Builder(this)
                .setView(dialogView)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String text = wordEdit.getText().toString();
                        // An empty word closes the dialog without saving anything.
                        if (text.isEmpty()) {
                            return;
                        }
                        List<Translation> translations = new ArrayList<>();
                        for (String translation : translationStrings) {
                            translations.add(new Translation(translation));
                        }
                        // The spinner position is saved as the type id.
                        int type = typeSpinner.getSelectedItemPosition();
                        String transcription = transcriptionEdit.getText().toString();
                        if (word == null) {
                            dbOpenHelper.insertNewWord(type, text, transcription, translations);
                        } else {
                            // Finds the row by the old text, word.getWord(), so a rename works.
                            // Editing "cat" to "cats" updates the row stored as "cat".
                            dbOpenHelper.updateWord(type, word.getWord(), text, transcription, translations);
                        }
                        // Reloads so the saved word appears in the sorted, filtered list.
                        loadWords();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
