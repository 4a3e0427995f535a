/*
 * Tests the word list screen of a base. That covers opening it from the base list, row content,
 * prefix search, sorting that persists, the comparator, and adding, editing and deleting words
 * through dialogs and the action mode. Setup adds a "Words" base with three words. open() points
 * currentDb at that base before starting the screen. Search filtering finishes only after work
 * posted back to the main looper, so search() polls with TestHelp.idleUntil before asserting.
 */
package tk.dalretix.vocabulary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import tk.dalretix.vocabulary.sql_services.DbOpenHelper;

@RunWith(RobolectricTestRunner.class)
public class WordBaseActivityTest {

    private DbOpenHelper db;

    @Before
    public void makeBase() {
        db = TestHelp.newBase("Words");
        // give up has type 3, a transcription and two translations. The others have type 1 and no
        // transcription, so row content and type sorting can be told apart.
        db.insertNewWord(3, "give up", "ɡɪv ʌp", TestHelp.translations("сдаваться", "бросать"));
        db.insertNewWord(1, "cat", "", TestHelp.translations("кошка"));
        db.insertNewWord(1, "apple", "", TestHelp.translations("яблоко"));
    }

    @Test
    public void baseOpenedFromListShowsItsWords() {
        SelectBaseActivity select = Robolectric.setupActivity(SelectBaseActivity.class);
        ListView bases = select.findViewById(R.id.dbListView);
        // Position 2 is "Words", after the two seeded bases.
        bases.performItemClick(null, 2, 2);
        Intent intent = shadowOf(select).getNextStartedActivity();
        WordBaseActivity activity = Robolectric.buildActivity(WordBaseActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.wordsListView);

        // The default order is alphabetical, so give up comes last.
        assertEquals(Arrays.asList("apple", "cat", "give up"), TestHelp.items(list));
        View row = list.getAdapter().getView(2, null, list);
        // Type 3 is shown as "глагол". The date is today's, the transcription is wrapped in bars
        // and the translations are joined with ", ".
        assertEquals("глагол", text(row, R.id.item_Type));
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date()), text(row, R.id.item_Date));
        assertEquals("|ɡɪv ʌp|", text(row, R.id.item_transcription));
        assertEquals("сдаваться, бросать", text(row, R.id.item_translate));
    }

    @Test
    public void searchFiltersByPrefixOfAnyPartIgnoringCase() {
        ListView list = open().findViewById(R.id.wordsListView);
        search(list, "gi", "give up");
        // "UP" matches the second part of "give up", so the match is on the prefix of any word
        // part, regardless of case.
        search(list, "UP", "give up");
        search(list, "ca", "cat");
        search(list, "x");
        search(list, "", "apple", "cat", "give up");

        search(list, "ca", "cat");
        WordsArrayAdapter adapter = (WordsArrayAdapter) list.getAdapter();
        // Removing from the filtered view also removes cat from the full list: once the filter is
        // cleared, only apple and give up remain.
        adapter.remove(adapter.getItem(0));
        assertEquals(Collections.emptyList(), TestHelp.items(list));
        search(list, "", "apple", "give up");
        adapter.clear();
        assertEquals(Collections.emptyList(), TestHelp.items(list));
    }

    @Test
    public void chosenSortSurvivesReopening() {
        WordBaseActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.sort_desc);
        assertEquals(Arrays.asList("give up", "cat", "apple"), TestHelp.items(activity.findViewById(R.id.wordsListView)));
        // Type order is chosen while the direction stays descending, so on reopening give up (type
        // 3) comes before cat and apple (type 1).
        shadowOf(activity).clickMenuItem(R.id.sort_type);
        activity.finish();
        assertEquals(Arrays.asList("give up", "cat", "apple"), TestHelp.items(open().findViewById(R.id.wordsListView)));
    }

    @Test
    public void comparatorOrdersEachWayInBothDirections() {
        // The fields differ from one another in name, type and date, so each order gives a
        // distinct result. For dates, 100 < 200 < 300 gives b, c, a ascending.
        Word a = new Word(1, 2, "Apple", "", 300);
        Word b = new Word(2, 0, "banana", "", 100);
        Word c = new Word(3, 1, "cherry", "", 200);
        assertEquals(Arrays.asList(a, b, c), sorted(ComparatorWords.ORDER_WORD, ComparatorWords.DIR_ASC, c, a, b));
        assertEquals(Arrays.asList(c, b, a), sorted(ComparatorWords.ORDER_WORD, ComparatorWords.DIR_DESC, a, c, b));
        assertEquals(Arrays.asList(b, c, a), sorted(ComparatorWords.ORDER_DATE, ComparatorWords.DIR_ASC, a, b, c));
        assertEquals(Arrays.asList(a, c, b), sorted(ComparatorWords.ORDER_DATE, ComparatorWords.DIR_DESC, b, a, c));
        assertEquals(Arrays.asList(b, c, a), sorted(ComparatorWords.ORDER_TYPE, ComparatorWords.DIR_ASC, a, c, b));
        assertEquals(Arrays.asList(a, c, b), sorted(ComparatorWords.ORDER_TYPE, ComparatorWords.DIR_DESC, c, b, a));
    }

    @Test
    public void addsEditsAndDeletesWords() {
        WordBaseActivity activity = open();
        ListView list = activity.findViewById(R.id.wordsListView);

        shadowOf(activity).clickMenuItem(R.id.action_add_word);
        // Saving a blank dialog must not add a word; the count stays at 3.
        save(latestDialog());
        assertEquals(3, db.getAllWords().size());

        shadowOf(activity).clickMenuItem(R.id.action_add_word);
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.dialogWord)).setText("run");
        ((Spinner) dialog.findViewById(R.id.typeSpinner)).setSelection(3);
        addTranslation(dialog, "бежать");
        addTranslation(dialog, "управлять");
        save(dialog);
        assertEquals(Arrays.asList("apple", "cat", "give up", "run"), TestHelp.items(list));
        assertEquals(Arrays.asList("бежать", "управлять"), db.getTranslations("run"));

        list.performItemClick(null, 3, 3);
        dialog = latestDialog();
        assertEquals("run", ((EditText) dialog.findViewById(R.id.dialogWord)).getText().toString());
        ((EditText) dialog.findViewById(R.id.dialogWord)).setText("runner");
        ((Spinner) dialog.findViewById(R.id.typeSpinner)).setSelection(1);
        ListView translations = dialog.findViewById(R.id.dialogTranslations);
        // Clicking a translation in the dialog removes it, so бежать is dropped and управлять is
        // kept.
        translations.performItemClick(null, 0, 0);
        addTranslation(dialog, "бегун");
        save(dialog);
        Word edited = db.getWord("runner");
        assertEquals(1, edited.getTypeId());
        assertEquals(Arrays.asList("управлять", "бегун"), edited.getTranslationStrings());
        // After the rename, looking up "run" gives a word with empty text instead of the old
        // entry.
        assertEquals("", db.getWord("run").getWord());

        // Kept so its translations can be checked once it is deleted.
        Word cat = db.getAllWords().get(1);
        assertEquals("cat", cat.getWord());
        shadowOf(activity).clickMenuItem(R.id.sort_desc);
        search(list, "ca", "cat");
        search(list, "", "runner", "give up", "cat", "apple");
        // In descending order the list is runner, give up, cat, apple, so positions 0 and 2 delete
        // runner and cat.
        TestHelp.clickAction(list, R.id.delete_word_item, 0, 2);
        assertEquals(Arrays.asList("give up", "apple"), TestHelp.items(list));
        assertEquals(2, db.getAllWords().size());
        // Deleting a word also removes its translations.
        assertEquals(Collections.emptyList(), db.getTranslations(cat.getId()));
    }

    private WordBaseActivity open() {
        // The word screen opens the base named by currentDb, so it must be set before setup.
        SelectBaseActivity.currentDb = db.getDatabaseName();
        return Robolectric.setupActivity(WordBaseActivity.class);
    }

    private static void search(ListView list, String text, String... expected) {
        ((EditText) ((View) list.getParent()).findViewById(R.id.searchWord)).setText(text);
        // The filter result arrives through the main looper from other work, so the list is polled
        // until it matches or five seconds pass, then asserted.
        TestHelp.idleUntil(() -> TestHelp.items(list).equals(Arrays.asList(expected)));
        assertEquals(Arrays.asList(expected), TestHelp.items(list));
    }

    private static List<Word> sorted(int order, int dir, Word... words) {
        List<Word> list = new ArrayList<>(Arrays.asList(words));
        Collections.sort(list, new ComparatorWords(order, dir));
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void addTranslation(AlertDialog dialog, String translation) {
        ((EditText) dialog.findViewById(R.id.dialogNewTranslation)).setText(translation);
        dialog.findViewById(R.id.addTranslationButton).performClick();
    }

    /**
     * The positive button saves, and idling runs the list refresh it posts.
     */
    private static void save(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
