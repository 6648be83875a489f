/*
 * Bases SQLite open helpers on a JSASQLiteOpenHelperUtil.Config that supplies the name, cursor
 * factory and version. The config-based constructor passes a DatabaseContextWrapper built from the
 * config as the context, so that wrapper decides where the database is opened or created.
 */
package nz.co.meldavia.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import nz.co.meldavia.android.util.JSASQLiteOpenHelperUtil;

/**
 * A {@link SQLiteOpenHelper} whose database is opened or created as its {@link JSASQLiteOpenHelperUtil.Config} says.
 */
public abstract class JSASQLiteOpenHelper extends SQLiteOpenHelper {

    public JSASQLiteOpenHelper(JSASQLiteOpenHelperUtil.Config config) {
        // The wrapper takes the place of the context, while the name, cursor factory and version
        // all come from the same config.
        super(new JSASQLiteOpenHelperUtil.DatabaseContextWrapper(config), config.getName(), config.getCursorFactory(), config.getVersion());
    }

    public JSASQLiteOpenHelper(Context context, String name, CursorFactory cursorFactory, int version) {
        super(context, name, cursorFactory, version);
    }

    /**
     * Opens or creates the database in the usual place.
     */
    public static class DefaultConfig extends JSASQLiteOpenHelperUtil.DefaultConfigImpl {

        /**
         * All settings are passed to JSASQLiteOpenHelperUtil.DefaultConfigImpl.
         */
        public DefaultConfig(Context context, String databaseName, int version) {
            super(context, databaseName, version);
        }
    }
}
