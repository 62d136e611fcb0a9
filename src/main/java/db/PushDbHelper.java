/*
 * Creates push_log.db at version 1, with one table for received pushes, and writes rows to it.
 * open must be called before insertPush, which uses the writable database that open stores. The
 * tests read the same table through getReadableDatabase.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The push log: one row for each push received. */
public class PushDbHelper extends SQLiteOpenHelper {
    public static final String TABLE = "push_log";
    private SQLiteDatabase db = null;

    public PushDbHelper(Context context) {
        // The table is made by onCreate the first time the file is opened.
        super(context, "push_log.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // from is an SQL keyword, so its column name is quoted. _id AUTOINCREMENT gives each row a
        // growing id, which AppStart skips when it prints rows.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, \"from\" TEXT, title TEXT, "
                + "message TEXT, day TEXT, sound_title TEXT, cmm_code TEXT, orderSeq TEXT, branchCmm TEXT, push_flag TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        // Until this runs, db is null and insertPush throws NullPointerException.
        db = getWritableDatabase();
    }

    public long insertPush(String from, String title, String message, String day, String sound_title, String cmm_code, String orderSeq, String branchCmm, String push_flag) {
        ContentValues values = new ContentValues();
        // The key carries the same quotes as the column definition, so the generated INSERT names
        // the column correctly.
        values.put("\"from\"", from);
        values.put("title", title);
        values.put("message", message);
        values.put("day", day);
        values.put("sound_title", sound_title);
        values.put("cmm_code", cmm_code);
        values.put("orderSeq", orderSeq);
        values.put("branchCmm", branchCmm);
        values.put("push_flag", push_flag);
        // Returns the new row id, or -1 when SQLite rejects the insert.
        return db.insert(TABLE, null, values);
    }
}
