/*
 * Tests the base list screen: the seeded bases, the add-base dialog, opening a base, and deleting
 * several bases through the multi-select action mode. Each test gets a freshly started activity
 * and its list from the instance fields. Database names are checked through
 * DbBaseslistOpenHelper.getName, since a base's stored name differs from the name it is shown
 * under.
 */
package tk.dalretix.vocabulary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tk.dalretix.vocabulary.sql_services.DbBaseslistOpenHelper;

@RunWith(RobolectricTestRunner.class)
public class SelectBaseActivityTest {

    /**
     * JUnit builds a new test object for each test, so every test gets its own activity.
     */
    private final SelectBaseActivity activity = Robolectric.setupActivity(SelectBaseActivity.class);
    private final ListView list = activity.findViewById(R.id.dbListView);

    @Test
    public void listsSeededBases() {
        assertEquals(Arrays.asList("Начальный", "1700"), TestHelp.items(list));
    }

    @Test
    public void addBaseDialogIgnoresEmptyRefusesDuplicateAndOpensNewBase() {
        // An empty name must neither open a screen nor add a base.
        addBase("");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(2, new DbBaseslistOpenHelper(activity).getAllBases().size());

        addBase("1700");
        // A duplicate name is refused with a toast that quotes the name in angle brackets.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("<1700>"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        addBase("Words");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WordBaseActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(new DbBaseslistOpenHelper(activity).getName("Words"), SelectBaseActivity.currentDb);
        // The stored database name is 20 characters long, unlike the display name "Words".
        assertEquals(20, SelectBaseActivity.currentDb.length());
        assertEquals(Arrays.asList("Начальный", "1700", "Words"), TestHelp.items(list));
        // Cleared so the following click is what sets currentDb again.
        SelectBaseActivity.currentDb = null;
        list.performItemClick(null, 2, 2);
        assertEquals(new DbBaseslistOpenHelper(activity).getName("Words"), SelectBaseActivity.currentDb);
    }

    @Test
    public void deletesSelectedBases() {
        new DbBaseslistOpenHelper(activity).addBase("Third");
        // A new activity is needed because "Third" was added through the helper, past the first
        // activity's list.
        SelectBaseActivity fresh = Robolectric.setupActivity(SelectBaseActivity.class);
        ListView freshList = fresh.findViewById(R.id.dbListView);
        // Positions 0 and 2 are Начальный and Third, so only 1700 remains, both on screen and in
        // the bases list.
        TestHelp.clickAction(freshList, R.id.delete_base_item, 0, 2);
        assertEquals(Arrays.asList("1700"), TestHelp.items(freshList));
        assertEquals(Arrays.asList("1700"), new DbBaseslistOpenHelper(activity).getAllBases());
    }

    private void addBase(String name) {
        shadowOf(activity).clickMenuItem(R.id.action_add_base);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.baseAddDialogUserInput)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog's button posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
