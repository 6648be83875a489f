package nz.co.meldavia.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.log.JSAAndroidLogger;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSABooleanUtil;
import nz.co.meldavia.android.util.JSAIntegerUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.util.JSAStringUtil;

/**
 * {@code JSATypedDbBase}
 * <p>
 * base class for a simpler way of managing common sql operations
 */
@Deprecated
public abstract class JSATypedDbBase<T> extends JSADbBase<T, JSATypedDbBase.TypedQueryParams, JSATypedDbBase.TypedUpdateParams> {

    private static final String TAG = "JSATypedDbBase";
    private static final boolean DEBUG = false;

    protected static final String DATE_ENCODING_FORMAT = "yyyyMMddHHmmssSSSZ";
    protected static final String[] DATE_DECODING_FORMATS = new String[] {
        DATE_ENCODING_FORMAT,
        "yyyyMMddHHmmssZ"
    };

    public static final String COLUMN_TYPE_INTEGER = "INTEGER";
    public static final String COLUMN_TYPE_TEXT = "TEXT";
    public static final String COLUMN_TYPE_REAL = "REAL";

    public static final String DEFAULT_CURRENT_DATE = "CURRENT_DATE";
    public static final String DEFAULT_CURRENT_TIME = "CURRENT_TIME";
    public static final String DEFAULT_CURRENT_TIMESTAMP = "CURRENT_TIMESTAMP";

    protected final JSATypedDbHelper mHelper;
    protected final Class<T> mItemCls;
    protected final int mCurrentVersion;

    protected final ColumnDefinition<T> mPrimaryKeyColumnDefinition;
    protected final boolean mPrimaryKeyIsRowId;
    protected final List<? extends ColumnDefinition<T>> mColumnDefinitions;
    protected final List<? extends DatabaseLookupDefinition<T, ?>> mLookupDefinitions;
    protected final List<? extends DatabaseLookupManyToManyDefinition<T, ?, ?>> mLookupManyToManyDefinitions;

    protected final OnPreInsertHook<T> mOnPreInsertHook;
    protected final OnPreUpdateHook<T> mOnPreUpdateHook;
    protected final OnPostQueryHook<T> mOnPostQueryHook;

    protected final Class<? extends JSATypedDbBase<T>> mTypedDatabaseClass;

    protected String mReflectiveTableName;

    public JSATypedDbBase(JSATypedDbHelper helper, Class<T> itemCls, int currentVersion) {
        if (helper == null || itemCls == null) {
            throw new IllegalArgumentException();
        }
        mHelper = helper;
        mItemCls = itemCls;
        mCurrentVersion = currentVersion;

        // getClass gives the concrete subclass. Reflective encoding, decoding, default and derived
        // methods are looked up on that subclass.
        @SuppressWarnings("unchecked")
        final Class<? extends JSATypedDbBase<T>> typedDatabaseClass = (Class<? extends JSATypedDbBase<T>>) getClass();
        mTypedDatabaseClass = typedDatabaseClass;

        // getTableDefinition is overridable and runs during construction, before any subclass
        // fields are initialised. An override must not depend on subclass state.
        final TableDefinition<T> tableDefinition = getTableDefinition(mItemCls, currentVersion);

        mPrimaryKeyColumnDefinition = tableDefinition.getPrimaryKeyColumnDefinition();
        // A primary key is treated as the rowid only when its column type resolves to INTEGER. An
        // INTEGER AUTOINCREMENT column qualifies, and so does a foreign key whose referenced
        // primary key is an integer.
        mPrimaryKeyIsRowId = mPrimaryKeyColumnDefinition != null && getDatabaseColumnType(mPrimaryKeyColumnDefinition).equals(COLUMN_TYPE_INTEGER);
        mColumnDefinitions = tableDefinition.getColumnDefinitions();
        mLookupDefinitions  = tableDefinition.getLookupDefinitions();
        mLookupManyToManyDefinitions = tableDefinition.getLookupManyToManyDefinitions();

        mOnPreInsertHook  = tableDefinition.getOnPreInsertHook();
        mOnPreUpdateHook  = tableDefinition.getOnPreUpdateHook();
        mOnPostQueryHook  = tableDefinition.getOnPostQueryHook();
    }

    @Override
    public String getTableName() {
        if (mReflectiveTableName != null) {
            return mReflectiveTableName;
        }

        // The default table name is the concrete subclass's simple name, which is cached on first
        // use. Renaming the subclass therefore points it at a different table.
        mReflectiveTableName = getClass().getSimpleName();

        return mReflectiveTableName;
    }

    @Override
    protected String getUniqueColumnName() {
        if (mPrimaryKeyColumnDefinition == null) {
            // With no declared primary key, rows are addressed by SQLite's implicit rowid.
            return "_ROWID_";
        }

        return mPrimaryKeyColumnDefinition.getName();
    }

    @Override
    protected String getUniqueId(T item) {
        try {
            if (mPrimaryKeyColumnDefinition == null) {
                return null;
            }

            return encodeColumn(mPrimaryKeyColumnDefinition, item);
        }
        catch (Exception e) {
            JSAAndroidLogger.instance().e(TAG, "error retrieving unique id for item on table " + getTableName() + ": " + item, e);
            return null;
        }
    }

    @Override
    protected ContentValues getContentValuesForInsert(T item, SQLiteDatabase database, TypedUpdateParams params) {
        return getContentValuesForInsertOrUpdate(item, database, params);
    }

    @Override
    protected ContentValues getContentValuesForUpdate(T item, SQLiteDatabase database, TypedUpdateParams params) {
        return getContentValuesForInsertOrUpdate(item, database, params);
    }

    /**
     * @param item to get the values for
     * @param database to use encoding functions on if necessary
     * @return the {@code ContentValues} corresponding to the columns
     * of the item; override this to provide any additional or custom columns
     */
    protected ContentValues getContentValuesForInsertOrUpdate(T item, SQLiteDatabase database, TypedUpdateParams params) {
        final ContentValues contentValues = new ContentValues();

        if (params == null) {
            params = new TypedUpdateParams();
        }

        // The item's own id is recorded before its columns are walked. A reference that leads back
        // to this item is then seen as already handled instead of saving it again.
        if (mPrimaryKeyColumnDefinition != null) {
            // The id can be null when encoding fails. In that case null goes into the map, and
            // every other item with a null id matches it too.
            params.mUpdateMap.add(this, getUniqueId(item));
        }

        try {
            for (ColumnDefinition<T> definition : mColumnDefinitions) {
                final JSATuple<String, String> data = getContentValueForInsertOrUpdate(item, definition, database, params);
                if (data == null) {
                    continue;
                }

                contentValues.put(data.getA(), data.getB());
            }
        }
        catch (Exception e) {
            JSAAndroidLogger.instance().e(TAG, "error get content items for insert or update: " + getTableName(), e);
            return null;
        }

        return contentValues;
    }

    protected <F> JSATuple<String, String> getContentValueForInsertOrUpdate(T item, ColumnDefinition<T> definition, SQLiteDatabase database, TypedUpdateParams params) throws Exception {
        @SuppressWarnings("unchecked")
        final F value = (F) definition.getValue(item);
        final JSATuple<? extends JSADbHelper, ? extends JSATypedDbBase<?>> helperTableTuple = mHelper.getHelperTableTuple(definition.getDataType());

        final JSATypedDbHelper helper = helperTableTuple != null ? (JSATypedDbHelper) helperTableTuple.getA() : null;

        @SuppressWarnings("unchecked")
        final JSATypedDbBase<F> table = helperTableTuple != null ? (JSATypedDbBase<F>) helperTableTuple.getB() : null;

        // A column whose data type maps to a registered table is stored as that item's unique id,
        // not as an encoded value.
        if (table != null && value != null) {
            final String uniqueId = table.getUniqueId(value);

            // Each table and id pair is written at most once per top-level call. The update map is
            // shared through recurse, so a referenced item already seen in this save is not saved
            // again. The foreign key column still receives its id even when the nested save is
            // skipped.
            if (!params.mUpdateMap.contains(table, uniqueId)) {
                // Zero means the recursion budget is used up. The referenced item is not saved,
                // but its id is still stored in this column.
                if (params.mMaxRecursiveSteps != 0) {
                    table.insertOrUpdateItem(value, helper.getWritableDatabase(), TypedUpdateParams.recurse(params));
                }
            }

            return new JSATuple<>(definition.getName(), uniqueId);
        }

        if (value != null) {
            return new JSATuple<>(definition.getName(), encodeColumn(definition, item));
        }

        // Leaving the column out of the ContentValues lets the database apply the declared
        // DEFAULT. Putting an explicit null would override that default.
        if (definition.getDefaultValue() != null) {
            // get a default value from the database
            return null;
        }

        // With no value and no default, the column is written as an explicit null. This clears any
        // value the row held before.
        return new JSATuple<>(definition.getName(), null);
    }

    /**
     * @param item the item being stored as a string
     * @return the encoded format of the item for storing as a column
     * or {@code null} is if no mapping is available
     * @throws Exception if there is an encoding problem
     */
    protected final String encodeColumn(ColumnDefinition<T> definition, T item) throws Exception {
        Object untyped = definition.getValue(item);

        if (untyped == null) {
            return null;
        }

        if (untyped instanceof Date) {
            return new SimpleDateFormat(DATE_ENCODING_FORMAT).format(((Date) untyped));
        }

        if (untyped instanceof Calendar) {
            return new SimpleDateFormat(DATE_ENCODING_FORMAT).format(((Calendar) untyped).getTime());
        }

        // Enums are stored by name, so renaming a constant breaks rows that already hold the old
        // name. Reordering the constants has no effect.
        if (untyped instanceof Enum<?>) {
            return ((Enum<?>) untyped).name();
        }

        // The custom encoder is consulted only for values that are not Date, Calendar or Enum.
        // Those three types always take the built-in encodings above.
        final String custom = encodeColumnCustom(definition, item);
        if (custom != null) {
            return custom;
        }

        return untyped.toString();
    }

    /**
     * @param item the item being encoded
     * @return the encoded format to be used for the provided field
     * or {@code null} is if no mapping is available
     * @throws Exception if there is an encoding problem
     */
    protected String encodeColumnCustom(ColumnDefinition<T> definition, T item) throws Exception {
        return null;
    }

    /**
     * A null or empty cursor returns an empty list and is never null. The cursor is closed only
     * when closeCursor is set, and it is closed even if loading throws.
     */
    public List<T> loadItemsFromCursor(Cursor cursor, SQLiteDatabase database, String columnPrefix, boolean loadLookups, boolean closeCursor, TypedQueryParams params) {
        try {
            if (cursor == null || cursor.getCount() == 0) {
                return new ArrayList<>();
            }

            final List<T> items = new ArrayList<>();
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                // A row that fails to load adds a null element rather than stopping the loop.
                items.add(loadItemFromCursor(cursor, database, columnPrefix, loadLookups, params));
                cursor.moveToNext();
            }

            return items;
        }
        finally {
            if (closeCursor && cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public List<T> loadItemsFromCursor(Cursor cursor, SQLiteDatabase database, boolean loadLookups, TypedQueryParams params) {
        return super.loadItemsFromCursor(cursor, database, loadLookups, params == null ? new TypedQueryParams() : params);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T loadItemFromCursor(Cursor cursor, SQLiteDatabase database, boolean loadLookups, TypedQueryParams params) {
        return loadItemFromCursor(cursor, database, null, loadLookups, params);
    }

    /**
     * This returns null for a null cursor, a cursor with no columns, or any failure during
     * loading. columnPrefix is prepended to each column name, which allows reading aliased columns
     * from a join.
     */
    public T loadItemFromCursor(Cursor cursor, SQLiteDatabase database, String columnPrefix, boolean loadLookups, TypedQueryParams params) {
        if (cursor == null || cursor.getColumnCount() == 0) {
            return null;
        }

        if (params == null) {
            params = new TypedQueryParams();
        }

        try {
            Object uniqueIdValue = null;

            if (mPrimaryKeyColumnDefinition != null) {
                uniqueIdValue = getItemColumnFieldValueFromCursor(mPrimaryKeyColumnDefinition, cursor, database, columnPrefix, false, params);
                T existing = params.mQueryMap.get(this, uniqueIdValue != null ? uniqueIdValue.toString() : null);
                if (existing != null) {
                    return existing;
                }
            }

            // The item class needs a no-argument constructor, which may be private.
            final Constructor<T> ctr = mItemCls.getDeclaredConstructor();
            ctr.setAccessible(true);

            final T item = ctr.newInstance();

            // The item is registered in the query map before its other columns and lookups load. A
            // lookup that comes back around to this same row then finds this partly filled
            // instance and stops there.
            if (mPrimaryKeyColumnDefinition != null) {
                setItemColumnFieldValue(item, mPrimaryKeyColumnDefinition, uniqueIdValue);
                params.mQueryMap.add(this, item);
            }

            for (ColumnDefinition<T> column : mColumnDefinitions) {
                setItemColumnFieldFromCursor(item, column, cursor, database, columnPrefix, loadLookups, params);
            }

            // Lookups consume the recursion budget. With a budget of 0 they are skipped, while the
            // plain columns are still loaded.
            if (loadLookups && params.mMaxRecursiveSteps != 0) {
                for (DatabaseLookupDefinition<T, ?> lookupDefinition : mLookupDefinitions) {
                    setItemLookupField(item, lookupDefinition, database, true, params);
                }
            }

            if (loadLookups && params.mMaxRecursiveSteps != 0) {
                for (DatabaseLookupManyToManyDefinition<T, ?, ?> lookupDefinition : mLookupManyToManyDefinitions) {
                    setItemLookupManyToManyField(item, lookupDefinition, database, true, params);
                }
            }

            // The post-query hook runs only for newly built items. Items returned from the query
            // map do not trigger it again.
            if (mOnPostQueryHook != null) {
                mOnPostQueryHook.onPostQuery(item);
            }

            return item;
        }
        catch (Exception e) {
            JSAAndroidLogger.instance().e(TAG, "error loading item from cursor: " + getTableName(), e);
            return null;
        }
    }

    protected void setItemColumnFieldFromCursor(T item, ColumnDefinition<T> definition, Cursor cursor, SQLiteDatabase database, boolean loadLookups, TypedQueryParams params) throws Exception {
        setItemColumnFieldFromCursor(item, definition, cursor, database, null, loadLookups, params);
    }

    private void setItemColumnFieldFromCursor(T item, ColumnDefinition<T> definition, Cursor cursor, SQLiteDatabase database, String columnPrefix, boolean loadLookups, TypedQueryParams params) throws Exception {
        setItemColumnFieldValue(item, definition, getItemColumnFieldValueFromCursor(definition, cursor, database, columnPrefix, loadLookups, params));
    }

    protected void setItemColumnFieldValue(T item, ColumnDefinition<T> definition, Object fieldValue) throws Exception {
        definition.setValue(item, fieldValue);
    }

    protected Object getItemColumnFieldValueFromCursor(ColumnDefinition<T> definition, Cursor cursor, SQLiteDatabase database, boolean loadLookups, TypedQueryParams params) throws Exception {
        return getItemColumnFieldValueFromCursor(definition, cursor, database, null, loadLookups, params);
    }

    private <F> Object getItemColumnFieldValueFromCursor(ColumnDefinition<T> definition, Cursor cursor, SQLiteDatabase database, String columnPrefix, boolean loadLookups, TypedQueryParams params) throws Exception {
        final String name = definition.getName();
        // A column missing from the cursor, or holding a NULL value, leaves the field set to null
        // rather than throwing.
        final int index = cursor.getColumnIndex(columnPrefix != null ? columnPrefix + name : name);

        if (index == -1) {
            return null;
        }

        final String encoded = cursor.getString(index);

        if (encoded == null) {
            return null;
        }

        final JSATuple<? extends JSADbHelper, ? extends JSATypedDbBase<?>> helperTableTuple = mHelper.getHelperTableTuple(definition.getDataType());

        final JSATypedDbHelper helper = helperTableTuple != null ? (JSATypedDbHelper) helperTableTuple.getA() : null;

        @SuppressWarnings("unchecked")
        final JSATypedDbBase<F> table = helperTableTuple != null ? (JSATypedDbBase<F>) helperTableTuple.getB() : null;

        if (table == null) {
            return decodeColumnField(definition, encoded);
        }

        // A reference column is left null when lookups are off or the budget is spent. The encoded
        // id is then dropped, not decoded as a plain value.
        if (!loadLookups || params.mMaxRecursiveSteps == 0) {
            return null;
        }

        // The stored column value is used directly as the referenced item's id. This lets an item
        // already loaded in this query be reused.
        final F existing = params.mQueryMap.get(table, encoded);

        if (existing != null) {
            return existing;
        }

        // TypedQueryParams.recurse lowers the budget by one and shares the same query map. For
        // example, a budget of 2 allows the referenced item and one more level below it.
        return table.getItem(encoded, helper.getReadableDatabase(), loadLookups, TypedQueryParams.recurse(params));
    }

    protected <F> void setItemLookupField(T item, DatabaseLookupDefinition<T, ?> lookupDefinition, SQLiteDatabase database, boolean loadLookups, TypedQueryParams params) throws Exception {
        if (!loadLookups || params.mMaxRecursiveSteps == 0) {
            return;
        }

        final JSATuple<? extends JSADbHelper, ? extends JSATypedDbBase<?>> helperTableTuple = mHelper.getHelperTableTuple(lookupDefinition.getItemDataType());

        final JSATypedDbHelper helper = helperTableTuple != null ? (JSATypedDbHelper) helperTableTuple.getA() : null;

        @SuppressWarnings("unchecked")
        final JSATypedDbBase<F> table = helperTableTuple != null ? (JSATypedDbBase<F>) helperTableTuple.getB() : null;

        if (helper == null || table == null) {
            return;
        }

        // Child rows are selected where the lookup column equals this item's unique id. A null id
        // is passed straight through to that selection.
        final List<F> items = table.getSelectedItems(lookupDefinition.getColumnName(), getUniqueId(item), helper.getReadableDatabase(), true, TypedQueryParams.recurse(params));
        ((DatabaseLookupDefinition<T, F>) lookupDefinition).setValue(item, items);
    }

    protected <I, J> void setItemLookupManyToManyField(T item, final DatabaseLookupManyToManyDefinition<T, ?, ?> lookupDefinition, SQLiteDatabase database, boolean loadLookups, final TypedQueryParams params) throws Exception {
        if (!loadLookups || params.mMaxRecursiveSteps == 0) {
            return;
        }

        final JSATuple<? extends JSADbHelper, ? extends JSATypedDbBase<?>> helperTableTuple = mHelper.getHelperTableTuple(lookupDefinition.getJoinTableItemDataType());

        final JSATypedDbHelper joinTableHelper = helperTableTuple != null ? (JSATypedDbHelper) helperTableTuple.getA() : null;

        @SuppressWarnings("unchecked")
        final JSATypedDbBase<J> joinTable = helperTableTuple != null ? (JSATypedDbBase<J>) helperTableTuple.getB() : null;

        if (joinTableHelper == null || joinTable == null) {
            return;
        }

        final JSATuple<? extends JSADbHelper, ? extends JSATypedDbBase<?>> itemTableHelperTableTuple = mHelper.getHelperTableTuple(lookupDefinition.getItemDataType());

        final JSATypedDbHelper itemTableHelper = itemTableHelperTableTuple != null ? (JSATypedDbHelper) itemTableHelperTableTuple.getA() : null;

        @SuppressWarnings("unchecked")
        final JSATypedDbBase<I> itemTable = itemTableHelperTableTuple != null ? (JSATypedDbBase<I>) itemTableHelperTableTuple.getB() : null;

        if (itemTableHelper == null || itemTable == null) {
            return;
        }

        final String itemUniqueId = getUniqueId(item);
        // The column names come from the annotation and are placed into the SQL as they are, while
        // the item id is bound as an argument. The selected column is aliased to "id" so the
        // mapping step below can read it.
        final String query = "SELECT " + lookupDefinition.getJoinTableItemColumn() + " AS id FROM " + joinTable.getTableName() + " WHERE " + lookupDefinition.getJoinTableMatchColumn() + " = ?";

        final Cursor cursor = joinTableHelper.getReadableDatabase().rawQuery(query, new String[] { itemUniqueId });
        final List<Map<String, String>> result;

        try {
            result = getCursorValues(cursor);
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        final List<I> items = itemTable.getItems(
            JSAArrayUtil.map(result, new JSAArrayUtil.MapFunction<Map<String, String>, String>() {
                @Override
                public String map(Map<String, String> item) {
                    return item.get("id");
                }
            }),
            itemTableHelper.getReadableDatabase(),
            true,
            TypedQueryParams.recurse(params)
        );

        ((DatabaseLookupManyToManyDefinition<T, I, ?>) lookupDefinition).setValue(item, items);
    }

    /**
     * @param encoded the value as a string
     * @return the value decoded into the data type of the column
     */
    protected final Object decodeColumnField(ColumnDefinition<T> definition, String encoded) throws Exception {
        final Class<?> cls = definition.getDataType();

        if (cls.equals(Date.class)) {
            return decodeColumnFieldDate(definition, encoded);
        }

        // A field declared as Calendar or GregorianCalendar is decoded to a GregorianCalendar.
        // Other types go through enum, then custom, then generic string decoding.
        if (!cls.equals(Calendar.class) && !cls.equals(GregorianCalendar.class)) {
            if (cls.isEnum()) {
                return Enum.valueOf((Class<Enum>) cls, encoded);
            }

            // The custom decoder is consulted only for types other than Date, Calendar and Enum,
            // and only before the generic string decoding.
            final Object result = decodeColumnFieldCustom(definition, encoded);
            if (result != null) {
                return result;
            }

            return JSAStringUtil.decodeString(encoded, cls);
        }

        return decodeColumnFieldCalendar(definition, encoded);
    }

    /**
     * @param encoded the value as stored in the column
     * @return the decoded value to be used for the provided field
     * or {@code null} is if no mapping is available
     * @throws Exception if there is a decoding problem
     */
    protected Object decodeColumnFieldCustom(ColumnDefinition<T> definition, String encoded) throws Exception {
        return null;
    }

    protected Object decodeColumnFieldDate(ColumnDefinition<T> definition, String encoded) throws Exception {
        // The formats are tried in order, with milliseconds first. Rows written with the shorter
        // seconds-only format still decode, for example "20210305140709+1300".
        for (String format : DATE_DECODING_FORMATS) {
            try {
                return new SimpleDateFormat(format).parse(encoded);
            }
            catch (ParseException e) {
                // try the next format
            }
        }

        return null;
    }

    protected Object decodeColumnFieldCalendar(ColumnDefinition<T> definition, String encoded) throws Exception {
        for (String format : DATE_DECODING_FORMATS) {
            try {
                final Date date = new SimpleDateFormat(format).parse(encoded);
                final Calendar calendar = new GregorianCalendar();
                calendar.setTime(date);
                return calendar;
            }
            catch (ParseException e) {
                // try the next format
            }
        }

        return null;
    }

    @Override
    public void createTable(SQLiteDatabase database) throws SQLException {
        // A null or closed database fails fast here rather than producing an SQL error.
        if (database == null || !database.isOpen()) {
            throw new RuntimeException("unable to create table: " + getTableName());
        }

        final List<JSATuple<String, String>> columns = getCreateTableColumns(mCurrentVersion);
        database.execSQL(buildCreateTableSQL(columns));
    }

    /**
     * @param version the requested build version
     * @return the list of {@code JSATuple<String, String>} which contains non-null values and defines the
     * columns of the table; the keys are the names of column and values are the data types and any other
     * attributes of the column
     */
    protected List<JSATuple<String, String>> getCreateTableColumns(int version) {
        final List<JSATuple<String, String>> data = new ArrayList<>();

        for (ColumnDefinition<T> definition : mColumnDefinitions) {
            final String columnName = definition.getName();
            final List<String> value = new ArrayList<>();

            value.add(getDatabaseColumnType(definition));

            // An autoincrement flag on its own implies a primary key. UNIQUE and NOT NULL are not
            // added to a primary key column, since the key already covers them.
            final boolean isPrimaryKeyDeclaration = definition.isPrimaryKey() || definition.isPrimaryKeyAutoIncremented();

            if (isPrimaryKeyDeclaration && definition.isPrimaryKeyAutoIncremented()) {
                value.add("PRIMARY KEY AUTOINCREMENT");
            }
            else if (isPrimaryKeyDeclaration) {
                value.add("PRIMARY KEY");
            }

            if (!isPrimaryKeyDeclaration && definition.isUnique()) {
                value.add("UNIQUE");
            }

            if (!isPrimaryKeyDeclaration && definition.isNonNull()) {
                value.add("NOT NULL");
            }

            final String defaultValue = definition.getDefaultValue();
            if (defaultValue != null) {
                // The default is always wrapped in single quotes, so CURRENT_TIMESTAMP and similar
                // keywords become literal text rather than SQL keywords. A quote inside the value
                // is not escaped.
                value.add("DEFAULT '" + defaultValue + "'");
            }

            final String foreignKeyTableName = definition.getForeignKeyTableName();
            final String foreignKeyTableColumnName = definition.getForeignKeyTableColumnName();

            final boolean hasForeignKeyTable = foreignKeyTableName != null;
            final boolean hasForeignKeyColumn = foreignKeyTableColumnName != null;

            // Naming a foreign key column without a table cannot form a REFERENCES clause, so it
            // is rejected.
            if (hasForeignKeyColumn && !hasForeignKeyTable) {
                throw new IllegalStateException("column: " + columnName + " declares foreign key column: " + foreignKeyTableColumnName + " but not foreign key table");
            }

            if (hasForeignKeyColumn) {
                value.add("REFERENCES " + foreignKeyTableName + "(" + foreignKeyTableColumnName + ")");
            }
            else if (hasForeignKeyTable) {
                // no column specified so tells SQL lite to use uniquely available key
                value.add("REFERENCES " + foreignKeyTableName);
            }

            data.add(new JSATuple<>(columnName, JSAArrayUtil.join(value, " ")));
        }

        return data;
    }

    /**
     * @param definition the column to get the column type for
     * @return the column type as required by the database, e.g.
     * {@code JSATypedDbBase.COLUMN_TYPE_TEXT} or
     * {@code JSATypedDbBase.COLUMN_TYPE_INTEGER}
     * @throws IllegalArgumentException if the type cannot be resolved,
     * or has a foreign key without a primary key, or references itself
     * as a foreign key
     */
    final protected String getDatabaseColumnType(ColumnDefinition<T> definition) {
        final Class<?> value = definition.getDataType();

        if (value.equals(String.class)) {
            return COLUMN_TYPE_TEXT;
        }

        if (JSAIntegerUtil.isInteger(value)) {
            return COLUMN_TYPE_INTEGER;
        }

        if (JSAIntegerUtil.isFloatingPoint(value)) {
            return COLUMN_TYPE_REAL;
        }

        if (JSABooleanUtil.isBoolean(value)) {
            return COLUMN_TYPE_TEXT;
        }

        if (value.isEnum()) {
            return COLUMN_TYPE_TEXT;
        }

        // A self reference is stored using this table's primary key type. It needs a key, and the
        // key itself may not be the self-referencing column.
        if (value.equals(getClass()) && mPrimaryKeyColumnDefinition == null) {
            throw new IllegalArgumentException("foreign key has no unique id to reference");
        }

        if (value.equals(getClass()) && definition.equals(mPrimaryKeyColumnDefinition)) {
            throw new IllegalArgumentException("unique id cannot reference itself as a foreign key");
        }

        if (value.equals(getClass())) {
            return getDatabaseColumnType(mPrimaryKeyColumnDefinition);
        }

        // getTableDefinition reflects over the value class, which may be any class here. That
        // reflection can throw if the subclass's encoding or decoding methods do not resolve.
        final TableDefinition<T> tableDefinition = getTableDefinition(value, mCurrentVersion);

        if (tableDefinition.getPrimaryKeyColumnDefinition() != null) {
            return getDatabaseColumnType(tableDefinition.getPrimaryKeyColumnDefinition());
        }

        if (value.equals(Date.class)) {
            return COLUMN_TYPE_TEXT;
        }

        if (value.equals(Calendar.class) || value.equals(GregorianCalendar.class)) {
            return COLUMN_TYPE_TEXT;
        }

        final String customColumnType = getDatabaseColumnTypeCustom(definition);

        if (customColumnType == null) {
            throw new IllegalArgumentException("field column type cannot be resolved: " + definition.getName() + ", use simple type or provide encodingMethodName and decodingMethodName");
        }

        return customColumnType;
    }

    /**
     * @param definition the column to get the column type for
     * @return the column type as required by the database, e.g.
     * {@code JSATypedDbBase.COLUMN_TYPE_TEXT} or
     * {@code JSATypedDbBase.COLUMN_TYPE_INTEGER};
     * or {@code null} if no mapping is available
     */
    protected String getDatabaseColumnTypeCustom(ColumnDefinition<T> definition) {
        return null;
    }

    protected TableDefinition<T> getTableDefinition(Class<?> cls, int version) {
        return new ReflectiveTableDefinition<>(mHelper, mTypedDatabaseClass, cls, version);
    }

    @Override
    public void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) throws SQLException {
        // A table that is missing entirely is created at the current version. No ALTER commands
        // run in that case.
        if (!isExistingTable(database, getTableName())) {
            database.execSQL(buildCreateTableSQL(getCreateTableColumns(mCurrentVersion)));
            return;
        }

        for (String command : getUpgradeTableCommands(database, oldVersion, newVersion)) {
            database.execSQL(command);
        }
    }

    /**
     * @return the commands adding every column that does not yet exist in the table
     */
    protected List<String> getUpgradeTableCommands(SQLiteDatabase database, int oldVersion, int newVersion) {
        final List<String> commands = new ArrayList<>();

        for (ColumnDefinition<T> definition : mColumnDefinitions) {
            if (!isExistingColumn(database, definition.getName())) {
                commands.add(getAddColumnCommand(definition));
            }
        }

        return commands;
    }

    protected String getAddColumnCommand(ColumnDefinition<T> definition) {
        final List<String> value = new ArrayList<>();
        final String columnName = definition.getName();

        value.add(columnName);
        value.add(getDatabaseColumnType(definition));

        if (definition.isPrimaryKey() || definition.isPrimaryKeyAutoIncremented() || definition.isUnique()) {
            throw new IllegalStateException("upgrade column cannot be primary or unique");
        }

        final boolean nonNull = definition.isNonNull();
        final String defaultValue = definition.getDefaultValue();

        if (nonNull && defaultValue == null) {
            throw new IllegalStateException("non-null upgrade column must have default");
        }

        if (nonNull) {
            value.add("NOT NULL");
        }

        if (defaultValue != null) {
            // The time-based defaults are not constant, so they are refused for added columns.
            // Because they would be quoted anyway, they could only take effect through the CREATE
            // path.
            if (defaultValue.equals(DEFAULT_CURRENT_DATE)) {
                throw new IllegalStateException("upgrade column cannot have CURRENT_DATE default");
            }

            if (defaultValue.equals(DEFAULT_CURRENT_TIME)) {
                throw new IllegalStateException("upgrade column cannot have CURRENT_TIME default");
            }

            if (defaultValue.equals(DEFAULT_CURRENT_TIMESTAMP)) {
                throw new IllegalStateException("upgrade column cannot have CURRENT_TIMESTAMP default");
            }

            value.add("DEFAULT '" + defaultValue + "'");
        }

        final String foreignKeyTableName = definition.getForeignKeyTableName();
        final String foreignKeyTableColumnName = definition.getForeignKeyTableColumnName();

        final boolean hasForeignKeyTable = foreignKeyTableName != null;
        final boolean hasForeignKeyColumn = foreignKeyTableColumnName != null;

        if (hasForeignKeyColumn && !hasForeignKeyTable) {
            throw new IllegalStateException("column: " + columnName + " declares foreign key column: " + foreignKeyTableColumnName + " but not foreign key table");
        }

        if (hasForeignKeyColumn) {
            value.add("REFERENCES " + foreignKeyTableName + "(" + foreignKeyTableColumnName + ")");
        }
        else if (hasForeignKeyTable) {
            value.add("REFERENCES " + foreignKeyTableName);
        }

        return "ALTER TABLE " + getTableName() + " ADD COLUMN " + JSAArrayUtil.join(value, " ") + ";";
    }

    @Override
    public long insertItemReturningRowId(T item, SQLiteDatabase database, TypedUpdateParams params) {
        if (item == null) {
            return -1L;
        }

        // The unique id is captured before the pre-insert hooks run. Hooks that fill in a primary
        // key by default method are therefore not seen in this comparison.
        final String uniqueId = getUniqueId(item);

        if (mOnPreInsertHook != null) {
            mOnPreInsertHook.onPreInsert(item);
        }

        final long rowId = super.insertItemReturningRowId(item, database, params);

        // an integer primary key is the row id, so the item takes on the id assigned by the database
        if (rowId != -1L && mPrimaryKeyColumnDefinition != null && mPrimaryKeyIsRowId && !Long.toString(rowId).equals(uniqueId)) {
            try {
                mPrimaryKeyColumnDefinition.setValue(item, decodeColumnField(mPrimaryKeyColumnDefinition, Long.toString(rowId)));
            }
            catch (Exception e) {
                JSAAndroidLogger.instance().e(TAG, "error setting new id on item insert: " + getTableName() + ": " + rowId, e);
            }
        }

        return rowId;
    }

    @Override
    public boolean updateItem(T item, SQLiteDatabase database, TypedUpdateParams params) {
        if (mOnPreUpdateHook != null) {
            mOnPreUpdateHook.onPreUpdate(item);
        }

        return super.updateItem(item, database, params);
    }

    @Override
    public boolean updateItem(T item, SQLiteDatabase database, String[] columns, TypedUpdateParams params) {
        if (mOnPreUpdateHook != null) {
            mOnPreUpdateHook.onPreUpdate(item);
        }

        return super.updateItem(item, database, columns, params);
    }

    /**
     * Deleting needs a primary key to address the row, so tables without one throw. The same
     * applies to deleteItems.
     */
    @Override
    public int deleteItem(T item, SQLiteDatabase database) {
        if (mPrimaryKeyColumnDefinition == null) {
            throw new IllegalArgumentException();
        }

        return super.deleteItem(item, database);
    }

    public int deleteItems(T[] items, SQLiteDatabase database) {
        return deleteItems(JSAArrayUtil.toArrayList(items), database);
    }

    public int deleteItems(List<? extends T> items, SQLiteDatabase database) {
        if (mPrimaryKeyColumnDefinition == null) {
            throw new IllegalArgumentException();
        }

        // A null list or a closed or null database deletes nothing and returns 0. An item whose id
        // fails to encode contributes a null id.
        if (items == null || database == null || !database.isOpen()) {
            return 0;
        }

        return deleteRows(JSAArrayUtil.map(items, new JSAArrayUtil.MapFunction<T, String>() {
            @Override
            public String map(T item) {
                return JSATypedDbBase.this.getUniqueId(item);
            }
        }), database);
    }

    public interface TableDefinition<T> {
        /**
         * @return the primary key column or null if none exists
         */
        ColumnDefinition<T> getPrimaryKeyColumnDefinition();

        /**
         * @return the list of columns
         */
        List<? extends ColumnDefinition<T>> getColumnDefinitions();

        /**
         * @return the list of lookups
         */
        List<? extends DatabaseLookupDefinition<T, ?>> getLookupDefinitions();

        /**
         * @return the list of many to many lookups
         */
        List<? extends DatabaseLookupManyToManyDefinition<T, ?, ?>> getLookupManyToManyDefinitions();

        /**
         * @return the hook that is to be called prior to an insert
         */
        OnPreInsertHook<T> getOnPreInsertHook();

        /**
         * @return the hook that is to be called prior to an update
         */
        OnPreUpdateHook<T> getOnPreUpdateHook();

        /**
         * @return the hook that is to be called post an query
         */
        OnPostQueryHook<T> getOnPostQueryHook();
    }

    /**
     * definition of a column
     */
    public interface ColumnDefinition<T> {
        /**
         * @return the column name as stored in the database
         */
        String getName();

        /**
         * @return the column data type
         */
        Class<?> getDataType();

        /**
         * @return {@code true} if this column is to be used as
         * the primary key, {@code false} otherwise
         */
        boolean isPrimaryKey();

        /**
         * @return {@code true} if this column is to be used as
         * the primary key and auto increment, {@code false} otherwise
         */
        boolean isPrimaryKeyAutoIncremented();

        /**
         * @return {@code true} if this column is declared as unique,
         * {@code false} otherwise
         */
        boolean isUnique();

        /**
         * @return {@code true} if this column is declared as non-null,
         * {@code false} otherwise
         */
        boolean isNonNull();

        /**
         * @return a default value for the column if it exists, {@code null} otherwise;
         * the value returned will be surrounded with single quotes
         */
        String getDefaultValue();

        /**
         * @return the name of the table this field references in foreign key constraint, {@code null} otherwise
         */
        String getForeignKeyTableName();

        /**
         * @return the name of the column in the foreign key table, {@code null} otherwise
         */
        String getForeignKeyTableColumnName();

        /**
         * @param item to retrieve the value from
         * @return the value at the specified column field
         * @throws IOException if there is an error accessing the field
         */
        Object getValue(T item) throws IOException;

        /**
         * @param item to set the value on
         * @param value the value to set at the specified column field
         * @throws IOException if there is an error accessing the field
         */
        void setValue(T item, Object value) throws IOException;
    }

    /**
     * definition of a lookup
     */
    public interface DatabaseLookupDefinition<T, I> {
        /**
         * @return the column on the I table to search
         */
        String getColumnName();

        /**
         * @return the data type of the items in the lookup field
         */
        Class<I> getItemDataType();

        /**
         * @param item being updated
         * @param items being set
         */
        void setValue(T item, List<I> items) throws IOException;
    }

    /**
     * definition of a many to many lookup, needing a join table
     */
    public interface DatabaseLookupManyToManyDefinition<T, I, J> {
        /**
         * @return the data type of the join table item
         */
        Class<J> getJoinTableItemDataType();

        /**
         * @return the join table item column to match
         */
        String getJoinTableItemColumn();

        /**
         * @return the column to match on the join table
         */
        String getJoinTableMatchColumn();

        /**
         * @return the data type of the items to set as a list
         */
        Class<I> getItemDataType();

        /**
         * @param item being updated
         * @param items being set
         */
        void setValue(T item, List<I> items) throws IOException;
    }

    /**
     * executed before an item is updated in the database
     */
    public interface OnPreUpdateHook<T> {
        /**
         * @param item to be updated
         */
        void onPreUpdate(T item);
    }

    /**
     * executed before an item is inserted into the database
     */
    public interface OnPreInsertHook<T> {
        /**
         * @param item to be inserted
         */
        void onPreInsert(T item);
    }

    /**
     * executed after an item is queried from the database
     */
    public interface OnPostQueryHook<T> {
        /**
         * @param item to be used after the query
         */
        void onPostQuery(T item);
    }

    /**
     * field annotation that indicates a one to many or many to many relationship
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public static @interface DatabaseLookupManyToMany {
        /**
         * @return the class type of the field
         */
        Class<?> itemClass();

        /**
         * @return the class of the join table item
         */
        Class<?> joinTableItemClass();

        /**
         * @return the column to match on in the join table, matching against the unique id of the class using the annotation
         */
        String joinTableMatchColumn();

        /**
         * @return the column on the join table that represents the unique id of the item to be joined onto
         */
        String joinTableItemColumn();
    }

    /**
     * field annotation that indicates a one to many relationship
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public static @interface DatabaseLookup {
        /**
         * @return the class type of the field
         */
        Class<?> cls();

        /**
         * @return the name of the column used to select the lookup items off in the I table,
         * this column will be matched against the unique id of the table using the annotation
         */
        String column();
    }

    /**
     * field annotation that indicates a field is stored as a column, optionally only for
     * a range of build versions
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public static @interface DatabaseColumn {
        /**
         * @return the name of the column if it is not the same as the field name
         */
        String name() default "";

        /**
         * @return {@code true} if this column is to be used as the primary key, {@code false} otherwise
         */
        boolean isPrimaryKey() default false;

        /**
         * @return {@code true} if this column is to be used as the primary key and auto increment, {@code false} otherwise
         */
        boolean isPrimaryKeyAutoIncremented() default false;

        /**
         * @return {@code true} if this column is declared as unique, {@code false} otherwise
         */
        boolean isUnique() default false;

        /**
         * @return {@code true} if this column is to be non-null, {@code false} otherwise
         */
        boolean isNonNull() default false;

        /**
         * @return the default value for this field; this value will be surrounded with single quotes
         */
        String defaultValue() default "";

        /**
         * @return the name of the method on the db class to get the default value for this field
         * (takes the item as an argument); this value will be used near to the time of insertion;
         * this only works when using a column definition that is reflected
         */
        String defaultValueMethodName() default "";

        /**
         * @return the table that this field references in foreign key constraint
         */
        String foreignKeyTableName() default "";

        /**
         * @return the name of the column in the foreign key table
         */
        String foreignKeyTableColumnName() default "";

        /**
         * @return the min version this field is applicable
         */
        int fromVersion() default 1;

        /**
         * @return the max version this field is applicable
         */
        int toVersion() default Integer.MAX_VALUE;

        /**
         * @return the name of the encoding method if otherwise complex; the method specified must take
         * an argument that is the type of the field; its result is stored in the database column
         */
        String encodingMethodName() default "";

        /**
         * @return the name of the decoding method if otherwise complex; the method specified must take
         * an argument that is the type {@code String} and is to return the type of the field;
         * if provided, the column type will be {@code JSATypedDbBase.COLUMN_TYPE_TEXT};
         * the method must return an instance of the field type and it will be set on the field
         */
        String decodingMethodName() default "";

        /**
         * @return the type of the object to match on the encoding method; if not specified, will assume
         * the class of the field
         */
        Class<?> encodingMethodArgumentType() default Object.class;
    }

    /**
     * field annotation that indicates a field is to be computed based off the results of a method after
     * any query; the method is to be a static method on the representative database class
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public static @interface DatabaseDerivedValue {
        /**
         * @return the name of the method to get the value; the method specified must take two
         * arguments, first the type of the object being accessed, then an {@code SQLiteDatabase}
         */
        String methodName();
    }

    public interface Encoder<T> {
        String encode(T value) throws IOException;
    }

    public interface Decoder<T> {
        T decode(String encoded) throws IOException;
    }

    public static class TypedQueryParams extends QueryParams {

        private final QueryMap mQueryMap;
        private final int mMaxRecursiveSteps;

        public TypedQueryParams() {
            super();

            mQueryMap = new QueryMap();
            mMaxRecursiveSteps = Integer.MAX_VALUE;
        }

        public TypedQueryParams(int maxRecursiveSteps) {
            super();

            if (maxRecursiveSteps < -1) {
                throw new IllegalArgumentException();
            }

            mQueryMap = new QueryMap();
            // A value of -1 means unlimited and is stored as Integer.MAX_VALUE. Zero allows no
            // recursion at all, and anything below -1 is rejected.
            mMaxRecursiveSteps = maxRecursiveSteps == -1 ? Integer.MAX_VALUE : maxRecursiveSteps;
        }

        public TypedQueryParams(TypedQueryParams params, int maxRecursiveSteps) {
            super();

            if (params == null || maxRecursiveSteps < -1) {
                throw new IllegalArgumentException();
            }

            // The query map is shared with params, so items already loaded under it are reused.
            // Only the recursion budget is replaced.
            mQueryMap = params.mQueryMap;
            mMaxRecursiveSteps = maxRecursiveSteps == -1 ? Integer.MAX_VALUE : maxRecursiveSteps;
        }

        private TypedQueryParams(QueryMap queryMap, int maxRecursiveSteps) {
            super();
            mQueryMap = queryMap;
            mMaxRecursiveSteps = maxRecursiveSteps;
        }

        /**
         * The budget is lowered by one and the query map is shared, not copied. An
         * Integer.MAX_VALUE budget, which is what -1 maps to, only becomes exhausted after about
         * two billion levels.
         */
        private static TypedQueryParams recurse(TypedQueryParams params) {
            return new TypedQueryParams(params.mQueryMap, params.mMaxRecursiveSteps - 1);
        }
    }

    public static class TypedUpdateParams extends UpdateParams {

        private final UpdateMap mUpdateMap;
        private final int mMaxRecursiveSteps;

        public TypedUpdateParams() {
            super();

            mUpdateMap = new UpdateMap();
            mMaxRecursiveSteps = Integer.MAX_VALUE;
        }

        public TypedUpdateParams(int maxRecursiveSteps) {
            super();

            if (maxRecursiveSteps < -1) {
                throw new IllegalArgumentException();
            }

            mUpdateMap = new UpdateMap();
            mMaxRecursiveSteps = maxRecursiveSteps == -1 ? Integer.MAX_VALUE : maxRecursiveSteps;
        }

        public TypedUpdateParams(TypedUpdateParams params, int maxRecursiveSteps) {
            super();

            if (params == null || maxRecursiveSteps < -1) {
                throw new IllegalArgumentException();
            }

            // The update map is shared with params, so ids already saved under it are skipped.
            // Only the recursion budget is replaced.
            mUpdateMap = params.mUpdateMap;

            mMaxRecursiveSteps = maxRecursiveSteps == -1 ? Integer.MAX_VALUE : maxRecursiveSteps;
        }

        private TypedUpdateParams(UpdateMap updateMap, int maxRecursiveSteps) {
            super();

            mUpdateMap = updateMap;
            mMaxRecursiveSteps = maxRecursiveSteps;
        }

        /**
         * Works the same way as TypedQueryParams.recurse. The update map is shared across the
         * whole nested save.
         */
        private static TypedUpdateParams recurse(TypedUpdateParams params) {
            return new TypedUpdateParams(params.mUpdateMap, params.mMaxRecursiveSteps - 1);
        }
    }

    /**
     * This map is keyed first by item class and then by unique id string. It holds items loaded
     * during one query so that repeated or cyclic references resolve to a single instance.
     */
    protected static class QueryMap {
        protected Map<Class<?>, Map<String, Object>> mMap;

        public QueryMap() {
            mMap = new HashMap<>();
        }

        protected <T> void add(JSATypedDbBase<T> table, T item) {
            if (!mMap.containsKey(table.mItemCls)) {
                mMap.put(table.mItemCls, new HashMap<String, Object>());
            }

            // The key is taken from the item's current unique id. It must therefore be called only
            // after the primary key field has been set.
            mMap.get(table.mItemCls).put(table.getUniqueId(item), item);
        }

        @SuppressWarnings("unchecked")
        protected <T> T get(JSATypedDbBase<T> table, String id) {
            if (!mMap.containsKey(table.mItemCls)) {
                return null;
            }

            return (T) mMap.get(table.mItemCls).get(id);
        }
    }

    /**
     * This map records, per item class, the ids already written during one insert or update pass.
     * The list makes contains a linear scan, and duplicate ids are never added twice.
     */
    protected static class UpdateMap {
        protected Map<Class<?>, List<String>> mMap;

        public UpdateMap() {
            mMap = new HashMap<>();
        }

        protected void add(JSATypedDbBase<?> table, String uniqueId) {
            if (!mMap.containsKey(table.mItemCls)) {
                mMap.put(table.mItemCls, new ArrayList<String>());
            }

            List<String> ids = mMap.get(table.mItemCls);

            if (!ids.contains(uniqueId)) {
                ids.add(uniqueId);
            }
        }

        protected boolean contains(JSATypedDbBase<?> table, String uniqueId) {
            if (!mMap.containsKey(table.mItemCls)) {
                return false;
            }

            List<String> ids = mMap.get(table.mItemCls);
            return ids.contains(uniqueId);
        }
    }

    private static IOException newIOException(Throwable e) {
        // The IOException(Throwable) constructor exists only from API 9. Older platforms keep just
        // the message and lose the cause.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return new IOException(e);
        }

        return new IOException(e.getMessage());
    }

    /**
     * builder of a TableDefinition
     */
    public static class TableDefinitionBuilder<T> {
        private ColumnDefinition<T> mPrimaryKeyColumnDefinition;
        private final List<ColumnDefinition<T>> mColumnDefinitions;
        private final List<DatabaseLookupDefinition<T, ?>> mLookupDefinitions;
        private final List<DatabaseLookupManyToManyDefinition<T, ?, ?>> mLookupManyToManyDefinitions;

        private OnPreInsertHook<T> mOnPreInsertHook;
        private OnPreUpdateHook<T> mOnPreUpdateHook;
        private OnPostQueryHook<T> mOnPostQueryHook;

        public TableDefinitionBuilder() {
            mColumnDefinitions = new ArrayList<>();
            mLookupDefinitions = new ArrayList<>();
            mLookupManyToManyDefinitions = new ArrayList<>();
        }

        /**
         * Only isPrimaryKey marks the key here. A column flagged only as autoincrement is not
         * picked up, which differs from the reflective path. Adding a second key column replaces
         * the first.
         */
        public TableDefinitionBuilder<T> addColumn(ColumnDefinition<T> definition) {
            if (definition.isPrimaryKey()) {
                mPrimaryKeyColumnDefinition = definition;
            }
            mColumnDefinitions.add(definition);
            return this;
        }

        public TableDefinitionBuilder<T> addDatabaseLookup(DatabaseLookupDefinition<T, ?> lookupDefinition) {
            mLookupDefinitions.add(lookupDefinition);
            return this;
        }

        public TableDefinitionBuilder<T> addDatabaseLookupManyToMany(DatabaseLookupManyToManyDefinition<T, ?, ?> lookupDefinition) {
            mLookupManyToManyDefinitions.add(lookupDefinition);
            return this;
        }

        public TableDefinitionBuilder<T> setOnPreInsertHook(OnPreInsertHook<T> hook) {
            mOnPreInsertHook = hook;
            return this;
        }

        public TableDefinitionBuilder<T> setOnPreUpdateHook(OnPreUpdateHook<T> hook) {
            mOnPreUpdateHook = hook;
            return this;
        }

        public TableDefinitionBuilder<T> setOnPostQueryHook(OnPostQueryHook<T> hook) {
            mOnPostQueryHook = hook;
            return this;
        }

        public TableDefinition<T> build() {
            return new TableDefinition<T>() {
                @Override
                public ColumnDefinition<T> getPrimaryKeyColumnDefinition() {
                    return mPrimaryKeyColumnDefinition;
                }

                @Override
                public List<? extends ColumnDefinition<T>> getColumnDefinitions() {
                    return mColumnDefinitions;
                }

                @Override
                public List<? extends DatabaseLookupDefinition<T, ?>> getLookupDefinitions() {
                    return mLookupDefinitions;
                }

                @Override
                public List<? extends DatabaseLookupManyToManyDefinition<T, ?, ?>> getLookupManyToManyDefinitions() {
                    return mLookupManyToManyDefinitions;
                }

                @Override
                public OnPreInsertHook<T> getOnPreInsertHook() {
                    return mOnPreInsertHook;
                }

                @Override
                public OnPreUpdateHook<T> getOnPreUpdateHook() {
                    return mOnPreUpdateHook;
                }

                @Override
                public OnPostQueryHook<T> getOnPostQueryHook() {
                    return mOnPostQueryHook;
                }
            };
        }
    }

    public interface ColumnAccessor<T, V> {

        /**
         * @param item from which to access the column field
         * @return the value of the field
         */
        V getValue(T item);

        /**
         * @param item from which to access the column field
         * @param value on the field
         */
        void setValue(T item, V value);
    }

    public static class ColumnDefinitionBuilder<T, V> {

        private final String mName;
        private final Class<V> mDataType;
        private boolean mPrimaryKey;
        private boolean mPrimaryKeyAutoIncremented;
        private boolean mUnique;
        private boolean mNonNull;
        private String mDefaultValue;
        private String mForeignKeyTableName;
        private String mForeignKeyTableColumnName;

        private final ColumnAccessor<T, V> mAccessor;

        public ColumnDefinitionBuilder(String name, Class<V> dataType, ColumnAccessor<T, V> accessor) {
            mName = name;
            mDataType = dataType;
            mAccessor = accessor;
        }

        public ColumnDefinitionBuilder<T, V> setPrimaryKey(boolean primaryKey, boolean primaryKeyAutoIncremented) {
            mPrimaryKey = primaryKey;
            mPrimaryKeyAutoIncremented = primaryKeyAutoIncremented;
            return this;
        }

        public ColumnDefinitionBuilder<T, V> setUnique(boolean unique) {
            mUnique = unique;
            return this;
        }

        public ColumnDefinitionBuilder<T, V> setNonNull(boolean nonNull) {
            mNonNull = nonNull;
            return this;
        }

        public ColumnDefinitionBuilder<T, V> setDefaultValue(String defaultValue) {
            mDefaultValue = defaultValue;
            return this;
        }

        public ColumnDefinitionBuilder<T, V> setForeignKey(String tableName, String tableColumnName) {
            mForeignKeyTableName = tableName;
            mForeignKeyTableColumnName = tableColumnName;
            return this;
        }

        public ColumnDefinition<T> build() {
            return new ColumnDefinition<T>() {
                @Override
                public String getName() {
                    return mName;
                }

                @Override
                public Class<?> getDataType() {
                    return mDataType;
                }

                @Override
                public boolean isPrimaryKey() {
                    return mPrimaryKey;
                }

                @Override
                public boolean isPrimaryKeyAutoIncremented() {
                    return mPrimaryKeyAutoIncremented;
                }

                @Override
                public boolean isUnique() {
                    return mUnique;
                }

                @Override
                public boolean isNonNull() {
                    return mNonNull;
                }

                @Override
                public String getDefaultValue() {
                    return mDefaultValue;
                }

                @Override
                public String getForeignKeyTableName() {
                    return mForeignKeyTableName;
                }

                @Override
                public String getForeignKeyTableColumnName() {
                    return mForeignKeyTableColumnName;
                }

                @Override
                public Object getValue(T item) throws IOException {
                    return mAccessor.getValue(item);
                }

                @Override
                public void setValue(T item, Object value) throws IOException {
                    mAccessor.setValue(item, (V) value);
                }
            };
        }
    }

    /**
     * reflective implementation of table definition from the item class's field annotations
     */
    public static class ReflectiveTableDefinition<T> implements TableDefinition<T> {
        private final List<ColumnDefinition<T>> mColumnDefinitions;
        private final List<DatabaseLookupDefinition<T, ?>> mLookupDefinitions;
        private final List<DatabaseLookupManyToManyDefinition<T, ?, ?>> mLookupManyToManyDefinitions;
        private ColumnDefinition<T> mPrimaryKeyColumnDefinition;

        private final List<OnPreInsertHook<T>> mOnPreInsertHooks;
        private final List<OnPostQueryHook<T>> mOnPostQueryHooks;

        public ReflectiveTableDefinition(JSATypedDbHelper helper, Class<? extends JSATypedDbBase<T>> typedDbBaseCls, Class<?> itemCls, int buildVersion) {

            mColumnDefinitions = new ArrayList<>();
            mLookupDefinitions = new ArrayList<>();
            mLookupManyToManyDefinitions = new ArrayList<>();
            mOnPreInsertHooks = new ArrayList<>();
            mOnPostQueryHooks = new ArrayList<>();

            final List<Field> fields = JSAObjectUtil.getDeclaredAndInheritedFields(itemCls);

            for (Field field : fields) {

                DatabaseColumn databaseColumnAnnotation = field.getAnnotation(DatabaseColumn.class);
                DatabaseLookup lookupAnnotation = field.getAnnotation(DatabaseLookup.class);
                DatabaseLookupManyToMany lookupManyToManyAnnotation = field.getAnnotation(DatabaseLookupManyToMany.class);
                DatabaseDerivedValue derivedValueAnnotation = field.getAnnotation(DatabaseDerivedValue.class);

                // Fields outside the fromVersion to toVersion range are ignored entirely,
                // including their other annotations, so a lookup on the same field is not read.
                // The inclusive bounds mean a field with fromVersion 3 and toVersion 5 is a column
                // for versions 3, 4 and 5.
                if (databaseColumnAnnotation != null && buildVersion >= databaseColumnAnnotation.fromVersion() && buildVersion <= databaseColumnAnnotation.toVersion()) {
                    field.setAccessible(true);

                    final ReflectiveColumnDefinition<T> columnDefinition = new ReflectiveColumnDefinition<>(typedDbBaseCls, itemCls, field, databaseColumnAnnotation);

                    // The last annotated key field wins when more than one is marked.
                    if (databaseColumnAnnotation.isPrimaryKey() || databaseColumnAnnotation.isPrimaryKeyAutoIncremented()) {
                        mPrimaryKeyColumnDefinition = columnDefinition;
                    }

                    mColumnDefinitions.add(columnDefinition);

                    final String defaultValueMethodName = databaseColumnAnnotation.defaultValueMethodName();
                    if (defaultValueMethodName != null && !defaultValueMethodName.equals("")) {
                        mOnPreInsertHooks.add(new ReflectiveDefaultValueMethodNameHook<>(typedDbBaseCls, itemCls, columnDefinition, databaseColumnAnnotation));
                    }
                }
                else if (lookupAnnotation != null) {
                    field.setAccessible(true);
                    mLookupDefinitions.add(new ReflectiveDatabaseLookupDefinition<>(field, lookupAnnotation));
                }
                else if (lookupManyToManyAnnotation != null) {
                    field.setAccessible(true);
                    mLookupManyToManyDefinitions.add(new ReflectiveDatabaseLookupManyToManyDefinition<>(field, lookupManyToManyAnnotation));
                }
                else if (derivedValueAnnotation != null) {
                    field.setAccessible(true);
                    // bit of a hack to list this as a components of the table definition since it is not part of the table but is part of the description of its joined data
                    mOnPostQueryHooks.add(new ReflectiveDerivedValueHook<>(helper, typedDbBaseCls, itemCls, field, derivedValueAnnotation));
                }
            }
        }

        @Override
        public ColumnDefinition<T> getPrimaryKeyColumnDefinition() {
            return mPrimaryKeyColumnDefinition;
        }

        @Override
        public List<? extends ColumnDefinition<T>> getColumnDefinitions() {
            return mColumnDefinitions;
        }

        @Override
        public List<? extends DatabaseLookupDefinition<T, ?>> getLookupDefinitions() {
            return mLookupDefinitions;
        }

        @Override
        public List<? extends DatabaseLookupManyToManyDefinition<T, ?, ?>> getLookupManyToManyDefinitions() {
            return mLookupManyToManyDefinitions;
        }

        @Override
        public OnPreInsertHook<T> getOnPreInsertHook() {
            if (mOnPreInsertHooks.size() == 0) {
                return null;
            }

            return new OnPreInsertHook<T>() {
                @Override
                public void onPreInsert(T item) {
                    for (OnPreInsertHook<T> hook : mOnPreInsertHooks) {
                        hook.onPreInsert(item);
                    }
                }
            };
        }

        @Override
        public OnPreUpdateHook<T> getOnPreUpdateHook() {
            return null;
        }

        @Override
        public OnPostQueryHook<T> getOnPostQueryHook() {
            if (mOnPostQueryHooks.size() == 0) {
                return null;
            }

            return new OnPostQueryHook<T>() {
                @Override
                public void onPostQuery(T item) {
                    for (OnPostQueryHook<T> hook : mOnPostQueryHooks) {
                        hook.onPostQuery(item);
                    }
                }
            };
        }
    }

    /**
     * reflective implementation of column definition from the database column's field annotations
     */
    public static class ReflectiveColumnDefinition<T> implements ColumnDefinition<T> {
        private final Field mField;
        private final DatabaseColumn mDatabaseColumn;
        private final String mColumnName;
        private final Method mEncodingMethod;
        private final Method mDecodingMethod;
        private final Class<?> mTypedDatabaseClass;

        public ReflectiveColumnDefinition(Class<? extends JSATypedDbBase<T>> typedDatabaseClass, Class<?> itemCls, Field field, DatabaseColumn databaseColumn) {
            mTypedDatabaseClass = typedDatabaseClass;
            mField = field;
            mDatabaseColumn = databaseColumn;
            mColumnName = mDatabaseColumn.name() != null && !mDatabaseColumn.name().equals("") ? mDatabaseColumn.name() : field.getName();

            try {
                final String encodingMethodName = mDatabaseColumn.encodingMethodName();
                // The annotation default is an empty string, so an empty name means no encoder. A
                // name that does not resolve fails construction with a RuntimeException.
                if (encodingMethodName == null || encodingMethodName.equals("")) {
                    mEncodingMethod = null;
                }
                else {
                    final Class<?> mArgumentClass = mDatabaseColumn.encodingMethodArgumentType();
                    // When encodingMethodArgumentType is left as Object.class, the encoder is
                    // looked up by the field's declared type.
                    mEncodingMethod = JSAObjectUtil.getDeclaredOrInheritedMethod(mTypedDatabaseClass, encodingMethodName, mArgumentClass.equals(Object.class) ? mField.getType() : mArgumentClass);
                    mEncodingMethod.setAccessible(true);
                }
            }
            catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }

            try {
                final String decodingMethodName = mDatabaseColumn.decodingMethodName();
                if (decodingMethodName == null || decodingMethodName.equals("")) {
                    mDecodingMethod = null;
                }
                else {
                    mDecodingMethod = JSAObjectUtil.getDeclaredOrInheritedMethod(mTypedDatabaseClass, decodingMethodName, String.class);
                    mDecodingMethod.setAccessible(true);
                }
            }
            catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public String getName() {
            return mColumnName;
        }

        /**
         * A column with a decoding method reports String as its type, so it is stored as TEXT and
         * read back as a string before the decoder runs.
         */
        @Override
        public Class<?> getDataType() {
            final String decodingMethodName = mDatabaseColumn.decodingMethodName();
            if (decodingMethodName != null && !decodingMethodName.equals("")) {
                return String.class;
            }

            return mField.getType();
        }

        @Override
        public boolean isPrimaryKey() {
            return mDatabaseColumn.isPrimaryKey();
        }

        @Override
        public boolean isPrimaryKeyAutoIncremented() {
            return mDatabaseColumn.isPrimaryKeyAutoIncremented();
        }

        @Override
        public boolean isUnique() {
            return mDatabaseColumn.isUnique();
        }

        @Override
        public boolean isNonNull() {
            return mDatabaseColumn.isNonNull();
        }

        @Override
        public String getDefaultValue() {
            final String defaultValue = mDatabaseColumn.defaultValue();

            if (defaultValue == null || defaultValue.equals("")) {
                return null;
            }

            return defaultValue;
        }

        @Override
        public String getForeignKeyTableName() {
            final String foreignKeyTableName = mDatabaseColumn.foreignKeyTableName();

            if (foreignKeyTableName == null || foreignKeyTableName.equals("")) {
                return null;
            }

            return foreignKeyTableName;
        }

        @Override
        public String getForeignKeyTableColumnName() {
            final String foreignKeyTableColumnName = mDatabaseColumn.foreignKeyTableColumnName();

            if (foreignKeyTableColumnName == null || foreignKeyTableColumnName.equals("")) {
                return null;
            }

            return foreignKeyTableColumnName;
        }

        @Override
        public Object getValue(T item) throws IOException {
            try {
                final Object value = mField.get(item);
                // The encoder is invoked with this definition as the receiver, not a table
                // instance. It only works reliably as a static method. Null field values skip
                // encoding.
                return mEncodingMethod == null || value == null ? value : mEncodingMethod.invoke(this, value);
            }
            catch (IllegalAccessException e) {
                throw newIOException(e);
            }
            catch (InvocationTargetException e) {
                throw newIOException(e);
            }
        }

        @Override
        public void setValue(T item, Object value) throws IOException {
            try {
                // The decoder is invoked statically. It receives the raw value, which may be null,
                // and its result is assigned to the field.
                final Object typedValue = mDecodingMethod == null ? value : mDecodingMethod.invoke(null, value);

                mField.set(item, typedValue);
            }
            catch (IllegalAccessException e) {
                throw newIOException(e);
            }
            catch (InvocationTargetException e) {
                throw newIOException(e);
            }
            catch (IllegalArgumentException e) {
                // cannot set the typed value; hopefully a custom implementation will handle cases like this
            }
        }
    }

    /**
     * reflective implementation of lookup definition from the database column's field annotations
     */
    public static class ReflectiveDatabaseLookupDefinition<T, I> implements DatabaseLookupDefinition<T, I> {

        private final Field mField;
        private final DatabaseLookup mDatabaseLookup;

        public ReflectiveDatabaseLookupDefinition(Field field, DatabaseLookup lookup) {
            mField = field;
            mDatabaseLookup = lookup;
        }

        @Override
        public String getColumnName() {
            return mDatabaseLookup.column();
        }

        @Override
        public Class<I> getItemDataType() {
            return (Class<I>) mDatabaseLookup.cls();
        }

        @Override
        public void setValue(T item, List<I> items) throws IOException {
            try {
                mField.set(item, items);
            }
            catch (IllegalAccessException e) {
                throw newIOException(e);
            }
        }
    }

    /**
     * reflective implementation of many to many lookup definition from the database column's field annotations
     */
    public static class ReflectiveDatabaseLookupManyToManyDefinition<T, I, J> implements DatabaseLookupManyToManyDefinition<T, I, J> {

        private final Field mField;
        private final DatabaseLookupManyToMany mLookup;

        public ReflectiveDatabaseLookupManyToManyDefinition(Field field, DatabaseLookupManyToMany lookup) {
            mField = field;
            mLookup = lookup;
        }

        @Override
        public Class<I> getItemDataType() {
            return (Class<I>) mLookup.itemClass();
        }

        @Override
        public Class<J> getJoinTableItemDataType() {
            return (Class<J>) mLookup.joinTableItemClass();
        }

        @Override
        public String getJoinTableMatchColumn() {
            return mLookup.joinTableMatchColumn();
        }

        @Override
        public String getJoinTableItemColumn() {
            return mLookup.joinTableItemColumn();
        }

        @Override
        public void setValue(T item, List<I> items) throws IOException {
            try {
                mField.set(item, items);
            }
            catch (IllegalAccessException e) {
                throw newIOException(e);
            }
        }
    }

    /**
     * reflective implementation of {@code OnPreInsertHook}
     */
    public static class ReflectiveDefaultValueMethodNameHook<T> implements OnPreInsertHook<T> {

        private final ColumnDefinition<T> mDefinition;
        private final Method mMethod;

        public ReflectiveDefaultValueMethodNameHook(Class<? extends JSATypedDbBase<T>> typedDbBaseCls, Class<?> itemCls, ColumnDefinition<T> definition, DatabaseColumn databaseColumn) {
            mDefinition = definition;

            try {
                mMethod = JSAObjectUtil.getDeclaredOrInheritedMethod(typedDbBaseCls, databaseColumn.defaultValueMethodName(), itemCls);
                mMethod.setAccessible(true);
            }
            catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * The default method runs only when the field is currently null. An existing value,
         * including one just decoded, is never overwritten.
         */
        @Override
        public void onPreInsert(T item) {
            try {
                final Object value = mDefinition.getValue(item);
                if (value != null) {
                    // no need to set the default value
                    return;
                }

                // The default method is invoked with the hook as the receiver, so it must be
                // static on the table class. Any failure is rethrown unchecked and aborts the
                // insert.
                mDefinition.setValue(item, mMethod.invoke(this, item));
            }
            catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
            catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * reflective implementation of {@code OnPostQueryHook}
     */
    public static class ReflectiveDerivedValueHook<T> implements OnPostQueryHook<T> {

        private final Field mField;
        private final DatabaseDerivedValue mDerivedValue;
        private final Method mMethod;
        private final Class<?> mTypedDatabaseClass;
        private final JSATypedDbHelper mHelper;

        public ReflectiveDerivedValueHook(JSATypedDbHelper helper, Class<?> typedDatabaseClass, Class<?> itemCls, Field field, DatabaseDerivedValue derivedValue) {
            mHelper = helper;
            mTypedDatabaseClass = typedDatabaseClass;
            mField = field;
            mDerivedValue = derivedValue;

            try {
                mMethod = JSAObjectUtil.getDeclaredOrInheritedMethod(mTypedDatabaseClass, mDerivedValue.methodName(), itemCls, SQLiteDatabase.class);
                mMethod.setAccessible(true);
            }
            catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onPostQuery(T item) {
            try {
                // The derived method is static and receives the item together with a readable
                // database from the helper. A failure is rethrown unchecked, and
                // loadItemFromCursor then turns it into a null item.
                final Object value = mMethod.invoke(null, item, mHelper.getReadableDatabase());
                mField.set(item, value);
            }
            catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
            catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
