package uk.co.braratra.android.library.eo.portal.object;

import java.io.Serializable;

/**
 * Represents a class which contains current information on the state of a storage folder. This includes read/write access, mounted status,
 * free sizes, and a reference to the corresponding {@link SDIStorageFolder} object.
 */
public interface SDIStorageFolderState<T extends SDIStorageFolder> extends Serializable {

    /**
     * Check if data in the folder can be read
     * @return Whether the folder can be read
     */
    boolean isReadable();

    /**
     * Check if data can be written to the folder
     * @return whether the folder can be written to
     */
    boolean isWritable();

    /**
     * Check if the folder is currently mounted
     * @return Whether the folder is mounted
     */
    boolean isMounted();

    /**
     * Get the amount of free space left in the folder
     * @return number of free bytes
     */
    long getFreeSizeBytes();

    /**
     * Get a reference to the {@link SDIStorageFolder} object that this folder state represents
     * @return a reference to the {@link SDIStorageFolder} object that this folder state represents
     */
    T getStorageFolder();

}
