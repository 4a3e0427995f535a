/*
 * Robolectric tests of the card widget, each run against a fresh base named "Three" holding three
 * words and a widget made by the shadow widget manager. Most tests go through configure, which
 * opens ConfigurationWidgetActivity for that widget id, picks a base position, a card count and
 * the fourth period button, and clicks save. Checks read the stored "Widgets_values" keys, the
 * widget table through DbOpenHelper, the scheduled alarm through the shadow AlarmManager, and the
 * text the widget shows through shown. Sending the alarm's PendingIntent and then idling the main
 * looper delivers WIDGET_UPDATE_NEXT to CardWidgetProvider, the same way a real alarm would.
 */
package tk.dalretix.vocabulary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import tk.dalretix.vocabulary.sql_services.DbOpenHelper;
import tk.dalretix.vocabulary.sql_services.DbResultsOpenHelper;

@RunWith(RobolectricTestRunner.class)
public class CardWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    /**
     * The preference file CardWidgetProvider uses for the per-widget keys, such as "w<id>base" and
     * "w<id>card".
     */
    private final SharedPreferences prefs = app.getSharedPreferences("Widgets_values", Context.MODE_PRIVATE);
    private DbOpenHelper db;
    private int widgetId;

    @Before
    public void makeBaseAndWidget() {
        // A new base for each test, so word and card order don't carry over between tests.
        db = TestHelp.newBase("Three");
        db.insertNewWord(1, "cat", "kæt", TestHelp.translations("кошка", "кот"));
        db.insertNewWord(1, "dog", "dɒɡ", TestHelp.translations("собака"));
        db.insertNewWord(2, "red", "red", TestHelp.translations("красный"));
        // This id is part of every preference key and names the widget table.
        widgetId = widgets.createWidget(CardWidgetProvider.class, R.layout.widget_card);
    }

    @Test
    public void configurationStoresSettingsBuildsTableAndSetsAlarm() {
        ConfigurationWidgetActivity activity = configure(2, 20);

        assertEquals(db.getDatabaseName(), prefs.getString("w" + widgetId + "base", ""));
        assertEquals(300, prefs.getInt("w" + widgetId + "period", 0));
        // Only three words exist, so countCards is 3 even though 20 cards were asked for.
        assertEquals(3, prefs.getInt("w" + widgetId + "countCards", 0));
        assertTrue(db.existsWidgetTable(widgetId));
        // After configuring, the widget shows card 1.
        assertEquals(db.getWordByCardId(widgetId, 1).getWord(), shown(R.id.widgetWord));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        // The fourth period button stores 300 seconds, and the alarm repeats every 300000 ms.
        assertEquals(300000, alarm.interval);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void configurationKeepsBasesWhenRecreated() {
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // recreate checks that the spinner's base list survives the activity being rebuilt.
        ConfigurationWidgetActivity activity = Robolectric.buildActivity(ConfigurationWidgetActivity.class, intent)
                .setup().recreate().get();
        Spinner spinner = activity.findViewById(R.id.spinner);
        // Three entries with "Three" at position 2, the position configure uses.
        assertEquals(3, spinner.getCount());
        assertEquals("Three", spinner.getItemAtPosition(2));
    }

    @Test
    public void eachAlarmShowsNextCardWrappingAfterLast() throws Exception {
        configure(2, 20);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Each send is one alarm firing. Idling the main looper lets the broadcast run.
            alarms().peekNextScheduledAlarm().operation.send();
            shadowOf(Looper.getMainLooper()).idle();
            shown.add(shown(R.id.widgetWord));
        }
        List<String> cards = new ArrayList<>();
        for (int card = 1; card <= 3; card++) {
            cards.add(db.getWordByCardId(widgetId, card).getWord());
        }
        // The three cards are different words, so the expected order below can match in only one
        // way.
        assertEquals(3, new HashSet<>(cards).size());
        // Starting from card 1, four firings move 1→2, 2→3, then 3≥3 wraps to 1, then 1→2.
        assertEquals(Arrays.asList(cards.get(1), cards.get(2), cards.get(0), cards.get(1)), shown);
        // The last firing left card 2 on screen, so its transcription is the one shown.
        assertEquals(db.getWordByCardId(widgetId, 2).getTranscription(), shown(R.id.widgetTranscription));
    }

    @Test
    public void wronglyAnsweredWordsComeFirst() {
        DbResultsOpenHelper results = new DbResultsOpenHelper(app);
        long test = results.newTest(2, 1);
        int redId = db.getAllWords().get(2).getId();
        // The word at index 2 gets a wrong answer and the word at index 1 a right one.
        results.newAnswer(test, redId, 0, false, 1, 1);
        results.newAnswer(test, db.getAllWords().get(1).getId(), 0, true, 2, 1);

        // With a count of 1, the single card shown is expected to be the wrongly answered word.
        configure(2, 1);
        assertEquals("red", shown(R.id.widgetWord));
        assertEquals("красный", shown(R.id.widgetTranslation));
    }

    @Test
    public void deletedWidgetDropsTableAlarmAndSettings() {
        configure(2, 20);
        // Sends the delete broadcast straight to a new provider. AppWidgetProvider.onReceive hands
        // the id to onDeleted.
        new CardWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        assertFalse(db.existsWidgetTable(widgetId));
        // The cancel builds the same intent and request code as the scheduled alarm, so the alarm
        // is gone.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertFalse(prefs.contains("w" + widgetId + "base"));
    }

    @Test
    public void baseWithoutWordsGivesEmptyWidget() throws Exception {
        configure(0, 20);
        // A default of -1 shows the key was written as 0 rather than left missing.
        assertEquals(0, prefs.getInt("w" + widgetId + "countCards", -1));
        // With countCards 0, the receiver computes card 1 ≥ 0 and stores 1. updateWidget then
        // draws the layout with no card, so the word view is empty.
        alarms().peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", shown(R.id.widgetWord));
    }

    /** Saves the widget's settings on the configuration screen with the 5-minute period. */
    private ConfigurationWidgetActivity configure(int basePosition, int count) {
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ConfigurationWidgetActivity activity = Robolectric.buildActivity(ConfigurationWidgetActivity.class, intent)
                .setup().get();
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(basePosition);
        ((NumberPicker) activity.findViewById(R.id.numberPicker)).setValue(count);
        ((RadioButton) ((RadioGroup) activity.findViewById(R.id.radioGroup)).getChildAt(3)).setChecked(true);
        activity.findViewById(R.id.saveButton).performClick();
        // Idles the main looper so the save's posted work and broadcasts finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String shown(int id) {
        // Reads the widget's current view as the shadow widget manager last applied it.
        return ((TextView) widgets.getViewFor(widgetId).findViewById(id)).getText().toString();
    }

    private ShadowAlarmManager alarms() {
        // The shadow of the application's AlarmManager, which records set and cancelled alarms.
        return shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
    }
}
