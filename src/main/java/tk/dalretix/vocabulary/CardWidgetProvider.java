/*
 * The card widget. Each widget shows one card of its word table (word, transcription,
 * translations) from the base its configuration saved in the "Widgets_values" preferences. The
 * alarm set by ConfigurationWidgetActivity sends WIDGET_UPDATE_NEXT with the widget id as
 * "WIDGETID", which steps that widget to its next card, from 1 to its "countCards" and back to 1.
 */
package tk.dalretix.vocabulary;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.RemoteViews;

import tk.dalretix.vocabulary.sql_services.DbOpenHelper;

public class CardWidgetProvider extends AppWidgetProvider {

    public static final String WIDGET_UPDATE_NEXT = "tk.dalretix.vocabulary.WIDGET_UPDATE_NEXT";
    private static final String PREFS = "Widgets_values";

    /**
     * Draws the widget's current card; a widget without cards is drawn empty.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_card);
        if (prefs.getInt("w" + widgetId + "countCards", 0) > 0) {
            DbOpenHelper dbWord = new DbOpenHelper(context, prefs.getString("w" + widgetId + "base", ""));
            Word word = dbWord.getWordByCardId(widgetId, prefs.getInt("w" + widgetId + "card", 1));
            dbWord.close();
            views.setTextViewText(R.id.widgetWord, word.getWord());
            views.setTextViewText(R.id.widgetTranscription, word.getTranscription());
            views.setTextViewText(R.id.widgetTranslation, TextUtils.join(", ", word.getTranslationStrings()));
        }
        appWidgetManager.updateAppWidget(widgetId, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (WIDGET_UPDATE_NEXT.equals(intent.getAction())) {
            int widgetId = intent.getIntExtra("WIDGETID", AppWidgetManager.INVALID_APPWIDGET_ID);
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            int card = prefs.getInt("w" + widgetId + "card", 1);
            int next = card >= prefs.getInt("w" + widgetId + "countCards", 0) ? 1 : card + 1;
            prefs.edit().putInt("w" + widgetId + "card", next).commit();
            updateWidget(context, AppWidgetManager.getInstance(context), widgetId);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, widgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int widgetId : appWidgetIds) {
            String base = prefs.getString("w" + widgetId + "base", "");
            if (!base.isEmpty()) {
                DbOpenHelper dbWord = new DbOpenHelper(context, base);
                dbWord.deleteWidgetTable(widgetId);
                dbWord.close();
            }
            // The same intent and request code as the alarm set in ConfigurationWidgetActivity.
            Intent next = new Intent(context.getApplicationContext(), CardWidgetProvider.class);
            next.setAction(WIDGET_UPDATE_NEXT);
            am.cancel(PendingIntent.getBroadcast(context.getApplicationContext(), widgetId, next,
                    PendingIntent.FLAG_UPDATE_CURRENT));
            prefs.edit().remove("w" + widgetId + "base").remove("w" + widgetId + "period")
                    .remove("w" + widgetId + "countCards").remove("w" + widgetId + "card").commit();
        }
    }
}
