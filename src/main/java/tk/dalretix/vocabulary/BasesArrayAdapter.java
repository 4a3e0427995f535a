/*
 * Shows the base names in rows of R.layout.bases_layout and keeps the positions selected in the
 * multi-select action mode.
 */
package tk.dalretix.vocabulary;

import android.app.Activity;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;

import java.util.List;

public class BasesArrayAdapter extends ArrayAdapter<String> {

    /**
     * Holds the positions selected in the action mode. A position is stored only while it is true,
     * so size() is the number of selected rows.
     */
    private SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();

    public BasesArrayAdapter(Activity context, int resourceId, List<String> values) {
        super(context, resourceId, values);
    }

    /**
     * Flips one position: a selected one is deleted and an unselected one is put as true. The rows
     * are then redrawn.
     */
    public void toggleSelection(int position) {
        if (mSelectedItemsIds.get(position)) {
            mSelectedItemsIds.delete(position);
        } else {
            mSelectedItemsIds.put(position, true);
        }
        notifyDataSetChanged();
    }

    public void removeSelection() {
        // The array is replaced rather than cleared, so an array taken earlier from getSelectedIds
        // keeps its old entries.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }
}
