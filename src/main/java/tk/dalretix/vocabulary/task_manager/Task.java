/*
 * Runs either a CSV word import or a CSV export on a background thread and reports text progress
 * to an optional IProgressTracker. The constructor used sets the action and its inputs, and
 * doInBackground dispatches on that action to importDic or exportDic. It returns whether the work
 * finished without an I/O error. The last progress message and the final result are kept in
 * fields, so a tracker attached later through setProgressTracker catches up at once. Import reads
 * lines of word, type id, pipe-separated translations and transcription into a newly added base,
 * and export writes the same four fields.
 */
package tk.dalretix.vocabulary.task_manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import tk.dalretix.vocabulary.Translation;
import tk.dalretix.vocabulary.Word;
import tk.dalretix.vocabulary.sql_services.DbBaseslistOpenHelper;
import tk.dalretix.vocabulary.sql_services.DbOpenHelper;

/**
 * Takes no input, publishes String progress messages and yields a Boolean success flag.
 */
public final class Task extends AsyncTask<Void, String, Boolean> {

    public static final int ACTION_IMPORT = 0;
    public static final int ACTION_EXPORT = 1;
    private HttpClient httpclient;
    private HttpPost httppost;
    /**
     * Null until onPostExecute runs; setProgressTracker uses it to tell whether the work has
     * already finished.
     */
    private Boolean mResult;
    private Context mContext;
    private int mAction;
    private String mFileAbsolutePath = "";
    private String mExportDirName = "";
    private String mExportBase = "";
    private String mExportBaseName = "";
    private String mBase_name = "";
    /**
     * Seeded by the constructor and replaced by each onProgressUpdate, so a newly attached tracker
     * sees the latest text.
     */
    private String mProgressMessage;
    private IProgressTracker mProgressTracker;

    /**
     * Import constructor: action must be ACTION_IMPORT for doInBackground to use these arguments;
     * the export fields keep their empty defaults.
     */
    public Task(Context context, int action, String fileAbsolutePath, String base_name) {
        mAction = action;
        mContext = context;
        mFileAbsolutePath = fileAbsolutePath;
        mBase_name = base_name;
        mProgressMessage = "Начинаем импорт...";
    }

    /**
     * Export constructor: action must be ACTION_EXPORT, and exportBaseName becomes the output file
     * name with .csv appended.
     */
    public Task(Context context, int action, String exportDirName, String exportBase,
                String exportBaseName) {
        mAction = action;
        mExportDirName = exportDirName;
        mExportBase = exportBase;
        mExportBaseName = exportBaseName;
        mContext = context;
        mProgressMessage = "Начинаем экспорт...";
    }

    public void setProgressTracker(IProgressTracker progressTracker) {
        mProgressTracker = progressTracker;

        // Replays the cached message and, if the task is already done, the completion, so a
        // tracker set late still gets both.
        if (mProgressTracker != null) {
            mProgressTracker.onProgress(mProgressMessage);
            if (mResult != null) {
                mProgressTracker.onComplete();
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Dropping the tracker on cancel stops any further callbacks from reaching it.
        mProgressTracker = null;
    }

    @Override
    protected void onProgressUpdate(String... values) {
        mProgressMessage = values[0];
        if (mProgressTracker != null) {
            mProgressTracker.onProgress(mProgressMessage);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The result is stored before notifying, so a tracker attached afterwards still gets
        // onComplete through setProgressTracker.
        mResult = result;

        if (mProgressTracker != null) {
            mProgressTracker.onComplete();
        }

        mProgressTracker = null;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean result = false;
        switch (mAction) {
            case ACTION_IMPORT:
                result = importDic(mFileAbsolutePath, mBase_name);
                break;
            case ACTION_EXPORT:
                result = exportDic(mExportDirName, mExportBase, mExportBaseName);
                break;
            // Any other action value does no work and reports false.
            default:
                break;
        }
        return result;
    }

    //*********************Вспомогательный методы************************

    //Проверка подключения к интернету
    private boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isAvailable();
    }

    //Чтение данный из html
    private static String convertStreamToString(InputStream is) {
        // readLine strips line breaks, so the lines are joined with no separator; on a read error,
        // whatever was read so far is returned.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            is.close();
        } catch (IOException ex) {
            //Нет возможности выводить toast из рабочего процесса Ошибка чтения
        }
        return sb.toString();
    }

    //Загружает транскрипцию по API
    private String downloadUrl(String word) {
        String result = "";
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("intext", word));
            nameValuePairs.add(new BasicNameValuePair("ipa", "0"));
            nameValuePairs.add(new BasicNameValuePair("stress", "on"));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();
            result = convertStreamToString(is);
            is.reset();
            is.close();
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
        }
        return result;
    }

    //Чтение файла импорта
    private boolean importDic(String fileAbsolutePath, String base_name) {
        try {
            File myFile = new File(fileAbsolutePath);
            BufferedReader br = new BufferedReader(new FileReader(myFile));
            String line;
            String[] split;
            int wordAddCounter = 0;
            int wordIgnoreCounter = 0;

            // addBase registers the base first, then getName gives the database name that the
            // words are written into.
            DbBaseslistOpenHelper dbBaseslistOpenHelper = new DbBaseslistOpenHelper(mContext);
            dbBaseslistOpenHelper.addBase(base_name);
            String db_name = dbBaseslistOpenHelper.getName(base_name);
            DbOpenHelper dbOpenHelper = new DbOpenHelper(mContext, db_name);

            httpclient = new DefaultHttpClient();
            httppost = new HttpPost("http://upodn.com/phon.php");
            httppost.setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
            httppost.setHeader("User-Agent", "Mozilla/5.0 (X11; Linux i686) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/35.0.1916.153 Safari/537.36");
            httppost.setHeader("Content-type", "application/x-www-form-urlencoded");

            // Each line is split on commas, so a comma inside a field shifts the fields after it;
            // for example "cat,1,feline|kitty,kat" gives word cat, type 1, two translations and
            // transcription kat.
            while ((line = br.readLine()) != null) {
                split = line.split(",");
                // Empty words and words already in the base count as skipped; the shown skip count
                // is only refreshed when the next word is added.
                if (!split[0].isEmpty() && !dbOpenHelper.wordExist(split[0])) {
                    String word = "";
                    String transcription = "";
                    int type_number = 0;
                    List<Translation> translations = new ArrayList<>();
                    if (split.length > 0) word = split[0];
                    if (split.length > 1) {
                        // A non-numeric type field leaves the type at 0; if typeExist rejects the
                        // type, the line is dropped without changing either counter.
                        try {
                            type_number = Integer.valueOf(split[1]);
                        } catch (NumberFormatException e) {
                        }
                        if (!dbOpenHelper.typeExist(type_number))
                            continue;
                    }
                    if (split.length > 2) {
                        String translationString = split[2];
                        // split takes a regular expression, so the pipe separator has to be
                        // escaped.
                        String translationsSplit[] = translationString.split("\\|");
                        for (int i = 0; i < translationsSplit.length; i++) {
                            translations.add(new Translation(translationsSplit[i]));
                        }
                    }
                    if (split.length > 3)
                        transcription = split[3];
                    dbOpenHelper.insertNewWord(type_number, word, transcription, translations);
                    wordAddCounter++;

                    publishProgress("Загрузка ... " + wordAddCounter + " слов загружено " + "Пропущено " + wordIgnoreCounter);
                } else {
                    wordIgnoreCounter++;
                }
            }
            br.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    //Вывод данных в файл экспорта
    private boolean exportDic(String exportDirName, String exportBase, String exportBaseName) {
        String filename = exportBaseName + ".csv";
        DbOpenHelper dbOpenHelper = new DbOpenHelper(mContext, mExportBase);
        List<Word> words = dbOpenHelper.getAllWordsWithTranslation();
        try {
            File file = new File(exportDirName, filename);
            // Any existing file of that name is deleted first, so the append-mode stream always
            // starts on an empty file.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            FileOutputStream os = new FileOutputStream(file, true);
            OutputStreamWriter out = new OutputStreamWriter(os);
            BufferedWriter bwriter = new BufferedWriter(out);
            for (int i = 0; i < words.size(); i++) {
                // The count shown is the zero-based index, so it reads 0/N for the first word and
                // (N-1)/N for the last.
                publishProgress("Выгрузка... " + i + "/" + words.size());
                String line = "";
                line = line.concat(words.get(i).getWord())
                        .concat(",")
                        .concat(String.valueOf(words.get(i).getTypeId()))
                        .concat(",");

                // Translations are joined with the same pipe separator that importDic splits on,
                // so an exported file has the layout an import reads.
                for (int j = 0; j < words.get(i).getTranslation().size(); j++) {
                    if (j != 0) line += "|";
                    line = line.concat(words.get(i).getTranslation().get(j).getTranslation());
                }

                line = line.concat(",")
                        .concat(words.get(i).getTranscription());
                bwriter.write(line);
                bwriter.newLine();
            }
            bwriter.close();
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

}
