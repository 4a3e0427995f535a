/*
 * Tests the base list screen's import, CSV export and database-copy flows end to end under
 * Robolectric. The explorer activity picks files and folders, and its result intent is handed back
 * to the select screen as the answer to the screen's own request. Background work queues on a
 * paused executor, so each test starts an action through the UI and then calls runTasks before
 * checking anything. Setup writes a CSV into the emulated external storage that mixes valid rows
 * with repeated, empty-word and unknown-type rows. Imported bases are compared through dump, which
 * flattens a base's words into one string.
 */
package tk.dalretix.vocabulary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import tk.dalretix.vocabulary.sql_services.DbBaseslistOpenHelper;
import tk.dalretix.vocabulary.sql_services.DbOpenHelper;

@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {

    /**
     * Row layout is word,type,translations split by "|",transcription. The test expects four rows
     * to be dropped or defaulted. "bad,42" is dropped, by the test name because its type is
     * unknown. The second "cat" is dropped as a repeat. ",1,пусто" is dropped for its empty word.
     * "lonely" is kept with type 0, no transcription and no translations.
     */
    private static final String CSV = "cat,1,кошка|кот,kæt\n"
            + "run,3,бежать,rʌn\n"
            + "bad,42,плохой,bæd\n"
            + "cat,2,другой,x\n"
            + "lonely\n"
            + ",1,пусто\n";

    /**
     * AsyncTask work waits here until runAll, so a test can check the progress dialog while an
     * import is still pending.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private SelectBaseActivity select;
    private File storage;

    @Before
    public void setUp() throws Exception {
        // The executor is overridden before any activity exists, so every task the screens start
        // lands in it.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        storage = Environment.getExternalStorageDirectory();
        new File(storage, "in").mkdirs();
        Files.write(new File(storage, "in/animals.csv").toPath(), CSV.getBytes(StandardCharsets.UTF_8));
        select = Robolectric.setupActivity(SelectBaseActivity.class);
    }

    @Test
    public void importsCsvAsBaseSkippingUnknownTypesAndRepeatedOrEmptyWords() {
        // The returned dialog is the import progress dialog, which stays open until the queued
        // task has run.
        ProgressDialog progress = importFile("animals");

        assertTrue(progress.isShowing());
        runTasks();
        assertFalse(progress.isShowing());
        // The imported base is appended after the two seeded bases and is listed under the file
        // name without ".csv".
        assertEquals(Arrays.asList("Начальный", "1700", "animals"), TestHelp.items(select.findViewById(R.id.dbListView)));
        // Expected dump for the CSV above: "lonely 0  []" has a double space because its
        // transcription is empty.
        assertEquals("cat 1 kæt [кошка, кот]; run 3 rʌn [бежать]; lonely 0  []; ", dump("animals"));

        ListView list = select.findViewById(R.id.dbListView);
        // Deleting row 0 moves "animals" to position 1. The click must set currentDb to the base's
        // stored database name, not to "animals" itself.
        TestHelp.clickAction(list, R.id.delete_base_item, 0);
        list.performItemClick(null, 1, 1);
        assertEquals(new DbBaseslistOpenHelper(select).getName("animals"), SelectBaseActivity.currentDb);
    }

    @Test
    public void exportsSelectedBasesAsCsvThatImportsBack() throws Exception {
        importFile("animals");
        runTasks();
        // Adds a type-2 word to "1700" so that both exported files have content.
        new DbOpenHelper(select, "1700").insertNewWord(2, "big", "bɪɡ", TestHelp.translations("большой"));

        // With the list at Начальный, 1700 and animals, positions 1 and 2 select the two
        // non-default bases for export.
        ExplorerActivity explorer = pickFolder(R.id.export_base_item, 2);
        explorer.findViewById(R.id.selectFolderButton).performClick();
        // The explorer's folder result goes back to the select screen as the answer to its pending
        // request, which starts the export.
        shadowOf(select).receiveResult(shadowOf(select).getNextStartedActivity(),
                Activity.RESULT_OK, shadowOf(explorer).getResultIntent());
        runTasks();

        File out = new File(storage, "out");
        // "lonely,0,," shows that an empty translation list and an empty transcription are written
        // as empty fields.
        assertEquals(Arrays.asList("cat,1,кошка|кот,kæt", "run,3,бежать,rʌn", "lonely,0,,"),
                Files.readAllLines(new File(out, "animals.csv").toPath()));
        assertEquals(Arrays.asList("big,2,большой,bɪɡ"), Files.readAllLines(new File(out, "1700.csv").toPath()));

        // Re-importing the exported file under a new name must give the same dump, which proves
        // export and import are inverse.
        Files.copy(new File(out, "animals.csv").toPath(), new File(storage, "in/again.csv").toPath());
        importFile("again");
        runTasks();
        assertEquals(dump("animals"), dump("again"));
    }

    @Test
    public void copiesSelectedBasesDatabaseFiles() throws Exception {
        importFile("animals");
        runTasks();
        // Opens the "1700" base through its helper so that its database file is on disk before the
        // copy reads it.
        new DbOpenHelper(select, "1700").getWordsCount();

        // Type 3 selects the database-copy action. No runTasks follows the result, so the copy is
        // expected to be done once the result is received.
        ExplorerActivity explorer = pickFolder(R.id.sqlite_base_item, 3);
        explorer.findViewById(R.id.selectFolderButton).performClick();
        shadowOf(select).receiveResult(shadowOf(select).getNextStartedActivity(),
                Activity.RESULT_OK, shadowOf(explorer).getResultIntent());

        File out = new File(storage, "out");
        // The copy is named after the base's display name, while its source is the database file
        // under the stored name.
        String animals = new DbBaseslistOpenHelper(select).getName("animals");
        assertArrayEquals(Files.readAllBytes(select.getDatabasePath(animals).toPath()),
                Files.readAllBytes(new File(out, "animals").toPath()));
        assertArrayEquals(Files.readAllBytes(select.getDatabasePath("1700").toPath()),
                Files.readAllBytes(new File(out, "1700").toPath()));
    }

    private void runTasks() {
        executor.runAll();
        // The executor runs first so the background work finishes. Idling the main looper then
        // delivers the result callbacks that close the dialog and refresh the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Imports in/animals.csv or in/again.csv as the named base; returns the progress dialog. */
    private ProgressDialog importFile(String name) {
        shadowOf(select).clickMenuItem(R.id.action_import_base);
        Intent request = shadowOf(select).getNextStartedActivity();
        ExplorerActivity explorer = Robolectric.buildActivity(ExplorerActivity.class, request).setup().get();
        open(explorer, "in");
        open(explorer, name + ".csv");
        // Picking a .csv file opens a confirm dialog, and its positive button finishes the
        // explorer with a result.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The explorer reports the chosen file's name without ".csv" as "base_name", and that
        // becomes the new base's name.
        assertEquals(name, shadowOf(explorer).getResultIntent().getStringExtra("base_name"));
        shadowOf(select).receiveResult(request, Activity.RESULT_OK, shadowOf(explorer).getResultIntent());
        // After the result is received, the newest dialog is the progress dialog opened by the
        // import.
        return (ProgressDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Selects "1700" and "animals" in the action mode, picks the item, opens the folder "out". */
    private ExplorerActivity pickFolder(int itemId, int type) {
        // The folder must exist before the explorer lists the storage root.
        new File(storage, "out").mkdirs();
        TestHelp.clickAction(select.findViewById(R.id.dbListView), itemId, 1, 2);
        Intent request = shadowOf(select).peekNextStartedActivity();
        // The explorer request carries the action as "type": 2 for CSV export and 3 for the
        // database copy.
        assertEquals(type, request.getIntExtra("type", 0));
        ExplorerActivity explorer = Robolectric.buildActivity(ExplorerActivity.class, request).setup().get();
        // Enters "in" and goes back up through "..", which also exercises the parent entry, to
        // reach "out".
        open(explorer, "in");
        open(explorer, "..");
        open(explorer, "out");
        return explorer;
    }

    private static void open(ExplorerActivity explorer, String entry) {
        ListView list = explorer.findViewById(R.id.explorerList);
        list.performItemClick(null, TestHelp.items(list).indexOf(entry), 0);
    }

    private String dump(String base) {
        // A base is found by its display name and opened under its stored database name.
        DbOpenHelper db = new DbOpenHelper(select, new DbBaseslistOpenHelper(select).getName(base));
        StringBuilder text = new StringBuilder();
        // Each word becomes "word type transcription [translations]; ", for example "run 3 rʌn
        // [бежать]; ".
        for (Word word : db.getAllWordsWithTranslation()) {
            text.append(word.getWord()).append(' ').append(word.getTypeId()).append(' ')
                    .append(word.getTranscription()).append(' ').append(word.getTranslationStrings()).append("; ");
        }
        return text.toString();
    }
}
