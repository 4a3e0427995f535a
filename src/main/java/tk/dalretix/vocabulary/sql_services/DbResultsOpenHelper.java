/*
 * Stores vocabulary test sessions and their answers in a local SQLite database and reads them
 * back. A caller first calls newTest to get the session's row id. It then passes that id to
 * newAnswer once per question, together with the question's position. The reading methods filter
 * answers by that id and sort or pick them by position. Every public method opens the database,
 * runs one statement and closes it again, so no connection is kept between calls.
 */
package tk.dalretix.vocabulary.sql_services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DbResultsOpenHelper extends SQLiteOpenHelper {

    /**
     * Name of the database file; the framework runs onCreate when no database of this name exists
     * yet.
     */
    private static final String DB_NAME = "results";
    private static final int DB_VERSION = 1;

    // table names
    public static final String TABLE_TESTS = "tests";
    public static final String TABLE_ANSWERS = "answers";

    // tables collumns
    public static final String ID = "_id";
    public static final String DATE = "date";
    public static final String COUNT = "count";
    public static final String TEST_ID = "test_id";
    public static final String WORD_ID = "word_id";
    public static final String TRANSLATION_ID = "translation_id";
    public static final String CORRECTLY = "correctly";
    public static final String NUMBER = "number";

    /**
     * One row per session holding the time and word count passed to newTest; its autoincrement _id
     * is what answer rows store in test_id.
     */
    private static final String CREATE_TABLE_TESTS =
            "create table " + TABLE_TESTS + " ( "
                    + ID + " integer primary key autoincrement, "
                    + DATE + " INTEGER, "
                    + COUNT + " INTEGER)";

    /**
     * test_id links a row to a tests row, correctly holds 1 or 0, and number is the question's
     * position used for sorting and lookup.
     */
    private static final String CREATE_TABLE_ANSWERS =
            "create table " + TABLE_ANSWERS + " ( "
                    + ID + " integer primary key autoincrement, "
                    + TEST_ID + " INTEGER, "
                    + WORD_ID + " INTEGER, "
                    + TRANSLATION_ID + " INTEGER, "
                    + CORRECTLY + " INTEGER, "
                    + DATE + " INTEGER, "
                    + NUMBER + " INTEGER)";

    public DbResultsOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables are created together the first time the database is opened.
        db.execSQL(CREATE_TABLE_TESTS);
        db.execSQL(CREATE_TABLE_ANSWERS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long newTest(int countWords, long time) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(DATE, time);
        cv.put(COUNT, countWords);
        // insert returns the new row id, or -1 if the row could not be written; this id is what
        // newAnswer and the readers expect as testId.
        long id = db.insert(TABLE_TESTS, null, cv);
        cv.clear();
        db.close();
        return id;
    }

    public long newAnswer(long testId, int wordId, int translationId, boolean correctly, int number, long time) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put(TEST_ID, testId);
        cv.put(WORD_ID, wordId);
        cv.put(TRANSLATION_ID, translationId);
        // SQLite has no boolean column type, so the flag is stored as 1 or 0; the TestResults
        // constructor turns it back into a boolean.
        if (correctly) {
            cv.put(CORRECTLY, 1);
        } else {
            cv.put(CORRECTLY, 0);
        }
        cv.put(DATE, time);
        cv.put(NUMBER, number);
        long id = db.insert(TABLE_ANSWERS, null, cv);
        cv.clear();
        db.close();
        return id;
    }

    /**
     * Returns the stored time as a long, as newTest wrote it; returns 0 when no test has this id.
     */
    public long getTestDate(long testId) {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT date FROM " + TABLE_TESTS + " WHERE " + ID + " = " + testId;
        Cursor cursor = db.rawQuery(selectQuery, null);
        long date = 0;
        if (cursor.moveToFirst()) {
            date = cursor.getLong(0);
        }
        cursor.close();
        db.close();
        return date;
    }

    public List<TestResults> getTestResults(long testId) {

        List<TestResults> result = new ArrayList<TestResults>();
        SQLiteDatabase db = this.getWritableDatabase();
        // Rows come back sorted by stored position, so answers saved with numbers 3, 1, 2 are
        // listed as 1, 2, 3; an unknown test id gives an empty list.
        String selectQuery = "SELECT test_id,word_id,translation_id,correctly,date FROM " + TABLE_ANSWERS + " WHERE " +
                TEST_ID + " = " + testId + " ORDER BY " + NUMBER;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                // Column indexes follow the SELECT list: 0 test_id, 1 word_id, 2 translation_id, 3
                // correctly, 4 date.
                result.add(new TestResults(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getLong(4)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return result;
    }

    public TestResults getTestResult(long testId, int number) {

        // Stays null when no answer has this test id and position; if several do, only the first
        // row read is used.
        TestResults result = null;
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT test_id,word_id,translation_id,correctly,date FROM " + TABLE_ANSWERS + " WHERE " +
                TEST_ID + " = " + testId + " AND " + NUMBER + " = " + number;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            result = new TestResults(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getLong(4));
        }
        cursor.close();
        db.close();
        return result;
    }

    public int resultsCount(long testId) {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT COUNT(*) FROM " + TABLE_ANSWERS + " WHERE " +
                TEST_ID + " = " + testId;
        Cursor cursor = db.rawQuery(selectQuery, null);
        int result = 0;
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return result;
    }

    public List<Integer> getWordsIdsForWidget(int count) {
        List<Integer> wordsIds = new ArrayList<Integer>();
        SQLiteDatabase db = this.getWritableDatabase();
        // Picks word ids from wrongly answered rows in random order, up to count of them. A word
        // answered wrongly twice can appear twice, and in SQLite a negative LIMIT means no cap.
        String selectQuery = "SELECT " + WORD_ID + " FROM \'answers\' WHERE " + CORRECTLY + " = 0 " +
                " ORDER BY RANDOM() LIMIT " + String.valueOf(count);
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                wordsIds.add(cursor.getInt(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return wordsIds;
    }

    /**
     * Non-static inner class, so each instance belongs to a helper instance; holds one answer row
     * as read by getTestResults or getTestResult.
     */
    public class TestResults {
        private int mTestId;
        private int mWordId;
        private int mTranslationId;
        private boolean mCorrectly;
        private long mDate;

        public TestResults() {
            //empty constructor
        }

        public TestResults(int testId, int wordId, int translationId, int correctly, long date) {
            mTestId = testId;
            mWordId = wordId;
            mTranslationId = translationId;
            // Any nonzero stored value counts as correct; only 0 maps to false.
            if (correctly == 0) {
                mCorrectly = false;
            } else {
                mCorrectly = true;
            }
            mDate = date;
        }

        public int getWordId() {
            return mWordId;
        }

        public int getTranslationId() {
            return mTranslationId;
        }

        public boolean getCorrectly() {
            return mCorrectly;
        }

        public long getDate() {
            return mDate;
        }
    }

}
