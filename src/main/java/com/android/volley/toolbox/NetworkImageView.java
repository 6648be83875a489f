/*
 * An ImageView that shows the image at a URL through an ImageLoader, starting the load only once
 * it has a size and checking again on every layout. It keeps the current ImageContainer, so a new
 * URL cancels the old load, and detaching cancels it and clears the picture. While loading or
 * without a URL it shows the default resource if one is set; the loader's immediate answer during
 * layout is posted so the image is set after layout, and a network answer can fade in.
 */
package com.android.volley.toolbox;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;

/**
 * The app's volley image view: volley's view that loads its URL once it is laid out, taking
 * also a maximum decode size, an {@link ImageLoader.ImageRequestBuilder}, and a fade-in for
 * images that arrive from the network.
 */
public class NetworkImageView extends ImageView {
    private static final long FADE_IN_DURATION_MILLIS = 300;

    private String mUrl;
    private int mDefaultImageId;
    private ImageLoader mImageLoader;
    private ImageLoader.ImageRequestBuilder mImageRequestBuilder;
    private int mMaxWidth;
    private int mMaxHeight;
    private boolean mFadeIn;
    private ImageContainer mImageContainer;

    public NetworkImageView(Context context) {
        this(context, null);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageUrl(String url, ImageLoader imageLoader, int maxWidth, int maxHeight) {
        setImageUrl(url, imageLoader, null, maxWidth, maxHeight);
    }

    /**
     * The builder, when not null, makes the request; a size of 0 decodes at natural size.
     */
    public void setImageUrl(String url, ImageLoader imageLoader, ImageLoader.ImageRequestBuilder imageRequestBuilder, int maxWidth, int maxHeight) {
        // The load starts at once only if the view already has a size; otherwise onLayout starts
        // it.
        mUrl = url;
        mImageLoader = imageLoader;
        mImageRequestBuilder = imageRequestBuilder;
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
        loadImageIfNecessary(false);
    }

    public void setDefaultImageResId(int defaultImage) {
        mDefaultImageId = defaultImage;
    }

    public int getDefaultImageResId() {
        return mDefaultImageId;
    }

    /**
     * Fades in images that come from the network; cached images show at once.
     */
    public void setFadeIn(boolean fadeIn) {
        mFadeIn = fadeIn;
    }

    private void loadImageIfNecessary(final boolean isInLayoutPass) {
        // A view wrapping its content in both directions loads even at zero size, since its size
        // depends on the image.
        final boolean isFullyWrapContent = getLayoutParams() != null
                && getLayoutParams().height == LayoutParams.WRAP_CONTENT
                && getLayoutParams().width == LayoutParams.WRAP_CONTENT;
        // Until the view has bounds (and is not wrap-content), loading waits for layout.
        if (getWidth() == 0 && getHeight() == 0 && !isFullyWrapContent) {
            return;
        }

        // An empty or null URL cancels any load and shows the default image, or nothing.
        if (TextUtils.isEmpty(mUrl)) {
            if (mImageContainer != null) {
                mImageContainer.cancelRequest();
                mImageContainer = null;
            }
            setDefaultImageOrNull();
            return;
        }

        if (mImageContainer != null && mImageContainer.getRequestUrl() != null) {
            // Only the URL is compared, so a new size or builder with the same URL keeps the
            // current image.
            if (mImageContainer.getRequestUrl().equals(mUrl)) {
                return;
            }
            mImageContainer.cancelRequest();
            // The old image is cleared at once so it does not show while the new one loads.
            setDefaultImageOrNull();
        }

        final ImageListener listener = new ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The default image, if any, stays shown.
            }

            @Override
            public void onResponse(final ImageContainer response, final boolean isImmediate) {
                // An immediate answer inside a layout pass is posted, so no layout is requested
                // from within layout.
                if (isImmediate && isInLayoutPass) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // Re-entered as a non-immediate answer, so the fade-in can also run
                            // for it.
                            onResponse(response, false);
                        }
                    });
                    return;
                }
                if (response.getBitmap() != null) {
                    setImageBitmap(response.getBitmap());
                    if (mFadeIn && !isImmediate) {
                        final AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
                        fadeIn.setDuration(FADE_IN_DURATION_MILLIS);
                        startAnimation(fadeIn);
                    }
                } else if (mDefaultImageId != 0) {
                    setImageResource(mDefaultImageId);
                }
            }
        };
        // The builder overload is used only when a builder was given; the plain overload makes a
        // standard ImageRequest.
        mImageContainer = mImageRequestBuilder == null
                ? mImageLoader.get(mUrl, listener, mMaxWidth, mMaxHeight)
                : mImageLoader.get(mUrl, mImageRequestBuilder, listener, mMaxWidth, mMaxHeight);
    }

    private void setDefaultImageOrNull() {
        if (mDefaultImageId != 0) {
            setImageResource(mDefaultImageId);
        } else {
            setImageBitmap(null);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Every layout checks again, and the URL comparison in loadImageIfNecessary makes repeated
        // passes return early.
        loadImageIfNecessary(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mImageContainer != null) {
            mImageContainer.cancelRequest();
            setImageBitmap(null);
            // Clearing mImageContainer makes the next layout after reattaching load the image
            // again.
            mImageContainer = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }
}
