/*
 * Keeps a vocabulary in a local SQLite database and answers every query the app makes on it. The
 * data is a fixed table of word types seeded at creation, a words table, and a translations table
 * linked to words through word_id. There is also one extra table per widget, named "Widget" plus
 * the widget id, that lists word ids by card position. Each public method gets the database
 * through getWritableDatabase, runs its SQL, maps rows into Word, Translation, Type or ExamenWord
 * objects, and most close the database before returning. Methods that build whole words go through
 * getWordFromCursor, which runs a second query for each row's translations. Random picks for exams
 * and widgets are made in SQL with ORDER BY RANDOM(), limited to words that have at least one
 * translation.
 */
package tk.dalretix.vocabulary.sql_services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tk.dalretix.vocabulary.ExamenWord;
import tk.dalretix.vocabulary.Translation;
import tk.dalretix.vocabulary.Type;
import tk.dalretix.vocabulary.Word;

public class DbOpenHelper extends SQLiteOpenHelper {

    /**
     * Table and column names are shared by the three fixed tables and the widget tables. ID and
     * WORD_ID appear in several of them, and TYPE names both the display-name column of types and
     * the integer type-id column of words.
     */
    public static final String ID = "_id";
    public static final String TABLE_TYPES = "types";
    public static final String TYPE = "type";
    public static final String GTYPE = "gtype";
    public static final String TABLE_WORDS = "words";
    public static final String WORD = "word";
    public static final String DATE = "date";
    public static final String TABLE_TRANSLATIONS = "translations";
    public static final String WORD_ID = "word_id";
    public static final String TRANSLATION = "translation";
    public static final String COST = "cost";
    public static final String TRANSCRIPTION = "transcription";
    private Context mContext;

    /**
     * Version 3 added the transcription column. onCreate builds the version 3 schema directly,
     * while onUpgrade brings a version 2 database up to it.
     */
    private final static int DB_VERSION = 3;

    /**
     * Type ids are plain integer primary keys without autoincrement because onCreate assigns them
     * explicitly, starting from 0.
     */
    private static final String CREATE_TABLE_TYPES = "create table " + TABLE_TYPES + " ( " +
            ID + " integer primary key, " +
            TYPE + " TEXT, " +
            GTYPE + " TEXT)";

    /**
     * words.type holds a types._id value and date holds seconds since the epoch as written by
     * insertNewWord. Only the code keeps the link to types; no foreign key is declared.
     */
    private static final String CREATE_TABLE_WORDS = "create table " + TABLE_WORDS + " ( " +
            ID + " integer primary key autoincrement, " +
            TYPE + " INTEGER, " +
            WORD + " TEXT, " +
            TRANSCRIPTION + " TEXT, " +
            DATE + " INTEGER)";

    /**
     * Each row ties one translation to a word through word_id, and a word may have any number of
     * rows. No foreign key or cascade is declared, so methods that delete or rename words handle
     * these rows themselves.
     */
    private static final String CREATE_TABLE_TRANSLATIONS = "create table " + TABLE_TRANSLATIONS + " ( " +
            ID + " integer primary key autoincrement, " +
            WORD_ID + " INTEGER, " +
            TRANSLATION + " TEXT, " +
            COST + " INTEGER)";

    /**
     * db_name goes straight to SQLiteOpenHelper, so different names give separate database files
     * with the same schema. The null factory means default cursors are used.
     */
    public DbOpenHelper(Context context, String db_name) {
        super(context, db_name, null, DB_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Seeds ten types with fixed ids 0 to 9, each pairing a display name with a gtype key. Id
        // 0 with gtype none is also the value the id lookups below return when nothing matches.
        // One ContentValues is reused, so it is cleared after each insert to keep the next row
        // from inheriting values.
        db.execSQL(CREATE_TABLE_TYPES);
        ContentValues cv = new ContentValues();
        cv.put(ID, 0);
        cv.put(TYPE, "Неизвестно");
        cv.put(GTYPE, "none");
        db.insert(TABLE_TYPES, null, cv);
        cv.clear();
        cv.put(ID, 1);
        cv.put(TYPE, "существительное");
        cv.put(GTYPE, "noun");
        db.insert(TABLE_TYPES, null, cv);
        cv.clear();
        cv.put(ID, 2);
        cv.put(TYPE, "прилагательное");
        cv.put(GTYPE, "adjective");
        db.insert(TABLE_TYPES, null, cv);
        cv.clear();
        cv.put(ID, 3);
        cv.put(TYPE, "глагол");
        cv.put(GTYPE, "verb");
        db.insert(TABLE_TYPES, null, cv);
        cv.clear();
        cv.put(ID, 4);
        cv.put(TYPE, "местоимение");
        cv.put(GTYPE, "pronoun");
        db.insert(TABLE_TYPES, null, cv);
        cv.clear();
        cv.put(ID, 5);
        cv.put(TYPE, "предлог");
        cv.put(GTYPE, "preposition");
        db.insert(TABLE_TYPES, null, cv);
        cv.clear();
        cv.put(ID, 6);
        cv.put(TYPE, "наречие");
        cv.put(GTYPE, "adverb");
        db.insert(TABLE_TYPES, null, cv);
        cv.clear();
        cv.put(ID, 7);
        cv.put(TYPE, "союз");
        cv.put(GTYPE, "conjunction");
        db.insert(TABLE_TYPES, null, cv);
        cv.clear();
        cv.put(ID, 8);
        cv.put(TYPE, "артикль");
        cv.put(GTYPE, "article");
        db.insert(TABLE_TYPES, null, cv);
        cv.clear();
        cv.put(ID, 9);
        cv.put(TYPE, "числительное");
        cv.put(GTYPE, "numeral");
        db.insert(TABLE_TYPES, null, cv);
        cv.clear();
        // The words and translations tables start empty. Creating them after the seed rows is
        // harmless because no table references another in SQL.
        db.execSQL(CREATE_TABLE_WORDS);
        db.execSQL(CREATE_TABLE_TRANSLATIONS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an upgrade that starts at version 2 changes the schema; for any other oldVersion
        // the method returns without doing anything. From version 2 the only known target is 3,
        // and any other newVersion throws IllegalStateException, which makes opening the database
        // fail.
        if (oldVersion == 2) {
            switch (newVersion) {
                case 3:
                    db.execSQL("ALTER TABLE words ADD COLUMN transcription TEXT");
                    break;

                default:
                    throw new IllegalStateException(
                            "onUpgrade() with unknown newVersion" + newVersion);
            }
        }
    }

    /**
     * Looks the widget table up in sqlite_master by its exact name. For widgetId 7, moveToFirst is
     * true only if a table named Widget7 exists.
     */
    public boolean existsWidgetTable(int widgetId) {
        String TABLENAME = "Widget" + String.valueOf(widgetId);
        SQLiteDatabase db = getWritableDatabase();
        String sqlQuery = "SELECT name FROM sqlite_master WHERE type='table' AND name='" + TABLENAME + "'";
        Cursor cursor = db.rawQuery(sqlQuery, null);
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }

    /**
     * Creates the table for one widget and fills it in list order, so a fresh autoincrement key
     * gives card ids 1, 2, 3 and so on. For example, wordsIds [12, 5] gives card 1 showing word 12
     * and card 2 showing word 5. The statement has no IF NOT EXISTS, so execSQL throws if the
     * table is already there.
     */
    public void createWidgetTable(int widgetId, List<Integer> wordsIds) {
        String TABLENAME = "Widget" + String.valueOf(widgetId);
        String CREATE_TABLE_WIDGET = "create table " + TABLENAME + " ( " +
                ID + " integer primary key autoincrement, " +
                WORD_ID + " INTEGER)";
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(CREATE_TABLE_WIDGET);
        ContentValues cv = new ContentValues();
        for (int i = 0; i < wordsIds.size(); i++) {
            cv.put(WORD_ID, wordsIds.get(i));
            db.insert(TABLENAME, null, cv);
            cv.clear();
        }
        db.close();
    }

    /**
     * IF EXISTS makes dropping a missing widget table do nothing, so this can run for any widget
     * id.
     */
    public void deleteWidgetTable(int widgetId) {
        String TABLENAME = "Widget" + String.valueOf(widgetId);
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + TABLENAME);
    }

    /**
     * replace removes any row with the same _id and inserts the new one, so card cardId now points
     * at newWordId. If no such card exists, a new row with that _id is added.
     */
    public void changeWidgetTable(int widgetId, int cardId, int newWordId) {
        String TABLENAME = "Widget" + String.valueOf(widgetId);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(ID, cardId);
        cv.put(WORD_ID, newWordId);
        db.replace(TABLENAME, null, cv);
    }

    /**
     * Removes every card that shows wordId, not just one, so a word listed on two cards leaves two
     * gaps in the card ids.
     */
    public void delWidgetCard(int widgetId, int wordId) {
        String TABLENAME = "Widget" + String.valueOf(widgetId);
        SQLiteDatabase db = getWritableDatabase();
        String sqlQuery = "DELETE FROM '"+TABLENAME+"' WHERE word_id = "+ wordId;
        db.execSQL(sqlQuery);
    }

    /**
     * If the card is missing, wordId stays 0. Autoincrement word ids start at 1, so getWord(0)
     * finds no row and returns an empty Word.
     */
    public Word getWordByCardId(int widgetId, int cardId){
        String TABLENAME = "Widget" + String.valueOf(widgetId);
        int wordId = 0;
        SQLiteDatabase db = getWritableDatabase();
        String sqlQuery = "SELECT word_id FROM '"+TABLENAME+"' WHERE _id = " +  String.valueOf(cardId);
        Cursor cursor = db.rawQuery(sqlQuery, null);
        if (cursor.moveToFirst()) {
            wordId = cursor.getInt(0);
        }
        cursor.close();
        return getWord(wordId);
    }

    /**
     * Looks up the translations of the given word text and compares each row returned with
     * answer, using String.equals, which is exact and case-sensitive; any match is right. If the
     * word is unknown or has no translations, the result stays false.
     */
    public boolean checkAnswer(String word, String answer) {
        boolean result = false;
        SQLiteDatabase db = getWritableDatabase();
        String sqlQuery = "SELECT " +
                " T." + DbOpenHelper.TRANSLATION +
                " FROM " + DbOpenHelper.TABLE_TRANSLATIONS + " T " +
                " WHERE " + DbOpenHelper.WORD_ID + " = ( SELECT " + DbOpenHelper.ID +
                " FROM " + DbOpenHelper.TABLE_WORDS + " W " +
                " WHERE " +
                DbOpenHelper.WORD + " = ?)";
        Cursor cursor = db.rawQuery(sqlQuery, new String[]{String.valueOf(word)});
        while (!result && cursor.moveToNext()) {
            result = cursor.getString(0).equals(answer);
        }
        cursor.close();
        db.close();
        return result;
    }

    /**
     * count(*) always yields exactly one row, so moveToFirst is not checked; an empty table gives
     * 0.
     */
    public int getWordsCount() {
        Cursor mCount = getWritableDatabase().rawQuery("SELECT count(*) FROM " + TABLE_WORDS, null);
        mCount.moveToFirst();
        int count = mCount.getInt(0);
        mCount.close();
        return count;
    }

    /**
     * Picks up to wordCount random words that have at least one translation, so fewer come back if
     * fewer qualify. For each word, getTranslationVariants puts one of its own translations first,
     * and that text is saved as the answer before the list is shuffled. With variantsCount 4, an
     * item holds the answer plus up to three random translations in random order.
     */
    public List<ExamenWord> getWordsForExam(int wordCount, int variantsCount) {
        SQLiteDatabase db = getWritableDatabase();
        List<ExamenWord> words = new ArrayList<ExamenWord>();
        String sqlQuery = "SELECT  " +
                " W." + ID + ", " +
                " W." + WORD + ", " +
                " W." + TRANSCRIPTION +
                " FROM " + TABLE_WORDS + " W " +
                " WHERE (SELECT count(*) FROM " + TABLE_TRANSLATIONS +
                " WHERE " + WORD_ID + " = W." + ID + ") > 0" +
                " ORDER BY RANDOM() LIMIT " + String.valueOf(wordCount);
        Cursor cursor = db.rawQuery(sqlQuery, null);
        if (cursor.moveToFirst()) {
            do {
                Word word = new Word();
                word.setId(cursor.getInt(0));
                word.setWord(cursor.getString(1));
                word.setTranscription(cursor.getString(2));
                // The full translation list with costs goes into the Word; the variants below are
                // a separate list built for the multiple choice.
                word.setTranslation(getTranslationsList(cursor.getInt(0)));
                List<Translation> translations = getTranslationVariants(word.getId(), variantsCount);
                // Index 0 always exists here because the query returns only words with a
                // translation, and getTranslationVariants adds one of those first.
                String answer = translations.get(0).getTranslation();
                Collections.shuffle(translations);
                ExamenWord examenWord = new ExamenWord(word, answer, translations);
                words.add(examenWord);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return words;
    }

    // The first entry is one of the word's own translations, the rest are random ones
    public List<Translation> getTranslationVariants(int wordId, int translationVariantsCount) {
        // The word's own translations are read and shuffled so that a random one of them is taken.
        // If the word has none, the list starts directly with the random entries.
        SQLiteDatabase db = getWritableDatabase();
        List<Translation> translationVariants = new ArrayList<Translation>();
        List<Translation> translationAnswerVariants = new ArrayList<Translation>();
        String sqlQuery = "SELECT " + ID + ", " + TRANSLATION +
                " FROM " + TABLE_TRANSLATIONS +
                " WHERE " + WORD_ID + " = " + wordId;
        Cursor cursor = db.rawQuery(sqlQuery, null);
        if (cursor.moveToFirst()) {
            do {
                // Each entry keeps its translation text together with its row id in the
                // translations table.
                translationAnswerVariants.add(new Translation(cursor.getString(1), cursor.getInt(0)));
            } while (cursor.moveToNext());
            Collections.shuffle(translationAnswerVariants);
            translationVariants.add(translationAnswerVariants.get(0));
        }
        // The random entries are drawn from the translations that are not the word's own texts,
        // with LIMIT count minus 1, so a count of 4 asks for 3 more. A count of 1 gives LIMIT 0
        // and only the own translation, while 0 gives LIMIT -1, which SQLite treats as no limit.
        sqlQuery = "SELECT " + ID + ", " + TRANSLATION +
                " FROM " + TABLE_TRANSLATIONS +
                " WHERE " + TRANSLATION + " NOT IN (SELECT " + TRANSLATION + " FROM " + TABLE_TRANSLATIONS +
                " WHERE " + WORD_ID + " = ?)" +
                " ORDER BY RANDOM() LIMIT " + String.valueOf(translationVariantsCount - 1);
        // The first cursor is closed before the variable is reused for the second query.
        cursor.close();
        cursor = db.rawQuery(sqlQuery, new String[]{String.valueOf(wordId)});
        if (cursor.moveToFirst()) {
            do {
                translationVariants.add(new Translation(cursor.getString(1), cursor.getInt(0)));
            } while (cursor.moveToNext());
        }
        // The database stays open: getWordsForExam still reads its own cursor from it.
        cursor.close();
        return translationVariants;
    }

    /**
     * SELECT * returns the columns in creation order (_id, type, gtype), which is the order the
     * Type constructor reads them. There is no ORDER BY, so the row order is whatever SQLite
     * yields.
     */
    public List<Type> getTypes() {
        SQLiteDatabase db = getWritableDatabase();
        List<Type> types = new ArrayList<Type>();
        String selectQuery = "SELECT  * FROM " + TABLE_TYPES;

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                Type type = new Type(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
                types.add(type);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return types;
    }

    /**
     * Performs the same scan as getTypes but keeps only column 1, the display name.
     */
    public List<String> getTypeNames() {
        SQLiteDatabase db = getWritableDatabase();
        List<String> typeNames = new ArrayList<String>();
        String selectQuery = "SELECT  * FROM " + TABLE_TYPES;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                typeNames.add(cursor.getString(1));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return typeNames;
    }

    /**
     * gType is bound as a parameter. When no row matches, the method returns a Type from the
     * no-argument constructor rather than null.
     */
    public Type getTypeByGtype(String gType) {
        Type type = new Type();
        SQLiteDatabase db = getWritableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_TYPES + " WHERE " + GTYPE + " = ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(gType)});
        if (cursor.moveToFirst()) {
            type = new Type(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
        }
        db.close();
        return type;
    }

    /**
     * Returns 0 when gType is unknown, which is also the id of the seeded none row. An unmatched
     * key and the none type therefore give the same result.
     */
    public int getTypeIdbyGtype(String gType) {
        int id = 0;
        SQLiteDatabase db = getWritableDatabase();
        String selectQuery = "SELECT " + ID + " FROM " + TABLE_TYPES + " WHERE " + GTYPE + " = ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(gType)});
        if (cursor.moveToFirst()) {
            id = cursor.getInt(0);
        }
        db.close();
        return id;
    }

    /**
     * Matches the display name exactly and returns its id, or 0 when nothing matches. "_ID" names
     * the same column as ID because SQLite column names are case-insensitive.
     */
    public int getTypeIdbyName(String name) {
        int result = 0;
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(TABLE_TYPES,
                new String[]{"_ID"},
                TYPE + "=?",
                new String[]{name},
                null,
                null,
                null
        );
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        db.close();
        return result;
    }

    /**
     * The answer depends only on whether the primary-key query returns any row; after onCreate,
     * ids 0 to 9 exist.
     */
    public boolean typeExist(int id) {
        SQLiteDatabase db = getWritableDatabase();
        String sqlQuery = "SELECT " + ID + " FROM " + TABLE_TYPES + " WHERE " + ID + " = " + id;
        Cursor wordCursor = db.rawQuery(sqlQuery, null);
        int count = wordCursor.getCount();
        wordCursor.close();
        if (count == 0) {
            db.close();
            return false;
        } else {
            db.close();
            return true;
        }
    }

    /**
     * Returns the display name for a type id, or an empty string when the id is not in the table.
     */
    public String getTypeName(int id) {
        String result = "";
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.query(TABLE_TYPES,
                new String[]{TYPE},
                ID + "=?",
                new String[]{String.valueOf(id)},
                null,
                null,
                null
        );
        if (cursor.moveToFirst()) {
            result = cursor.getString(0);
        }
        db.close();
        return result;
    }

    /**
     * Compares the whole word text exactly through a bound parameter; any number of matching rows
     * counts as existing.
     */
    public boolean wordExist(String word) {
        SQLiteDatabase db = getWritableDatabase();
        String sqlQuery = "SELECT " +
                " W." + ID +
                " FROM " + TABLE_WORDS + " W " +
                " WHERE " + WORD + " = ?";
        Cursor wordCursor = db.rawQuery(sqlQuery, new String[]{String.valueOf(word)});
        int count = wordCursor.getCount();
        wordCursor.close();
        if (count == 0) {
            db.close();
            return false;
        } else {
            db.close();
            return true;
        }
    }

    /**
     * Inserts the word with the current time in seconds, so 12345 ms would be stored as 12. It
     * then inserts one translation row per list entry, linked by the new id. SQLiteDatabase.insert
     * returns -1 when it fails, and that value is then used as word_id and returned. An empty list
     * stores a word with no translations, which the random and exam queries skip.
     */
    public Long insertNewWord(int type, String word, String transcription, List<Translation> translation) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(TYPE, type);
        cv.put(WORD, word);
        cv.put(TRANSCRIPTION, transcription);
        cv.put(DATE, System.currentTimeMillis() / 1000);
        long insID = db.insert(TABLE_WORDS, null, cv);
        cv.clear();
        for (int i = 0; i < translation.size(); i++) {
            cv.put(WORD_ID, insID);
            cv.put(TRANSLATION, translation.get(i).getTranslation());
            cv.put(COST, translation.get(i).getCost());
            db.insert(TABLE_TRANSLATIONS, null, cv);
            cv.clear();
        }
        db.close();
        return insID;
    }

    /**
     * Translations are deleted first because their delete finds the word ids through a subquery on
     * words. Deleting the words first would leave that subquery empty and the translations behind.
     * Every word row with this text is removed, along with all its translations.
     */
    public void deleteWord(String word) {
        SQLiteDatabase db = getWritableDatabase();
        String raw = WORD_ID + " IN " +
                " ( SELECT " + ID +
                " FROM " + TABLE_WORDS + " WHERE " + WORD + " = ?)";
        db.delete(TABLE_TRANSLATIONS, raw, new String[]{String.valueOf(word)});
        raw = WORD + " = ?";
        db.delete(TABLE_WORDS, raw, new String[]{String.valueOf(word)});
        db.close();
    }

    /**
     * Updates type, text and transcription on every row whose text is oldWord, then finds the row
     * by newWord and replaces its whole translation set. The old rows are deleted and the given
     * list inserted, so an empty list leaves the word with none. The date column is not touched,
     * so the word keeps its creation time.
     */
    public void updateWord(int type, String oldWord, String newWord, String transcription, List<Translation> translation) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(TYPE, type);
        cv.put(WORD, newWord);
        cv.put(TRANSCRIPTION, transcription);
        db.update(TABLE_WORDS,
                cv,
                WORD + "=?",
                new String[]{oldWord}
        );
        cv.clear();
        String raw = "SELECT " + ID + " FROM " + TABLE_WORDS + " WHERE " + WORD + " = ?";
        Cursor cursor = db.rawQuery(raw, new String[]{String.valueOf(newWord)});
        // If no row carries newWord, for example because oldWord did not exist, the translations
        // are left as they were.
        if (cursor.moveToFirst()) {
            db.delete(TABLE_TRANSLATIONS,
                    WORD_ID + "=" + cursor.getInt(0),
                    null
            );
            for (int i = 0; i < translation.size(); i++) {
                cv.put(WORD_ID, cursor.getInt(0));
                cv.put(TRANSLATION, translation.get(i).getTranslation());
                cv.put(COST, translation.get(i).getCost());
                db.insert(TABLE_TRANSLATIONS, null, cv);
                cv.clear();
            }
        }
        cursor.close();
        db.close();
    }

    /**
     * Draws one word that has at least one translation. If none is available, the empty Word from
     * the no-argument constructor is returned.
     */
    public Word getRandomWord() {
        Word word = new Word();
        SQLiteDatabase db = getWritableDatabase();
        String sqlQuery = "SELECT  " +
                " W." + ID + ", " +
                " W." + TYPE + ", " +
                " W." + WORD + ", " +
                " W." + DATE + ", " +
                " W." + TRANSCRIPTION +
                " FROM " + TABLE_WORDS + " W " +
                " WHERE (SELECT count(*) FROM " + TABLE_TRANSLATIONS +
                " WHERE " + WORD_ID + " = W." + ID + ") > 0" +
                " ORDER BY RANDOM() LIMIT 1";
        Cursor wordCursor = db.rawQuery(sqlQuery, null);
        if (wordCursor.moveToFirst()) {
            word = getWordFromCursor(wordCursor);
        }
        db.close();
        return word;
    }

    /**
     * Returns up to count distinct random ids of words with translations, in the form
     * createWidgetTable takes.
     */
    public List<Integer> getWordsIdsForWidget(int count) {
        List<Integer> wordsIds = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        String sqlQuery = "SELECT  " +
                " W." + ID +
                " FROM " + TABLE_WORDS + " W " +
                " WHERE (SELECT count(*) FROM " + TABLE_TRANSLATIONS +
                " WHERE " + WORD_ID + " = W." + ID + ") > 0" +
                " ORDER BY RANDOM() LIMIT " + count;
        Cursor wordCursor = db.rawQuery(sqlQuery, null);
        if (wordCursor.moveToFirst()) {
            do {
                wordsIds.add(wordCursor.getInt(0));
            } while (wordCursor.moveToNext());
        }
        db.close();
        return wordsIds;
    }

    /**
     * Takes the first row whose text equals w exactly. The column order matches what
     * getWordFromCursor reads.
     */
    public Word getWord(String w) {
        Word word = new Word();
        SQLiteDatabase db = getWritableDatabase();
        String sqlQuery = "SELECT  " +
                " W." + ID + ", " +
                " W." + TYPE + ", " +
                " W." + WORD + ", " +
                " W." + DATE + ", " +
                " W." + TRANSCRIPTION +
                " FROM " + TABLE_WORDS + " W " +
                " WHERE " +
                WORD + " = ?";
        Cursor wordCursor = db.rawQuery(sqlQuery, new String[]{String.valueOf(w)});
        if (wordCursor.moveToFirst()) {
            word = getWordFromCursor(wordCursor);
        }
        db.close();
        return word;
    }

    /**
     * Works like the text lookup but by primary key, so at most one row matches; an unknown id
     * gives an empty Word.
     */
    public Word getWord(int wordId) {
        Word word = new Word();
        SQLiteDatabase db = getWritableDatabase();
        String sqlQuery = "SELECT  " +
                " W." + ID + ", " +
                " W." + TYPE + ", " +
                " W." + WORD + ", " +
                " W." + DATE + ", " +
                " W." + TRANSCRIPTION +
                " FROM " + TABLE_WORDS + " W " +
                " WHERE " +
                ID + " = " + wordId;
        Cursor wordCursor = db.rawQuery(sqlQuery, null);
        if (wordCursor.moveToFirst()) {
            word = getWordFromCursor(wordCursor);
        }
        db.close();
        return word;
    }

    /**
     * Returns only the word text, or an empty string for an unknown id.
     */
    public String getWordById(int wordId) {
        SQLiteDatabase db = getWritableDatabase();
        String word = "";
        String sqlQuery = "SELECT  " +
                WORD +
                " FROM " + TABLE_WORDS +
                " WHERE " + ID + " = " + wordId;
        Cursor wordCursor = db.rawQuery(sqlQuery, null);
        if (wordCursor.moveToFirst()) {
            word = wordCursor.getString(0);
        }
        db.close();
        return word;
    }

    /**
     * Takes the primary key of a translations row, not a word id, and returns its text or an empty
     * string.
     */
    public String getTranslationsById(int translationsId) {
        SQLiteDatabase db = getWritableDatabase();
        String translation = "";
        String sqlQuery = "SELECT  " +
                TRANSLATION +
                " FROM " + TABLE_TRANSLATIONS +
                " WHERE " + ID + " = " + translationsId;
        Cursor wordCursor = db.rawQuery(sqlQuery, null);
        if (wordCursor.moveToFirst()) {
            translation = wordCursor.getString(0);
        }
        db.close();
        return translation;
    }

    // Expects the cursor columns in the order: _id, type, word, date, transcription
    private Word getWordFromCursor(Cursor wordCursor) {
        // Reads the word id from column 0 only to fetch its translations, each built from word_id,
        // cost and text. The Word itself is built from columns 1 to 4, and a null cursor yields an
        // empty Word.
        SQLiteDatabase db = getWritableDatabase();
        Word word = new Word();
        if (wordCursor != null) {
            String sqlQuery = "SELECT  " +
                    " T." + WORD_ID + ", " +
                    " T." + COST + ", " +
                    " T." + TRANSLATION +
                    " FROM " + TABLE_TRANSLATIONS + " T " +
                    " WHERE " + WORD_ID + " = " + wordCursor.getInt(0);
            Cursor transCursor = db.rawQuery(sqlQuery, null);
            List<Translation> transList = new ArrayList<Translation>();
            if (transCursor.moveToFirst()) {
                do {
                    Translation trans = new Translation(transCursor.getInt(0), transCursor.getInt(1), transCursor.getString(2));
                    transList.add(trans);
                } while (transCursor.moveToNext());
            }
            transCursor.close();
            // Rows that existed before the version 3 upgrade hold null here because ADD COLUMN
            // leaves them empty, so null becomes an empty string.
            String transcription = wordCursor.getString(4);
            if (transcription == null) {
                transcription = "";
            }
            word = new Word(wordCursor.getInt(1), wordCursor.getString(2), transcription, transList, wordCursor.getInt(3));
        }
        // The database stays open for the caller's cursor; each caller closes it when done.
        return word;
    }

    /**
     * Builds words from the words table alone, without translations, so it needs one query instead
     * of one per row. Unlike the constructor used in getWordFromCursor, this one receives the id.
     */
    public List<Word> getAllWords() {
        SQLiteDatabase db = getWritableDatabase();
        List<Word> wordList = new ArrayList<Word>();
        String sqlQuery = "SELECT  " +
                " W." + ID + ", " +
                " W." + TYPE + ", " +
                " W." + WORD + ", " +
                " W." + DATE + ", " +
                " W." + TRANSCRIPTION +
                " FROM " + TABLE_WORDS + " W ";

        Cursor cursor = db.rawQuery(sqlQuery, null);

        if (cursor.moveToFirst()) {
            do {
                String transcription = cursor.getString(4);
                if (transcription == null) {
                    transcription = "";
                }
                Word word = new Word(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), transcription,
                        cursor.getInt(3));
                wordList.add(word);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return wordList;
    }

    /**
     * Calls getWordFromCursor for each row, so n words cost n further translation queries.
     */
    public List<Word> getAllWordsWithTranslation() {
        SQLiteDatabase db = getWritableDatabase();
        List<Word> wordList = new ArrayList<Word>();
        String sqlQuery = "SELECT  " +
                " W." + ID + ", " +
                " W." + TYPE + ", " +
                " W." + WORD + ", " +
                " W." + DATE + ", " +
                " W." + TRANSCRIPTION +
                " FROM " + TABLE_WORDS + " W ";

        Cursor cursor = db.rawQuery(sqlQuery, null);

        if (cursor.moveToFirst()) {
            do {
                wordList.add(getWordFromCursor(cursor));
            } while (cursor.moveToNext());
        }

        db.close();
        return wordList;
    }

    /**
     * The subquery is compared with =, so when several words share the text, only the first id it
     * yields is used. An unknown word gives an empty list.
     */
    public List<String> getTranslations(String word) {
        List<String> translations = new ArrayList<String>();
        SQLiteDatabase db = getWritableDatabase();
        String sqlQuery = "SELECT " +
                " T." + TRANSLATION +
                " FROM " + TABLE_TRANSLATIONS + " T " +
                " WHERE " + WORD_ID + " = ( SELECT " + ID +
                " FROM " + TABLE_WORDS + " W " +
                " WHERE " +
                WORD + " = ?)";
        Cursor transCursor = db.rawQuery(sqlQuery, new String[]{String.valueOf(word)});
        if (transCursor.moveToFirst()) {
            do {
                translations.add(transCursor.getString(0));
            } while (transCursor.moveToNext());
        }
        transCursor.close();
        return translations;
    }

    /**
     * Returns the same list but keyed by word id, avoiding the lookup through the words table.
     */
    public List<String> getTranslations(int wordId) {
        List<String> translations = new ArrayList<String>();
        SQLiteDatabase db = getWritableDatabase();
        String sqlQuery = "SELECT " +
                " T." + TRANSLATION +
                " FROM " + TABLE_TRANSLATIONS + " T " +
                " WHERE " + WORD_ID + " = " + wordId;
        Cursor transCursor = db.rawQuery(sqlQuery, null);
        if (transCursor.moveToFirst()) {
            do {
                translations.add(transCursor.getString(0));
            } while (transCursor.moveToNext());
        }
        transCursor.close();
        return translations;
    }

    /**
     * Unlike getTranslations, this keeps the cost and tags each Translation with the wordId passed
     * in rather than a value read from the row.
     */
    public List<Translation> getTranslationsList(int wordId) {
        List<Translation> translations = new ArrayList<Translation>();
        SQLiteDatabase db = getWritableDatabase();
        String sqlQuery = "SELECT " +
                TRANSLATION + ", " +
                COST +
                " FROM " + TABLE_TRANSLATIONS + " T " +
                " WHERE " + WORD_ID + " = " + wordId;
        Cursor transCursor = db.rawQuery(sqlQuery, null);
        if (transCursor.moveToFirst()) {
            do {
                Translation translation = new Translation(wordId, transCursor.getInt(1), transCursor.getString(0));
                translations.add(translation);
            } while (transCursor.moveToNext());
        }
        transCursor.close();
        return translations;
    }
}
