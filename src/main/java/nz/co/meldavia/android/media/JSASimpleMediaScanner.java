/*
 * Runs the Android media scanner over one or more paths and reports the results to an optional
 * client. Constructors turn files, single paths and single MIME types into a path array and a MIME
 * type array. scan() connects once, and onMediaScannerConnected queues every path. onScanCompleted
 * then records each result, and once the count of results reaches the number of paths it
 * disconnects and reports the whole batch. Static helpers run scans without a client, or delete
 * audio entries from the media store by file path.
 */
package nz.co.meldavia.android.media;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;

public class JSASimpleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
	protected Context mContext;
	protected SimpleMediaScannerConnectionClient mClient;
	/**
	 * Set by scan(); while it is non-null, further scans on this instance are rejected.
	 */
	protected MediaScannerConnection mConnection;
	protected String[] mPaths;
	/**
	 * Either matches mPaths by index, has one element shared by every path, or is null.
	 */
	protected String[] mMimeTypes;
	/**
	 * Created on the first result and appended in callback order, parallel to mCompletedUris.
	 */
	protected List<String> mCompletedPaths;
	protected List<Uri> mCompletedUris;

	public interface SimpleMediaScannerConnectionClient {
		void onScanCompleted(String fileName, Uri mediaStoreUri);
		void onScansCompleted(String[] fileNames, Uri[] mediaStoreUris);
	}

	public JSASimpleMediaScanner(SimpleMediaScannerConnectionClient client, Context context, File file, String mimeType) {
		this(client, context, new File[]{file}, new String[]{mimeType});
	}

	public JSASimpleMediaScanner(SimpleMediaScannerConnectionClient client, Context context, File[] files, String mimeType) {
		this(client, context, files, new String[] {mimeType});
	}

	/**
	 * Converts each File to its absolute path before delegating.
	 */
	public JSASimpleMediaScanner(
		SimpleMediaScannerConnectionClient client, Context context, File[] files, String[] mimeTypes) {
		this(
			client, context,
			JSAArrayUtil.mapToArray(files, new JSAArrayUtil.MapFunction<File, String>() {
				@Override
				public String map(File file) {
					return file.getAbsolutePath();
				}
			}, String.class),
			mimeTypes);
	}

	public JSASimpleMediaScanner(SimpleMediaScannerConnectionClient client, Context context, String path, String mimeType) {
		this(client, context, new String[]{path}, new String[]{mimeType});
	}

	public JSASimpleMediaScanner(SimpleMediaScannerConnectionClient client, Context context, String[] paths, String mimeType) {
		this(client, context, paths, new String[] {mimeType});
	}

	/**
	 * The client and mimeTypes may be null; without a client, results are only recorded.
	 */
	public JSASimpleMediaScanner(SimpleMediaScannerConnectionClient client, Context context, String[] paths, String[] mimeTypes) {
		if(context == null || paths == null) throw new IllegalArgumentException();
		// using application's context won't leak screen contexts etc
		mContext = context.getApplicationContext();
		mClient = client;
		mPaths = paths;
		mMimeTypes = mimeTypes;
	}

	/**
	 * connect() returns before the connection exists; scanning starts in onMediaScannerConnected.
	 * A second call throws even after the first batch has finished.
	 */
	public void scan() {
		if(mConnection != null) {
			throw new IllegalArgumentException("the simple media scanner can only be scanned once");
		}

		mConnection = new MediaScannerConnection(mContext, this);
		mConnection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		// A null array gives every path a null type, a one-element array is shared by all paths,
		// and otherwise each path takes the type at its own index. For example, 3 paths with
		// {"audio/mpeg"} scan each path as audio/mpeg.
		for(int i = 0; i<mPaths.length; i++) {
			String mimeType = (mMimeTypes == null) ? null :
				(mMimeTypes.length == 1) ? mMimeTypes[0] :
				mMimeTypes[i];

			mConnection.scanFile(mPaths[i], mimeType);
		}
	}

	@Override
	public void onScanCompleted(String fileName, Uri mediaStoreUri) {
		// build list of completed scans
		if(mCompletedPaths == null) mCompletedPaths = new ArrayList<String>();
		if(mCompletedUris == null) mCompletedUris = new ArrayList<Uri>();
		mCompletedPaths.add(fileName);
		mCompletedUris.add(mediaStoreUri);
		// Compares the count of results, not of distinct paths, and disconnects before any client
		// callback runs.
		if(mCompletedPaths.size() == mPaths.length) mConnection.disconnect();

		// Without a client, scan results are not reported.
		if(mClient == null) return;
		mClient.onScanCompleted(fileName, mediaStoreUri);

		// onScansCompleted fires only with the last result, after that result's own
		// onScanCompleted.
		if(mCompletedPaths.size() != mPaths.length) return;
		String[] paths = JSAArrayUtil.toArray(mCompletedPaths, String.class);
		Uri[] uris = JSAArrayUtil.toArray(mCompletedUris, Uri.class);
		mClient.onScansCompleted(paths, uris);
	}

	/**
	 * No client is attached, so the caller is not told when the scan finishes.
	 */
	public static void addToMediaStore(Context context, File file, String mimeType) {
		(new JSASimpleMediaScanner(null, context, file, mimeType)).scan();
	}

	/**
	 * Scans the file, so that the media store adds, updates or (if it no longer exists) drops its entry.
	 */
	public static void scanFile(Context context, File file) {
		// A null MIME type leaves the type to the scanner.
		addToMediaStore(context, file, null);
	}

	public static void scanFileWithMimeType(Context context, File file, String mimeType) {
		addToMediaStore(context, file, mimeType);
	}

	public static void addToMediaStore(Context context, File[] files, String[] mimeTypes) {
		(new JSASimpleMediaScanner(null, context, files, mimeTypes)).scan();
	}

	public static void addToMediaStore(Context context, String path, String mimeType) {
		(new JSASimpleMediaScanner(null, context, path, mimeType)).scan();
	}

	public static void addToMediaStore(Context context, String[] paths, String[] mimeTypes) {
		(new JSASimpleMediaScanner(null, context, paths, mimeTypes)).scan();
	}

	/**
	 * An empty collection returns 0 without touching the ContentResolver. Otherwise the absolute
	 * paths are handed on, and the number of deleted rows is returned.
	 */
	public static int removeFromMediaStore(Context context, Collection<? extends File> files) {
		if(context == null || files == null) throw new IllegalArgumentException();
		if(files.size() == 0) return 0;
		return removePathsFromMediaStore(
			context,
			JSAArrayUtil.mapToArray(files, new JSAArrayUtil.MapFunction<File, String>() {
				@Override
				public String map(File file) {
					return file.getAbsolutePath();
				}
			}, String.class));
	}

	public static int removeFromMediaStore(Context context, File... files) {
		if(context == null || files == null) throw new IllegalArgumentException();
		if(files.length == 0) return 0;
		return removePathsFromMediaStore(
			context,
			JSAArrayUtil.mapToArray(files, new JSAArrayUtil.MapFunction<File, String>() {
				@Override
				public String map(File file) {
					return file.getAbsolutePath();
				}
			}, String.class));
	}

	public static int removePathsFromMediaStore(Context context, Collection<String> paths) {
		if(context == null || paths == null) throw new IllegalArgumentException();
		if(paths.size() == 0) return 0;
		return removePathsFromMediaStore(context, JSAArrayUtil.toArray(paths, String.class));
	}

	/**
	 * Deletes only from the external audio table, matching the _data column exactly against each
	 * path, and returns the number of rows deleted. Paths go in as selection arguments with one
	 * placeholder each, so 3 paths give "_data IN (?, ?, ?)".
	 */
	public static int removePathsFromMediaStore(Context context, String... paths) {
		if(context == null || paths == null) throw new IllegalArgumentException();
		if(paths.length == 0) return 0;
		ContentResolver resolver = context.getContentResolver();
		String wildcards = repeat("?", ", ", paths.length);
		String whereClause = new String("_data IN (" + wildcards + ")");
		return resolver.delete(
			MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
			whereClause, paths);
	}

	/**
	 * Joins count copies of str with sep between them and no trailing separator, so repeat("?", ",
	 * ", 3) gives "?, ?, ?". A negative count throws IllegalArgumentException.
	 */
	private static String repeat(String str, String sep, int count) {
		if(str == null || sep == null || count < 0) throw new IllegalArgumentException();
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i<count; i++) {
			sb.append(str);
			if(i != count - 1) sb.append(sep);
		}
		return sb.toString();
	}
}
