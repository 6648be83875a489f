package uk.co.braratra.android.library.eo.portal;

import java.io.File;
import java.io.IOException;
import java.util.List;

import uk.co.braratra.android.library.eo.database.model.SDIDbeStorageFolder;
import uk.co.braratra.android.library.eo.portal.object.SDIStorageFolder;

/**
 * Portal to interface with the storage folders table in the database.
 */
public interface SDIStorageFolderPortal<T extends SDIStorageFolder> {

    /**
     * Class to encapsulate a SDIStorageFolder and a corresponding path
     */
    final class StorageFolderPath<T extends SDIStorageFolder> {
        /**
         * Both fields are final and set only in the constructor, so a pair never changes after it
         * is built.
         */
        private final T mStorageFolder;
        private final String mPath;

        /**
         * Pairs a folder with a path found for a file; neither argument is checked for null.
         */
        public StorageFolderPath(T storageFolder, String path) {
            mStorageFolder = storageFolder;
            mPath = path;
        }

        public T getStorageFolder() {
            return mStorageFolder;
        }

        public String getPath() {
            return mPath;
        }

    }

    /**
     * Get a list of storage folders stored in the DB
     */
    List<T> getStorageFolders();

    /**
     * Get a list of storage folders with a specific type
     *
     * @param folderType The folder type
     */
    List<T> getStorageFolders(SDIDbeStorageFolder.FolderType... folderType);


    /**
     * Get the storage folder matching the supplied type.
     *
     * @param folderType  The folder type
     */
    T getStorageFolder(SDIDbeStorageFolder.FolderType folderType) throws IOException;

    /**
     * Register the supplied path as a storage folder.
     *
     * @param path The folder path on file.
     * @param type  The folder type
     * @param isPrimary is this a primary folder for its type
     * @param size The folder size
     */
    T insertStorageFolder(String path, SDIDbeStorageFolder.FolderType type, boolean isPrimary, long size) throws IOException;

    /**
     * Update the storage folder.
     *
     * @param storageFolder the storage folder 
     */
    boolean updateStorageFolder(T storageFolder) throws IOException;

    /**
     * Get the storage folder and path for the supplied file path.
     *
     * @param path           The file path
     * @param storageFolders The storage folders to consider
     */
    StorageFolderPath<T> getStorageFolderPath(File path, List<T> storageFolders);

    /**
     * Get the storage folder and path for the supplied file path.
     *
     * @param path        The file path
     * @param folderTypes The folder types to consider
     */
    StorageFolderPath<T> getStorageFolderPath(File path, SDIDbeStorageFolder.FolderType... folderTypes);
}
