/*
 * Manages a small SQLite database that lists the user's word databases, mapping each display name
 * (base_name) to an internal identifier (base). Creation seeds two entries, and every upgrade
 * inserts one more. Each public method opens the writable database and closes it before returning,
 * so calls do not share a connection. addBase checks the name with baseExist first and then stores
 * a new random 20-letter identifier with it.
 */
package tk.dalretix.vocabulary.sql_services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Random;

public class DbBaseslistOpenHelper extends SQLiteOpenHelper {

    /**
     * Length of identifiers made for new entries by addBase.
     */
    private final int LEN_NAME = 20;

    private static final String DB_NAME = "bases";
    private static final int DB_VERSION = 3;

    public static final String TABLE_BASES = "bases";
    public static final String BASE = "base";
    public static final String BASE_NAME = "base_name";

    /**
     * Built from DB_NAME, which holds the same string as TABLE_BASES.
     */
    private static final String CREATE_TABLE_BASES =
            "create table " + DB_NAME + " ( "
                    + "_id integer primary key autoincrement, "
                    + BASE + " TEXT, "
                    + BASE_NAME + " TEXT)";


    public DbBaseslistOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_BASES);

        ContentValues cv = new ContentValues();
        // Each seeded entry is one insert; clear empties the values before the next row.
        cv.put(BASE_NAME, "Начальный");
        cv.put(BASE, "initdb");
        db.insert(TABLE_BASES, null, cv);
        cv.clear();

        cv.put(BASE_NAME, "1700");
        cv.put(BASE, "1700");
        db.insert(TABLE_BASES, null, cv);
        cv.clear();

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version increase inserts a row with both columns set to 1700, whether or not one is
        // already there.
        if (oldVersion < newVersion) {
            ContentValues cv = new ContentValues();

            cv.put(BASE_NAME, "1700");
            cv.put(BASE, "1700");
            db.insert(TABLE_BASES, null, cv);
            cv.clear();
        }

    }

    /**
     * Display names in the order the query returns them; empty list when the table has no rows.
     */
    public ArrayList<String> getAllBases() {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT " + BASE_NAME + " FROM " + TABLE_BASES;
        Cursor cursor = db.rawQuery(selectQuery, null);
        ArrayList<String> bases = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                bases.add(cursor.getString(0));

            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        return bases;
    }

    /**
     * Maps a display name to its identifier; returns an empty string when no row matches, and the
     * first row's value when several do.
     */
    public String getName(String base_name) {
        SQLiteDatabase db = this.getWritableDatabase();
        String name = "";
        String selectQuery =
                "SELECT " + BASE +
                " FROM " + TABLE_BASES +
                " WHERE " + BASE_NAME + " = ?";

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(base_name)});
        if ( cursor.moveToFirst()) {
           name = cursor.getString(0);

        }
        cursor.close();
        db.close();

        return name;
    }

    /**
     * Reverse lookup: identifier to display name, with the same empty-string result when nothing
     * matches.
     */
    public String getBase(String base) {
        SQLiteDatabase db = this.getWritableDatabase();
        String name = "";
        String selectQuery =
                "SELECT " + BASE_NAME +
                        " FROM " + TABLE_BASES +
                        " WHERE " + BASE + " = ?";

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(base)});
        if ( cursor.moveToFirst()) {
            name = cursor.getString(0);

        }
        cursor.close();
        db.close();

        return name;
    }

    /**
     * Returns false and inserts nothing when the name is already present; baseExist opens and
     * closes its own connection before this method opens another.
     */
    public boolean addBase(String base_name) {
        boolean added;
        if (baseExist(base_name)) {
            added = false;
        } else {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues cv = new ContentValues();

            // Only the display name is checked for duplicates; the generated identifier is not.
            cv.put(BASE, makeRandomStr(LEN_NAME));
            cv.put(BASE_NAME, base_name);
            db.insert(TABLE_BASES, null, cv);
            cv.clear();

            db.close();
            added = true;
        }
        return added;
    }

    /**
     * Deletes every row with this display name; nothing happens if there is none.
     */
    public void deleteBase(String base_name) {
        SQLiteDatabase db = this.getWritableDatabase();
        String raw = BASE_NAME + " = ?";
        db.delete(TABLE_BASES, raw, new String[]{String.valueOf(base_name)});
        db.close();
    }

    private String makeRandomStr(int len) {
        // Twenty draws from 26 letters give 26^20 possible identifiers.
        char[] chars = "abcdefghijklmnopqrstuvwxyz".toCharArray();

        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < len; i++) {
            char c = chars[random.nextInt(chars.length)];
            sb.append(c);
        }
        return sb.toString();
    }

    public boolean baseExist(String base_name) {
        SQLiteDatabase db = this.getWritableDatabase();
        boolean exist = true;
        String sqlQuery = "SELECT W._id "
                + "FROM " + DB_NAME + " W "
                + "WHERE " + BASE_NAME + " = ?";

        Cursor cursor = db.rawQuery(sqlQuery, new String[]{String.valueOf(base_name)});
        // The name exists when at least one row matches.
        if (cursor.getCount() == 0) {
            exist = false;
        }
        cursor.close();
        db.close();
        return exist;
    }

}
