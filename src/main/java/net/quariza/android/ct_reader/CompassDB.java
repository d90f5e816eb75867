/*
 * Wraps the bundled compass.db asset through SQLiteAssetHelper, opening one readable handle in the
 * constructor that rawQuery uses until close releases it. The forced-upgrade setting replaces an
 * installed copy at or below version 1 with the asset.
 */
package net.quariza.android.ct_reader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class CompassDB extends SQLiteAssetHelper {
    private static final String DATABASE_NAME = "compass.db";
    private static final int DATABASE_VERSION = 1;

    public SQLiteDatabase dbh;

    public CompassDB(Context context) {
        super( context, DATABASE_NAME, null, DATABASE_VERSION);

        setForcedUpgrade( DATABASE_VERSION );
        dbh = getReadableDatabase();
    }

    public Cursor rawQuery( String query, String[] arguments ) {
        return dbh.rawQuery( query, arguments );
    }

    public void close() {
        dbh.close();
        // Clearing dbh makes any rawQuery after close fail with a NullPointerException.
        dbh = null;
        super.close();
    }
}
