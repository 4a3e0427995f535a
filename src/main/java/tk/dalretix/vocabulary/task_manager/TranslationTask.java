/*
 * Fetches machine translations for one English word on a background thread and puts them into a
 * translation list and a type spinner. doInBackground builds a query URL and downloads the first
 * line of the reply. It then uses regular expressions to pull out a word-type string and the
 * candidate translations, and maps the type string to an id in the database named by
 * SelectBaseActivity.currentDb. onPostExecute either shows a not-found toast or refills the shared
 * list, refreshes the adapter and selects the type.
 */
package tk.dalretix.vocabulary.task_manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tk.dalretix.vocabulary.SelectBaseActivity;
import tk.dalretix.vocabulary.Translation;
import tk.dalretix.vocabulary.Word;
import tk.dalretix.vocabulary.sql_services.DbOpenHelper;

public class TranslationTask extends AsyncTask<String, Void, Word> {

    private Context mContext;
    private ArrayAdapter<String> translationAdapter;
    private ListView translationListView;
    private List<String> translationStrings;
    private Spinner typeSpinner;
    private SharedPreferences prefs;

    /**
     * translationStrings is refilled in place and only the adapter is notified, so it is expected
     * to be the list that the adapter shows.
     */
    public TranslationTask(Context context, List<String> translationStrings, ArrayAdapter<String> adapter, Spinner typeSpinner) {
        this.mContext = context;
        this.translationAdapter = adapter;
        this.translationStrings = translationStrings;
        this.typeSpinner = typeSpinner;
        prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
    }

    public String downloadUrl(String request) {
        String result = "";
        try {
            URL url = new URL(request);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Only the first line of the response is returned; an empty body or any error gives "".
            urlConnection.getInputStream();
            urlConnection.getResponseCode();
            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String line = br.readLine();
            if (line != null) {
                result = line;
            }
            br.close();
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        }

        return result;
    }

    @Override
    protected Word doInBackground(String... params) {
        // Only params[0] is used; it is URL-encoded and appended as the query term.
        String url = "http://translate.google.com/translate_a/t?client=t&hl=en&sl=en&tl=ru&ie=UTF-8&oe=UTF-8&multires=1&oc=1&otf=2&ssel=0&tsel=0&sc=1&q=" + URLEncoder.encode(params[0]);
        int typeId = 0;
        String content = "";
        List<Translation> translationListArray = new ArrayList<Translation>();
        try {
            content = downloadUrl(url);
        } catch (Exception e) {
            //Нет возможности выводить toast из рабочего процесса Не удалось связаться с сервером перевода
        }
        // Group 1 is the first quoted string after the opening triple-bracketed block; with no
        // match or an empty reply the type id stays 0.
        Pattern typePattern = Pattern.compile("\\[\\[\\[[^\\]]+\\]\\],\\[\\[\"([^\"]+)\"");
        Matcher m = typePattern.matcher(content);
        DbOpenHelper dbOpenHelper = new DbOpenHelper(mContext, SelectBaseActivity.currentDb);
        if (m.find()) {
            typeId = dbOpenHelper.getTypeIdbyGtype(m.group(1));
        }
        // Each match holds a quoted candidate translation, then a bracketed list and a numeric
        // score; only the quoted text in group 1 is kept.
        Pattern tranPattern = Pattern.compile("\\[\"([^\"]+)\",\\[[a-z,\"]+\\][^]],([0-9].[0-9e-]+)\\]");
        m = tranPattern.matcher(content);
        int c = 0;
        // Up to count_max_google_translation matches are taken, 5 by default; with none found the
        // list stays empty, so the "not found" toast is shown.
        while (m.find() && c < prefs.getInt("count_max_google_translation", 5)) {
            translationListArray.add(new Translation(c, m.group(1)));
            c++;
        }
        return new Word(typeId, translationListArray);
    }

    @Override
    protected void onPostExecute(Word result) {
        if (result.getTranslation().isEmpty())
            Toast.makeText(mContext, "Перевод не найден", Toast.LENGTH_LONG).show();
        else {
            translationStrings.clear();
            translationStrings.addAll(result.getTranslationStrings());
            translationAdapter.notifyDataSetChanged();
            // The type id is used directly as the spinner position.
            typeSpinner.setSelection(result.getTypeId());
        }
    }

}
