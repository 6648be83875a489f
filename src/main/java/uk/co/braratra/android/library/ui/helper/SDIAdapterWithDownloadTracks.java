package uk.co.braratra.android.library.ui.helper;

import android.app.Activity;
import android.database.Cursor;

import java.util.List;

import nz.co.meldavia.android.widget.adapter.JSACustomCursorAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

/**
 * The sole purpose for this class is to extend an JSACustomCursorAdapter with knowledge of the tracks that are
 * currently in the Download Queue. this makes it so that tracks that have just been added to the download queue
 * and are waiting to be starting being download still show as "not downloaded" without blocking the adapter.
 */
public abstract class SDIAdapterWithDownloadTracks<W extends JSACustomRowWrapper> extends JSACustomCursorAdapter<W> {

    // This needs to be set to the contents of the Download Queue.
    // This makes it so that tracks that have just been added to the download queue
    // and are waiting to be starting being download still show as "not downloaded" without blocking the adapter.
    private List<Long> downloadTracks;

    /**
     * The list is held by reference, not copied, so later changes the caller makes to it are
     * visible here. It may be null; nothing in this class guards against that.
     */
    public SDIAdapterWithDownloadTracks(Class<W> wrapperClazz, Activity context, Cursor c, List<Long> downloadTracks, int tabLayoutFile) {
        super(wrapperClazz, context, c, tabLayoutFile);
        this.downloadTracks = downloadTracks;
    }

    /**
     * @return These tracks are currently in the Download Queue.
     * This makes it so that tracks that have just been added to the download queue
     * and are waiting to be starting being download still show as "not downloaded" without blocking the adapter.
     */
    public List<Long> getDownloadTracks() {
        return downloadTracks;
    }

    /**
     * @param downloadTracks These tracks are currently in the Download Queue.
     * This makes it so that tracks that have just been added to the download queue
     * and are waiting to be starting being download still show as "not downloaded" without blocking the adapter.
     */
    public void setDownloadTracks(List<Long> downloadTracks) {
        // Replacing the list does not refresh rows by itself; views bound before the call keep
        // their old state until the adapter rebinds them.
        this.downloadTracks = downloadTracks;
    }
}
