/*
 * Fetches a phonetic transcription for one word from a web service in the background and puts it
 * into an EditText. downloadUrl posts the word as a form and returns the page as one string.
 * doInBackground cuts the transcription out of that HTML. onPostExecute, on the UI thread, either
 * writes it into the field or shows a toast when nothing was found. Any network failure yields an
 * empty string, which also ends in the toast.
 */
package tk.dalretix.vocabulary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class TranscriptionTask extends AsyncTask<String, String, String> {
    private Spinner typeSpinner;
    private SharedPreferences prefs;
    private EditText mTranscriptionEdit;
    private Context mContext;
    private String mWord;
    private List<String> translationStrings;

    public TranscriptionTask(Context context, String word, EditText transcriptionEdit)
    {
        this.mContext = context;
        this.mTranscriptionEdit = transcriptionEdit;
        this.mWord = word;
    }

    /**
     * Joins lines without their separators, so the whole page becomes a single line; a read error
     * returns whatever was read so far.
     */
    private static String convertStreamToString(InputStream is) {
        // Читаем поток построчно и склеиваем строки без переводов строк
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            is.close();
        } catch (IOException e) {

        }
        return sb.toString();
    }


    /**
     * Posts mWord, the word given to the constructor, as form field intext together with ipa=0 and
     * stress=on, URL-encoded as UTF-8; the argument is not read. Protocol and I/O errors are
     * swallowed and give an empty result.
     */
    public String downloadUrl(String word){
        String result = "";
        InputStream is;
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("http://upodn.com/phon.php");
            httppost.setHeader("Content-type", "application/x-www-form-urlencoded");

            List<NameValuePair> params = new ArrayList<NameValuePair>(3);
            params.add(new BasicNameValuePair("intext", mWord));
            params.add(new BasicNameValuePair("ipa", "0"));
            params.add(new BasicNameValuePair("stress", "on"));
            httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

            HttpResponse response = httpclient.execute(httppost);

            HttpEntity entity = response.getEntity();
            is = entity.getContent();
            result = convertStreamToString(is);
            is.close();
        } catch (ClientProtocolException e) {

        } catch (IOException e) {
        }
        return result;
    }

    @Override
    protected String doInBackground(String... w) {
        String transcription = "";
        String content = downloadUrl(w[0]);

        // Captures text after the first "Black"> marker up to the next closing font tag; the group
        // is reluctant, since the page was joined into one line and may hold more font tags.
        Pattern transcriptionPattern = Pattern.compile("\"Black\">(.+?)</font>");

        Matcher matcher = transcriptionPattern.matcher(content);

        if(matcher.find()) {
            // Trimmed and lower-cased; with no match the empty string is returned.
            transcription = matcher.group(1).trim().toLowerCase();
        }

        return transcription;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result.isEmpty()){
            Toast.makeText(mContext,"\u0422\u0440\u0430\u043d\u0441\u043a\u0440\u0438\u043f\u0446\u0438\u044f \u043d\u0435 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0430", Toast.LENGTH_LONG).show();
        } else {
            // The text may still hold HTML markup or entities, so it is rendered through
            // Html.fromHtml before display.
            mTranscriptionEdit.setText(Html.fromHtml(result));
        }
    }

}
