/*
 * Refreshes a user's locally stored wishlist from the server and republishes it to the in-memory
 * wishlist model. The instance entry point gathers the default credentials and the user email,
 * delegates to the static execute, and lowers the model's running-job count afterwards even if
 * that call throws. The static path replaces stored rows only when the server's last-updated time
 * is newer than the saved timestamp. It then saves items not already stored in one transaction and
 * reloads every row for the user into the model.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIUserActionTimestamp;
import uk.co.braratra.android.library.eo.SDIWishlistProduct;
import uk.co.braratra.android.library.eo.server.job.SDIGetWishlistJob;
import uk.co.braratra.android.library.eo.server.util.SDIServerJobUtil;
import uk.co.braratra.android.library.shop.SDIShopHelper;

public class SDIUpdateLocalWishlistJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {
	@Override
	public Boolean execute(Context context, Bundle bundle, Handler handler) throws Exception {
		try {
			final JSATuple<String, String> consumer = SDIServerJobUtil.getDefaultConsumer();
			final JSATuple<String, String> accessTokenTuple = SDIServerJobUtil.getDefaultAccessTokenTuple();
			final String userEmail = SDIApplication.getApplicationModel().getUserEmail();
			return execute(context, userEmail, consumer, accessTokenTuple);

		} finally {
			// Because this is in finally, the count drops once per run whether execute returns or
			// throws.
			SDIApplication.getApplicationModel().getWishlistModel().decrementJobRunningCount();
		}
	}

	/**
	 * Can be called directly with explicit credentials; returns true whenever it does not throw.
	 */
	public static Boolean execute(Context context, final String userEmail, JSATuple<String, String> consumerTuple, JSATuple<String, String> accessTokenTuple) throws Exception {

		final boolean userLoggedIn = SDIShopHelper.isUserLoggedIn();
		final SDIDbHelper dbHelper = SDIApplication.getDbHelper();
		final SQLiteDatabase db = dbHelper.getWritableDatabase();

		//get the wishlist
		SDIGetWishlistJob.Response wishlistResponse = null;
		List<SDIWishlistProduct> wishlistProducts = new ArrayList<SDIWishlistProduct>();
		// When the user is logged out or the fetch throws (the exception is printed and
		// swallowed), the response stays null and the list stays empty, so only the reload below
		// happens.
		if(userLoggedIn) {
			try {
				wishlistResponse = SDIGetWishlistJob.execute(context, consumerTuple, accessTokenTuple);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		if(wishlistResponse != null) {
			final long lastUpdateDateLong = wishlistResponse.getLastUpdatedDateLong();
			final SDIUserActionTimestamp.UserActionTimestampDatabase userActionTimestampDatabase = dbHelper.getUserActionTimestampDatabase();
			// The stored timestamp for the wishlist key; when missing it counts as 0, so any
			// positive server time triggers a replace.
			final SDIUserActionTimestamp userActionTimestamp = userActionTimestampDatabase.getItem("WISHLIST_LAST_UPDATE_KEY", db, false);

			// Example: a server time of 1500 against a stored 1200 replaces everything, while
			// equal times skip the replace.
			final boolean needsUpdate = lastUpdateDateLong > (userActionTimestamp != null ? userActionTimestamp.getTimestamp() : 0l);
			if(needsUpdate) {
				// Existing rows for this user are deleted before the server items are mapped and
				// saved.
				SDIWishlistProduct.deleteAll(db, userEmail);
			}

			//drop items without a release id
			JSAArrayUtil.filterInPlace(wishlistResponse.products, new JSAArrayUtil.FilterFunction<SDIGetWishlistJob.WishlistResponseItem>() {
				@Override
				public boolean filter(SDIGetWishlistJob.WishlistResponseItem object) {
					return object.releaseId != null;
				}
			});

			if(needsUpdate) {
				wishlistProducts = JSAArrayUtil.map(wishlistResponse.products, new JSAArrayUtil.MapFunction<SDIGetWishlistJob.WishlistResponseItem, SDIWishlistProduct>() {
					@Override
					public SDIWishlistProduct map(SDIGetWishlistJob.WishlistResponseItem responseItem) {
						return new SDIWishlistProduct(responseItem, userEmail);
					}
				});
			}

			if(needsUpdate) {
				// Records the server time so that a later run seeing the same time skips the
				// replace.
				userActionTimestampDatabase.insertOrUpdateItem(new SDIUserActionTimestamp("WISHLIST_LAST_UPDATE_KEY", lastUpdateDateLong), db);
			}
		}

		//filter out items from the definitive wishlist that are already in the database
		JSAArrayUtil.filterInPlace(wishlistProducts, new JSAArrayUtil.FilterFunction<SDIWishlistProduct>() {
			@Override
			public boolean filter(SDIWishlistProduct object) {
				return !SDIWishlistProduct.exists(db, object);
			}
		});

		// All saves commit together; if any save throws, endTransaction runs without success being
		// marked and the batch is rolled back.
		db.beginTransaction();
		try {
			for(final SDIWishlistProduct object : wishlistProducts) {
				object.save(db);
			}
			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
		}

		// now reload the wishlist data
		SDIApplication.getApplicationModel().getWishlistModel().setWishListProducts(SDIWishlistProduct.getAllWishlistProducts(db, userEmail));

		// Reaching this point means the model has been reloaded, even when the server fetch was
		// skipped or failed.
		return true;
	}

	/**
	 * Shows a debug toast, logs the exception and reports failure as false.
	 */
	@Override
	public Boolean handleException(Context context, Bundle bundle, Exception exception, Handler handler) {
		JSAShowDebugToastRunnable.show(context, "error in " + getClass().getSimpleName(), Toast.LENGTH_LONG);
		JSALogUtil.e("error in " + getClass().getSimpleName(), exception, SDIUpdateLocalWishlistJob.class);
		return false;
	}
}
