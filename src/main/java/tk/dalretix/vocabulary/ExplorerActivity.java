/*
 * A plain file browser starting at external storage; folders open on tap and ".." goes up.
 * Type 1 picks a file to import: a tap on a file asks for the new base's name and returns
 * "fileAbsolutePath" and "base_name". Type 2 (export) and type 3 (database copy) pick the folder
 * shown with a button and return it as "export" or "sqlite", with the "bases_names" they were
 * given. Back returns nothing.
 */
package tk.dalretix.vocabulary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExplorerActivity extends Activity {

    private static final String UP = "..";
    /**
     * Read from the "type" extra, with 1 as the default. Type 1 picks a file; any other type picks
     * a folder.
     */
    private int type;
    /**
     * The folder on screen. openDir sets it, and both row taps and the folder button read it.
     */
    private File currentDir;
    /**
     * Backing list of the adapter: ".." first when the folder has a parent, then the sorted entry
     * names.
     */
    private final List<String> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsActivity.reloadTheme(getApplicationContext(), this);
        setContentView(R.layout.activity_explorer);
        type = getIntent().getIntExtra("type", 1);
        pathView = (TextView) findViewById(R.id.explorerPath);

        View selectFolder = findViewById(R.id.selectFolderButton);
        // The folder button is hidden for type 1, because that mode returns a file.
        selectFolder.setVisibility(type == 1 ? View.GONE : View.VISIBLE);
        selectFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                // Type 2 returns the path under "export". Every other type that shows the button
                // returns it under "sqlite".
                result.putExtra(type == 2 ? "export" : "sqlite", currentDir.getAbsolutePath());
                // The base names the caller sent are passed back unchanged with the chosen folder.
                result.putStringArrayListExtra("bases_names",
                        getIntent().getStringArrayListExtra("bases_names"));
                setResult(RESULT_OK, result);
                finish();
            }
        });

        ListView listView = (ListView) findViewById(R.id.explorerList);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, entries);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String name = entries.get(position);
                // ".." resolves to the parent. That row is listed only when getParentFile is
                // non-null, so file is never null here.
                File file = UP.equals(name) ? currentDir.getParentFile() : new File(currentDir, name);
                if (file.isDirectory()) {
                    openDir(file);
                } else if (type == 1) {
                    askBaseName(file);
                }
            }
        });
        // Runs last, because openDir notifies the adapter and writes to pathView, and both are set
        // up above.
        openDir(Environment.getExternalStorageDirectory());
    }

    private void openDir(File dir) {
        currentDir = dir;
        pathView.setText(dir.getAbsolutePath());
        entries.clear();
        // The root has no parent, so it gets no ".." row and the user can't go above it.
        if (dir.getParentFile() != null) {
            entries.add(UP);
        }
        // list() returns null for a folder that can't be read. The list then shows only "..".
        String[] names = dir.list();
        if (names != null) {
            // Sorts by natural String order, which is case-sensitive: "Zeta" comes before "alpha".
            Arrays.sort(names);
            entries.addAll(Arrays.asList(names));
        }
        adapter.notifyDataSetChanged();
    }

    private void askBaseName(final File file) {
        final EditText nameEdit = new EditText(this);
        String name = file.getName();
        // The suggested name drops only the last extension: "words.backup.txt" gives
        // "words.backup". A name with no dot is kept whole, and ".hidden" gives an empty name.
        nameEdit.setText(name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        new AlertDialog.Builder(this)
                .setView(nameEdit)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent result = new Intent();
                        result.putExtra("fileAbsolutePath", file.getAbsolutePath());
                        // The typed name is returned as it is, even when empty.
                        result.putExtra("base_name", nameEdit.getText().toString());
                        setResult(RESULT_OK, result);
                        finish();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
