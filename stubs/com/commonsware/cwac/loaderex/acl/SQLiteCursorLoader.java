// Stands in for SQLiteCursorLoader of CommonsWare's cwac-loaderex (not served), on androidx's
// loader: runs a raw query of the given SQLiteOpenHelper's database on a background thread.
package com.commonsware.cwac.loaderex.acl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteCursorLoader extends AbstractCursorLoader {
    private final SQLiteOpenHelper db;
    private final String rawQuery;
    private final String[] args;

    public SQLiteCursorLoader(Context context, SQLiteOpenHelper db, String rawQuery, String[] args) {
        super(context);
        this.db = db;
        this.rawQuery = rawQuery;
        this.args = args;
    }

    @Override
    protected Cursor buildCursor() {
        return db.getReadableDatabase().rawQuery(rawQuery, args);
    }
}
