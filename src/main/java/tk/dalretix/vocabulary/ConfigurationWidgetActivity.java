/*
 * Configuration screen for a card widget: the user picks a word base, a card count (1 to 100) and
 * a refresh period. These are saved in the "Widgets_values" preferences under keys made of "w"
 * plus the widget id. The screen then builds the widget's word table, draws the widget once and
 * schedules a repeating broadcast to CardWidgetProvider. onCreate fills the spinner from basesList
 * and sets up the picker. saveWidgetSettings reads the spinner, picker and radio group and commits
 * the preferences before initWidgetDb reads them back.
 */
package tk.dalretix.vocabulary;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tk.dalretix.vocabulary.sql_services.DbBaseslistOpenHelper;
import tk.dalretix.vocabulary.sql_services.DbOpenHelper;
import tk.dalretix.vocabulary.sql_services.DbResultsOpenHelper;

/**
 * The configuration screen for the {@link CardWidgetProvider CardWidgetProvider} AppWidget.
 */
public class ConfigurationWidgetActivity extends Activity {

    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent carries no extras; every preference key
     * and the alarm's request code are built from this value.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private DbBaseslistOpenHelper dbBaseslistOpenHelper;
    private static final String TAG = "Widget";
    private static final String BASES_LIST = "bases_list";
    /**
     * Displayed base names; spinner positions index straight into this list, so it must keep the
     * order the adapter was built with.
     */
    private List<String> basesList = new ArrayList<>();
    private NumberPicker numberPicker;
    private Spinner spinner;


    public ConfigurationWidgetActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration_widget);
        // Set first so that leaving the screen any way other than through saveWidgetSettings
        // reports a cancelled configuration to the widget host.
        setResult(RESULT_CANCELED);
        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        dbBaseslistOpenHelper = new DbBaseslistOpenHelper(this);

        // Initialize
        if (savedInstanceState != null) {
            // Restore information from bundle
            basesList = savedInstanceState.getStringArrayList(BASES_LIST);
        } else {
            // Without a saved bundle the names are read from the bases-list database; getName
            // later maps the chosen one to a database name.
            basesList = dbBaseslistOpenHelper.getAllBases();
        }

        spinner = (Spinner) findViewById(R.id.spinner);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, basesList);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);

        numberPicker = (NumberPicker) findViewById(R.id.numberPicker);
        // The count may be 1 to 100 and starts at 20; it is only the requested maximum, and
        // initWidgetDb may store a smaller real count.
        numberPicker.setMaxValue(100);
        numberPicker.setMinValue(1);
        numberPicker.setValue(20);


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Kept so that onCreate restores the same spinner entries after the screen is recreated.
        outState.putStringArrayList(BASES_LIST, new ArrayList<>(basesList));
        super.onSaveInstanceState(outState);
    }

    /**
     * Создает таблицу виджета, если ее нет и в случае необходимости обновляет количество слов.
     * @param context
     * @param mAppWidgetId id виджета
     * @param prefs Sharedpreferences с параметрами виджета
     */
    public void initWidgetDb(Context context, int mAppWidgetId, SharedPreferences prefs) {
        // Reads the base and card count back from prefs, so the caller must commit them first; for
        // widget 7 the keys are "w7base" and "w7countCards".
        DbResultsOpenHelper dbResults = new DbResultsOpenHelper(context);
        String currentDb = prefs.getString("w" + mAppWidgetId + "base", "");
        int initCountCards = prefs.getInt("w" + mAppWidgetId + "countCards", 0);
        DbOpenHelper dbWord = new DbOpenHelper(context, currentDb);
        List<Integer> wordsIds;            // Строим массив id слов

        // Work happens only once per widget: if the table already exists or no base is stored,
        // nothing is rebuilt and the stored count is left unchanged.
        if (!currentDb.isEmpty() && !dbWord.existsWidgetTable(mAppWidgetId)) { // если таблица еще не создана

            // Words that already have result records are taken first.
            wordsIds = dbResults.getWordsIdsForWidget(initCountCards);  // проверяем на записи с результатами

            // A short list is topped up from the base itself: asking for 20 and getting 12 from
            // results requests 8 more from the word database.
            if (wordsIds.size() < initCountCards) {                             // если нашли меньше, чем нужно, то
                wordsIds.addAll(dbWord.getWordsIdsForWidget(initCountCards - wordsIds.size())); // достаем слова из базы
            }

            if (wordsIds.size() != 0) {                                     // если нашли слова и для оображения
                // Shuffled so result-backed words and topped-up words are mixed in the widget
                // table.
                Collections.shuffle(wordsIds);                              // перемешиваем список
                dbWord.createWidgetTable(mAppWidgetId, wordsIds);     // создаем таблицу для отображения
            } else {
                Toast.makeText(context, "\u041d\u0435\u0442 \u0441\u043b\u043e\u0432 \u0434\u043b\u044f \u043e\u0442\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u044f.", Toast.LENGTH_LONG).show();
            }

            //записываем фактическое количество карт
            SharedPreferences.Editor edit = prefs.edit();
            // Overwrites the requested count with the real one, e.g. 20 becomes 15 if only 15
            // words were found, or 0 when none were.
            edit.putInt("w" + mAppWidgetId + "countCards", wordsIds.size());
            edit.commit();
        }
        // Both helpers are closed on every path, including when no table was built.
        dbWord.close();
        dbResults.close();
    }


    /**
     * Останавливает конфигурационную активность, сообщает диспетчеру, что требуется инициализация,
     * Создает и запускает таймер для данного виджета
     * @param view
     */
    public void saveWidgetSettings(View view) {
        // Period choices in seconds, from 30 seconds up to 24 hours, indexed by the checked radio
        // button's position.
        int[] periodVariants = {30, 60, 5*60, 10*60, 30*60, 60*60, 3*60*60, 6*60*60, 12*60*60, 24*60*60};

        String humBaseName = basesList.get(spinner.getSelectedItemPosition());
        // The spinner position selects a displayed name, which getName turns into the database
        // name stored for the widget.
        String base = dbBaseslistOpenHelper.getName(humBaseName);
        RadioGroup rbg= (RadioGroup) findViewById(R.id.radioGroup);
        int radioButtonID = rbg.getCheckedRadioButtonId();
        View radioButton =  rbg.findViewById(radioButtonID);
        // The child index is shifted down by one, so the child at index 1 picks 30 seconds and the
        // child at index 3 picks 5*60 = 300 seconds.
        int idx = rbg.indexOfChild(radioButton) - 1;
        int period = periodVariants[idx];
        int count = numberPicker.getValue();

        //запишем параметры для виджета
        SharedPreferences prefs = getSharedPreferences("Widgets_values", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("w" + mAppWidgetId + "base", base);
        edit.putInt("w" + mAppWidgetId + "period", period);
        edit.putInt("w" + mAppWidgetId + "countCards", count);
        // commit writes synchronously, so initWidgetDb below already sees the new values.
        edit.commit();

        Context context = getBaseContext();

        initWidgetDb(context, mAppWidgetId, prefs);

        //обновляем данные на виджете
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        Intent resultValue = new Intent();
        // Draws the widget once right away, after its word table exists.
        CardWidgetProvider.updateWidget(context, appWidgetManager, mAppWidgetId);

        // RESULT_OK tells the host to keep the widget; an empty intent is enough here.
        setResult(RESULT_OK, resultValue);

        //Создаем объект для генерации событий по времени
        AlarmManager am=(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        //обьект для передачи диспетчеру события, в нашем случае это приведет к запуску CardWidgetProvider.onReceive
        Intent next = new Intent(context.getApplicationContext(), CardWidgetProvider.class);
        next.setAction(CardWidgetProvider.WIDGET_UPDATE_NEXT);
        // The widget id travels as the WIDGETID extra and is also the request code below, so each
        // widget gets its own PendingIntent, and FLAG_UPDATE_CURRENT replaces the extras of an
        // existing one. The alarm fires at once and then every period*1000 ms, e.g. 300 s gives
        // 300000 ms. RTC does not wake a sleeping device.
        next.putExtra("WIDGETID", mAppWidgetId);

        //метод для передачи события next на обработку в CardWidgetProvider.onReceive (параметр цель)
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), mAppWidgetId, next, PendingIntent.FLAG_UPDATE_CURRENT);

        //запускаем таймер и сообщаем диспетчеру цель pi
        am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), period*1000, pi);

        // Finishing hands the RESULT_OK set above back to the host.
        finish();
    }

}
