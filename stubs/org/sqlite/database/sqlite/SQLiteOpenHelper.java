/* Stand-in for the SQLite Android bindings (org.sqlite.database, not served by a registry): called members only, handing on to Android's own android.database.sqlite. */
package org.sqlite.database.sqlite;

import android.content.Context;

/**
 * Opens, creates and upgrades a database file through Android's SQLiteOpenHelper, handing
 * onCreate and onUpgrade this binding's SQLiteDatabase.
 */
public abstract class SQLiteOpenHelper {
    private final android.database.sqlite.SQLiteOpenHelper helper;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public SQLiteDatabase getWritableDatabase() {
        try {
            return new SQLiteDatabase(helper.getWritableDatabase());
        } catch (android.database.SQLException e) {
            throw SQLiteException.of(e);
        }
    }

    public void close() {
        helper.close();
    }
}
