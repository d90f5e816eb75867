/*
 * Keeps a local SQLite record, in the database "submitted", of which ticket uids have been
 * submitted; each uid is stored as a hex string in the single-column table tickets. check counts
 * the rows matching a uid, insert adds one row, and reset deletes all rows. Each of these opens
 * the writable database and closes it before returning. The table has no uniqueness constraint, so
 * callers must call check before insert to avoid duplicate rows.
 */
package net.quariza.android.ct_reader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SubmitDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "submitted";
    private static final int DATABASE_VERSION = 1;

    static final String TAG = "SubmitDatabase";

    public SubmitDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS tickets(uid VARCHAR);";

        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion) {
        String DELETE_TABLE = "DROP TABLE IF EXISTS tickets";

        db.execSQL(DELETE_TABLE);
        onCreate(db);
    }

    /**
     * Uses the same hex conversion as insert so that stored and queried strings match; count(*)
     * always returns one row, and any count of 1 or more gives true.
     */
    public boolean check(byte[] uid) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c;
        int r;
        String uid_s = TicketReader.ByteArrayToHexString(uid);

        r = 0;
        c = db.rawQuery("SELECT count(*) FROM tickets WHERE uid = ?",
                new String[]{ uid_s });
        if (c != null) {
            c.moveToFirst();
            r = c.getInt(0);
            c.close();
        }
        db.close();
        if (r == 0) {
            return false;
        }
        return true;
    }

    public boolean insert(byte[] uid) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        String uid_s = TicketReader.ByteArrayToHexString(uid);

        cv.put("uid", uid_s);
        // Nothing here checks for duplicates; every call adds a new row, even for a uid that is
        // already stored.
        db.insert("tickets", null, cv);
        db.close();
        return true;
    }

    public void reset() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes the rows but keeps the table, so check and insert keep working afterwards.
        db.execSQL("DELETE FROM tickets");
        db.close();
    }
}
