/*
 * Builds paths and folders, copies, moves, deletes and zips files, compares file identity, and
 * measures folder and volume sizes. The stream methods share one rule: the
 * InputStream/OutputStream overload of copyFile never closes anything, while the overloads that
 * open streams themselves close them in finally blocks. The volume queries go through
 * getExistingFile, which climbs to the nearest existing parent, so they also work for folders not
 * yet made.
 */
package nz.co.meldavia.android.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers for files, folders and storage volumes.
 */
public class JSAFileUtil {

    /**
     * Size of each chunk that copyFile reads and writes.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * @return the path of the parts joined by the file separator
     */
    public static String buildPath(String... parts) {
        // Example: the parts "a", "b", "c" become "a/b/c" with the platform separator. No parts
        // give the empty string, because file stays null.
        File file = null;
        for (String part : parts) {
            file = (file == null) ? new File(part) : new File(file, part);
        }
        return file == null ? "" : file.getPath();
    }

    /**
     * Makes the folder of the joined parts, with its parents.
     *
     * @return the folder; it may not exist if it could not be made
     */
    public static File buildFolderStructureNoException(String... parts) {
        final File folder = new File(buildPath(parts));
        // exists() is checked first because mkdirs() returns false for a folder that already
        // exists. A failure is only logged, so callers must check the returned folder themselves.
        if (!folder.exists() && !folder.mkdirs()) {
            JSALogUtil.w("unable to build folder structure: " + folder, JSAFileUtil.class);
        }
        return folder;
    }

    /**
     * @return the folder part of the path, or null if it has none
     */
    public static String resolveWorkingDirectory(String path) {
        // Example: "dir/sub/file.txt" gives "dir/sub", while "file.txt" gives null.
        return new File(path).getParent();
    }

    public static boolean fileExists(String directory, String name) {
        // A null name gives false without touching the file system. A null directory makes the
        // name resolve on its own.
        return name != null && new File(directory, name).exists();
    }

    /**
     * @return the first file {@code prefix + number + "." + extension} in the folder, counting from {@code start},
     * numbers zero padded to {@code digits}, that does not exist
     */
    public static File getNextNonExistentFileInSequence(File folder, String prefix, int digits, String extension, int start) {
        // The loop has no upper bound and returns the first free name. Example: prefix "img", 3
        // digits, extension "jpg" and start 7 try img007.jpg, then img008.jpg, and so on. Numbers
        // longer than the digits are not cut, so 1234 gives img1234.jpg.
        for (int i = start; ; i++) {
            final File file = new File(folder, prefix + String.format(Locale.US, "%0" + digits + "d", i) + "." + extension);
            if (!file.exists()) {
                return file;
            }
        }
    }

    // reading and writing

    /**
     * Reads the stream to its end; the stream is not closed.
     */
    public static ByteArrayOutputStream readFileStream(InputStream in) throws IOException {
        // The returned stream holds all the bytes; read them with toByteArray or toString.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyFile(in, out);
        return out;
    }

    public static void writeFile(File file, String content) throws FileNotFoundException {
        // PrintWriter opens the file with the default charset, creating or truncating it. It keeps
        // later write errors in its error flag instead of throwing, so only a failure to open
        // reaches the caller.
        final PrintWriter writer = new PrintWriter(file);
        try {
            writer.print(content);
        }
        finally {
            writer.close();
        }
    }

    /**
     * Copies the stream to its end into the output; neither is closed.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        final byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        // read returns -1 only at the end of the stream; a count of 0 writes nothing and the loop
        // goes on.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Flushing pushes buffered data onward, because closing is left to the caller.
        out.flush();
    }

    /**
     * Copies the stream into the file of the path, then closes both.
     */
    public static void copyFile(InputStream in, String destinationPath) throws IOException {
        final OutputStream out = new FileOutputStream(destinationPath);
        try {
            copyFile(in, out);
        }
        finally {
            // Both streams are closed here, including the caller's input, whether or not the copy
            // succeeded.
            in.close();
            out.close();
        }
    }

    public static void copyFile(File source, File destination) throws IOException {
        // The source stream is opened here, and the String overload closes it.
        copyFile(new FileInputStream(source), destination.getPath());
    }

    /**
     * Joins the assets, in the given order, into the file of the path.
     */
    public static void copySplitAssetFile(Context context, String[] assetFileNames, String destinationPath) throws IOException {
        final OutputStream out = new FileOutputStream(destinationPath);
        try {
            for (String assetFileName : assetFileNames) {
                // Each asset is opened in turn and closed before the next one, and all are
                // appended to one output, so the order of the names is the order of the bytes in
                // the result. A failure stops the join and leaves the partly written file in
                // place.
                final InputStream in = context.getAssets().open(assetFileName);
                try {
                    copyFile(in, out);
                }
                finally {
                    in.close();
                }
            }
        }
        finally {
            out.close();
        }
    }

    /**
     * Renames the file, or if that fails (as across file systems) copies it and deletes the source.
     *
     * @return whether the file was moved
     */
    public static boolean moveFile(File source, File destination) {
        // A rename is tried first because it needs no copying; it fails, for instance, between
        // storage volumes.
        if (source.renameTo(destination)) {
            return true;
        }
        try {
            copyFile(source, destination);
        }
        catch (IOException e) {
            JSALogUtil.e("error moving file: " + source + " to: " + destination, e, JSAFileUtil.class);
            // The partial copy is removed, so a failed move leaves only the source.
            destination.delete();
            return false;
        }
        // After a successful copy, the result is whether the source could be deleted. When it is
        // false, the destination copy still exists alongside the source.
        return source.delete();
    }

    public static boolean moveFileNoException(File source, File destination) {
        try {
            return moveFile(source, destination);
        }
        catch (RuntimeException e) {
            JSALogUtil.e("error moving file: " + source + " to: " + destination, e, JSAFileUtil.class);
            return false;
        }
    }

    /**
     * Deletes the file, or the folder with everything in it.
     *
     * @return whether it no longer exists
     */
    public static boolean deleteFileOrDirectory(File file) {
        // listFiles returns null for plain files and unreadable folders, so the recursion stops
        // there. The children's results are ignored, and the final check reports only on this
        // file.
        final File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFileOrDirectory(child);
            }
        }
        // The !exists() test makes a file that was already missing count as deleted.
        return file.delete() || !file.exists();
    }

    public static void zipFiles(List<File> files, File zipFile) throws IOException {
        final ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            for (File file : files) {
                // Entries are named by file name only, without folders, so two files with the same
                // name make putNextEntry throw a ZipException for a duplicate entry.
                out.putNextEntry(new ZipEntry(file.getName()));
                final InputStream in = new FileInputStream(file);
                try {
                    copyFile(in, out);
                }
                finally {
                    in.close();
                }
                // Each entry is closed before the next is put. Closing the ZipOutputStream in
                // finally also closes the file stream under it.
                out.closeEntry();
            }
        }
        finally {
            out.close();
        }
    }

    // identity

    /**
     * @param canonical whether to compare the canonical paths (links resolved); if they cannot be had, the absolute
     *                  paths are compared
     */
    public static boolean isSameFile(File file1, File file2, boolean canonical) {
        if (canonical) {
            try {
                // Canonical paths resolve ".", ".." and symbolic links, so two different paths to
                // one file compare equal.
                return file1.getCanonicalPath().equals(file2.getCanonicalPath());
            }
            catch (IOException e) {
                // compare the absolute paths
            }
        }
        // Absolute paths are only prefixed with the working folder, so "a/../b" and "b" differ
        // here.
        return file1.getAbsolutePath().equals(file2.getAbsolutePath());
    }

    /**
     * @return whether the possible descendant is inside the ancestor folder, by canonical paths (ancestor first, as
     * every caller passes them)
     */
    public static boolean isAncestor(File ancestor, File possibleDescendant) throws IOException {
        final File canonicalAncestor = ancestor.getCanonicalFile();
        // The walk starts at the parent, so a folder is never its own ancestor. Example: ancestor
        // /a and descendant /a/b/c check /a/b, then /a, and return true. /ab/c checks /ab, then /,
        // and returns false, because whole path names are compared, not string prefixes.
        for (File file = possibleDescendant.getCanonicalFile().getParentFile(); file != null; file = file.getParentFile()) {
            if (file.equals(canonicalAncestor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * As {@link #isAncestor(File, File)} (ancestor first), for paths that reach the same volume through different
     * mount points or links.
     */
    public static boolean isAncestorAcrossMountPoints(File ancestor, File child) throws IOException {
        // Delegates to isAncestor, so both files are resolved to canonical paths before the walk.
        return isAncestor(ancestor, child);
    }

    /**
     * @return whether both files are on one storage volume, judged by the volume of their nearest existing folders
     */
    public static boolean isSameFileSystem(File file1, File file2) throws IOException {
        final File existing1 = getExistingFile(file1.getCanonicalFile());
        final File existing2 = getExistingFile(file2.getCanonicalFile());
        // Both files need an existing ancestor; otherwise there is no volume to compare.
        if (existing1 == null || existing2 == null) {
            throw new IOException("no existing folder for: " + file1 + ", " + file2);
        }
        // Two files are judged to share a volume when their nearest existing folders report equal
        // total space and equal free space.
        return existing1.getTotalSpace() == existing2.getTotalSpace() && existing1.getFreeSpace() == existing2.getFreeSpace();
    }

    // sizes

    /**
     * @return the total length of the files in the folder and its sub folders
     */
    public static long getDirectorySize(File directory) {
        long size = 0L;
        final File[] children = directory.listFiles();
        // A null listing means either a plain file, counted by its length, or a folder that cannot
        // be read, counted as 0.
        if (children == null) {
            return directory.isFile() ? directory.length() : 0L;
        }
        for (File child : children) {
            // Sizes add up through every level of sub folders.
            size += child.isDirectory() ? getDirectorySize(child) : child.length();
        }
        return size;
    }

    /**
     * @return the bytes available to the app on the volume of the folder (or of its nearest existing parent)
     */
    public static long getAvailableSpace(File folder) {
        final File existing = getExistingFile(folder);
        // Usable space, unlike free space, counts only the bytes this app may write. A path with
        // no existing ancestor gives 0.
        return existing == null ? 0L : existing.getUsableSpace();
    }

    public static long getFreeByteCountOnFolderStorageVolume(File folder) {
        return getAvailableSpace(folder);
    }

    /**
     * @return the size in bytes of the volume of the folder (or of its nearest existing parent)
     */
    public static long getByteCountOnFolderStorageVolume(File folder) {
        final File existing = getExistingFile(folder);
        // Gives the total size of the volume, or 0 when nothing on the path exists.
        return existing == null ? 0L : existing.getTotalSpace();
    }

    private static File getExistingFile(File file) {
        // The path is made absolute first so that a relative path can climb to its parent folders;
        // null input gives null.
        File existing = file == null ? null : file.getAbsoluteFile();
        // Example: for /x/app/new/deep where only /x/app exists, the loop returns /x/app.
        while (existing != null && !existing.exists()) {
            existing = existing.getParentFile();
        }
        return existing;
    }

    /**
     * @return the length in B, KB, MB or GB (of 1024), e.g. {@code "1.5 MB"}
     */
    public static String humanReadableByteLength(long bytes) {
        // Below 1024 the bytes are printed as a whole number, and this includes negative values,
        // e.g. "-5 B".
        if (bytes < 1024L) {
            return bytes + " B";
        }
        final String[] units = { "KB", "MB", "GB", "TB" };
        double value = bytes;
        int unit = -1;
        // unit starts at -1 so that the first division lands on KB. Example: 1536 gives 1.5 and
        // "1.5 KB"; 1572864 takes two divisions and gives "1.5 MB". Past TB the loop stops
        // dividing, so larger values stay in TB.
        while (value >= 1024.0 && unit < units.length - 1) {
            value /= 1024.0;
            unit++;
        }
        // Locale.US keeps the decimal point a dot on every device, and %.1f rounds to one place.
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}
