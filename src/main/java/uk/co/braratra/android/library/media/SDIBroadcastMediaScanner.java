/*
 * Wraps JSASimpleMediaScanner so that every constructor hands it a connection client which
 * broadcasts "media_files_scanned" through JSABroadcastSender once the scanner reports its scans
 * completed. The three constructors differ only in taking one path or several paths, with one
 * shared MIME type or one per path. The same context goes to both the client and the superclass.
 */
package uk.co.braratra.android.library.media;

import android.content.Context;
import android.net.Uri;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.media.JSASimpleMediaScanner;

public final class SDIBroadcastMediaScanner extends JSASimpleMediaScanner {

	public SDIBroadcastMediaScanner(final Context context, final String filePath, final String mimeType) {
		super(new SimpleMediaScannerConnectionClient(context), context, filePath, mimeType);
	}

	public SDIBroadcastMediaScanner(final Context context, final String[] filePaths, final String[] mimeTypes) {
		super(new SimpleMediaScannerConnectionClient(context), context, filePaths, mimeTypes);
	}

	public SDIBroadcastMediaScanner(final Context context, final String[] filePaths, final String mimeType) {
		super(new SimpleMediaScannerConnectionClient(context), context, filePaths, mimeType);
	}

	public static class SimpleMediaScannerConnectionClient implements JSASimpleMediaScanner.SimpleMediaScannerConnectionClient {

		protected Context mContext;

		public SimpleMediaScannerConnectionClient(final Context context) {
			this.mContext = context;
		}

		/**
		 * Per-file completions do nothing here; the one-shot scanner's client extends this class
		 * to act on each path.
		 */
		@Override
		public void onScanCompleted(final String path, final Uri uri) {

		}

		@Override
		public void onScansCompleted(final String[] paths, final Uri[] uris) {
			// Sent with the stored context, so the client must be built with a context that
			// outlives the scan.
			JSABroadcastSender.sendBroadcast(mContext, "media_files_scanned");
		}
	}
}
