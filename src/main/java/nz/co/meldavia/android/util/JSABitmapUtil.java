package nz.co.meldavia.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.io.InputStream;

/**
 * Provides utility methods for creating and manipulating {@link android.graphics.Bitmap Bitmap's}.
 * <p>
 * You will need to understand the {@link android.graphics.Canvas Canvas}, {@link android.graphics.Paint Paint},
 * {@link android.graphics.Color Color} and {@link android.graphics.PorterDuff PorterDuff} classes.
 */
public class JSABitmapUtil {

	// METHODS WHICH CREATE NEW BITMAPS

	/**
	 * Loads a {@link BitmapDrawable} using a {@link View}. The view can be parented or unparented.
	 *
	 * @param context
	 *            The context to get the resources from.
	 * @param view
	 *            The view to load it from, can either be parented or unparented.
	 * @return The bitmap drawable that the view represents.
	 * @see #loadBitmapFromView(View)
	 * @see #loadUnparentedBitmapFromView(View)
	 */
	public static BitmapDrawable loadBitmapDrawableFromView(final Context context, final View view) {
		final Bitmap bitmap;
		// The choice of path follows the parent check, which matches the precondition each loader
		// throws on.
		if (view.getParent() != null) {
			bitmap = loadBitmapFromView(view);
		} else {
			bitmap = loadUnparentedBitmapFromView(view);
		}
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Loads a {@link android.graphics.Bitmap Bitmap} with an identical width and height as the {@link View}.
	 *
	 * @param view
	 *            The view to load it from.
	 * @return The bitmap image the view represents.
	 * @throws java.lang.IllegalArgumentException
	 *             If the {@link View#getParent() view <i>does not</i> have a parent} or
	 *             {@link android.view.ViewGroup.LayoutParams view <i>does not</i> have layout params}.
	 * @see #loadUnparentedBitmapFromView(View)
	 */
	public static Bitmap loadBitmapFromView(final View view) throws IllegalArgumentException {
		Bitmap bitmap = null;

		if (view.getParent() != null) {
			// Parented views must have layout params; without them an IllegalArgumentException is
			// thrown instead of drawing.
			if (view.getLayoutParams() != null) {
				// We have to layout the views again
				view.layout(view.getLeft(), view.getTop(), view.getRight(),
						view.getBottom());
				// Width and height come from the last layout; a view of zero size makes
				// createBitmap throw.
				bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
						Bitmap.Config.ARGB_8888);
				final Canvas c = new Canvas(bitmap);
				view.draw(c);
			} else {
				throw new IllegalArgumentException("view: " + view + " does not have layout params");
			}
		} else {
			throw new IllegalArgumentException("view: " + view + " does not have a parent");
		}
		return bitmap;
	}

	/**
	 * @deprecated Use {@link #loadUnparentedBitmapFromView(View, int, int)} instead. You will have to experiment with
	 *             the MeasureSpec values.
	 */
	@Deprecated
	public static Bitmap loadUnparentedBitmapFromView(final View view)
			throws IllegalArgumentException {
		// Zero passed as both specs means UNSPECIFIED mode with size 0, so the view is measured at
		// its own wanted size.
		return loadUnparentedBitmapFromView(view, 0, 0);
	}

	/**
	 * Loads a {@link android.graphics.Bitmap Bitmap} with the measured width and height of the {@link View}.
	 * <p>
	 * The <code>view</code> will have its {@link View#setLayoutParams(android.view.ViewGroup.LayoutParams)} set to
	 * {@link android.view.ViewGroup.LayoutParams#WRAP_CONTENT WRAP_CONTENT}, this can be changed later by calling
	 * {@link View#setLayoutParams(android.view.ViewGroup.LayoutParams)} again.
	 * <p>
	 * The <code>view</code> must <i>not</i> be attached to any parent.
	 *
	 * @param view
	 *            The view to load it as a bitmap, the view <i>cannot</i> be attached to any parent.
	 * @param widthMeasureSpec
	 *            The width measure spec to measure the view.
	 * @param heightMeasureSpec
	 *            The height measure spec to measure the view.
	 * @return The bitmap image the view represents.
	 * @throws java.lang.IllegalArgumentException
	 *             If the {@link View#getParent() view <i>does</i> have a parent}.
	 */
	public static Bitmap loadUnparentedBitmapFromView(final View view, final int widthMeasureSpec,
			final int heightMeasureSpec) throws IllegalArgumentException {
		if (view.getParent() != null) { throw new IllegalArgumentException("view: " + view
				+ " has a parent: " + view.getParent()); }
		// Any existing layout params are overwritten; callers have to restore their own
		// afterwards.
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		view.measure(widthMeasureSpec, heightMeasureSpec);
		// Laying out at the origin makes the view draw from the bitmap's top-left corner.
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		final Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(),
				view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		final Canvas c = new Canvas(bitmap);
		view.draw(c);
		return bitmap;
	}

	/**
	 * Loads a {@link android.graphics.Bitmap Bitmap}.
	 * <p>
	 * The image is best to be a <code>.png</code>.
	 *
	 * @param context
	 *            The context to get the resources from.
	 * @param resourceId
	 *            The resource id of the image.
	 * @return The loaded {@link android.graphics.Bitmap Bitmap}, or <code>null</code> if it could not be decoded.
	 */
	public static Bitmap loadBitmapResource(final Context context, final int resourceId) {
		final InputStream inputStream = context.getResources().openRawResource(
				resourceId);
		// The stream is never closed here; a null return means the data could not be decoded.
		return BitmapFactory.decodeStream(inputStream);
	}

	// COMMON BITMAP METHODS

	/**
	 * Overlays/masks a bitmap to another bitmap
	 *
	 * @param bitmap
	 *            The starting bitmap image.
	 * @param mask
	 *            The mask that will be on the bitmap image
	 * @return A new bitmap with the overlay. Returns <code>null</code> if the bitmap or mask is <code>null</code>.
	 */
	public static Bitmap maskBitmap(final Bitmap bitmap, final Bitmap mask) {
		if (bitmap == null || mask == null) { return null; }
		final Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(result);

		final Paint paint = new Paint();
		// Filtering is off so pixels are copied without smoothing.
		paint.setFilterBitmap(false);

		// Draw the underlying content first
		// Zero on canvas
		canvas.drawBitmap(bitmap, 0, 0, paint);

		// DST_IN keeps the bitmap's pixels only where the mask is opaque, scaled by mask alpha;
		// pixels outside the mask's area are left untouched.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		// Draw the overlay content, centred on the bitmap
		canvas.drawBitmap(mask, (bitmap.getWidth() - mask.getWidth()) / 2,
				(bitmap.getHeight() - mask.getHeight()) / 2, paint);

		return result;
	}

	/**
	 * Rotates a {@link android.graphics.Bitmap bitmap} to an <b>absolute</b>
	 * angle and returns.
	 *
	 * @param source
	 *            source bitmap
	 * @param angle
	 *            rotation angle
	 * @return rotated bitmap
	 */
	public static Bitmap rotateBitmap(final Bitmap source, final float angle) {
		if (source == null) { return null; }

		final double radians = JSAMathUtil.toRadians(angle);
		// The bounding box of the rotated image, summing the projections on each axis. For a
		// 100x50 source at 90°, the result is 50x100.
		final float newWidth = (float)(Math.abs(source.getWidth() * Math.cos(radians))
				+ Math.abs(source.getHeight() * Math.sin(radians)));
		final float newHeight = (float)(Math.abs(source.getWidth() * Math.sin(radians))
				+ Math.abs(source.getHeight() * Math.cos(radians)));

		final Matrix matrix = new Matrix();
		// Rotation about the centre first, then a shift, so the rotated image sits centred in the
		// new bounds.
		matrix.postRotate(angle, source.getWidth() / 2, source.getHeight() / 2);
		matrix.postTranslate((newWidth - source.getWidth()) / 2,
				(newHeight - source.getHeight()) / 2);

		final Bitmap target = Bitmap.createBitmap((int)newWidth, (int)newHeight,
				Bitmap.Config.ARGB_8888);

		final Canvas canvas = new Canvas(target);

		final Paint paint = new Paint();
		paint.setFilterBitmap(false);
		// Anti-aliasing is turned on only for angles that are not multiples of 90, where edges
		// fall off the pixel grid.
		paint.setAntiAlias((angle % 90) != 0);

		canvas.drawBitmap(source, matrix, paint);
		return target;
	}

	/**
	 * Tiles by taking the ends of an image passed in and replicating it.
	 *
	 * @param bitmap
	 *            The bitmap to tile from.
	 * @param width
	 *            The width to make the new bitmap.
	 * @return A new bitmap that has been tiled. If <code>bitmap</code> is
	 *         <code>null</code>, this method returns <code>null</code>. If the original
	 *         {@link android.graphics.Bitmap#getWidth() width} is greater or
	 *         equal to the <code>width</code>, this method returns a copy of
	 *         the original.
	 */
	public static Bitmap tileBitmapEnds(final Bitmap bitmap, final int width) {
		return tileBitmapEnds(bitmap, width, 1);
	}

	/**
	 * Tiles by taking the ends of an image passed in and replicating it.
	 *
	 * @param bitmap
	 *            The bitmap to tile from.
	 * @param tileWidth
	 *            The width to make the new bitmap.
	 * @param edgeWidth
	 *            The amount of pixels to take as edges from the bitmap.
	 * @return A new bitmap that has been tiled. If <code>bitmap</code> is
	 *         <code>null</code> or <code>edgeWidth</code> is negative or wider than the bitmap, this method returns
	 *         <code>null</code>. If the original
	 *         {@link android.graphics.Bitmap#getWidth() width} is greater or
	 *         equal to the <code>tileWidth</code>, this method returns a copy of
	 *         the original.
	 */
	public static Bitmap tileBitmapEnds(final Bitmap bitmap, final int tileWidth,
			final int edgeWidth) {
		// edgeWidth of 0 passes this check, yet makes the edge crops zero wide.
		if (bitmap == null || edgeWidth < 0 || edgeWidth > bitmap.getWidth()) {
			return null;
		} else if (bitmap.getWidth() >= tileWidth) {
			// A source already at least tileWidth wide is returned as it is from createBitmap,
			// unchanged and uncropped.
			return Bitmap.createBitmap(bitmap);
		}

		final int bWidth = bitmap.getWidth();
		final int bHeight = bitmap.getHeight();

		final Bitmap returnBitmap = Bitmap.createBitmap(tileWidth, bHeight,
				Bitmap.Config.ARGB_8888);
		final Bitmap leftEdgeBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				edgeWidth, bHeight);
		final Bitmap rightEdgeBitmap = Bitmap.createBitmap(bitmap, bWidth
				- edgeWidth, 0, edgeWidth, bHeight);

		final Canvas canvas = new Canvas(returnBitmap);

		// The source is centred; for tileWidth 110 and width 100 the offset is 5 on the left and 5
		// on the right.
		final int startOffsetX = (tileWidth - bWidth) / 2;
		final Rect edgeBitmapRect = new Rect(0, 0, edgeWidth, bHeight);
		// The edge strip is stretched to fill the gap on each side, not repeated.
		canvas.drawBitmap(leftEdgeBitmap, edgeBitmapRect, new Rect(0, 0,
				startOffsetX, bHeight), null);

		final Rect bitmapRect = new Rect(0, 0, bWidth, bHeight);
		canvas.drawBitmap(bitmap, bitmapRect, new Rect(startOffsetX, 0,
				startOffsetX + bWidth, bHeight), null);

		// The right gap ends at the output width, so an odd remainder lands on the right side; for
		// tileWidth 111 and width 100 the gaps are 5 and 6.
		canvas.drawBitmap(
				rightEdgeBitmap,
				edgeBitmapRect,
				new Rect(startOffsetX + bWidth, 0, returnBitmap.getWidth(),
						bHeight), null);

		return returnBitmap;
	}

	/**
	 * Scales a bitmap in an aspect ratio by width and/or height passed in with
	 * filtering.
	 *
	 * @param bitmap
	 *            The bitmap to scale.
	 * @param width
	 *            The target width, can be <code>null</code>. If width is
	 *            <code>null</code> then height <i>must</i> be non-
	 *            <code>null</code>. The width must be larger than zero.
	 * @param height
	 *            The target height, can be <code>null</code>. If height is
	 *            <code>null</code> then width <i>must</i> be non-
	 *            <code>null</code>. The height must be larger than zero.
	 * @return A scaled bitmap with the width and height equal to or less than the target
	 *         ones.
	 */
	public static Bitmap scaleBitmap(final Bitmap bitmap, final Integer width,
			final Integer height) {
		return scaleBitmap(bitmap, width, height, true);
	}

	/**
	 * Scales a bitmap in an aspect ratio by width and/or height passed in.
	 *
	 * @param bitmap
	 *            The bitmap to scale.
	 * @param targetWidth
	 *            The target width, can be <code>null</code>. If width is
	 *            <code>null</code> then height <i>must</i> be non-
	 *            <code>null</code>. The width must be larger than zero.
	 * @param targetHeight
	 *            The target height, can be <code>null</code>. If height is
	 *            <code>null</code> then width <i>must</i> be non-
	 *            <code>null</code>. The height must be larger than zero.
	 * @param filter
	 *            Whether or not to use filtering while bilinear scaling.
	 * @return A scaled bitmap with the width and height equal to or less than
	 *         the target ones.
	 */
	public static Bitmap scaleBitmap(final Bitmap bitmap, final Integer targetWidth,
			final Integer targetHeight, final boolean filter) {
		if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) { return null; }
		if (targetWidth == null && targetHeight == null) { return null; }
		if (targetWidth != null && targetWidth <= 0) { return null; }
		if (targetHeight != null && targetHeight <= 0) { return null; }
		// MAX_VALUE acts as "no limit" so the min picks the height ratio when width is null.
		double s = Integer.MAX_VALUE;
		if (targetWidth != null) {
			// The smaller of the two factors keeps both sides within the targets; 200x100 to 50x50
			// uses 0.25, giving 50x25.
			s = ((double)targetWidth) / bitmap.getWidth();
		}
		if (targetHeight != null) {
			s = Math.min(s, ((double)targetHeight) / bitmap.getHeight());
		}
		final Bitmap bitmap1 = Bitmap.createScaledBitmap(bitmap,
				(int)(bitmap.getWidth() * s), (int)(bitmap.getHeight() * s),
				filter);
		return bitmap1;
	}

	/**
	 * Scales a bitmap in an aspect ratio by width and/or height passed in with
	 * filtering.
	 *
	 * @param bitmap
	 *            The bitmap to scale.
	 * @param width
	 *            The target width, can be <code>null</code>. If width is
	 *            <code>null</code> then height <i>must</i> be non-
	 *            <code>null</code>. The width must be larger than zero.
	 * @param height
	 *            The target height, can be <code>null</code>. If height is
	 *            <code>null</code> then width <i>must</i> be non-
	 *            <code>null</code>. The height must be larger than zero.
	 * @return A scaled bitmap with the width and height equal to the target
	 *         ones, with the largest scale.
	 */
	public static Bitmap scaleLargerBitmap(final Bitmap bitmap, final Integer width,
			final Integer height) {
		return scaleLargerBitmap(bitmap, width, height, true);
	}

	/**
	 * Scales a bitmap in an aspect ratio by width and/or height passed in.
	 *
	 * @param bitmap
	 *            The bitmap to scale.
	 * @param width
	 *            The target width, can be <code>null</code>. If width is
	 *            <code>null</code> then height <i>must</i> be non-
	 *            <code>null</code>. The width must be larger than zero.
	 * @param height
	 *            The target height, can be <code>null</code>. If height is
	 *            <code>null</code> then width <i>must</i> be non-
	 *            <code>null</code>. The height must be larger than zero.
	 * @param filter
	 *            Whether or not to use filtering while bilinear scaling.
	 * @return A scaled bitmap with the width and height equal to the target
	 *         ones, with the largest scale.
	 */
	public static Bitmap scaleLargerBitmap(final Bitmap bitmap, final Integer width,
			final Integer height, final boolean filter) {
		if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) { return null; }
		if (width == null && height == null) { return null; }
		if (width != null && width <= 0) { return null; }
		if (height != null && height <= 0) { return null; }
		// MIN_VALUE acts as the starting value so the max picks the height ratio when width is
		// null.
		double s = Integer.MIN_VALUE;
		if (width != null) {
			s = ((double)width) / bitmap.getWidth();
		}
		if (height != null) {
			// The larger factor fills both targets; 200x100 to 50x50 uses 0.5, giving 100x50,
			// which overflows the width target.
			s = Math.max(s, ((double)height) / bitmap.getHeight());
		}
		final Bitmap bitmap1 = Bitmap.createScaledBitmap(bitmap,
				(int)(bitmap.getWidth() * s), (int)(bitmap.getHeight() * s), filter);
		return bitmap1;
	}

	// CROP BITMAP METHODS

	/**
	 * Crops a bitmap to a certain aspect ratio using centre gravity. Returns either the original bitmap or a
	 * {@link android.graphics.Bitmap#createBitmap(Bitmap, int, int, int, int) new} bitmap.
	 * <p>
	 * If the original <code>bitmap</code> has a {@link Bitmap#getWidth() width} or {@link Bitmap#getHeight() height}
	 * of 0 or has an identical ratio as the parameters of this method, the original bitmap is returned.
	 * <p>
	 * This has the same effect as calling {@link #cropBitmapToRatio(Bitmap, int, int, int)} with the
	 * {@link Gravity#CENTER CENTER} gravity flag.
	 *
	 * @param bitmap
	 *            The bitmap to crop. Cannot be <code>null</code>.
	 * @param ratioWidth
	 *            The width of the aspect ratio for the target size of the bitmap. Must be larger than zero.
	 * @param ratioHeight
	 *            The height of the aspect ratio for the target size of the bitmap. Must be larger than zero.
	 * @return The cropped bitmap, or the original bitmap.
	 * @throws java.lang.IllegalArgumentException
	 *             If <code>bitmap</code> is <code>null</code> or if <code>ratioWidth &lt;= 0</code> or
	 *             <code>ratioHeight &lt;= 0</code>.
	 */
	public static Bitmap cropBitmapToRatio(final Bitmap bitmap, final int ratioWidth,
			final int ratioHeight) {
		return cropBitmapToRatio(bitmap, ratioWidth, ratioHeight, Gravity.CENTER);
	}

	/**
	 * Crops a bitmap to a certain aspect ratio using centre gravity and recycles the bitmap. Returns either the original
	 * bitmap or a {@link android.graphics.Bitmap#createBitmap(Bitmap, int, int, int, int) new} bitmap.
	 * <p>
	 * If the original <code>bitmap</code> has a {@link Bitmap#getWidth() width} or {@link Bitmap#getHeight() height}
	 * of 0 or has an identical ratio as the parameters of this method, the original bitmap is returned.
	 * <p>
	 * This has the same effect as calling {@link #cropBitmapToRatioAndRecycle(Bitmap, int, int, int)} with the
	 * {@link Gravity#CENTER CENTER} gravity flag.
	 *
	 * @param bitmap
	 *            The bitmap to crop. Cannot be <code>null</code>.
	 * @param ratioWidth
	 *            The width of the aspect ratio for the target size of the bitmap. Must be larger than zero.
	 * @param ratioHeight
	 *            The height of the aspect ratio for the target size of the bitmap. Must be larger than zero.
	 * @return The cropped bitmap, or the original bitmap.
	 * @throws java.lang.IllegalArgumentException
	 *             If <code>bitmap</code> is <code>null</code> or if <code>ratioWidth &lt;= 0</code> or
	 *             <code>ratioHeight &lt;= 0</code>.
	 */
	public static Bitmap cropBitmapToRatioAndRecycle(final Bitmap bitmap, final int ratioWidth,
			final int ratioHeight) {
		return cropBitmapToRatioAndRecycle(bitmap, ratioWidth, ratioHeight, Gravity.CENTER);
	}

	/**
	 * Crops a bitmap to a certain aspect ratio using a specific gravity. Returns either the original bitmap or a
	 * {@link android.graphics.Bitmap#createBitmap(Bitmap, int, int, int, int) new} bitmap.
	 * <p>
	 * If the original <code>bitmap</code> has a {@link Bitmap#getWidth() width} or {@link Bitmap#getHeight() height}
	 * of 0 or has an identical ratio as the parameters of this method, the original bitmap is returned.
	 *
	 * @param bitmap
	 *            The bitmap to crop. Cannot be <code>null</code>.
	 * @param ratioWidth
	 *            The width of the aspect ratio for the target size of the bitmap. Must be larger than zero.
	 * @param ratioHeight
	 *            The height of the aspect ratio for the target size of the bitmap. Must be larger than zero.
	 * @param gravity
	 *            The gravity of the target crop. See {@link Gravity} for possible values.
	 * @return The cropped bitmap, or the original bitmap.
	 * @throws java.lang.IllegalArgumentException
	 *             If <code>bitmap</code> is <code>null</code> or if <code>ratioWidth &lt;= 0</code> or
	 *             <code>ratioHeight &lt;= 0</code>.
	 */
	public static Bitmap cropBitmapToRatio(final Bitmap bitmap, final int ratioWidth,
			final int ratioHeight, final int gravity) {
		// Checked here because the double overload does not reject null or a ratio of zero.
		if (bitmap == null || ratioWidth <= 0 || ratioHeight <= 0) {
			throw new IllegalArgumentException();
		}
		return cropBitmapToRatio(bitmap, (double)ratioWidth / ratioHeight, gravity);
	}

	/**
	 * Crops a bitmap to a certain aspect ratio using a specific gravity and recycles the original bitmap. Returns
	 * either the original bitmap or a {@link android.graphics.Bitmap#createBitmap(Bitmap, int, int, int, int) new}
	 * bitmap.
	 * <p>
	 * If the original <code>bitmap</code> has a {@link Bitmap#getWidth() width} or {@link Bitmap#getHeight() height}
	 * of 0 or has an identical ratio as the parameters of this method, the original bitmap is returned.
	 *
	 * @param bitmap
	 *            The bitmap to crop. Cannot be <code>null</code>.
	 * @param ratioWidth
	 *            The width of the aspect ratio for the target size of the bitmap. Must be larger than zero.
	 * @param ratioHeight
	 *            The height of the aspect ratio for the target size of the bitmap. Must be larger than zero.
	 * @param gravity
	 *            The gravity of the target crop. See {@link Gravity} for possible values.
	 * @return The cropped bitmap, or the original bitmap.
	 * @throws java.lang.IllegalArgumentException
	 *             If <code>bitmap</code> is <code>null</code> or if <code>ratioWidth &lt;= 0</code> or
	 *             <code>ratioHeight &lt;= 0</code>
	 */
	public static Bitmap cropBitmapToRatioAndRecycle(final Bitmap bitmap, final int ratioWidth,
			final int ratioHeight, final int gravity) {
		if (bitmap == null || ratioWidth <= 0 || ratioHeight <= 0) {
			throw new IllegalArgumentException();
		}
		return cropBitmapToRatioAndRecycle(bitmap, (double)ratioWidth / ratioHeight, gravity);
	}

	/**
	 * Crops a bitmap to a certain aspect ratio using a specific gravity. Returns either the original bitmap or a
	 * {@link android.graphics.Bitmap#createBitmap(Bitmap, int, int, int, int) new} bitmap.
	 * <p>
	 * If the original <code>bitmap</code> has a {@link Bitmap#getWidth() width} or {@link Bitmap#getHeight() height}
	 * of 0 or has an identical ratio as the parameters of this method, the original bitmap is returned.
	 *
	 * @param bitmap
	 *            The bitmap to crop. Cannot be <code>null</code>.
	 * @param ratio
	 *            The target size of the bitmap in ratio. Cannot be less than zero. The ratio is equal to
	 *            <code>width / height</code>.
	 * @param gravity
	 *            The gravity of the target crop. See {@link Gravity} for possible values.
	 * @return The cropped bitmap, or the original bitmap.
	 * @throws java.lang.IllegalArgumentException
	 *             If <code>ratio &lt; 0</code>.
	 */
	public static Bitmap cropBitmapToRatio(final Bitmap bitmap, final double ratio, final int gravity) {
		return cropBitmapToRatio(bitmap, ratio, gravity, false);
	}

	/**
	 * Crops a bitmap to a certain aspect ratio using a specific gravity and recycles the original bitmap. Returns
	 * either the original bitmap or a {@link android.graphics.Bitmap#createBitmap(Bitmap, int, int, int, int) new}
	 * bitmap.
	 * <p>
	 * If the original <code>bitmap</code> has a {@link Bitmap#getWidth() width} or {@link Bitmap#getHeight() height}
	 * of 0 or has an identical ratio as the parameters of this method, the original bitmap is returned.
	 *
	 * @param bitmap
	 *            The bitmap to crop. Cannot be <code>null</code>.
	 * @param ratio
	 *            The target size of the bitmap in ratio. Cannot be less than zero. The ratio is equal to
	 *            <code>width / height</code>.
	 * @param gravity
	 *            The gravity of the target crop. See {@link Gravity} for possible values.
	 * @return The cropped bitmap, or the original bitmap.
	 * @throws java.lang.IllegalArgumentException
	 *             If <code>ratio &lt; 0</code>.
	 */
	public static Bitmap cropBitmapToRatioAndRecycle(final Bitmap bitmap, final double ratio, final int gravity) {
		return cropBitmapToRatio(bitmap, ratio, gravity, true);
	}

	/**
	 * Crops a bitmap to a certain aspect ratio using a specific gravity and optionally recycles the original bitmap.
	 * Returns either the original bitmap or a {@link android.graphics.Bitmap#createBitmap(Bitmap, int, int, int, int)
	 * new} bitmap.
	 * <p>
	 * If the original <code>bitmap</code> has a {@link Bitmap#getWidth() width} or {@link Bitmap#getHeight() height}
	 * of 0 or has an identical ratio as the parameters of this method, the original bitmap is returned.
	 *
	 * @param bitmap
	 *            The bitmap to crop. Cannot be <code>null</code>.
	 * @param ratio
	 *            The target size of the bitmap in ratio. Cannot be less than zero. The ratio is equal to
	 *            <code>width / height</code>.
	 * @param gravity
	 *            The gravity of the target crop. See {@link Gravity} for possible values.
	 * @param recycle
	 *            Whether to recycle the original bitmap when a new one is created.
	 * @return The cropped bitmap, or the original bitmap.
	 * @throws java.lang.IllegalArgumentException
	 *             If <code>ratio &lt; 0</code>.
	 */
	public static Bitmap cropBitmapToRatio(final Bitmap bitmap, final double ratio,
			final int gravity, final boolean recycle) {
		// A null bitmap throws a NullPointerException here, not the documented
		// IllegalArgumentException.
		if (bitmap.getWidth() == 0 || bitmap.getHeight() == 0) { return bitmap; }
		if (ratio < 0) { throw new IllegalArgumentException(); }

		// The float cast limits precision, so a requested ratio equal on paper may miss this
		// equality and crop by a pixel or none.
		final double bitmapRatio = (float)bitmap.getWidth() / bitmap.getHeight();
		// An exact match returns the same instance, so recycle is never applied to it.
		if (ratio == bitmapRatio) {
			return bitmap;
		}

		// A wider target ratio keeps full width and trims height; otherwise full height is kept
		// and width trimmed. For 100x100 to ratio 2, the crop is 100x50.
		final int newWidthOnBitmap = ratio > bitmapRatio ? bitmap.getWidth() : (int)(bitmap
				.getHeight() * ratio);
		final int newHeightOnBitmap = ratio > bitmapRatio ? (int)(bitmap.getWidth() / ratio)
				: bitmap.getHeight();

		// The start is the full leftover, which is the right or bottom alignment used when no
		// gravity matches.
		int newStartXPosition = bitmap.getWidth() - newWidthOnBitmap;
		int newStartYPosition = bitmap.getHeight() - newHeightOnBitmap;

		// Simple switch statements to handle gravity
		switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.LEFT:
				// Left side, leave start x at 0
				newStartXPosition = 0;
				break;
			case Gravity.CENTER_HORIZONTAL:
				// Centre, put x in centre
				newStartXPosition /= 2;
				break;
			default:
				// Right side, leave it to the default
				break;
		}
		switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
			case Gravity.TOP:
				// Top side, leave start y at 0
				newStartYPosition = 0;
				break;
			case Gravity.CENTER_VERTICAL:
				// Centre, put y in centre
				newStartYPosition /= 2;
				break;
			default:
				// Bottom side, leave it to the default
				break;
		}

		// Create the new bitmap
		final Bitmap output = Bitmap.createBitmap(bitmap, newStartXPosition, newStartYPosition,
				newWidthOnBitmap, newHeightOnBitmap);
		// The identity check matters because createBitmap can return the source itself for a
		// full-size crop, and recycling it would break the result.
		if (recycle && output != bitmap) {
			bitmap.recycle();
		}
		return output;
	}

	/**
	 * Creates a clone of the bitmap passed in.
	 *
	 * @param src
	 *            The bitmap to be cloned. This cannot be <code>null</code>.
	 * @return The cloned bitmap.
	 * @throws java.lang.IllegalArgumentException
	 *             If <code>src</code> is <code>null</code>.
	 */
	public static Bitmap cloneBitmap(final Bitmap src) {
		// The copy keeps the source config, so a null config from the source affects what
		// createBitmap gets.
		if (src == null) { throw new IllegalArgumentException("bitmap cannot be null"); }
		// Create the bitmap
		final Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(),
				src.getConfig());

		// Create the canvas
		final Canvas canvas = new Canvas(dest);
		// Draw the source bitmap to the cloned bitmap using a simple paint
		canvas.drawBitmap(src, 0f, 0f, new Paint());
		return dest;
	}
}
