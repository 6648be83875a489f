package uk.co.braratra.android.library.eo.portal.object;

import java.io.Serializable;

import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;

/**
 * Represents the class which describes a record from the "Storage Folders" table.
 * This can be a raw point-to-point implementation of the DB record, or an in-memory representation of the stats of that folder.
 */
public interface SDIStorageFolder extends Serializable {
    /**
     * @return The id of the folder in the DB if applicable
     */
    Integer getId();

    /**
     * @return The path on file of the folder
     */
    String getPath();

    /**
     * @return The folder type
     */
    SDIDbeStorageFolder.FolderType getFolderType();

    /**
     * @return The size of the folder, in bytes
     */
    long getSizeBytes();

    /**
     * Reset the folder size
     */
    void setSizeBytes(long numberOfBytes);

    /**
     * @return Whether this path is the primary external storage folder
     */
    boolean isPrimaryExternalStorage();

}
