/*
 * Tests the add-word dialog's online translation and transcription buttons against a ServiceStub
 * that runs once for the whole class. Before each test the word screen opens on the "initdb" base
 * and its add-word dialog is captured. lookUp types a word, presses a button, and drains the
 * paused executor and then the main looper, so the lookup's answer reaches the dialog before the
 * assertions run.
 */
package tk.dalretix.vocabulary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import stub.ServiceStub;

@RunWith(RobolectricTestRunner.class)
public class OnlineLookupTest {

    /**
     * Static so one stub serves every test; it is started in startServices and stopped in
     * stopServices.
     */
    private static ServiceStub services;
    private final PausedExecutorService executor = new PausedExecutorService();
    private AlertDialog dialog;

    @BeforeClass
    public static void startServices() throws Exception {
        services = new ServiceStub();
    }

    @AfterClass
    public static void stopServices() {
        services.stop();
    }

    @Before
    public void openWordDialog() {
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // Set before the activity starts because the word screen opens the base named by
        // currentDb.
        SelectBaseActivity.currentDb = "initdb";
        WordBaseActivity activity = Robolectric.setupActivity(WordBaseActivity.class);
        shadowOf(activity).clickMenuItem(R.id.action_add_word);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void translationFillsListAndType() {
        lookUp("give up", R.id.translateButton);
        assertEquals(Arrays.asList("сдаваться", "бросать"), TestHelp.items(dialog.findViewById(R.id.dialogTranslations)));
        // Besides filling the list, a found translation moves the type spinner, here to position
        // 3.
        assertEquals(3, ((Spinner) dialog.findViewById(R.id.typeSpinner)).getSelectedItemPosition());

        lookUp("qwzx", R.id.translateButton);
        assertEquals("Перевод не найден", ShadowToast.getTextOfLatestToast());
        // A failed lookup shows a toast and keeps the two translations already in the list.
        assertEquals(2, ((ListView) dialog.findViewById(R.id.dialogTranslations)).getCount());

        lookUp("", R.id.translateButton);
        // Two toasts in total: none for "give up", one for "qwzx" and one for the empty word.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void transcriptionFillsField() {
        EditText transcription = dialog.findViewById(R.id.dialogTranscription);
        lookUp("qwzx", R.id.transcriptionButton);
        // A failed transcription lookup shows one toast and leaves the field empty.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("", transcription.getText().toString());

        lookUp("give up", R.id.transcriptionButton);
        assertEquals("ɡɪv ʌp", transcription.getText().toString());
    }

    private void lookUp(String word, int button) {
        ((EditText) dialog.findViewById(R.id.dialogWord)).setText(word);
        dialog.findViewById(button).performClick();
        // Background lookup first, then the main looper, so the posted result is applied to the
        // dialog.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
