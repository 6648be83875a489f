/*
 * Builds a map from item class to table for a schema version on first use and caches it for the
 * helper's lifetime. The same map drives lookups by item class, creation of every table in
 * onCreate, and upgrades in onUpgrade, iterating in the map's own order. The context and version
 * come from the config or from the constructor arguments.
 */
package nz.co.meldavia.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import java.util.Map;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSASQLiteOpenHelperUtil;

/**
 * A database helper holding a {@link JSATypedDbBase} table per item class (see {@link #getTableMap(Context, int)}).
 * It creates those tables in {@link #onCreate(SQLiteDatabase)} and upgrades them in
 * {@link #onUpgrade(SQLiteDatabase, int, int)}; a subclass calls super in both.
 */
public abstract class JSATypedDbHelper extends JSADbHelper {

    private final Context mContext;
    private final int mVersion;
    /**
     * Stays null until getTables first runs.
     */
    private Map<Class<?>, JSATypedDbBase<?>> mTableMap;

    public JSATypedDbHelper(JSASQLiteOpenHelperUtil.Config config) {
        super(config);
        mContext = config.getContext();
        mVersion = config.getVersion();
    }

    public JSATypedDbHelper(Context context, String name, CursorFactory cursorFactory, int version) {
        super(context, name, cursorFactory, version);
        mContext = context;
        mVersion = version;
    }

    /**
     * @return the tables of the schema version, by item class, in creation order
     */
    protected abstract Map<Class<?>, JSATypedDbBase<?>> getTableMap(Context context, int schemaVersion);

    /**
     * Synchronized so that concurrent first calls build the map only once. It is built with the
     * helper's own version, not the version passed to onUpgrade.
     */
    private synchronized Map<Class<?>, JSATypedDbBase<?>> getTables() {
        if (mTableMap == null) {
            mTableMap = getTableMap(mContext, mVersion);
        }
        return mTableMap;
    }

    /**
     * @return the table of the item class, or null if this helper has none
     */
    @SuppressWarnings("unchecked")
    public <T> JSATypedDbBase<T> getTable(Class<T> itemCls) {
        // The unchecked cast holds only if getTableMap stores each table under the class of its
        // items. A class with no table gives null.
        return (JSATypedDbBase<T>) getTables().get(itemCls);
    }

    /**
     * @return this helper and its table of the item class, or null if it has none
     */
    public JSATuple<JSATypedDbHelper, JSATypedDbBase<?>> getHelperTableTuple(Class<?> itemCls) {
        final JSATypedDbBase<?> table = getTables().get(itemCls);
        // Pairs this helper with the table, so callers can keep both together, and returns null
        // for an unknown class.
        return table == null ? null : new JSATuple<JSATypedDbHelper, JSATypedDbBase<?>>(this, table);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Tables are created in the map's iteration order, so a table that others depend on must
        // come earlier in the map.
        for (JSATypedDbBase<?> table : getTables().values()) {
            table.createTable(database);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Every table receives both versions and decides for itself what to change.
        for (JSATypedDbBase<?> table : getTables().values()) {
            table.upgradeTable(database, oldVersion, newVersion);
        }
    }
}
