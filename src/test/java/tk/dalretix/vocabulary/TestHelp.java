package tk.dalretix.vocabulary;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ActionMode;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import tk.dalretix.vocabulary.sql_services.DbBaseslistOpenHelper;
import tk.dalretix.vocabulary.sql_services.DbOpenHelper;

/** Shared steps of the screen tests. */
final class TestHelp {

    private TestHelp() {
    }

    /** What a list shows, row by row, as text. */
    static List<String> items(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i) instanceof Word ? ((Word) adapter.getItem(i)).getWord()
                    : String.valueOf(adapter.getItem(i)));
        }
        return items;
    }

    /** Selects the rows in the list's multi-select action mode and picks an item of its bar. */
    static void clickAction(ListView list, int itemId, int... positions) {
        for (int position : positions) {
            list.setItemChecked(position, true);
        }
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds a base through the bases list and opens its database. */
    static DbOpenHelper newBase(String name) {
        DbBaseslistOpenHelper bases = new DbBaseslistOpenHelper(RuntimeEnvironment.getApplication());
        bases.addBase(name);
        return new DbOpenHelper(RuntimeEnvironment.getApplication(), bases.getName(name));
    }

    /** Translations for DbOpenHelper.insertNewWord. */
    static List<Translation> translations(String... texts) {
        List<Translation> translations = new ArrayList<>();
        for (String text : texts) {
            translations.add(new Translation(text));
        }
        return translations;
    }

    /** Runs the main looper until done holds, for work another thread posts to it (5 s at most). */
    static void idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
