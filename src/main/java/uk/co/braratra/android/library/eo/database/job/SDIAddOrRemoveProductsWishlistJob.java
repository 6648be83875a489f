/*
 * Adds products to, or removes them from, the user's wishlist, and keeps a local SQLite table, the
 * in-memory wishlist model and the server in step. Static builders pack tracks, releases or
 * ready-made products, plus an ADD or REMOVE action, into a Bundle. execute reads whichever list
 * is present, turns tracks or releases into SDIWishlistProduct rows and passes everything to
 * executeProducts. That method first pulls the server wishlist when the user is logged in and
 * replaces local rows if the server copy is newer. It then writes, deletes, reloads the model,
 * stamps the time and sends the list back.
 */
package uk.co.braratra.android.library.eo.database.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDIPreviewTrackShopItem;
import uk.co.braratra.android.library.eo.SDIReleaseShopItem;
import uk.co.braratra.android.library.eo.SDIUserActionTimestamp;
import uk.co.braratra.android.library.eo.SDIWishlistProduct;
import uk.co.braratra.android.library.eo.server.job.SDIGetWishlistJob;
import uk.co.braratra.android.library.eo.server.job.SDISendWishlistJob;
import uk.co.braratra.android.library.eo.server.util.SDIServerJobUtil;
import uk.co.braratra.android.library.model.SDIWishlistModel;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.helper.SDIPlayableItem;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableRelease;
import uk.co.braratra.android.library.ui.helper.SDIPurchasableTrack;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

public class SDIAddOrRemoveProductsWishlistJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

	/**
	 * Bundle keys. execute checks tracks first, then releases, then products, so a bundle should
	 * carry only one of the three lists together with the action key.
	 */
	private static final String EXTRA_TRACK_TUPLES = "tracks";
	private static final String EXTRA_RELEASES = "releases";
	private static final String EXTRA_PRODUCTS = "products";
	private static final String EXTRA_ACTION = "action";

	/**
	 * Copies the playable item's ids, titles, artist and URLs into a preview track item and a
	 * release item, then builds an ADD bundle for that single release and track pair.
	 */
	public static Bundle buildAddTrackBundle(final SDIPlayableItem playableTrack) {
		final SDIPreviewTrackShopItem previewTrackShopItem = new SDIPreviewTrackShopItem();
		previewTrackShopItem.setTrackSdiId(playableTrack.getExternalTrackId());
		previewTrackShopItem.setTrackTitle(playableTrack.getTrackTitle());
		previewTrackShopItem.setTrackVersion(playableTrack.getTrackVersion());
		previewTrackShopItem.setArtistSdiId(playableTrack.getExternalArtistId());
		previewTrackShopItem.setArtistName(playableTrack.getArtistNames());
		previewTrackShopItem.setRawShareUrl(playableTrack.getRawShareUrl());

		final SDIReleaseShopItem releaseShopItem = new SDIReleaseShopItem(0);
		releaseShopItem.setReleaseSdiId(playableTrack.getExternalReleaseId());
		releaseShopItem.setReleaseTitle(playableTrack.getReleaseTitle());
		releaseShopItem.setReleaseImageUrl(playableTrack.getRawCoverUrl());
		releaseShopItem.setArtistSdiId(playableTrack.getExternalArtistId());
		releaseShopItem.setArtistName(playableTrack.getArtistNames());
		releaseShopItem.setRawShareUrl(playableTrack.getRawShareUrl());

		return buildAddTrackBundle(releaseShopItem, previewTrackShopItem);
	}

	public static Bundle buildAddProductBundle(final SDIWishlistProduct product) {
		return buildAddProductBundle(Arrays.asList(new SDIWishlistProduct[]{product}));
	}

	public static Bundle buildAddProductBundle(final List<? extends SDIWishlistProduct> products) {
		return buildProductBundle(products, Action.ADD);
	}

	/**
	 * Wraps the one product in a single-element list and builds a REMOVE bundle from it.
	 */
	public static Bundle buildProductTrackBundle(final SDIWishlistProduct product) {
		return buildRemoveProductBundle(Arrays.asList(new SDIWishlistProduct[]{product}));
	}

	public static Bundle buildRemoveProductBundle(final List<? extends SDIWishlistProduct> products) {
		return buildProductBundle(products, Action.REMOVE);
	}

	/**
	 * Throws IllegalArgumentException on a null list. An empty list is accepted, and it still runs
	 * the full sync with nothing added or removed. A list that is already Serializable, such as an
	 * ArrayList, is stored as is; any other list is copied into an ArrayList so putSerializable
	 * can hold it. The action is stored by name so execute can rebuild it with valueOf.
	 */
	private static Bundle buildProductBundle(final List<? extends SDIWishlistProduct> products, final Action action) {
		if(products == null){
			throw new IllegalArgumentException();
		}

		final Bundle bundle = new Bundle();

		bundle.putSerializable(EXTRA_PRODUCTS, products instanceof Serializable == true ? Serializable.class.cast(products) : new ArrayList<SDIWishlistProduct>(products));
		bundle.putString(EXTRA_ACTION, action.name());

		return bundle;
	}

	public static Bundle buildAddTrackBundle(final SDIPurchasableRelease release, final SDIPurchasableTrack track) {
		List<JSATuple<SDIPurchasableRelease, SDIPurchasableTrack>> tracks = new ArrayList<JSATuple<SDIPurchasableRelease, SDIPurchasableTrack>>();
		tracks.add(new JSATuple<SDIPurchasableRelease, SDIPurchasableTrack>(release, track));
		return buildAddTrackBundle(tracks);
	}
	
	public static Bundle buildAddTrackBundle(final List<JSATuple<SDIPurchasableRelease, SDIPurchasableTrack>> tracks) {
		return buildTrackBundle(tracks, Action.ADD);
	}

	public static Bundle buildRemoveTrackBundle(final SDIPurchasableRelease release, final SDIPurchasableTrack track) {
		List<JSATuple<SDIPurchasableRelease, SDIPurchasableTrack>> tracks = new ArrayList<JSATuple<SDIPurchasableRelease, SDIPurchasableTrack>>();
		tracks.add(new JSATuple<SDIPurchasableRelease, SDIPurchasableTrack>(release, track));
		return buildRemoveTrackBundle(tracks);
	}

	public static Bundle buildRemoveTrackBundle(List<JSATuple<SDIPurchasableRelease, SDIPurchasableTrack>> tracks) {
		return buildTrackBundle(tracks, Action.REMOVE);
	}
	
	/**
	 * Same rules as buildProductBundle, but for release and track pairs under the tracks key.
	 */
	private static Bundle buildTrackBundle(final List<JSATuple<SDIPurchasableRelease, SDIPurchasableTrack>> trackTuples, final Action action) {
		if(trackTuples == null){
			throw new IllegalArgumentException();
		}

		final Bundle bundle = new Bundle();

		bundle.putSerializable(EXTRA_TRACK_TUPLES, trackTuples instanceof Serializable == true ? Serializable.class.cast(trackTuples) : new ArrayList<JSATuple<SDIPurchasableRelease, SDIPurchasableTrack>>(trackTuples));
		bundle.putString(EXTRA_ACTION, action.name());

		return bundle;
	}
	
	public static Bundle buildAddReleaseBundle(SDIPurchasableRelease release) {
		return buildAddReleaseBundle(Arrays.asList(new SDIPurchasableRelease[]{release}));
	}

	public static Bundle buildAddReleaseBundle(List<? extends SDIPurchasableRelease> releases){
		return buildReleaseBundle(releases, Action.ADD);
	}

	public static Bundle buildRemoveReleaseBundle(SDIPurchasableRelease release) {
		return buildRemoveReleaseBundle(Arrays.asList(new SDIPurchasableRelease[]{release}));
	}

	public static Bundle buildRemoveReleaseBundle(List<? extends SDIPurchasableRelease> releases){
		return buildReleaseBundle(releases, Action.REMOVE);
	}

	/**
	 * Same rules again for releases; each release later becomes one wishlist product.
	 */
	private static Bundle buildReleaseBundle(final List<? extends SDIPurchasableRelease> releases, final Action action) {
		if(releases == null){
			throw new IllegalArgumentException();
		}

		final Bundle bundle = new Bundle();

		bundle.putSerializable(EXTRA_RELEASES, releases instanceof Serializable == true ? Serializable.class.cast(releases) : new ArrayList<SDIPurchasableRelease>(releases));
		bundle.putString(EXTRA_ACTION, action.name());

		return bundle;
	}

	@Override
	public Boolean execute(final Context context, final Bundle bundle, final Handler handler, final JSAStoppableProcess stoppableProcess) throws Exception {
		try {
			final List<JSATuple<SDIPurchasableRelease, SDIPurchasableTrack>> trackTuples = List.class.cast(bundle.getSerializable(EXTRA_TRACK_TUPLES));
			final List<SDIPurchasableRelease> releases = List.class.cast(bundle.getSerializable(EXTRA_RELEASES));
			final List<SDIWishlistProduct> products = List.class.cast(bundle.getSerializable(EXTRA_PRODUCTS));

			// Fails when none of the three keys holds a list, for example a bundle that was built
			// without using the builders above.
			if (trackTuples == null && releases == null && products == null) {
				throw new IllegalArgumentException("invalid items provided");
			}

			// The stored name must be ADD or REMOVE. A missing action makes valueOf throw before
			// any database work starts.
			final Action actionEnum = Action.valueOf(bundle.getString(EXTRA_ACTION));

			final JSATuple<String, String> consumer = SDIServerJobUtil.getDefaultConsumer();
			final JSATuple<String, String> accessToken = SDIServerJobUtil.getDefaultAccessTokenTuple();
			final String userEmail = SDIApplication.getApplicationModel().getUserEmail();

			final Boolean result;

			// Precedence is tracks, then releases, then products. The consumer, access token and
			// user email are fetched once above and passed down.
			if (trackTuples != null) {
				result = executeTracks(context, actionEnum, trackTuples, userEmail, consumer, accessToken, handler);
			} else if (releases != null) {
				result = executeReleases(context, actionEnum, releases, userEmail, consumer, accessToken, handler);
			} else {
				result = executeProducts(context, actionEnum, products, userEmail, consumer, accessToken, handler);
			}

			return result;
		} finally {
			SDIApplication.getApplicationModel().getWishlistModel().decrementJobRunningCount();
		}
	}

	public static Boolean executeTracks(final Context context, final Action actionEnum,
										final List<JSATuple<SDIPurchasableRelease, SDIPurchasableTrack>> trackTuples,
										final String userEmail, final JSATuple<String, String> consumer,
										final JSATuple<String, String> accessToken, Handler handler) throws Exception {
		// Each release and track pair becomes one product tagged with the current user's email;
		// the shared path in executeProducts then does the storing.
		final List<SDIWishlistProduct> products = JSAArrayUtil.map(trackTuples, new JSAArrayUtil.MapFunction<JSATuple<SDIPurchasableRelease, SDIPurchasableTrack>, SDIWishlistProduct>(){
			@Override
			public SDIWishlistProduct map(final JSATuple<SDIPurchasableRelease, SDIPurchasableTrack> releaseTrackTuple) {
				return new SDIWishlistProduct(releaseTrackTuple.getA(), releaseTrackTuple.getB(), userEmail);
			}
		});

		return executeProducts(context, actionEnum, products, userEmail, consumer, accessToken, handler);
	}

	public static Boolean executeReleases(final Context context, final Action actionEnum,
										  final List<? extends SDIPurchasableRelease> releases,
										  final String userEmail, final JSATuple<String, String> consumer,
										  final JSATuple<String, String> accessToken, Handler handler) throws Exception {
		// Same as executeTracks, with one product per release.
		final List<SDIWishlistProduct> products = JSAArrayUtil.map(releases, new JSAArrayUtil.MapFunction<SDIPurchasableRelease, SDIWishlistProduct>(){
			@Override
			public SDIWishlistProduct map(final SDIPurchasableRelease release) {
				return new SDIWishlistProduct(release, userEmail);
			}
		});

		return executeProducts(context, actionEnum, products, userEmail, consumer, accessToken, handler);
	}

	public static Boolean executeProducts(final Context context, final Action actionEnum,
										  final List<? extends SDIWishlistProduct> products,
										  final String userEmail, final JSATuple<String, String> consumer,
										  final JSATuple<String, String> accessToken, Handler handler) throws Exception {
		final SDIDbHelper dbHelper = SDIApplication.getDbHelper();
		final SDIUserActionTimestamp.UserActionTimestampDatabase userActionTimestampDatabase = dbHelper.getUserActionTimestampDatabase();
		final SQLiteDatabase db = dbHelper.getWritableDatabase();

		final boolean remove = actionEnum.equals(Action.REMOVE);
		final boolean userLoggedIn = SDIShopHelper.isUserLoggedIn();

		List<SDIWishlistProduct> productsToWriteToDatabase = new ArrayList<SDIWishlistProduct>();

		SDIGetWishlistJob.Response wishlistResponse = null;

		//we need to get the server version of the wishlist first, and update our local db from there.
		if(userLoggedIn){
			// A failed server fetch is only printed. The method carries on with local data alone,
			// as it does when the user is logged out.
			try{
				wishlistResponse = SDIGetWishlistJob.execute(context, consumer, accessToken);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if(wishlistResponse != null){
			final long wishlistDate = wishlistResponse.getLastUpdatedDate().getTime();
			final SDIUserActionTimestamp timestamp = userActionTimestampDatabase.getItem("WISHLIST_LAST_UPDATE_KEY", db, false);
			// A missing local timestamp counts as 0, so any server date wins. Example: a server
			// date of 2000 ms against a local stamp of 1500 means the server copy is newer and
			// replaces local rows. With a local stamp of 2500, the server list is ignored and only
			// the given products are written.
			final boolean shouldUpdate = wishlistDate > (timestamp != null ? timestamp.getTimestamp() : 0);

			if (shouldUpdate) {
				// Clears this user's local rows before the server list is written, so products
				// dropped on the server also vanish locally.
				SDIWishlistProduct.deleteAll(db, userEmail);
			}

			if (shouldUpdate) {
				// The server items replace the empty starting list, so the write below covers the
				// server products followed by the caller's products.
				productsToWriteToDatabase = JSAArrayUtil.map(wishlistResponse.products, new JSAArrayUtil.MapFunction<SDIGetWishlistJob.WishlistResponseItem, SDIWishlistProduct>(){
					@Override
					public SDIWishlistProduct map(final SDIGetWishlistJob.WishlistResponseItem responseItem) {
						return new SDIWishlistProduct(responseItem, userEmail);
					}
				});
			}
		}

		//add each of the provided products to the list to be written to the database.
		productsToWriteToDatabase.addAll(products);

		// transaction 0: first, insert or update the server products and the provided products in the local database.
		db.beginTransaction();

		try {
			// Upserts by checking existence first. A product that is in both the server list and
			// the caller's list is saved once and then updated, not duplicated.
			for (final SDIWishlistProduct product : productsToWriteToDatabase) {
				if (SDIWishlistProduct.exists(db, product)) {
					product.update(db);
				} else {
					product.save(db);
				}
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		// transaction 1: next, delete the provided products from the local DB if we're removing them.
		db.beginTransaction();

		try {
			// For REMOVE, the given products were upserted in the step above and are deleted here,
			// so they end up absent whether or not they were stored before. This runs in its own
			// transaction after the first one commits.
			if (remove) {
				for (SDIWishlistProduct product : products) {
					product.delete(db);
				}
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		//next, update the in-memory application model with the stored wishlist products.
		final SDIApplicationModel applicationModel = SDIApplication.getApplicationModel();
		{
			// The model is reloaded from the database rather than patched, so it reflects the
			// server rows, upserts and deletes together. A null application model or wishlist
			// model skips this step.
			final SDIWishlistModel wishlistModel = applicationModel != null ? applicationModel.getWishlistModel() : null;
			if (wishlistModel != null) {
				final List<SDIWishlistProduct> newProductList = SDIWishlistProduct.getAllWishlistProducts(db, userEmail);
				wishlistModel.setWishListProducts(newProductList);
			}
		}

		//save the new time of this last action
		userActionTimestampDatabase.insertOrUpdateItem(new SDIUserActionTimestamp("WISHLIST_LAST_UPDATE_KEY"), db);

		//finally, send the updated item list.
		if(userLoggedIn){
			try{
				// The send takes only the user email, not the changed products. Send failures are
				// only printed, so the local change stays and the job still reports success.
				SDISendWishlistJob.execute(context, userEmail, consumer, accessToken);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Analytics fire once per given product, only for ADD, and only after the local writes
		// went through.
		if (actionEnum.equals(Action.ADD)) {
			for (SDIWishlistProduct product : products) {
				SDIAnalyticsUtil.trackEventWishlistAddedToWishlist(product.getTrackTitle(), product.getReleaseTitle(), product.getArtistName());
			}
		}

		// A failure that is not swallowed above propagates as an exception rather than as a false
		// result.
		return true;
	}

	@Override
	public Boolean handleException(final Context context, final Bundle bundle, final Exception e, final Handler handler) {

		SDIApplication.isDebugging();
		JSAShowDebugToastRunnable.show(context, "error in " + getClass().getSimpleName(), Toast.LENGTH_LONG);

		JSALogUtil.e("error in " + getClass().getSimpleName(), e);

		SDIAnalyticsUtil.trackEventWishlistAddToWishlistFailure(e);

		return null;
	}

	/**
	 * Constants are stored in the bundle by name and parsed with valueOf, so renaming one breaks
	 * bundles already built with the old name.
	 */
	public enum Action {
		ADD, REMOVE
	}
}
