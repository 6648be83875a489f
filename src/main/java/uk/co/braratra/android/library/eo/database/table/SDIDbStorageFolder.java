/*
 * Binds the storage-folder entity class to the sdistoragefolder table through the typed table
 * base. The base does all table work, and this subclass supplies only the entity class, API
 * version and table name.
 */
package uk.co.braratra.android.library.eo.database.table;

import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.database.JSATypedDbHelper;

import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;

public class SDIDbStorageFolder extends JSATypedDbBase<SDIDbeStorageFolder> {

	public static final String TABLE_NAME = "sdistoragefolder";

    public SDIDbStorageFolder(final JSATypedDbHelper dbHelper, final int apiVersion) {
        super(dbHelper, SDIDbeStorageFolder.class, apiVersion);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
