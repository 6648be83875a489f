package uk.co.braratra.android.library.eo.portal;

import java.util.List;

import uk.co.braratra.android.library.eo.portal.object.SDIStorageFolder;
import uk.co.braratra.android.library.eo.portal.object.SDIStorageFolderState;

/**
 * Interface definition for portals that hold a representation of the actual storage folders on file.
 */
public interface SDIStorageFolderStatePortal<S extends SDIStorageFolderState<F>, F extends SDIStorageFolder> {
    /**
     * @return The stream storage folder state
     */
    S getStreamStorageFolderState();

    /**
     * @return The preview storage folder state
     */
    S getPreviewStorageFolderState();

    /**
     * @return The download storage folder state
     */
    S getDownloadStorageFolderState();

    /**
     * @return The catalog storage folder state
     */
    S getCatalogStorageFolderState();

    /**
     * @return A list of storage folder states
     */
    List<? extends S> getStorageFolderStates();

    /**
     * @return Whether I'm allowed to write to the preview folder
     */
    boolean isPreviewStorageFolderWritable();

    /**
     * @return Whether the Stream Storage Folder can be written to
     */
    boolean isStreamStorageFolderWritable();

    /**
     * @return Whether we're allowed to write to the stream+download folders. ONLY if both.
     */
    boolean isStreamAndDownloadStorageFoldersWritable();

    /**
     * @return Whether the Catalog Storage Folder can be written to
     */
    boolean isCatalogStorageFolderWritable();

    /**
     * @return Whether we're allowed to write to the download folder.
     */
    boolean isDownloadStorageFolderWritable();

    /**
     * @return Whether I'm allowed to read the preview folder
     */
    boolean isPreviewStorageFolderReadable();

    /**
     * @return Whether the Stream Storage Folder can be read
     */
    boolean isStreamStorageFolderReadable();

    /**
     * @return Whether I'm allowed to read the catalog folder
     */
    boolean isCatalogStorageFolderReadable();

    /**
     * @return Whether I'm allowed to read the download folder
     */
    boolean isDownloadStorageFolderReadable();

    /**
     * @return Whether the primary external storage is mounted
     */
    boolean isPrimaryExternalStorageMounted();


    /**
     * Get the state of the supplied storage folder
     * @param folder The folder to check
     * @return The state
     */
    S getStorageFolderState(F folder);

    /**
     * Check if the supplied folder can be written to
     * @param folder The folder to check
     */
    boolean isStorageFolderWritable(F folder);

}
