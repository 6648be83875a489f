/*
 * Base for card-style RecyclerView adapters whose rows show a network image and tint the card from
 * it. Subclasses call updateRowUpdateImage from their row binding. It shows a placeholder, starts
 * a Volley load through SDIVolleyImageLoaderUtil and, on success, sets the bitmap and runs Palette
 * on it asynchronously. The chosen swatch color is animated onto the card's GradientDrawable
 * background and saved in the item view's tag as the start of the next animation. On Lollipop the
 * ripple color is set to contrast with the swatch.
 */
package uk.co.braratra.android.library.ui.helper.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.support.v7.graphics.Palette;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImagePackage;

import java.util.List;

import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomViewHolder;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.util.SDIColorUtil;
import uk.co.braratra.android.library.util.SDIRecyclerViewUtil;

/**
 * A template for card-based recyclerview adapters.
 * <p/>
 * It also contains the logic to create the ripple effect along with work fading in an image
 * whenever you attempt to change the image. Use {@link SDIAbsCardAdapter.Type} to select what
 * type of image you want {@link SDIAbsCardAdapter#updateRowUpdateImage(Type, SDICardViewHolder, String, long, int)}
 * to try load.
 */
public abstract class SDIAbsCardAdapter<T, H extends JSACustomViewHolder & SDICardViewHolder> extends JSACustomArrayRecyclerAdapter<T, H> implements
        SDIRecyclerViewUtil.SpanSizeAdapter {

    /**
     * The type of image being loaded.
     */
    public enum Type {
        /**
         * Selects the loader method in updateRowUpdateImage: ARTIST loads a square artist image
         * and RELEASE loads a release image.
         */
        ARTIST, RELEASE
    }

    /**
     * Resolved once at construction; it is the animation's start color for a card whose item view
     * has no color tag yet.
     */
    private int mDefaultBackgroundColor;

    /**
     * Each constructor calls the superclass first and then initialise, so mDefaultBackgroundColor
     * is set before any row is bound.
     */
    protected SDIAbsCardAdapter(final Class<H> viewHolderClass, final Context context, final int layoutResourceId, final T[] objects) {
        super(viewHolderClass, context, layoutResourceId, objects);
        initialise(context);
    }

    protected SDIAbsCardAdapter(final Class<H> viewHolderClass, final Context context, final int[] layoutResourceIds, final T[] objects) {
        super(viewHolderClass, context, layoutResourceIds, objects);
        initialise(context);
    }

    protected SDIAbsCardAdapter(final Class<H> viewHolderClass, final Context context, final int layoutResourceId, final List<? extends T> objects) {
        super(viewHolderClass, context, layoutResourceId, objects);
        initialise(context);
    }

    protected SDIAbsCardAdapter(final Class<H> viewHolderClass, final Context context, final int[] layoutResourceIds, final List<? extends T> objects) {
        super(viewHolderClass, context, layoutResourceIds, objects);
        initialise(context);
    }

    private void initialise(final Context context) {
        // get the default background color
        mDefaultBackgroundColor = context.getResources().getColor(R.color.default_card_background);
    }

    /**
     * The item view's background must be a GradientDrawable, or on Lollipop a RippleDrawable whose
     * layer 0 is a GradientDrawable; otherwise the casts in the palette callback throw
     * ClassCastException.
     */
    @SuppressWarnings("deprecation")
    protected void updateRowUpdateImage(final Type type, final SDICardViewHolder sdiCardViewHolder, final String imageUrl, final long sdiId, final int imageDiameterPixels) {
        final ImageView image = sdiCardViewHolder.getImageView();
        final View itemView = sdiCardViewHolder.getItemView();
        final NetworkImagePackage networkImagePackage = sdiCardViewHolder.getNetworkImagePackage();
        // clear the image url
        networkImagePackage.clearImageUrl();
        // The placeholder stays until a bitmap arrives, and stays for good on an error response.
        image.setImageResource(R.drawable.default_release_card_src);
        final ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
            @Override
            public void onResponse(final ImageLoader.ImageContainer imageContainer, final boolean isImmediate) {
                final Bitmap bitmap = imageContainer.getBitmap();
                // Volley's ImageLoader can call onResponse with a null bitmap, such as the
                // immediate callback for an uncached image; those calls change nothing, and the
                // later callback that carries the bitmap does the work.
                if (bitmap != null) {
                    image.setImageBitmap(bitmap);
                    // create the palette
                    Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                        @Override
                        public void onGenerated(final Palette palette) {
                            // pick the swatch (muted pref, fallback to light muted, then dark muted)
                            boolean isLightSwatch = false;
                            final Integer pickedMutedSwatchColor;
                            // get the gradient background to recolor
                            final Drawable background = itemView.getBackground();
                            final GradientDrawable gradientBackground;
                            // On Lollipop the gradient may be wrapped in a ripple, so it is taken
                            // from the ripple's first layer.
                            if (JSADeviceUtil.isLollipop()) {
                                if (background instanceof RippleDrawable) {
                                    gradientBackground = (GradientDrawable) ((RippleDrawable) background).getDrawable(0);
                                } else {
                                    gradientBackground = (GradientDrawable) background;
                                }
                            } else {
                                gradientBackground = (GradientDrawable) background;
                            }
                            // A muted or light muted swatch sets isLightSwatch, which selects
                            // ripple_dark; a dark muted swatch or no swatch leaves it false, which
                            // selects ripple_light.
                            if (palette.getMutedSwatch() != null) {
                                isLightSwatch = true;
                                pickedMutedSwatchColor = palette.getMutedSwatch().getRgb();
                            } else if (palette.getLightMutedSwatch() != null) {
                                isLightSwatch = true;
                                pickedMutedSwatchColor = palette.getLightMutedSwatch().getRgb();
                            } else if (palette.getDarkMutedSwatch() != null) {
                                pickedMutedSwatchColor = palette.getDarkMutedSwatch().getRgb();
                            } else {
                                pickedMutedSwatchColor = null;
                            }
                            // get the original color tag
                            Integer currentColorTag = (Integer) sdiCardViewHolder.getItemView().getTag();
                            // The tag is not cleared in onViewRecycled, so a reused view animates
                            // from the previous item's color; only a card never tinted starts from
                            // the default.
                            if (currentColorTag == null) {
                                // use the default backfround color
                                currentColorTag = mDefaultBackgroundColor;
                            }
                            // With no swatch, the background and the tag keep their current
                            // values.
                            if (pickedMutedSwatchColor != null) {
                                // animate the background to the swatch color
                                SDIColorUtil.animateViewColor(itemView, gradientBackground, currentColorTag, pickedMutedSwatchColor);
                                // save the color
                                sdiCardViewHolder.getItemView().setTag(pickedMutedSwatchColor);
                            }
                            if (JSADeviceUtil.isLollipop()) {
                                // set the ripple color
                                if (background instanceof RippleDrawable) {
                                    ((RippleDrawable) background).setColor(
                                            ColorStateList.valueOf(getContext().getResources().getColor(isLightSwatch ? R.color.ripple_dark : R.color.ripple_light)));
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onErrorResponse(final VolleyError volleyError) {
                // nothing, remain as placeholder
            }
        };
        // use the item view's width as the desired width if it is known
        final int desiredWidth = (sdiCardViewHolder.getItemView().getWidth() > 0) ? sdiCardViewHolder.getItemView().getWidth() : imageDiameterPixels;
        // get the type of art requested and load the image using the right image loader util.
        switch (type) {
            case ARTIST:
                // desiredWidth is the laid-out item view's width, else imageDiameterPixels. For
                // example, a fresh view with width 0 and a diameter of 240 requests 240, while a
                // card 320 pixels wide requests 320.
                SDIVolleyImageLoaderUtil.loadSquareArtistImage(getContext(), networkImagePackage, listener, imageUrl, 0, sdiId, desiredWidth);
                break;
            case RELEASE:
                // The release image is requested as a desiredWidth by desiredWidth square.
                SDIVolleyImageLoaderUtil.loadReleaseImage(networkImagePackage, listener, imageUrl, 0, sdiId, false, desiredWidth, desiredWidth);
                break;
            // Both Type values are handled above; a null type throws NullPointerException at the
            // switch.
            default:
                // do nothing.
        }
    }

    /**
     * Cancels the pending load and restores the placeholder, so a recycled holder neither shows
     * nor receives the previous item's image.
     */
    @Override
    public void onViewRecycled(final H holder) {
        super.onViewRecycled(holder);
        // Only holders of SDIShopReleaseCardAdapter.ViewHolder are reset here; other holders keep
        // their image and request until updateRowUpdateImage runs for them.
        if (holder instanceof SDIShopReleaseCardAdapter.ViewHolder) {
            // clear the image view
            final SDICardViewHolder sdiCardViewHolder = (SDICardViewHolder) holder;
            // cancel the network request for this view
            sdiCardViewHolder.getNetworkImagePackage().clearImageUrl();
            sdiCardViewHolder.getImageView().setImageResource(R.drawable.default_release_card_src);
        }
    }
}
