/*
 * Lists the user's word bases and is the hub for managing them. Tapping a base opens it in
 * WordBaseActivity. The options menu adds a base through a dialog or starts ExplorerActivity to
 * pick a file to import. A multi-select action bar deletes bases or asks ExplorerActivity for an
 * export target. Import and export run as Task objects through AsyncTaskManager, whose completion
 * callback reloads basesList into the adapter; running tasks survive configuration changes, and
 * the list survives through the saved instance state.
 */
package tk.dalretix.vocabulary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import tk.dalretix.vocabulary.sql_services.DbBaseslistOpenHelper;
import tk.dalretix.vocabulary.task_manager.AsyncTaskManager;
import tk.dalretix.vocabulary.task_manager.OnTaskCompleteListener;
import tk.dalretix.vocabulary.task_manager.Task;

public class SelectBaseActivity extends Activity implements OnTaskCompleteListener {

    /**
     * Displayed base names in the same order as the adapter, so a list position maps to the right
     * name.
     */
    public ArrayList<String> basesList = new ArrayList<>();
    private DbBaseslistOpenHelper dbBaseslistOpenHelper;
    public static final String BASES_LIST = "bases_list";
    /**
     * Request codes told apart in onActivityResult; REQUEST_CODE_SQLITE copies raw database files
     * instead of running a Task.
     */
    public static final int REQUEST_CODE_IMPORT = 1;
    public static final int REQUEST_CODE_EXPORT = 2;
    public static final int REQUEST_CODE_SQLITE = 3;
    private AsyncTaskManager mAsyncTaskManager;
    private ListView dbListView;
    private BasesArrayAdapter dbAdapter;
    /**
     * Database name of the base opened last, set by openBase just before WordBaseActivity starts;
     * being static, it is shared by all instances rather than sent as an intent extra.
     */
    public static String currentDb;

    @Override
    public Object onRetainNonConfigurationInstance() {
        // сохранение задач менеджера при смене конфигурации
        return mAsyncTaskManager.retainTask();
    }
    @Override
    public void onTaskComplete(Task task) {
        // будет вызываться из обсерверов, в которые регистрируемся в тасках.
        // basesList is the adapter's own list, so it is refilled in place and stays in step.
        dbAdapter.clear();
        dbAdapter.addAll(dbBaseslistOpenHelper.getAllBases());
        dbAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saved so onCreate can restore the list without querying the database again.
        savedInstanceState.putStringArrayList(BASES_LIST, basesList);
        super.onSaveInstanceState(savedInstanceState);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsActivity.reloadTheme(getApplicationContext(), this);
        setContentView(R.layout.activity_select_base);

        dbBaseslistOpenHelper = new DbBaseslistOpenHelper(this);
        // Initialize
        if (savedInstanceState != null) {
            // Restore information from bundle
            basesList = savedInstanceState.getStringArrayList(BASES_LIST);
        } else {
            basesList = dbBaseslistOpenHelper.getAllBases();
        }

        // Создаем менеджер задач.
        // this присваиваем в качестве слушателя, которому таск вызовет событие.
        // getLastNonConfigurationInstance получает последний
        // non-config instance, который раньше мы сохранили.
        mAsyncTaskManager = new AsyncTaskManager(this, this);
        // Reattaches tasks kept by onRetainNonConfigurationInstance; the manager must exist with
        // this activity as listener first, so a task that ends after a rotation reports here.
        mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());

        dbListView = (ListView) findViewById(R.id.dbListView);
        dbAdapter = new BasesArrayAdapter(this, R.layout.bases_layout, basesList);

        dbListView.setAdapter(dbAdapter);
        dbListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openBase( basesList.get(position));
            }
        });

        // Multiple-choice modal mode starts the contextual action bar on a long press; selections
        // are tracked in the adapter by toggleSelection and cleared in onDestroyActionMode.
        dbListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        dbListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position,
                                                  long id, boolean checked) {
                // Here you can do something when items are selected/de-selected,
                // such as update the title in the CAB
                final int checkedCount = dbListView.getCheckedItemCount();
                mode.setTitle(checkedCount + " \u0412\u044b\u0434\u0435\u043b\u0435\u043d\u043e");
                dbAdapter.toggleSelection(position);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Respond to clicks on the actions in the CAB
                SparseBooleanArray selected;
                selected = dbAdapter.getSelectedIds();
                String selecteditem;
                ArrayList<String> bases_names = new ArrayList<String>();
                switch (item.getItemId()) {
                    case R.id.delete_base_item:
                        // Walks the selected positions from highest to lowest, so removing an item
                        // from the adapter does not shift the positions still to be read.
                        for (int i = (selected.size() - 1); i >= 0; i--) {
                            if (selected.valueAt(i)) {
                                selecteditem = dbAdapter.getItem(selected.keyAt(i));
                                // Remove selected items following the ids
                                // обнуляем стринг со списком баз в sharedpreferences
                                SharedPreferences prefAp = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                                SharedPreferences.Editor prefsEd = prefAp.edit();
                                // Every deleted base also resets the "list_of_bases" entry of the
                                // default preferences to an empty string.
                                prefsEd.putString("list_of_bases", "");
                                prefsEd.commit();
                                prefsEd.clear();

                                // The base is removed from storage first and then from the
                                // adapter.
                                dbBaseslistOpenHelper.deleteBase(selecteditem);
                                dbAdapter.remove(selecteditem);
                            }
                        }
                        mode.finish(); // Action picked, so close the CAB
                        return true;
                    case R.id.sqlite_base_item:
                    case R.id.export_base_item:
                        Intent intent = new Intent(getBaseContext(), ExplorerActivity.class);
                        // Type 2 asks ExplorerActivity for an export target, type 3 for a folder
                        // to copy the database files to; the chosen names travel along as
                        // bases_names and come back in the result.
                        boolean export = item.getItemId() == R.id.export_base_item;
                        intent.putExtra("type", export ? 2 : 3);

                        for (int i = (selected.size() - 1); i >= 0; i--) {
                            if (selected.valueAt(i)) {
                                selecteditem = dbAdapter.getItem(selected.keyAt(i));
                                bases_names.add(selecteditem);
                            }
                        }
                        intent.putStringArrayListExtra("bases_names", bases_names);
                        startActivityForResult(intent, export ? REQUEST_CODE_EXPORT : REQUEST_CODE_SQLITE);
                        mode.finish(); // Action picked, so close the CAB
                        return true;
                    default:
                        break;
                }
                return false;
            }
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Inflate the menu for the CAB
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_bases_delete_export, menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                dbAdapter.removeSelection();
            }
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Here you can perform updates to the CAB due to
                // an invalidate() request
                return false;
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An import result yields a file path and a base name, which are handed to an import Task.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_IMPORT) {
            // ExplorerActivity вернул файл. Вызываем таск на загрузку в БД.
            String fileAbsolutePath = data.getStringExtra("fileAbsolutePath");
            String base_name = data.getStringExtra("base_name");
            mAsyncTaskManager.setupTask(new Task(this,
                    Task.ACTION_IMPORT, fileAbsolutePath, base_name));
            dbAdapter.notifyDataSetChanged();
        }

        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_EXPORT) {
            String exportPath = data.getStringExtra("export");
            ArrayList<String> bases_names = data.getStringArrayListExtra("bases_names");
            for (int i = 0; i < bases_names.size(); i++) {
                final String name = dbBaseslistOpenHelper.getName(bases_names.get(i));
                // One export Task per exported base, each given the target path, the database name
                // from getName and the displayed name.
                mAsyncTaskManager.setupTask(new Task(this, Task.ACTION_EXPORT,
                        exportPath, name, bases_names.get(i)));
            }
        }

        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_SQLITE) {
            String exportPath = data.getStringExtra("sqlite");
            ArrayList<String> bases_names = data.getStringArrayListExtra("bases_names");
            for (int i = 0; i < bases_names.size(); i++) {
                final String name = dbBaseslistOpenHelper.getName(bases_names.get(i));
                // Copies each selected base's database file straight into the chosen folder on the
                // UI thread, without a Task.
                toSQlite(exportPath, name, bases_names.get(i));
            }
        }
    }

    /**
     * Copies the database file named by name from the app's databases folder to a file named by
     * base in path. It does this with a FileChannel transfer of the source's full size. On
     * IOException the stack trace is printed and a toast tells of the failure.
     */
    private void toSQlite(String path, String name, String base) {
        String currentDBPath;
        // From API 17 the data folder comes from ApplicationInfo; earlier versions build it from
        // the package name.
        if (Build.VERSION.SDK_INT >= 17) {
            currentDBPath = getApplicationInfo().dataDir + "/databases/";
        } else {
            currentDBPath = "/data/data/" + getPackageName() + "/databases/";
        }
        final File currentDB = new File(currentDBPath, name);
        File backupDB = new File(path, base);

        try {
            final FileChannel src = new FileInputStream(currentDB).getChannel();
            final FileChannel dst = new FileOutputStream(backupDB).getChannel();
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();
            Toast.makeText(this, "DB Exported!", Toast.LENGTH_LONG).show();
        } catch (IOException e) {

            e.printStackTrace();
            Toast.makeText(this, "DB export failed!", Toast.LENGTH_LONG).show();

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_select_base, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch(item.getItemId()) {
            case R.id.action_add_base:
                addDb();
                break;
            case R.id.action_import_base:
                intent = new Intent(this, ExplorerActivity.class);
                // Type 1 asks ExplorerActivity to pick a file to import; the answer arrives in
                // onActivityResult under REQUEST_CODE_IMPORT.
                intent.putExtra("type", 1);
                startActivityForResult(intent, REQUEST_CODE_IMPORT);
                break;
            default:
                break;
        }
        // The superclass is called for every item, including the two handled here.
        return super.onOptionsItemSelected(item);
    }

    private void openBase(String dbName) {
        Intent intent = new Intent(this.getBaseContext(), WordBaseActivity.class);
        // Maps the displayed name to its database name and stores it in currentDb before the
        // activity starts.
        currentDb = dbBaseslistOpenHelper.getName(dbName);
        startActivity(intent);
    }

    private void addDb() {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.base_add_dialog, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set base_add_dialog.xml to alertdialog builder
        alertDialogBuilder.setView(promptsView);

        final EditText userInput = (EditText) promptsView
                .findViewById(R.id.baseAddDialogUserInput);

        // setCancelable(false) keeps the dialog open on back press or outside taps, so only OK or
        // Cancel close it.
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Empty input closes the dialog with no effect. If addBase
                                    // accepts the name, the new base joins the list and opens at once. If addBase
                                    // returns false, a toast containing the typed name is shown
                                    // instead.
                                    if (!userInput.getText().toString().isEmpty()) {
                                        if (dbBaseslistOpenHelper.addBase(userInput.getText().toString())) {
                                            dbAdapter.add(userInput.getText().toString());
                                            openBase(userInput.getText().toString());
                                        } else {
                                            Toast.makeText(getBaseContext(),
                                                    "\u0421\u043b\u043e\u0432\u0430\u0440\u044c \u0441 \u0438\u043c\u0435\u043d\u0435\u043c <" + userInput.getText().toString() + "> \u0443\u0436\u0435 \u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u0435\u0442!",
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        )
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }
                );

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }
}
