/*
 * Rescans the file behind one playable item and, when that path's scan completes, refreshes the
 * item and starts a database job that reads its media store info. scan() is the entry point: it
 * skips items with no file path, clears cached album art for the file, then builds a scanner with
 * the application context and the "audio/mpeg" type and starts it. The client keeps the items it
 * was built with and maps a completed path back to one of them by comparing file paths.
 */
package uk.co.braratra.android.library.media;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import nz.co.meldavia.android.media.JSASimpleMediaScanner;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.ui.helper.SDIOneShotPlayableItem;

public final class SDIOneShotMediaScanner extends JSASimpleMediaScanner {

	public SDIOneShotMediaScanner(final Context context, final SDIOneShotPlayableItem item, final String mimeType) {
		// The single item is wrapped in a one-element array so the client's lookup works on an
		// array of items.
		super(new SimpleMediaScannerConnectionClient(new SDIOneShotPlayableItem[]{ item }, context), context, item.getFilePath(), mimeType);
	}

	public static class SimpleMediaScannerConnectionClient extends SDIBroadcastMediaScanner.SimpleMediaScannerConnectionClient {

		private SDIOneShotPlayableItem[] mItems;

		public SimpleMediaScannerConnectionClient(final SDIOneShotPlayableItem[] items, final Context context) {
			super(context);
			this.mItems = items;
		}

		@Override
		public void onScanCompleted(final String path, final Uri uri) {
			// Calls the parent's per-file hook, which is empty in the parent client.
			super.onScanCompleted(path, uri);

			// Matches by file path equality. With one item, only its own path matches.
			final SDIOneShotPlayableItem item = JSAArrayUtil.find(mItems, new JSAArrayUtil.FindFunction<SDIOneShotPlayableItem>() {
				@Override
				public boolean matches(final SDIOneShotPlayableItem item) {
					return JSAObjectUtil.equals(item.getFilePath(), path);
				}
			});

			// A completed path that matches none of the items ends the callback with no side
			// effects.
			if (item == null) {
				return;
			}

			item.updateShadowItem();
			// The shadow update above runs on the thread that delivered the callback. Only the
			// service start is posted to the UI thread.
			SDIApplication.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SDIDatabaseJobLauncher.GetMediaStoreInfoIntentService.startService(mContext, new File(item.getFilePath()));
				}
			});
		}
	}

	public static void scan(final SDIOneShotPlayableItem item) {
		if (item.getFilePath() == null) {
			return;
		}

		// Cached art is cleared before the scan starts, so stale art is not kept for a rescanned
		// file.
		SDIApplication.getApplicationModel().clearAlbumArt(new File(item.getFilePath()));

		final SDIOneShotMediaScanner scanner = new SDIOneShotMediaScanner(SDIApplication.getApplication().getApplicationContext(), item, "audio/mpeg");
		scanner.scan();
	}
}
