package nz.co.meldavia.android.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * {@code JSADbBase}
 * <p>
 * base class for a table of items of type {@code T}: a subclass names the table and its unique (key) columns, turns
 * items into {@link ContentValues} and back from a {@link Cursor}; this class does the queries, inserts, updates and
 * deletes. {@code Q} and {@code U} carry extra state through queries and updates, and may be null.
 */
public abstract class JSADbBase<T, Q extends JSADbBase.QueryParams, U extends JSADbBase.UpdateParams> {

    /**
     * An empty base type; subclasses extend it to pass their own state into loadItemFromCursor.
     */
    public static class QueryParams {
    }

    public static class UpdateParams {
    }

    public abstract String getTableName();

    /**
     * The single key column, used by getItem(String, ...) and deleteRows even when
     * getUniqueColumnNames is overridden.
     */
    protected abstract String getUniqueColumnName();

    protected abstract String getUniqueId(T item);

    /**
     * Override with {@link #getUniqueIds(Object)} for a key of several columns, in the same order.
     */
    protected String[] getUniqueColumnNames() {
        // The default is a one-column key, so getUniqueIds must return exactly one id to match it.
        return new String[] { getUniqueColumnName() };
    }

    protected String[] getUniqueIds(T item) {
        return new String[] { getUniqueId(item) };
    }

    /**
     * Returning null makes insertItemReturningRowId return -1 without touching the database.
     */
    protected abstract ContentValues getContentValuesForInsert(T item, SQLiteDatabase database, U params);

    /**
     * Returning null makes updateItem return false, which sends insertOrUpdateItem on to an
     * insert.
     */
    protected abstract ContentValues getContentValuesForUpdate(T item, SQLiteDatabase database, U params);

    /**
     * @return the item of the cursor's current row
     */
    public abstract T loadItemFromCursor(Cursor cursor, SQLiteDatabase database, boolean loadLookups, Q params);

    public abstract void createTable(SQLiteDatabase database) throws Exception;

    public abstract void upgradeTable(SQLiteDatabase database, int oldVersion, int newVersion) throws Exception;

    // query

    /**
     * @return the items of all rows of the cursor, from the first; the cursor is not closed
     */
    public List<T> loadItemsFromCursor(Cursor cursor, SQLiteDatabase database, boolean loadLookups, Q params) {
        final List<T> items = new ArrayList<>();
        // moveToFirst restarts at the first row whatever the cursor's current position. A null or
        // empty cursor gives an empty list.
        if (cursor == null || !cursor.moveToFirst()) {
            return items;
        }
        // A do-while loop is used because moveToFirst has already placed the cursor on the first
        // row.
        do {
            items.add(loadItemFromCursor(cursor, database, loadLookups, params));
        }
        while (cursor.moveToNext());
        return items;
    }

    public List<T> loadItemsFromCursor(Cursor cursor, SQLiteDatabase database, boolean loadLookups, boolean closeCursor) {
        // The cursor is closed in the finally block even when loading a row throws, but only if
        // closeCursor is set.
        try {
            return loadItemsFromCursor(cursor, database, loadLookups, (Q) null);
        }
        finally {
            if (closeCursor && cursor != null) {
                cursor.close();
            }
        }
    }

    public List<T> getSelectedItems(String selection, String[] selectionArgs, SQLiteDatabase database, boolean loadLookups) {
        return getSelectedItems(selection, selectionArgs, database, loadLookups, null);
    }

    public List<T> getSelectedItems(String selection, String[] selectionArgs, SQLiteDatabase database, boolean loadLookups, Q params) {
        // A null column list selects all columns, with no grouping or ordering. A null selection
        // returns every row.
        final Cursor cursor = database.query(getTableName(), null, selection, selectionArgs, null, null, null);
        return loadItemsFromCursorAndClose(cursor, database, loadLookups, params);
    }

    /**
     * @param distinct whether to leave out duplicate rows
     * @param orderBy  the ORDER BY clause (without the keywords), or null
     * @param limit    the most rows to read, or 0 (or less) for all
     */
    public List<T> getSelectedItems(String selection, String[] selectionArgs, SQLiteDatabase database, boolean loadLookups,
                                    boolean distinct, String orderBy, int limit) {
        // The limit is passed as SQL text. For example, 10 becomes "10", while 0 or less becomes
        // null, meaning no LIMIT.
        final Cursor cursor = database.query(distinct, getTableName(), null, selection, selectionArgs, null, null, orderBy,
            limit > 0 ? Integer.toString(limit) : null);
        return loadItemsFromCursorAndClose(cursor, database, loadLookups, null);
    }

    public List<T> getSelectedItems(String column, String value, SQLiteDatabase database, boolean loadLookups) {
        return getSelectedItems(column, value, database, loadLookups, null);
    }

    public List<T> getSelectedItems(String column, String value, SQLiteDatabase database, boolean loadLookups, Q params) {
        // Matches one column by equality, with the value bound as a "?" argument.
        return getSelectedItems(new String[] { column }, new String[] { value }, database, loadLookups, params);
    }

    public List<T> getSelectedItems(String[] columns, String[] values, SQLiteDatabase database, boolean loadLookups) {
        return getSelectedItems(columns, values, database, loadLookups, null);
    }

    /**
     * @return the items whose columns equal the values, column by column
     */
    public List<T> getSelectedItems(String[] columns, String[] values, SQLiteDatabase database, boolean loadLookups, Q params) {
        // The columns become "a = ? AND b = ?", and the values are bound in that order, so both
        // arrays must have the same length.
        return getSelectedItems(buildWhereClause(columns), values, database, loadLookups, params);
    }

    /**
     * @return the items whose column equals one of the values
     */
    public List<T> getSelectedItemsIn(String column, String[] values, SQLiteDatabase database, boolean loadLookups) {
        // Builds one placeholder per value. For example, three values give "column IN (?, ?, ?)".
        final List<String> placeholders = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            placeholders.add("?");
        }
        return getSelectedItems(column + " IN (" + JSAArrayUtil.join(placeholders, ", ") + ")", values, database, loadLookups, null);
    }

    public T getSelectedItem(String[] columns, String[] values, SQLiteDatabase database, boolean loadLookups) {
        return getSelectedItem(columns, values, database, loadLookups, null);
    }

    /**
     * @return the first item whose columns equal the values, or null
     */
    public T getSelectedItem(String[] columns, String[] values, SQLiteDatabase database, boolean loadLookups, Q params) {
        // The final "1" is the LIMIT argument, so at most one row is read. With no ORDER BY,
        // SQLite decides which of several matches is returned.
        final Cursor cursor = database.query(getTableName(), null, buildWhereClause(columns), values, null, null, null, "1");
        final List<T> items = loadItemsFromCursorAndClose(cursor, database, loadLookups, params);
        return items.isEmpty() ? null : items.get(0);
    }

    public List<T> getAllItems(SQLiteDatabase database, boolean loadLookups) {
        // The casts choose the selection/arguments overload; a bare null pair would also match the
        // column/value overload.
        return getSelectedItems((String) null, (String[]) null, database, loadLookups, null);
    }

    public T getItem(String uniqueId, SQLiteDatabase database, boolean loadLookups) {
        return getItem(uniqueId, database, loadLookups, null);
    }

    public T getItem(String uniqueId, SQLiteDatabase database, boolean loadLookups, Q params) {
        // Looks the item up by the single unique column only.
        return getSelectedItem(new String[] { getUniqueColumnName() }, new String[] { uniqueId }, database, loadLookups, params);
    }

    /**
     * @return the stored item with the same unique id(s) as the given one, or null
     */
    public T getItem(T item, SQLiteDatabase database, boolean loadLookups) {
        return getItem(item, database, loadLookups, null);
    }

    public T getItem(T item, SQLiteDatabase database, boolean loadLookups, Q params) {
        // Uses every key column, so composite keys are matched, with ids bound in
        // getUniqueColumnNames order.
        return getSelectedItem(getUniqueColumnNames(), getUniqueIds(item), database, loadLookups, params);
    }

    /**
     * @return the items of the unique ids, in their order; ids without a row are left out
     */
    public List<T> getItems(List<String> uniqueIds, SQLiteDatabase database, boolean loadLookups, Q params) {
        // Runs one query per id. A repeated id yields the item twice.
        final List<T> items = new ArrayList<>();
        for (String uniqueId : uniqueIds) {
            final T item = getItem(uniqueId, database, loadLookups, params);
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    private List<T> loadItemsFromCursorAndClose(Cursor cursor, SQLiteDatabase database, boolean loadLookups, Q params) {
        // All query methods read through this helper, so their cursors never reach callers.
        try {
            return loadItemsFromCursor(cursor, database, loadLookups, params);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // insert, update, delete

    public boolean insertItem(T item, SQLiteDatabase database) {
        return insertItemReturningRowId(item, database, null) != -1L;
    }

    /**
     * @return the row id of the new row, or -1 if the item was not inserted
     */
    public long insertItemReturningRowId(T item, SQLiteDatabase database, U params) {
        final ContentValues values = getContentValuesForInsert(item, database, params);
        if (values == null) {
            return -1L;
        }
        // SQLiteDatabase.insert returns -1 when the row cannot be inserted, which gives the -1
        // result here.
        return database.insert(getTableName(), null, values);
    }

    public long insertItemReturningRowIdOrThrow(T item, SQLiteDatabase database) throws SQLException {
        final long rowId = insertItemReturningRowId(item, database, null);
        if (rowId == -1L) {
            // The message includes the item's toString, so failed inserts can be told apart in
            // logs.
            throw new SQLException("error inserting item into " + getTableName() + ": " + item);
        }
        return rowId;
    }

    public boolean updateItem(T item, SQLiteDatabase database) {
        return updateItem(item, database, null);
    }

    public boolean updateItem(T item, SQLiteDatabase database, U params) {
        return updateItem(item, database, null, params);
    }

    /**
     * Updates the item's row, only in the given columns if {@code columns} is not null.
     *
     * @return whether a row was updated
     */
    public boolean updateItem(T item, SQLiteDatabase database, String[] columns, U params) {
        final String[] uniqueIds = getUniqueIds(item);
        // Any null id stops the update before the database is queried, so a key without a value is
        // never used in the WHERE clause.
        if (hasNull(uniqueIds)) {
            return false;
        }
        final ContentValues values = getContentValuesForUpdate(item, database, params);
        if (values == null) {
            return false;
        }
        if (columns != null) {
            // Works on a copy while iterating the keys of the original, so entries can be removed
            // without changing the set being looped over. Example: values {name, age, city} with
            // columns {"age"} leaves {age}.
            final ContentValues selected = new ContentValues(values);
            final List<String> wanted = Arrays.asList(columns);
            for (String column : values.keySet()) {
                if (!wanted.contains(column)) {
                    selected.remove(column);
                }
            }
            // When none of the requested columns is among the values, no UPDATE is run and the
            // result is false.
            if (selected.size() == 0) {
                return false;
            }
            return database.update(getTableName(), selected, buildWhereClause(getUniqueColumnNames()), uniqueIds) > 0;
        }
        // update returns the number of rows changed, so false means no row had these ids.
        return database.update(getTableName(), values, buildWhereClause(getUniqueColumnNames()), uniqueIds) > 0;
    }

    public boolean insertOrUpdateItem(T item, SQLiteDatabase database) {
        return insertOrUpdateItem(item, database, null);
    }

    /**
     * Updates the item's row if it has one, else inserts it.
     */
    public boolean insertOrUpdateItem(T item, SQLiteDatabase database, U params) {
        // A false update (no matching row, a null id, or null update values) falls through to an
        // insert.
        if (updateItem(item, database, params)) {
            return true;
        }
        return insertItemReturningRowId(item, database, params) != -1L;
    }

    /**
     * @return whether every item was stored
     */
    public boolean insertOrUpdateItems(List<? extends T> items, SQLiteDatabase database) {
        // The &= operator does not short-circuit, so every item is still stored after one fails,
        // and the result is false if any failed.
        boolean success = true;
        for (T item : items) {
            success &= insertOrUpdateItem(item, database);
        }
        return success;
    }

    /**
     * @return the number of rows deleted
     */
    public int deleteItem(T item, SQLiteDatabase database) {
        final String[] uniqueIds = getUniqueIds(item);
        // A null id deletes nothing and returns 0 instead of running a DELETE.
        if (hasNull(uniqueIds)) {
            return 0;
        }
        return database.delete(getTableName(), buildWhereClause(getUniqueColumnNames()), uniqueIds);
    }

    /**
     * @return the number of rows deleted, by the single unique column
     */
    protected int deleteRows(List<String> uniqueIds, SQLiteDatabase database) {
        // Issues one DELETE per id, skips null ids, and adds up the rows each DELETE removed.
        int count = 0;
        for (String uniqueId : uniqueIds) {
            if (uniqueId != null) {
                count += database.delete(getTableName(), getUniqueColumnName() + " = ?", new String[] { uniqueId });
            }
        }
        return count;
    }

    private static boolean hasNull(String[] values) {
        for (String value : values) {
            if (value == null) {
                return true;
            }
        }
        return false;
    }

    private static String buildWhereClause(String[] columns) {
        // Example: {"a", "b"} becomes "a = ? AND b = ?". The callers bind the ids positionally.
        final List<String> terms = new ArrayList<>();
        for (String column : columns) {
            terms.add(column + " = ?");
        }
        return JSAArrayUtil.join(terms, " AND ");
    }

    // schema

    /**
     * @param columns pairs of column name and column type (with its constraints)
     */
    protected String buildCreateTableSQL(List<? extends JSATuple> columns) {
        return buildCreateTableSQL(columns, null, false);
    }

    protected String buildCreateTableSQL(List<? extends JSATuple> columns, boolean ifNotExists) {
        return buildCreateTableSQL(columns, null, ifNotExists);
    }

    protected String buildCreateTableSQL(List<? extends JSATuple> columns, List<String> primaryKeyColumns) {
        return buildCreateTableSQL(columns, primaryKeyColumns, false);
    }

    /**
     * @param columns           pairs of column name and column type (with its constraints)
     * @param primaryKeyColumns the columns of a composite primary key, or null
     * @param ifNotExists       whether the statement leaves an existing table of the name alone
     */
    protected String buildCreateTableSQL(List<? extends JSATuple> columns, List<String> primaryKeyColumns, boolean ifNotExists) {
        final List<String> definitions = new ArrayList<>();
        for (JSATuple<?, ?> column : columns) {
            // Each tuple gives "name type". For example, ("_id", "INTEGER PRIMARY KEY") and
            // ("name", "TEXT") give "CREATE TABLE t (_id INTEGER PRIMARY KEY, name TEXT);".
            definitions.add(column.getA() + " " + column.getB());
        }
        if (primaryKeyColumns != null && !primaryKeyColumns.isEmpty()) {
            // A composite key is added as the last definition. A null or empty list adds none.
            definitions.add("PRIMARY KEY (" + JSAArrayUtil.join(primaryKeyColumns, ", ") + ")");
        }
        return "CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + getTableName() + " (" + JSAArrayUtil.join(definitions, ", ") + ");";
    }

    /**
     * @return the statement creating the index of the columns on this table
     */
    protected String buildCreateIndexSQL(boolean unique, boolean ifNotExists, String[] columns) {
        return buildCreateIndexSQL(getTableName(), unique, ifNotExists, columns);
    }

    /**
     * @return the statement dropping the index of the columns on this table, as named by {@link #buildCreateIndexSQL}
     */
    protected String buildDropIndexSQL(boolean ifExists, String[] columns) {
        // Uses the same naming as buildCreateIndexSQL, so the same columns in the same order name
        // the same index.
        return "DROP INDEX " + (ifExists ? "IF EXISTS " : "") + getIndexName(getTableName(), columns) + ";";
    }

    private static String getIndexName(String table, String[] columns) {
        // Example: table "items" with columns {"a", "b"} gives "items_a_b_idx".
        return table + "_" + JSAArrayUtil.join(columns, "_") + "_idx";
    }

    public static String buildCreateIndexSQL(String table, boolean unique, boolean ifNotExists, String[] columns) {
        return "CREATE " + (unique ? "UNIQUE " : "") + "INDEX " + (ifNotExists ? "IF NOT EXISTS " : "")
            + getIndexName(table, columns) + " ON " + table + " (" + JSAArrayUtil.join(columns, ", ") + ");";
    }

    protected boolean isExistingColumn(SQLiteDatabase database, String column) {
        return isExistingColumn(database, getTableName(), column);
    }

    public static boolean isExistingColumn(SQLiteDatabase database, String table, String column) {
        final Cursor cursor = database.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            for (Map<String, String> row : getCursorValues(cursor)) {
                // The comparison ignores case, so "Name" matches a column declared as "name".
                if (column.equalsIgnoreCase(row.get("name"))) {
                    return true;
                }
            }
            return false;
        }
        finally {
            // The cursor is closed here even on the early return from inside the loop.
            cursor.close();
        }
    }

    public static boolean isExistingTable(SQLiteDatabase database, String table) {
        // List.contains uses String.equals, so unlike isExistingColumn this check is
        // case-sensitive.
        return getExistingTableNames(database).contains(table);
    }

    public static List<String> getExistingTableNames(SQLiteDatabase database) {
        final List<String> names = new ArrayList<>();
        // Only rows of type "table" are read, so indexes, views and triggers listed in
        // sqlite_master are left out.
        final Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[] { "table" });
        try {
            for (Map<String, String> row : getCursorValues(cursor)) {
                names.add(row.get("name"));
            }
        }
        finally {
            cursor.close();
        }
        return names;
    }

    /**
     * @return one map of column name to value per row of the cursor, from the first; the cursor is not closed
     */
    public static List<Map<String, String>> getCursorValues(Cursor cursor) {
        final List<Map<String, String>> rows = new ArrayList<>();
        if (cursor == null || !cursor.moveToFirst()) {
            return rows;
        }
        // Column names are read once and used as map keys for every row.
        final String[] columnNames = cursor.getColumnNames();
        do {
            // LinkedHashMap keeps the cursor's column order, so logged rows print their columns in
            // that order.
            final Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < columnNames.length; i++) {
                // Blob columns are shown as a marker rather than read with getString.
                row.put(columnNames[i], cursor.getType(i) == Cursor.FIELD_TYPE_BLOB ? "<blob>" : cursor.getString(i));
            }
            rows.add(row);
        }
        while (cursor.moveToNext());
        return rows;
    }

    /**
     * Logs every row of the cursor.
     */
    public static void printTable(String name, Cursor cursor) {
        // The cursor is read from its first row and is left open for the caller to close.
        final List<Map<String, String>> rows = getCursorValues(cursor);
        JSALogUtil.i("table " + name + ": " + rows.size() + " rows", JSADbBase.class);
        for (Map<String, String> row : rows) {
            JSALogUtil.i(name + ": " + row, JSADbBase.class);
        }
    }
}
