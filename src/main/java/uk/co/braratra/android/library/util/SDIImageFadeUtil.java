/*
 * Shows images in list rows with a delayed fade-in, and can skip the fade for images that have
 * already faded once. An adapter's loadImage tags the row's ImageView with the image id, marks the
 * row LOADING and passes the row itself to the application image loader as the target. The loader
 * calls back the adapter's getBitmap and setBitmap. setBitmap drops the bitmap if the tag has
 * since changed; otherwise it shows the bitmap at once, or posts a FadeInImageRunnable whose
 * animation end records the id in the adapter's history. Recycling hides the image and, unless it
 * was fully VISIBLE, clears the tag and cancels the pending runnable on the same Handler.
 */
package uk.co.braratra.android.library.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nz.co.meldavia.android.deprecated.JSAImageLoader;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.util.JSASetUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomCursorAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomCursorRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;
import nz.co.meldavia.android.widget.adapter.JSACustomViewHolder;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.imageloader.SDIDownloadImageJob;
import uk.co.braratra.android.library.imageloader.SDIImageLoader;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;

public class SDIImageFadeUtil {

	/**
	 * Capacity given to the FixedLengthSet that holds fade history in the two list-backed
	 * adapters; the two cursor adapters use an unbounded HashSet instead.
	 */
	private static final int MAX_FADE_IN_ONCE_HISTORY_COUNT = 100;
	/**
	 * Milliseconds passed to Handler.postDelayed. A bitmap delivered at time t starts fading at
	 * about t + 600 unless getImageFadeInDelay is overridden.
	 */
	private static final long DEFAULT_IMAGE_FADE_IN_DELAY = 600L;

	/**
	 * Normal path: UNINITIALISED, then LOADING in loadImage, PAUSED_FOR_FADE_IN once setBitmap
	 * posts the runnable, FADING_IN in run and VISIBLE at animation end. setBitmap jumps straight
	 * from LOADING to VISIBLE when it skips the fade. Recycling resets any state except VISIBLE to
	 * UNINITIALISED.
	 */
	private enum ImageState {
		UNINITIALISED, LOADING, PAUSED_FOR_FADE_IN, FADING_IN, VISIBLE;
	}

	/**
	 * Common type that lets callers switch fade-once-only on any of the four adapters without
	 * knowing which one they hold.
	 */
	public interface FadeInAdapter {
		public void setFadeOnceOnly(boolean fadeOnceOnly);
	}

	//VIEW HOLDER ======================================================================================================

	public static abstract class ImageFadeInViewHolder extends JSACustomViewHolder {
		/**
		 * Resolved once in the constructor. The tag, bitmap and visibility of this view carry the
		 * row's load state between loadImage, setBitmap and recycling.
		 */
		private final ImageView mImageView;
		private ImageState mImageState = ImageState.UNINITIALISED;
		/**
		 * Kept only while a fade is posted but not yet run, so recycling can remove it from the
		 * Handler that posted it.
		 */
		private FadeInImageRunnable mFadeInImageRunnable;

		public ImageFadeInViewHolder(View rootView) {
			super(rootView);
			// Find the image view for this object.
			mImageView = findImageView(rootView);
		}

		protected ImageView getImageView() {
			return mImageView;
		}

		/**
		 * Called from the constructor before subclass field initialisers have run, so
		 * implementations must work only from rootView and not from their own fields.
		 */
		protected abstract ImageView findImageView(View rootView);

	}

	/**
	 * A VISIBLE row keeps its bitmap and tag and is only set GONE, so loadImage with the same id
	 * makes it visible again without a new request. Any other state is reset fully.
	 */
	private static void onRowRecycled(ImageFadeInViewHolder viewHolder, Handler uiHandler) {
		boolean wasDisplayed = (viewHolder.mImageState.equals(ImageState.VISIBLE));
		viewHolder.mImageView.setVisibility(View.GONE);
		if (wasDisplayed) return;
		viewHolder.mImageView.setImageDrawable(null);
		// With the tag cleared, a late setBitmap for the old id fails its tag check and is
		// ignored.
		viewHolder.mImageView.setTag(null);
		viewHolder.mImageView.setAnimation(null);
		viewHolder.mImageState = ImageState.UNINITIALISED;
		// removeCallbacks only finds the runnable if this is the same Handler that posted it; each
		// adapter passes its own mHandler to both places.
		if (viewHolder.mFadeInImageRunnable != null) uiHandler.removeCallbacks(viewHolder.mFadeInImageRunnable);
		viewHolder.mFadeInImageRunnable = null;
	}

	//ROW WRAPPER ======================================================================================================

	public static abstract class ImageFadeInRowWrapper extends JSACustomRowWrapper {
		/**
		 * Same role as the view holder's fields, but the ImageView is fetched through getImageView
		 * on every access instead of being cached here.
		 */
		private ImageState mImageState = ImageState.UNINITIALISED;
		private FadeInImageRunnable mFadeInImageRunnable;

		public ImageFadeInRowWrapper(Context context, View rootView) {
			super(context, rootView);
		}

		public ImageFadeInRowWrapper(View rootView) {
			super(rootView);
		}

		@Deprecated
		protected abstract ImageView findImageView(View rootView);

		/**
		 * Called on every load, callback, recycle and animation step, so it must return the same
		 * ImageView for the wrapper's whole life or the tag checks compare against the wrong view.
		 */
		protected abstract ImageView getImageView();
		
	}

	/**
	 * Same reset as the view-holder version: hide always, and clear bitmap, tag, animation and
	 * pending fade only if the image was not yet VISIBLE.
	 */
	private static void onRowRecycled(ImageFadeInRowWrapper rowWrapper, Handler uiHandler) {
		boolean wasDisplayed = (rowWrapper.mImageState.equals(ImageState.VISIBLE));
		rowWrapper.getImageView().setVisibility(View.GONE);
		if (wasDisplayed) return;
		rowWrapper.getImageView().setImageDrawable(null);
		rowWrapper.getImageView().setTag(null);
		rowWrapper.getImageView().setAnimation(null);
		rowWrapper.mImageState = ImageState.UNINITIALISED;
		if (rowWrapper.mFadeInImageRunnable != null) uiHandler.removeCallbacks(rowWrapper.mFadeInImageRunnable);
		rowWrapper.mFadeInImageRunnable = null;
	}

	//ADAPTER ==========================================================================================================

	@Deprecated
	public static abstract class ImageFadeInArrayAdapter<T, W extends ImageFadeInRowWrapper> extends JSACustomArrayAdapter<T, W> implements
			JSAImageLoader.ImageLoadHandler<SDIDownloadImageJob.JobItem, SDIDownloadImageJob.Result>, FadeInOnceOnlyListener, FadeInAdapter {

		/**
		 * Starts false, so every image fades until fade-once-only is turned on.
		 */
		private boolean mFadeOnceOnly;
		/**
		 * Created with no Looper argument, so it binds to the constructing thread's Looper
		 * (Android throws if that thread has none). Posted fades and their view changes run on
		 * that thread.
		 */
		private final Handler mHandler = new Handler();
		/**
		 * Wrapped in synchronizedSet, so each add, contains and clear is synchronised on the set.
		 */
		private final Set<Long> mFadeOnceOnlyImages = Collections.synchronizedSet(new JSASetUtil.FixedLengthSet<Long>(MAX_FADE_IN_ONCE_HISTORY_COUNT));

		// CONSTRUCTORS ============================================

		public ImageFadeInArrayAdapter(Class<W> classOfW, Context context, int layoutResource, List<? extends T> objects) {
			super(classOfW, context, layoutResource, objects);
		}

		public ImageFadeInArrayAdapter(Class<W> classOfW, Context context, int[] layoutResources, List<? extends T> objects) {
			super(classOfW, context, layoutResources, objects);
		}

		// FADE ONCE ONLY ==========================================

		public boolean getFadeOnceOnly() {
			return mFadeOnceOnly;
		}

		public void setFadeOnceOnly(boolean fadeOnceOnly) {
			// A repeat of the current value returns early. Turning the mode off clears the
			// history, so turning it on again makes every image fade once more.
			if (fadeOnceOnly == mFadeOnceOnly) return;
			mFadeOnceOnly = fadeOnceOnly;
			if (!mFadeOnceOnly) clearFadeOnceOnlyList();
		}

		public void clearFadeOnceOnlyList() {
			mFadeOnceOnlyImages.clear();
		}

		@Override
		public void onFadeInComplete(long _7dImageId) {
			// Called from FadeInImageRunnable.onAnimationEnd with the id read from the view's tag
			// once the animation ends.
			mFadeOnceOnlyImages.add(_7dImageId);
		}

		@Override
		public boolean hasFadedOnce(long _7dImageId) {
			return mFadeOnceOnlyImages.contains(_7dImageId);
		}

		// LISTING =================================================

		@Override
		protected void onRowRecycled(W rowWrapper) {
			// SDIVolleyNetworkImageView rows are left untouched; only plain ImageViews get the
			// fade reset.
			if (rowWrapper != null && !(rowWrapper.getImageView() instanceof SDIVolleyNetworkImageView)) SDIImageFadeUtil.onRowRecycled(rowWrapper, mHandler);
		}

		// IMAGE ===================================================

		@Deprecated
		protected void loadImage(W rowWrapper, String imageUrl, long _7dImageId, int releaseType, int imageSizePx, int entityType) {
			// Passes this adapter as the load handler, so the loader later calls back getBitmap
			// and setBitmap on it with the row as emptyBitmapObject.
			SDIImageFadeUtil.loadImage(rowWrapper, imageUrl, _7dImageId, releaseType, imageSizePx, entityType, this);
		}

		@Override
		public Bitmap getBitmap(SDIDownloadImageJob.JobItem imageLoadItem, Object emptyBitmapObject, SDIDownloadImageJob.Result result) throws Exception {
			// Builds a new SDIImageLoader.ImageLoadHandler for each call, with null as its second
			// argument, and returns its bitmap.
			return new SDIImageLoader.ImageLoadHandler(getContext(), null).getBitmap(imageLoadItem, emptyBitmapObject, result);
		}

		@Override
		public void setBitmap(SDIDownloadImageJob.JobItem imageLoadItem, Object emptyBitmapObject, Bitmap bitmap, boolean isUrlDownloadedImage) {
			// The application context is used only to load the fade_in animation. The delay comes
			// from getImageFadeInDelay, so subclasses can change it per adapter.
			SDIImageFadeUtil.setBitmap(imageLoadItem, emptyBitmapObject, bitmap, isUrlDownloadedImage, getContext().getApplicationContext(), mHandler, getImageFadeInDelay(), this);
		}

		/**
		 * Override to change the pause before fading. With 0 the runnable is still posted and
		 * still animates; it just runs on the next pass of the Looper.
		 */
		protected long getImageFadeInDelay() {
			return DEFAULT_IMAGE_FADE_IN_DELAY;
		}
	}

	/**
	 * Same fade handling as the array adapter, but for RecyclerView view holders, whose ImageView
	 * is cached in the holder.
	 */
	public static abstract class ImageFadeInRecyclerAdapter<T, W extends ImageFadeInViewHolder> extends JSACustomArrayRecyclerAdapter<T, W> implements
			JSAImageLoader.ImageLoadHandler<SDIDownloadImageJob.JobItem, SDIDownloadImageJob.Result>, FadeInOnceOnlyListener, FadeInAdapter {

		private boolean mFadeOnceOnly;
		private final Handler mHandler = new Handler();
		private final Set<Long> mFadeOnceOnlyImages = Collections.synchronizedSet(new JSASetUtil.FixedLengthSet<Long>(MAX_FADE_IN_ONCE_HISTORY_COUNT));

		// CONSTRUCTORS ============================================

		public ImageFadeInRecyclerAdapter(Class<W> classOfW, Context context, int layoutResource, List<? extends T> objects) {
			super(classOfW, context, layoutResource, objects);
		}

		public ImageFadeInRecyclerAdapter(Class<W> classOfW, Context context, int[] layoutResources, List<? extends T> objects) {
			super(classOfW, context, layoutResources, objects);
		}

		// FADE ONCE ONLY ==========================================

		public boolean getFadeOnceOnly() {
			return mFadeOnceOnly;
		}

		public void setFadeOnceOnly(boolean fadeOnceOnly) {
			if (fadeOnceOnly == mFadeOnceOnly) return;
			mFadeOnceOnly = fadeOnceOnly;
			if (!mFadeOnceOnly) clearFadeOnceOnlyList();
		}

		public void clearFadeOnceOnlyList() {
			mFadeOnceOnlyImages.clear();
		}

		@Override
		public void onFadeInComplete(long _7dImageId) {
			mFadeOnceOnlyImages.add(_7dImageId);
		}

		@Override
		public boolean hasFadedOnce(long _7dImageId) {
			return mFadeOnceOnlyImages.contains(_7dImageId);
		}

		// LISTING =================================================

		@Override
		public void onViewRecycled(W viewHolder) {
			// super runs first, then the image reset, which is skipped for a null holder or a
			// Volley image view.
			super.onViewRecycled(viewHolder);
			if (viewHolder != null && !(viewHolder.getImageView() instanceof SDIVolleyNetworkImageView)) SDIImageFadeUtil.onRowRecycled(viewHolder, mHandler);
		}

		// IMAGE ===================================================

		@Deprecated
		protected void loadImage(W viewHolder, String imageUrl, long _7dImageId, int releaseType, int imageSizePx, int entityType) {
			SDIImageFadeUtil.loadImage(viewHolder, imageUrl, _7dImageId, releaseType, imageSizePx, entityType, this);
		}

		@Override
		public Bitmap getBitmap(SDIDownloadImageJob.JobItem imageLoadItem, Object emptyBitmapObject, SDIDownloadImageJob.Result result) throws Exception {
			return new SDIImageLoader.ImageLoadHandler(getContext(), null).getBitmap(imageLoadItem, emptyBitmapObject, result);
		}

		@Override
		public void setBitmap(SDIDownloadImageJob.JobItem imageLoadItem, Object emptyBitmapObject, Bitmap bitmap, boolean isUrlDownloadedImage) {
			SDIImageFadeUtil.setBitmap(imageLoadItem, emptyBitmapObject, bitmap, isUrlDownloadedImage, getContext().getApplicationContext(), mHandler, getImageFadeInDelay(), this);
		}

		protected long getImageFadeInDelay() {
			return DEFAULT_IMAGE_FADE_IN_DELAY;
		}
	}

	/**
	 * @see nz.co.meldavia.android.widget.adapter.JSACustomCursorAdapter
	 */
	public static abstract class ImageFadeInCursorAdapter<W extends ImageFadeInRowWrapper> extends JSACustomCursorAdapter<W> implements
			JSAImageLoader.ImageLoadHandler<SDIDownloadImageJob.JobItem, SDIDownloadImageJob.Result>, FadeInOnceOnlyListener, FadeInAdapter {

		/**
		 * Cursor variant for row wrappers. It implements no reset on recycling, so rebinding is
		 * handled only by the tag comparison in loadImage.
		 */
		private boolean mFadeOnceOnly;
		private final Handler mHandler = new Handler();
		/**
		 * No size cap, so it keeps every faded id until clearFadeOnceOnlyList or turning
		 * fade-once-only off.
		 */
		private final Set<Long> mFadeOnceOnlyImages = Collections.synchronizedSet(new HashSet<Long>());

		// CONSTRUCTORS ============================================

		public ImageFadeInCursorAdapter(Class<W> classOfW, Context context, Cursor cursor, int layoutResource) {
			// Delegates with a null view-type column.
			this(classOfW, context, cursor, layoutResource, null);
		}

		public ImageFadeInCursorAdapter(Class<W> classOfW, Context context, Cursor cursor, int[] layoutResources) {
			this(classOfW, context, cursor, layoutResources, null);
		}

		public ImageFadeInCursorAdapter(Class<W> classOfW, Context context, Cursor cursor, int layoutResource, String viewTypeColumn) {
			// A single layout is wrapped as a one-element array so all constructors end in the
			// array form.
			this(classOfW, context, cursor, new int[] { layoutResource }, viewTypeColumn);
		}

		public ImageFadeInCursorAdapter(Class<W> classOfW, Context context, Cursor cursor, int[] layoutResources, String viewTypeColumn) {
			super(classOfW, context, cursor, layoutResources, viewTypeColumn);
		}

		// FADE ONCE ONLY ==========================================

		public boolean getFadeOnceOnly() {
			return mFadeOnceOnly;
		}

		public void setFadeOnceOnly(boolean fadeOnceOnly) {
			if (fadeOnceOnly == mFadeOnceOnly) return;
			mFadeOnceOnly = fadeOnceOnly;
			if (!mFadeOnceOnly) clearFadeOnceOnlyList();
		}

		public void clearFadeOnceOnlyList() {
			mFadeOnceOnlyImages.clear();
		}

		@Override
		public void onFadeInComplete(long _7dImageId) {
			mFadeOnceOnlyImages.add(_7dImageId);
		}

		@Override
		public boolean hasFadedOnce(long _7dImageId) {
			return mFadeOnceOnlyImages.contains(_7dImageId);
		}

		// LISTING =============================================

		@Override
		protected void onRowRecycled(W viewHolder) {}

		// IMAGE ===================================================

		@Deprecated
		protected void loadImage(W viewHolder, String imageUrl, long _7dImageId, int releaseType, int imageSizePx, int entityType) {
			SDIImageFadeUtil.loadImage(viewHolder, imageUrl, _7dImageId, releaseType, imageSizePx, entityType, this);
		}

		@Override
		public Bitmap getBitmap(SDIDownloadImageJob.JobItem imageLoadItem, Object emptyBitmapObject, SDIDownloadImageJob.Result result) throws Exception {
			return new SDIImageLoader.ImageLoadHandler(getContext(), null).getBitmap(imageLoadItem, emptyBitmapObject, result);
		}

		@Override
		public void setBitmap(SDIDownloadImageJob.JobItem imageLoadItem, Object emptyBitmapObject, Bitmap bitmap, boolean isUrlDownloadedImage) {
			SDIImageFadeUtil.setBitmap(imageLoadItem, emptyBitmapObject, bitmap, isUrlDownloadedImage, getContext().getApplicationContext(), mHandler, getImageFadeInDelay(), this);
		}

		protected long getImageFadeInDelay() {
			return DEFAULT_IMAGE_FADE_IN_DELAY;
		}
	}

	/**
	 * @see nz.co.meldavia.android.widget.adapter.JSACustomCursorRecyclerAdapter
	 */
	public static abstract class ImageFadeInCursorRecyclerAdapter<W extends ImageFadeInViewHolder> extends JSACustomCursorRecyclerAdapter<W> implements
			JSAImageLoader.ImageLoadHandler<SDIDownloadImageJob.JobItem, SDIDownloadImageJob.Result>, FadeInOnceOnlyListener, FadeInAdapter {

		/**
		 * RecyclerView counterpart of the cursor adapter, with the same unbounded history and no
		 * reset on recycling.
		 */
		private boolean mFadeOnceOnly;
		private final Handler mHandler = new Handler();
		private final Set<Long> mFadeOnceOnlyImages = Collections.synchronizedSet(new HashSet<Long>());

		// CONSTRUCTORS ============================================

		public ImageFadeInCursorRecyclerAdapter(Class<W> classOfW, Context context, Cursor cursor, int layoutResource) {
			this(classOfW, context, cursor, layoutResource, null);
		}

		public ImageFadeInCursorRecyclerAdapter(Class<W> classOfW, Context context, Cursor cursor, int[] layoutResources) {
			this(classOfW, context, cursor, layoutResources, null);
		}

		public ImageFadeInCursorRecyclerAdapter(Class<W> classOfW, Context context, Cursor cursor, int layoutResource, String viewTypeColumn) {
			// A single layout is wrapped as a one-element array; the shorter constructors pass a
			// null view-type column.
			this(classOfW, context, cursor, new int[] { layoutResource }, viewTypeColumn);
		}

		public ImageFadeInCursorRecyclerAdapter(Class<W> classOfW, Context context, Cursor cursor, int[] layoutResources, String viewTypeColumn) {
			super(classOfW, context, cursor, layoutResources, viewTypeColumn);
		}

		// FADE ONCE ONLY ==========================================

		public boolean getFadeOnceOnly() {
			return mFadeOnceOnly;
		}

		public void setFadeOnceOnly(boolean fadeOnceOnly) {
			if (fadeOnceOnly == mFadeOnceOnly) return;
			mFadeOnceOnly = fadeOnceOnly;
			if (!mFadeOnceOnly) clearFadeOnceOnlyList();
		}

		public void clearFadeOnceOnlyList() {
			mFadeOnceOnlyImages.clear();
		}

		@Override
		public void onFadeInComplete(long _7dImageId) {
			mFadeOnceOnlyImages.add(_7dImageId);
		}

		@Override
		public boolean hasFadedOnce(long _7dImageId) {
			return mFadeOnceOnlyImages.contains(_7dImageId);
		}

		// LISTING =============================================

		@Override
		protected void onRowRecycled(W viewHolder) {}

		// IMAGE ===================================================

		@Deprecated
		protected void loadImage(W viewHolder, String imageUrl, long _7dImageId, int releaseType, int imageSizePx, int entityType) {
			SDIImageFadeUtil.loadImage(viewHolder, imageUrl, _7dImageId, releaseType, imageSizePx, entityType, this);
		}

		@Override
		public Bitmap getBitmap(SDIDownloadImageJob.JobItem imageLoadItem, Object emptyBitmapObject, SDIDownloadImageJob.Result result) throws Exception {
			return new SDIImageLoader.ImageLoadHandler(getContext(), null).getBitmap(imageLoadItem, emptyBitmapObject, result);
		}

		@Override
		public void setBitmap(SDIDownloadImageJob.JobItem imageLoadItem, Object emptyBitmapObject, Bitmap bitmap, boolean isUrlDownloadedImage) {
			SDIImageFadeUtil.setBitmap(imageLoadItem, emptyBitmapObject, bitmap, isUrlDownloadedImage, getContext().getApplicationContext(), mHandler, getImageFadeInDelay(), this);
		}

		protected long getImageFadeInDelay() {
			return DEFAULT_IMAGE_FADE_IN_DELAY;
		}
	}

	// PRIVATE =================================================

	@Deprecated
	private static void setBitmap(SDIDownloadImageJob.JobItem imageLoadItem, Object emptyBitmapObject, Bitmap bitmap, boolean isUrlDownloadedImage, Context applicationContext,
			Handler handler, long fadeInDelay, FadeInOnceOnlyListener fadeInListener) {
		// Row wrappers and view holders are handled; a null bitmap or any other target object is
		// ignored and the row stays in LOADING.
		if (emptyBitmapObject instanceof ImageFadeInRowWrapper && bitmap != null) {
			final ImageFadeInRowWrapper rowWrapper = (ImageFadeInRowWrapper) emptyBitmapObject;
			// The tag is a Long boxed from the id in loadImage, so the loader's id is boxed the
			// same way to compare. Example: a request for id 42 is pending, then the row is
			// rebound to 57 and tagged 57; the callback for 42 compares 42 with 57 and returns
			// without touching the view.
			if (!JSAObjectUtil.equals(Long.valueOf(imageLoadItem.mSdiId), rowWrapper.getImageView().getTag())) return;
			// The fade is skipped only when both the mode is on and this id is in the history;
			// otherwise the image fades.
			if ((fadeInListener.getFadeOnceOnly() && fadeInListener.hasFadedOnce(imageLoadItem.mSdiId))) {
				rowWrapper.getImageView().setImageBitmap(bitmap);
				rowWrapper.getImageView().setVisibility(View.VISIBLE);
				rowWrapper.mImageState = ImageState.VISIBLE;
			} else {
				// Stored on the wrapper before posting so that recycling during the delay can
				// remove it.
				rowWrapper.mFadeInImageRunnable = new FadeInImageRunnable(applicationContext, rowWrapper, bitmap, fadeInListener);
				handler.postDelayed(rowWrapper.mFadeInImageRunnable, fadeInDelay);
				rowWrapper.mImageState = ImageState.PAUSED_FOR_FADE_IN;
			}
		} else if (emptyBitmapObject instanceof ImageFadeInViewHolder && bitmap != null) {
			final ImageFadeInViewHolder viewHolder = (ImageFadeInViewHolder) emptyBitmapObject;
			// Same tag check as the wrapper branch, against the holder's cached ImageView.
			if (!JSAObjectUtil.equals(Long.valueOf(imageLoadItem.mSdiId), viewHolder.mImageView.getTag())) return;
			if ((fadeInListener.getFadeOnceOnly() && fadeInListener.hasFadedOnce(imageLoadItem.mSdiId))) {
				viewHolder.mImageView.setImageBitmap(bitmap);
				viewHolder.mImageView.setVisibility(View.VISIBLE);
				viewHolder.mImageState = ImageState.VISIBLE;
			} else {
				// Stored on the holder before posting so that onRowRecycled can cancel it during
				// the delay.
				viewHolder.mFadeInImageRunnable = new FadeInImageRunnable(applicationContext, viewHolder, bitmap, fadeInListener);
				handler.postDelayed(viewHolder.mFadeInImageRunnable, fadeInDelay);
				viewHolder.mImageState = ImageState.PAUSED_FOR_FADE_IN;
			}
		}
	}

	@Deprecated
	private static void loadImage(ImageFadeInRowWrapper rowWrapper, String imageUrl, long _7dImageId, int releaseType, int imageSizePx, int entityType,
			JSAImageLoader.ImageLoadHandler<SDIDownloadImageJob.JobItem, SDIDownloadImageJob.Result> imageLoadHandler) {
		// With id -1 this early return is never taken, so -1 always starts a new request. A
		// matching id means a load for this row is already pending or done: nothing new is
		// requested, and a VISIBLE image hidden by recycling is shown again.
		if (_7dImageId != -1 && JSAObjectUtil.equals(Long.valueOf(_7dImageId), rowWrapper.getImageView().getTag())) {
			if (rowWrapper.mImageState.equals(ImageState.VISIBLE)) rowWrapper.getImageView().setVisibility(View.VISIBLE);
			return;
		}
		// The new id is tagged before the request starts, so any callback for an older id fails
		// the tag check in setBitmap.
		rowWrapper.getImageView().setTag(_7dImageId);
		rowWrapper.mImageState = ImageState.LOADING;
		// The row is the target object; it returns as emptyBitmapObject in setBitmap, which is
		// where the row type is told apart.
		SDIApplication.getImageLoader().displayImage(imageUrl, rowWrapper, _7dImageId, releaseType, imageSizePx, entityType, imageLoadHandler);
	}

	@Deprecated
	private static void loadImage(ImageFadeInViewHolder viewHolder, String imageUrl, long _7dImageId, int releaseType, int imageSizePx, int entityType,
			JSAImageLoader.ImageLoadHandler<SDIDownloadImageJob.JobItem, SDIDownloadImageJob.Result> imageLoadHandler) {
		// Same flow as the wrapper version, working on the holder's cached ImageView.
		if (_7dImageId != -1 && JSAObjectUtil.equals(Long.valueOf(_7dImageId), viewHolder.mImageView.getTag())) {
			if (viewHolder.mImageState.equals(ImageState.VISIBLE)) viewHolder.mImageView.setVisibility(View.VISIBLE);
			return;
		}
		viewHolder.mImageView.setTag(_7dImageId);
		viewHolder.mImageState = ImageState.LOADING;
		SDIApplication.getImageLoader().displayImage(imageUrl, viewHolder, _7dImageId, releaseType, imageSizePx, entityType, imageLoadHandler);
	}

	// RUNNABLE ========================================================================================================

	private static class FadeInImageRunnable implements Runnable, Animation.AnimationListener {

		/**
		 * Loaded from the platform fade_in resource, once per runnable, using the application
		 * context passed in by setBitmap.
		 */
		private final Animation mAnimation;
		/**
		 * Exactly one of these two fields is non-null, set by the constructor that was used; the
		 * helpers below branch on mWrapper.
		 */
		private final ImageFadeInRowWrapper mWrapper;
		private final ImageFadeInViewHolder mViewHolder;
		private final Bitmap mBitmap;
		private final FadeInOnceOnlyListener mFadeInListener;

		// CONSTRUCTORS ============================================

		private FadeInImageRunnable(Context context, ImageFadeInRowWrapper wrapper, Bitmap bitmap, FadeInOnceOnlyListener fadeInListener) {
			mAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
			mFadeInListener = fadeInListener;
			mWrapper = wrapper;
			mViewHolder = null;
			mBitmap = bitmap;
		}

		private FadeInImageRunnable(Context context, ImageFadeInViewHolder viewHolder, Bitmap bitmap, FadeInOnceOnlyListener fadeInListener) {
			mAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
			mFadeInListener = fadeInListener;
			mWrapper = null;
			mViewHolder = viewHolder;
			mBitmap = bitmap;
		}

		private ImageView getImageView() {
			// Reads the wrapper's ImageView fresh each time, or uses the holder's cached view.
			return mWrapper != null ? mWrapper.getImageView() : mViewHolder.mImageView;
		}

		private void setImageState(ImageState state) {
			if (mWrapper != null) mWrapper.mImageState = state;
			else mViewHolder.mImageState = state;
		}

		// RUNNABLE ================================================

		@Override
		public void run() {
			// Once running there is nothing left to cancel, so the row's reference is cleared and
			// a later recycle finds no pending runnable.
			if (mWrapper != null) mWrapper.mFadeInImageRunnable = null;
			else mViewHolder.mFadeInImageRunnable = null;
			// The listener is set before startAnimation so onAnimationEnd is sure to reach this
			// object.
			mAnimation.setAnimationListener(this);
			// The bitmap goes in before the animation starts and the view is made visible
			// afterwards, undoing the GONE set by recycling.
			getImageView().setImageBitmap(mBitmap);
			getImageView().startAnimation(mAnimation);
			getImageView().setVisibility(View.VISIBLE);
			setImageState(ImageState.FADING_IN);
		}

		// ANIMATION LISTENER ======================================

		@Override
		public void onAnimationEnd(Animation animation) {
			setImageState(ImageState.VISIBLE);
			// The id is read from the view's tag when the animation ends, not kept in the
			// runnable. A null tag gives -1 and nothing is recorded; otherwise the tag is cast to
			// Long, the type loadImage stores.
			final long _7dImageId = getImageView().getTag() != null ? (Long) getImageView().getTag() : -1;
			if (_7dImageId != -1) mFadeInListener.onFadeInComplete(_7dImageId);
		}

		@Override
		public void onAnimationStart(Animation animation) {}

		@Override
		public void onAnimationRepeat(Animation animation) {}
	}

	// FADE ONCE ONLY INTERFACES =======================================================================================

	private interface FadeInOnceOnlyListener {

		/**
		 * When this returns false, setBitmap never checks hasFadedOnce and every image fades.
		 */
		public boolean getFadeOnceOnly();

		public void onFadeInComplete(long _7dImageId);

		public boolean hasFadedOnce(long _7dImageId);
	}
}
