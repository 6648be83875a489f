/*
 * Lists the visible children of a current folder, folders first and then by name ignoring case,
 * and builds a new adapter in refresh on every setting or folder change. Clicks open folders or
 * report picked files, and long clicks report picked folders, all through an optional listener
 * that also hears of folder changes. An optional canonical highest folder bounds browsing:
 * setCurrentDirectory rejects folders outside it and jumpToParentDirectory stops at it. The row
 * layout's root has to be a TextView, since getView casts to one.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A list of the folders (and, when picking files, the files) of a current folder. Clicking a folder opens it;
 * long clicking a folder picks it when picking folders; clicking a file picks it when picking files. Browsing
 * stops at the highest folder, if one is set. The row layout's root is a TextView, given the name and, on its
 * left, the folder or file image.
 */
public class JSAFilePicker extends ListView {

    /** Pick files. */
    public static final int ACTION_PICK_FILE = 1;
    /** Pick folders. */
    public static final int ACTION_PICK_DIRECTORY = 2;

    /**
     * Callbacks to the host. Each call is skipped while no listener is set.
     */
    public interface Listener {
        void onFilePick(File file);

        void onDirectoryPick(File file);

        void onCurrentDirectoryChange(File file);
    }

    /**
     * A bit mask: ACTION_PICK_FILE is 1 and ACTION_PICK_DIRECTORY is 2, so 3 enables both, and
     * each check masks only its own bit.
     */
    private int mAction = ACTION_PICK_FILE;
    /**
     * These are drawable resource ids drawn left of the rows. The default of 0 gives a row no
     * image.
     */
    private int mFileImage;
    private int mDirectoryImage;
    private int mRow = android.R.layout.simple_list_item_1;
    /**
     * The canonical folder that browsing may not leave, or null for no bound.
     */
    private File mHighestDirectory;
    private File mCurrentDirectory;
    private Listener mListener;

    public JSAFilePicker(final Context context) {
        this(context, null);
    }

    public JSAFilePicker(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Browsing starts at the file-system root until a current or highest folder is set.
        mCurrentDirectory = new File("/");
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final File file = (File) parent.getItemAtPosition(position);
                // Folders always open on a click, whatever the action. Files are reported only
                // while the file bit is set.
                if (file.isDirectory()) {
                    changeDirectory(file);
                }
                else if ((mAction & ACTION_PICK_FILE) != 0 && mListener != null) {
                    mListener.onFilePick(file);
                }
            }
        });
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final File file = (File) parent.getItemAtPosition(position);
                // Returning false leaves the long click unconsumed for files, or when the folder
                // bit is clear.
                if (!file.isDirectory() || (mAction & ACTION_PICK_DIRECTORY) == 0) {
                    return false;
                }
                if (mListener != null) {
                    mListener.onDirectoryPick(file);
                }
                return true;
            }
        });
        // Builds the first listing, using the default action and row and no images.
        refresh();
    }

    /**
     * @param action {@link #ACTION_PICK_FILE}, {@link #ACTION_PICK_DIRECTORY} or both
     */
    public void setAction(final int action) {
        mAction = action;
        // Files are listed only while the file bit is set, so a new action needs a new listing.
        refresh();
    }

    public void setFileImage(final int drawableResourceId) {
        mFileImage = drawableResourceId;
        // refresh builds a new adapter that reads this field as rows bind, so the new image shows
        // on every row.
        refresh();
    }

    public void setDirectoryImage(final int drawableResourceId) {
        mDirectoryImage = drawableResourceId;
        refresh();
    }

    public void setRow(final int layoutResourceId) {
        mRow = layoutResourceId;
        refresh();
    }

    public void setListener(final Listener listener) {
        // No refresh here, because the listener does not affect what is listed.
        mListener = listener;
    }

    /**
     * Sets the folder above which browsing does not go; the current folder moves under it if it is not.
     */
    public void setHighestDirectory(final File directory) throws IOException {
        // The canonical form makes the equality walk in isWithinHighestDirectory compare resolved
        // paths. If the current folder lies outside, it becomes the highest folder itself, not the
        // nearest folder under it.
        mHighestDirectory = directory.getCanonicalFile();
        if (!isWithinHighestDirectory(mCurrentDirectory)) {
            changeDirectory(mHighestDirectory);
        }
    }

    public void setCurrentDirectory(final File directory) throws IOException {
        // The resolved path is both checked and stored, so later parent walks start from it.
        final File canonical = directory.getCanonicalFile();
        // Plain files and folders outside the bound are refused with an IOException, and the
        // current folder stays unchanged.
        if (!canonical.isDirectory() || !isWithinHighestDirectory(canonical)) {
            throw new IOException("not a folder that can be browsed: " + directory);
        }
        changeDirectory(canonical);
    }

    public File getCurrentDirectory() {
        return mCurrentDirectory;
    }

    /**
     * Opens the parent of the current folder, unless the current folder is the highest.
     */
    public void jumpToParentDirectory() {
        final File parent = mCurrentDirectory.getParentFile();
        // A null parent means the current folder is the root. The equality check stops browsing at
        // the highest folder itself.
        if (parent != null && !mCurrentDirectory.equals(mHighestDirectory) && isWithinHighestDirectory(parent)) {
            changeDirectory(parent);
        }
    }

    private boolean isWithinHighestDirectory(final File directory) {
        if (mHighestDirectory == null) {
            return true;
        }
        // Walks up from the folder itself through its ancestors. With highest /sdcard, /sdcard/a/b
        // passes at /sdcard, while /data reaches / and then null, so it fails.
        for (File file = directory; file != null; file = file.getParentFile()) {
            if (file.equals(mHighestDirectory)) {
                return true;
            }
        }
        return false;
    }

    private void changeDirectory(final File directory) {
        // The listing is rebuilt before the listener runs, so the list already shows the new
        // folder when it is told.
        mCurrentDirectory = directory;
        refresh();
        if (mListener != null) {
            mListener.onCurrentDirectoryChange(directory);
        }
    }

    private void refresh() {
        // listFiles gives null for a folder that cannot be read, which leaves the list empty.
        final File[] children = mCurrentDirectory == null ? null : mCurrentDirectory.listFiles();
        final List<File> files = new ArrayList<>();
        if (children != null) {
            for (File child : children) {
                // Hidden entries are always dropped. Files are kept only while the file bit is
                // set, so with action 2 only folders appear.
                if (!child.isHidden() && (child.isDirectory() || (mAction & ACTION_PICK_FILE) != 0)) {
                    files.add(child);
                }
            }
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(final File file1, final File file2) {
                // Folders sort before files, and each group sorts by name ignoring case: files "b"
                // and "A" and folder "z" order as z, A, b.
                if (file1.isDirectory() != file2.isDirectory()) {
                    return file1.isDirectory() ? -1 : 1;
                }
                return file1.getName().compareToIgnoreCase(file2.getName());
            }
        });
        setAdapter(new ArrayAdapter<File>(getContext(), mRow, files) {
            @Override
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                // A recycled row is reused as it is; otherwise mRow is inflated without attaching
                // it to the parent.
                final TextView row = (TextView) (convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(mRow, parent, false));
                final File file = getItem(position);
                row.setText(file.getName());
                // Only a left drawable is set, chosen per row by whether the item is a folder.
                row.setCompoundDrawablesWithIntrinsicBounds(file.isDirectory() ? mDirectoryImage : mFileImage, 0, 0, 0);
                return row;
            }
        });
    }
}
