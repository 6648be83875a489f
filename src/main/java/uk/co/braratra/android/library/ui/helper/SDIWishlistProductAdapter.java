/*
 * Shows a list of wishlist products, each one a track or a release, as rows with a title, artist,
 * cover image and a buy button. updateRow fills each row on the UI thread. Where an item lacks
 * data, can't be bought yet or was last updated over a day ago, it starts a one-off background
 * fetch of release or track details for that position. A Handler created on the calling thread
 * receives the result, writes it onto the item, persists it and redraws the list.
 * mServerRequestSentSet is shared between these steps so each position is fetched at most once
 * until the next notifyDataSetChanged().
 */
package uk.co.braratra.android.library.ui.helper;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.eo.SDIShopItem;
import uk.co.braratra.android.library.eo.SDIWishlistProduct;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.server.job.SDIGetReleaseInformationJob;
import uk.co.braratra.android.library.eo.server.job.SDIGetReleaseTracksJob;
import uk.co.braratra.android.library.imageloader.SDIVolleyImageLoaderUtil;
import uk.co.braratra.android.library.imageloader.SDIVolleyNetworkImageView;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIImageFadeUtil;
import uk.co.braratra.android.library.util.SDIShopItemRowUtil;
import uk.co.braratra.android.library.util.SDIXmlUtil;

public class SDIWishlistProductAdapter extends SDIImageFadeUtil.ImageFadeInArrayAdapter<SDIWishlistProduct, SDIWishlistProductAdapter.RowWrapper>
{
    private static final String SELECT_PACKAGE_DIALOG = "SELECT_PACKAGE_DIALOG";

    private static final int HANDLER_MESSAGE_ID_RELEASE_INFO = 0;
    private static final int HANDLER_MESSAGE_ID_TRACK_INFO   = 1;

    private final StringBuilder mBuilder;
    private final int mImageSize;
    /**
     * Holds list positions, not item ids, whose refresh has already been started; it is what stops
     * a redraw from triggering the same request again.
     */
    private final Set<Integer> mServerRequestSentSet;
    private final AdapterListener mAdapterListener;
    /**
     * Compared against the track id for tracks and the release id for releases; it stays 0 until
     * setCurrentPurchaseSdiId is called.
     */
    private       long            mCurrentPurchaseSdiId;
    private       Fragment        mFragment;

    public SDIWishlistProductAdapter(@NonNull final Fragment fragment,
                                     @NonNull final List<SDIWishlistProduct> objects,
                                     @NonNull final AdapterListener listener)
    {
        super(SDIWishlistProductAdapter.RowWrapper.class, fragment.getActivity(), R.layout.generic_item_row, objects);
        mBuilder = new StringBuilder();
        mFragment = fragment;
        mImageSize = JSADimensionUtil.getListPreferredItemHeight(getContext());
        // The list size is only an initial capacity; the set can hold any number of positions.
        mServerRequestSentSet = new HashSet<Integer>(objects.size());
        mAdapterListener = listener;
    }

    @Override
    protected void updateRow(@NonNull final SDIWishlistProductAdapter.RowWrapper rowWrapper, @NonNull final SDIWishlistProduct item)
    {
        boolean isTrack = item.isTrack();
        // Tracks and releases share one row type, so every id check in this method uses whichever
        // id matches the item's kind.
        final long itemSdiId = isTrack ? item.getTrackSdiId() : item.getReleaseSdiId();

        SDIShopItemRowUtil.updatePurchasableRowText(getContext(), rowWrapper, item);

        // An unreleased item always gets the orange button, even if it is also on sale; only
        // released items can get the red sale style.
        if(!item.isReleased())
        {
            rowWrapper.getBuyButton().setBackgroundResource(R.drawable.shop_orange_button);
        }
        else if(item.getOnSale())
        {
            rowWrapper.getBuyButton().setBackgroundResource(R.drawable.shop_red_button);
        }
        else
        {
            rowWrapper.getBuyButton().setBackgroundResource(R.drawable.shop_button);
        }

        // The builder is shared by all rows and cleared on each call, so leftover text from the
        // previous row never leaks into this one.
        mBuilder.delete(0, mBuilder.length());
        final String title = isTrack ? item.getTrackTitle() : item.getReleaseTitle();
        final String mixName = isTrack ? item.getTrackVersion() : item.getReleaseVersion();
        if(!TextUtils.isEmpty(title))
        {
            mBuilder.append(SDIHtmlUtil.unescapeHtml4(title));
        }
        // The version is added only after a non-empty title; for example, title "Song" and version
        // "Club Mix" give "Song (Club Mix )", while an empty title with that version gives empty
        // text.
        if(mBuilder.length() > 0 && !TextUtils.isEmpty(mixName))
        {
            mBuilder.append(" (").append(SDIHtmlUtil.unescapeHtml4(mixName)).append(" )");
        }
        rowWrapper.mTitleTextView.setText(mBuilder);

        rowWrapper.mArtistTextView.setText(SDIHtmlUtil.unescapeHtml4(item.getArtistName()));

        boolean canPurchase = item.isPurchasable();
        // For an item that can't be bought, the details are requested now so the row can be filled
        // in when the reply arrives.
        if(canPurchase == false)
        {
            // update the item
            retrieveMissingInformation(getPosition(item));
        }

        updateRowUpdateImage(rowWrapper, item);
        setBuyReleaseButtonOnClickListener(rowWrapper, item);

        // Only the row whose id equals the purchase set through setCurrentPurchaseSdiId shows the
        // small progress bar.
        boolean isCurrentPurchase = mCurrentPurchaseSdiId == itemSdiId;
        rowWrapper.mBuyProgressBar.setVisibility(isCurrentPurchase ? View.VISIBLE : View.GONE);

        // For example, an item last updated 25 hours ago exceeds DAY_IN_MILLIS (86,400,000 ms) and
        // is refreshed; a successful refresh stamps the current time, so the next redraw no longer
        // hides its button.
        boolean needsRefresh = System.currentTimeMillis() - item.getLastUpdateTimestamp() > DateUtils.DAY_IN_MILLIS;
        if(needsRefresh)
        {
            retrieveMissingInformation(getPosition(item));
        }
        // The buy button shows only when the data is less than a day old and the item is
        // purchasable, so a stale price is never offered for purchase.
        rowWrapper.mBuyButton.setVisibility(needsRefresh == false && canPurchase ? View.VISIBLE : View.GONE);
    }

    private void updateRowUpdateImage(@NonNull final RowWrapper rowWrapper, @NonNull final SDIWishlistProduct item)
    {
        SDIVolleyNetworkImageView img = rowWrapper.getImageView();

        // reset the placeholder
        img.setDefaultImageResId(JSAResourceUtil.resolveThemeAttribute(getContext(), uk.co.braratra.android.library.R.attr.sdi_application_image_placeholder_album).resourceId);
        // A missing URL still goes to the loader below, so the placeholder shows while the details
        // fetch fills in the cover URL.
        String url = item.getImageUrl();
        if(url == null)
        {
            retrieveMissingInformation(getPosition(item));
        }

        boolean isTrack = item.isTrack();
        long itemSdiId = isTrack ? item.getTrackSdiId() : item.getReleaseSdiId();
        // The image fades in every time unless fade-once mode is on and this id has already faded
        // once.
        boolean shouldFadeIn = getFadeOnceOnly() == false || hasFadedOnce(itemSdiId) == false;
        img.setFadeIn(shouldFadeIn);

        if(isTrack == true)
        {
            SDIVolleyImageLoaderUtil.loadTrackImage(img, url, mImageSize, mImageSize);
        }
        else
        {
            SDIVolleyImageLoaderUtil.loadReleaseImage(img, url, 0, itemSdiId, false, mImageSize, mImageSize);
        }
    }

    private void setBuyReleaseButtonOnClickListener(@NonNull final SDIWishlistProductAdapter.RowWrapper rowWrapper, @NonNull final SDIWishlistProduct item)
    {
        // The listener captures this row's current item, so it is replaced on every updateRow to
        // follow view recycling.
        rowWrapper.mBuyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                if(item.isTrack())
                {
                    SDIAnalyticsUtil.trackEventBuyTrack("Wishlist");
                }
                else
                {
                    SDIAnalyticsUtil.trackEventBuyRelease("Wishlist");
                }
                mAdapterListener.onPurchaseItem(item);
            }
        });
    }

    /**
     * Clearing the set after a full refresh lets every position be fetched again, since positions
     * may now refer to different items.
     */
    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
        mServerRequestSentSet.clear();
    }

    /**
     * Used after a fetch result so the redraw keeps the set, and the rows redrawn by that reply
     * don't start the same request over again.
     */
    private void notifyDataSetChangedWithoutClear()
    {
        super.notifyDataSetChanged();
    }

    public void setCurrentPurchaseSdiId(final long itemSdiId)
    {
        mCurrentPurchaseSdiId = itemSdiId;
    }

    /**
     * Returns at once if this position already has a request; otherwise it marks the position,
     * captures the item now at that position, and fetches on a new thread. A failed or empty fetch
     * sends nothing, and the position stays marked, so no retry happens until
     * notifyDataSetChanged().
     */
    private void retrieveMissingInformation(final int position)
    {
        // first check if we have already sent the request, if so abort
        if(mServerRequestSentSet.contains(position))
        {
            return;
        }

        // first mark that this position has been renewed
        mServerRequestSentSet.add(position);
        final SDIWishlistProduct item = getItem(position);
        // A Handler made with no Looper uses the Looper of the thread that creates it, so the item
        // updates and redraw below run on that thread rather than on the worker.
        final Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // The list may have changed while the request ran, so the result is written onto
                // the item that was requested rather than the one now at this position.
                // update the values in memory then persist
                switch(msg.what)
                {
                    case HANDLER_MESSAGE_ID_RELEASE_INFO:
                    {
                        SDIXmlUtil.XMLRelease release = (SDIXmlUtil.XMLRelease)msg.obj;
                        updateLocalWishlistProduct(item, release.getArtistSdiId(), release.getReleaseDate(), release.getCoverUrl(), release.getPrice(), release.getFormattedPrice(),
                                                   release.getRetailPrice(), release.getFormattedRetailPrice(), release.getOnSale(), release.getRawShareUrl(), release.getReleaseVersion(),
                                                   null, release.getPackages());
                    } break;

                    case HANDLER_MESSAGE_ID_TRACK_INFO:
                    {
                        //noinspection unchecked
                        JSATuple<SDIShopItem, SDIPurchasableTrack> tuple = (JSATuple<SDIShopItem, SDIPurchasableTrack>)msg.obj;
                        SDIPurchasableTrack track = tuple.getB();
                        updateLocalWishlistProduct(item,
                                                   track.getArtistSdiId(),
                                                   tuple.getA().getReleaseDate(),
                                                   track.getRawCoverUrl(),
                                                   track.getPrice(),
                                                   track.getFormattedPrice(),
                                                   track.getRetailPrice(),
                                                   track.getFormattedRetailPrice(),
                                                   false,
                                                   track.getRawShareUrl(),
                                                   null,
                                                   track.getVersion(),
                                                   track.getPackages());
                    } break;

                    // An unknown message id leaves the item unchanged and skips both the persist
                    // and the redraw.
                    default:
                        return;
                }

                // The item is changed in memory first so the redraw shows the new values straight
                // away, while the save itself runs separately.
                item.updateInNewThread();
                notifyDataSetChangedWithoutClear();
            }
        };

        new Thread()
        {
            @Override
            public void run()
            {
                // The release id is used in both branches: a release is fetched by it directly,
                // and a track is found by listing that release's tracks.
                long itemSdiId = item.getReleaseSdiId();

                if(item.isTrack() == false)
                {
                    // if is release then get the release
                    final SDIGetReleaseInformationJob.Result result = JSABackgroundJob.Helper.execute(new SDIGetReleaseInformationJob(getContext()),
                                                                                                      getContext(),
                                                                                                      SDIGetReleaseInformationJob.buildBundle(itemSdiId),
                                                                                                      SDIApplication.getApplication().getUiThreadHandler(),
                                                                                                      null);


                    // A release that can't be loaded sends no message, so the row stays as it was.
                    if(result.mRelease != null)
                    {
                        handler.sendMessage(handler.obtainMessage(HANDLER_MESSAGE_ID_RELEASE_INFO, result.mRelease));
                    }
                }
                else
                {
                    final SDIGetReleaseTracksJob.Result result = JSABackgroundJob.Helper.execute(new SDIGetReleaseTracksJob(),
                                                                                                 getContext(),
                                                                                                 SDIGetReleaseTracksJob.buildBundle(itemSdiId),
                                                                                                 SDIApplication.getApplication().getUiThreadHandler(),
                                                                                                 null);

                    if(result.mTrackListItems == null)
                    {
                        return;
                    }

                    // track so loop the tracks and find it
                    final long trackSdiId = item.getTrackSdiId();
                    // A track absent from its release's listing sends no message, and the item is
                    // left unchanged.
                    final SDIPurchasableTrack track = JSAArrayUtil.find(result.mTrackListItems,
                                                                        new JSAArrayUtil.FindFunction<SDIPurchasableTrack>()
                                                                        {
                                                                            @Override
                                                                            public boolean matches(final SDIPurchasableTrack object)
                                                                            {
                                                                                return object.getSdiId() == trackSdiId;
                                                                            }
                                                                        });
                    if(track != null)
                    {
                        handler.sendMessage(handler.obtainMessage(HANDLER_MESSAGE_ID_TRACK_INFO, new JSATuple(item, track)));
                    }
                }
            }
        }.start();
    }

    /**
     * Copies the fetched shop fields onto the wishlist item and stamps the current time as its
     * last update, which resets the one-day refresh check in updateRow.
     */
    private static void updateLocalWishlistProduct(@NonNull final SDIWishlistProduct item, final long artistSdiId, final String releaseDate, final String shopItemCoverUrl, final float price,
                                                   final String formattedPrice, final float retailPrice, final String formattedRetailPrice, final Boolean onSale, final String shareUrl,
                                                   @Nullable final String releaseVersion, @Nullable final String trackVersion,
                                                   @Nullable final List<? extends SDIPackage> packages)
    {
        item.setPrice(price);
        item.setRetailPrice(retailPrice);
        item.setArtistSdiId(artistSdiId);
        item.setReleaseImageUrl(shopItemCoverUrl);
        item.setReleaseDate(releaseDate);
        item.setRawShareUrl(shareUrl);
        item.setPackages(packages);
        item.setLastUpdateTimestamp(new java.util.Date().getTime());
        // Each caller passes null for the version that doesn't apply (the release path for the
        // track version, the track path for the release version), so only the matching version is
        // overwritten.
        if(releaseVersion != null)
        {
            item.setReleaseVersion(releaseVersion);
        }
        if(trackVersion != null)
        {
            item.setTrackVersion(trackVersion);
        }
    }

    /**
     * Receives buy-button taps; the adapter records the analytics event before calling it and does
     * no purchase work itself.
     */
    public interface AdapterListener
    {
        void onPurchaseItem(SDIWishlistProduct item);
    }

    @JSAKeep
    public static class RowWrapper extends SDIImageFadeUtil.ImageFadeInRowWrapper implements SDIShopItemRowUtil.PurchasableRowWrapper
    {

        // Constructors

        @JSAKeep
        public RowWrapper(View rowView)
        {
            super(rowView);
            // Binding must come after the superclass constructor and before any field is used,
            // since the fields are null until ButterKnife fills them.
            ButterKnife.bind(this, rowView);
            // Wishlist rows share a layout with chart rows but never show a chart number, so that
            // view is hidden once per row view.
            mChartNumberTextView.setVisibility(View.GONE);
        }

        @Override
        protected ImageView findImageView(final View rowView)
        {
            return mImageView;
        }

        @Override
        protected SDIVolleyNetworkImageView getImageView()
        {
            return mImageView;
        }

        // Public Methods

        @Override
        @NonNull
        public TextView getBuyButton()
        {
            return mBuyButton;
        }


        // Properties

        @BindView(R.id.primary_textview)   protected TextView                  mTitleTextView;
        @BindView(R.id.number_textview)    protected TextView                  mChartNumberTextView;
        @BindView(R.id.secondary_textview) protected TextView                  mArtistTextView;
        @BindView(R.id.buy_item_button)    protected Button                    mBuyButton;
        @BindView(R.id.buy_progress_small) protected ProgressBar               mBuyProgressBar;
        @BindView(R.id.release_icon)       protected SDIVolleyNetworkImageView mImageView;
    }
}
