/*
 * Ties JSADbBase tables to the open helper: both constructors go straight to JSASQLiteOpenHelper,
 * and subclasses supply onCreate and onUpgrade.
 */
package nz.co.meldavia.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import nz.co.meldavia.android.util.JSASQLiteOpenHelperUtil;

/**
 * Base of the helpers of a database whose tables are {@link JSADbBase} subclasses.
 */
public abstract class JSADbHelper extends JSASQLiteOpenHelper {

    public JSADbHelper(JSASQLiteOpenHelperUtil.Config config) {
        super(config);
    }

    public JSADbHelper(Context context, String name, CursorFactory cursorFactory, int version) {
        super(context, name, cursorFactory, version);
    }
}
