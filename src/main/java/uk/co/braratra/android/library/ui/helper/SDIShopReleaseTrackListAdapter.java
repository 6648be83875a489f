/*
 * Builds the scrolling release page as one RecyclerView list. Adapter position 0 is a release
 * header. Tracks and disk headings follow at positions 1 to n, where the item index is position
 * minus one, and position n + 1 is a label and tags footer. updateRow sends each view holder to a
 * per-type update method that reads the current release, the hosting SDIShopReleaseFragment and
 * the injected application model, download queue, downloader and runtime config. Header and track
 * rows show purchase, wishlist, download and playback state, and route clicks back to the fragment
 * or to the buy and download listeners it sets.
 */
package uk.co.braratra.android.library.ui.helper;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.text.style.JSATypefaceTextAppearanceSpan;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;
import nz.co.meldavia.android.util.JSAStringUtil;
import nz.co.meldavia.android.widget.JSAFontTextView;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayRecyclerAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomViewHolder;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDITrackHelper;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.download.SDIDownloader;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIFormat;
import uk.co.braratra.android.library.eo.SDIGenre;
import uk.co.braratra.android.library.eo.SDIRelease;
import uk.co.braratra.android.library.eo.SDIWishlistProduct;
import uk.co.braratra.android.library.eo.database.job.SDIAddOrRemoveProductsWishlistJob;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.server.job.SDIGetReleaseReviewsJob;
import uk.co.braratra.android.library.model.SDIDownloadModel;
import uk.co.braratra.android.library.model.SDIPlayerModel;
import uk.co.braratra.android.library.model.SDIShopHomeModel;
import uk.co.braratra.android.library.service.playerservice.SDIPlayerServiceUtil;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.ui.fragment.SDIShopReleaseFragment;
import uk.co.braratra.android.library.ui.widget.SDIDownloadButton;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIDateUtil;
import uk.co.braratra.android.library.util.SDIDialogUtil;
import uk.co.braratra.android.library.util.SDIDownloadUtil;
import uk.co.braratra.android.library.util.SDIHtmlUtil;
import uk.co.braratra.android.library.util.SDIShopItemRowUtil;
import uk.co.braratra.android.library.util.SDIUiShopUtil;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;
import uk.co.braratra.android.library.util.SDIViewUtil;
import uk.co.braratra.android.library.util.ToolbarTintManager;

/**
 * The item list mixes real tracks with HeadingTrack entries that mark disk boundaries.
 */
public class SDIShopReleaseTrackListAdapter extends JSACustomArrayRecyclerAdapter<SDIPurchasableTrack, JSACustomViewHolder> {


    /**
     * Callbacks the hosting fragment provides to the adapter.
     *
     */
    public interface AdapterListener {
        void updateView();
        Boolean getExplicit();
        SDIArtist getArtist();
        SDIGetReleaseReviewsJob.Review getReview();
        String getReleaseTitle();
        String getReleaseArtistName();
        boolean onItemClick(View view, int position);
        boolean onItemLongClick(View view, int position);
        boolean isReleaseInWishlist(SDIApplicationModel model, long releaseId, List<SDIPurchasableTrack> tracks);
        List<SDIGenre> getReleaseTags();
        void onViewDownloadsClick();
    }


    /**
     * These four fields are filled by JDHInjectUtil.inject at the end of the constructor and are
     * null before that call.
     */
    @Inject SDIApplicationModel mModel;
    @Inject SDIDownloader mDownloader;
    @Inject SDIDownloadQueue mDownloadQueue;
    @Inject SDIRuntimeConfig mRuntimeConfig;


    /**
     * Receives buy clicks from track rows as onItemClick(null, null, itemIndex, 0); only the
     * position argument carries data.
     */
    private AdapterView.OnItemClickListener mOnBuyButtonClickListener;
    /**
     * Read when a click happens, not when the row is bound, so a listener set after binding still
     * receives download clicks.
     */
    private OnDownloadButtonAdapterClickListener<? super SDIShopReleaseTrackListAdapter> mOnDownloadButtonAdapterClickListener;
    private Drawable mDownloadIconDrawable;
    /**
     * Item index of the highlighted track row; updateTrackRow treats -1 as no selection.
     */
    private int mSelectedIndex;
    private SDIPurchasableRelease mRelease;
    private ToolbarTintManager mTintManager;
    private SDIShopReleaseFragment mFragment;
    /**
     * Sdi id of the item being bought; a track row whose sdi id matches shows its buy progress bar
     * and the pressed button background.
     */
    private long mCurrentPurchaseSdiId;
    /**
     * The same list reference is handed to the superclass; it is used here for the footer position
     * and to gather track ids for release-wide actions.
     */
    private final List<SDIPurchasableTrack> mTracks;
    private View mFooterSpacer;
    /**
     * Held on the adapter rather than the holder, so the review keeps its expanded or collapsed
     * state across header rebinds.
     */
    private ReviewState mReviewState = ReviewState.COLLAPSED;
    /**
     * True only when setRelease found every relevant track cached and the locker release fully
     * purchased; every track row then hides its whole buy and download area.
     */
    private boolean mWasFullyCachedOnCreation;

    public SDIShopReleaseTrackListAdapter(SDIShopReleaseFragment fragment, List<SDIPurchasableTrack> tracks, SDIPurchasableRelease purchasableRelease) {
        // The superclass gets the track row layout, but onCreateViewHolder inflates each view
        // type's layout itself.
        super(JSACustomViewHolder.class, fragment.getActivity(), R.layout.shop_release_track_row, tracks);

        // Resolves the small download icon from the hosting activity's theme, so the drawable
        // follows the theme in use.
        @SuppressWarnings("ConstantConditions") int iconId = JSAResourceUtil.resolveThemeAttribute(fragment.getActivity(), uk.co.braratra.android.library.R.attr.sdi_application_small_download_button_icon).resourceId;

        mDownloadIconDrawable = getContext().getResources().getDrawable(iconId);
        // Bounds are set to the drawable's intrinsic size, which a Drawable needs before it can be
        // drawn outside an ImageView.
        mDownloadIconDrawable.setBounds(0, 0, mDownloadIconDrawable.getIntrinsicWidth(), mDownloadIconDrawable.getIntrinsicHeight());

        // setRelease uses no injected field and not mFragment, so it can run before both are
        // assigned.
        setRelease(purchasableRelease);




        mFragment = fragment;
        mTracks = tracks;
        mTintManager = new ToolbarTintManager(mFragment.getActivity());
        // Injection comes last; mModel, mDownloader, mDownloadQueue and mRuntimeConfig stay null
        // until this call returns.
        JDHInjectUtil.inject(mFragment.getActivity(), this);
    }

    /**
     * The item view type for the header rows of the release.
     */
    public static final int TYPE_HEADER = 0;

    /**
     * The item view type for the disk heading rows.
     */
    public static final int TYPE_DISK_HEADER = 1;

    /**
     * The item view type for the track rows.
     */
    public static final int TYPE_TRACK_ROW = 2;

    /**
     * The item view type for the label footer row.
     */
    public static final int TYPE_LABEL_FOOTER = 3;

    /**
     * Maps adapter positions to view types, shifting by one for the header. With three items,
     * position 0 is the header, positions 1 to 3 read getItem(0) to getItem(2), and position 4 is
     * the footer.
     */
    @Override
    public int getItemViewType(int position) {

        if (position == 0) {
            return TYPE_HEADER;
        } else if (position == mTracks.size() + 1) {
            return TYPE_LABEL_FOOTER;
        } else {
            SDIPurchasableTrack item = getItem(position - 1);
            if (item instanceof HeadingTrack) {
                return TYPE_DISK_HEADER;
            } else {
                return TYPE_TRACK_ROW;
            }
        }
    }

    /**
     * Adds one slot before the items for the header and one after them for the footer, so an empty
     * track list still yields two rows.
     */
    @Override
    public int getItemCount() {
        return super.getItemCount() + 2; // Footer and header
    }

    /**
     * Each known view type inflates its own layout into a matching holder; track rows also receive
     * the fragment so their row clicks reach it.
     */
    @Override
    public JSACustomViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        if (viewType == TYPE_HEADER) {
            return new HeaderWrapper(LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_release_fragment_header, parent, false));
        } else if (viewType == TYPE_DISK_HEADER) {
            return new DiskHeaderWrapper(LayoutInflater.from(parent.getContext()).inflate(R.layout.tracklist_heading_row, parent, false));
        } else if (viewType == TYPE_TRACK_ROW) {
            return new RowWrapper(mFragment, LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_release_track_row, parent, false));
        } else if (viewType == TYPE_LABEL_FOOTER) {
            return new FooterWrapper(LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_release_fragment_footer, parent, false));
        } else {
            mFooterSpacer = new View(getContext());
            mFooterSpacer.setBackgroundColor(0x880000FF);
            return new FooterSpacerWrapper(mFooterSpacer);
        }
    }

    /**
     * Dispatches by holder class rather than view type. Track and disk heading rows get position −
     * 1 so they index the item list, while the header and footer read only adapter-wide state.
     */
    @Override
    protected void updateRow(JSACustomViewHolder viewholder, int position) {
        if (viewholder instanceof RowWrapper) {
            updateTrackRow((RowWrapper) viewholder, position - 1);
        } else if (viewholder instanceof FooterWrapper) {
            updateFooterWrapper((FooterWrapper) viewholder);
        } else if (viewholder instanceof HeaderWrapper) {
            updateHeaderRow((HeaderWrapper) viewholder);
        } else if (viewholder instanceof DiskHeaderWrapper) {
            updateDiskHeaderRow((DiskHeaderWrapper) viewholder, position - 1);
        }
    }

    /**
     * Fills the header in three steps: first title, artist, date, packages and wishlist, then the
     * buy or download area, then the review.
     */
    private void updateHeaderRow(final HeaderWrapper wrapper) {
        updateViewReleaseDetails(wrapper);
        updateViewBuyDownloadButton(wrapper);
        updateViewReviewLayout(wrapper);
    }

    /**
     * position is already the item index; this holder is created only for items that
     * getItemViewType found to be HeadingTrack, so the cast holds.
     */
    private void updateDiskHeaderRow(final DiskHeaderWrapper wrapper, int position) {
        HeadingTrack item = (HeadingTrack) getItem(position);
        wrapper.mDiskHeaderTextView.setText(item.getHeading());
    }

    private void updateFooterWrapper(final FooterWrapper wrapper) {
        // Returns before touching any footer view while there is no release.
        if (mRelease == null) {
            return;
        }

        wrapper.mReleaseFooterLayout.setVisibility(View.VISIBLE);

        // The label line is the localized record_label string, a space, then the release label.
        wrapper.mReleaseLabelTextView.setText(getContext().getString(R.string.record_label) + " " + mRelease.getLabel());

        updateViewReleaseTags(wrapper);
    }

    /**
     * position is the item index (adapter position − 1); the buy and download listeners created
     * below capture it, so their clicks report the index the row was bound with.
     */
    private void updateTrackRow(final RowWrapper wrapper, final int position) {
        SDIPurchasableTrack track = getItem(position);
        // A HeadingTrack only shows its heading text; the number, duration, play progress, buy and
        // download views are made invisible but keep their space.
        if (track instanceof HeadingTrack) {
            HeadingTrack heading = (HeadingTrack) track;
            wrapper.mTitleTextView.setText(heading.getHeading());

            wrapper.mDownloadButton.setVisibility(View.INVISIBLE);
            wrapper.mPlayProgressBar.setVisibility(View.INVISIBLE);
            wrapper.mTrackNumberTextView.setVisibility(View.INVISIBLE);
            wrapper.mTrackDurationTextView.setVisibility(View.INVISIBLE);
            wrapper.mBuyButton.setVisibility(View.INVISIBLE);
        } else {
            // Set the enabled state of the row.
            wrapper.getRow().setEnabled(isEnabled(position));

            // Update background colour if the track is selected.
            if (mSelectedIndex != -1 && position == mSelectedIndex) {
                SDIViewUtil.setBackground(wrapper.getRow(), R.drawable.checkable_list_selector_highlighted);
            } else {
                SDIViewUtil.setBackground(wrapper.getRow(), R.drawable.checkable_list_selector);
            }

            // The activated state comes from the fragment's own selection, separate from the
            // highlight driven by mSelectedIndex.
            wrapper.getRow().setActivated(mFragment.isItemSelected(position));

            SDIShopHomeModel shopModel = mModel.getShopHomeModel();

            // With no release, -1 is the release id used in the session purchase check below.
            long releaseSdiId = (mRelease != null ? mRelease.getSdiId() : -1);
            SDIPlayerModel playerModel = mModel.getPlayerModel();
            SDIPlayerServiceUtil.PlayerState playerState = playerModel.getPlayerState();
            SDIPlayableItem trackPlaying = playerModel.getCurrentTrackItem();

            // The playback match uses isPlaybackEquivalent, so the playing item need not be this
            // exact object.
            boolean isTrackPlaying = trackPlaying != null && trackPlaying.isPlaybackEquivalent(track);
            boolean isTrackBuying = mCurrentPurchaseSdiId == track.getSdiId();
            // Buying the whole release in this session counts as purchasing each of its tracks.
            boolean isTrackPurchased = shopModel.isSessionPurchased(track.getSdiId()) || shopModel.isSessionPurchased(releaseSdiId);
            boolean isNetworkConnected = SDIApplication.getDeviceState().isNetworkConnected();
            boolean isWifiConnected = SDIApplication.getDeviceState().isWifiConnected();
            boolean isTrackDownloaded = track.isDownloaded();
            // A session purchase counts as being in the locker, and below as downloadable,
            // whatever the track itself reports.
            boolean isTrackInLocker = track.isInLocker() || isTrackPurchased;
            boolean isTrackReleased = track.isReleased();
            boolean isTrackDownloadable = track.isDownloadable(isNetworkConnected, isWifiConnected, mModel) || isTrackPurchased;
            boolean isTrackCached = track.isCachedOnDevice();

            String title = track.getTitle();
            String version = track.getVersion();

            if (title != null) {
                // Example: title Song with version Remix becomes "Song (Remix) " with a trailing
                // space before unescaping; an empty version leaves the title unchanged. A null
                // title leaves the old text in place.
                wrapper.mTitleTextView.setText(SDIHtmlUtil.unescapeHtml4(title + (TextUtils.isEmpty(version) ? "" : " (" + version + ") ")));
            }

            // Set the track artist if it differs from the main artist.
            SDIPurchasableRelease release = mRelease;
            String mainArtistName = release != null ? release.getArtistName() : null;
            // The track artist is shown only when it is non-null and differs from the release
            // artist; with no release, any non-null track artist is shown.
            boolean showArtist = !JSAObjectUtil.equals(track.getTrackArtist(), mainArtistName) && track.getTrackArtist() != null;
            wrapper.mTrackArtistTextView.setText(showArtist ? track.getTrackArtist() : "");
            wrapper.mTrackArtistTextView.setVisibility(showArtist ? View.VISIBLE : View.GONE);

            // Set the height of the row depending on whether the artist is shown.
            int rowHeight = getContext().getResources().getDimensionPixelSize(showArtist ? R.dimen.track_row_height_double : R.dimen.track_row_height_single);
            // The layout params are cast to RecyclerView.LayoutParams, so the row layout must sit
            // directly in the RecyclerView.
            RecyclerView.LayoutParams rowLayoutParams = (RecyclerView.LayoutParams) wrapper.mRowLayout.getLayoutParams();
            rowLayoutParams.height = rowHeight;

            wrapper.mRowLayout.setLayoutParams(rowLayoutParams);
            wrapper.mRowLayout.requestLayout();

            // Hide the track duration if it doesn't exist.
            if (wrapper.mTrackDurationTextView != null) {
                wrapper.mTrackDurationTextView.setVisibility((track.getDuration() != null) ? View.VISIBLE : View.GONE);
            }
            // Remove the brackets around the duration text.
            String trackDuration = (!TextUtils.isEmpty(track.getDuration())) ? track.getDuration().replace("(", "").replace(")", "") : null;
            // A null or empty duration sets null text; for example (3:45) becomes 3:45.
            wrapper.mTrackDurationTextView.setText(trackDuration);

            // A shared helper fills the remaining purchasable row text through the
            // PurchasableRowWrapper interface that RowWrapper implements.
            SDIShopItemRowUtil.updatePurchasableRowText(getContext(), wrapper, track);

            // Button backgrounds, pressed while the track is being purchased.
            int buttonDrawable = JSAResourceUtil.resolveThemeAttribute(getContext(), uk.co.braratra.android.library.R.attr.sdi_application_button_background).resourceId;
            // Both theme backgrounds are resolved on every bind; the pressed one marks the row
            // whose track is being bought.
            int buttonPressedDrawable = JSAResourceUtil.resolveThemeAttribute(getContext(), uk.co.braratra.android.library.R.attr.sdi_application_button_pressed_background).resourceId;

            // Update the left icon state of the row, between track playing state, track number text or track type icon.
            // Update the state of the left icon in order of priority so it follows:
            // 1. Track playing (paused or playing), 2. Track PDF, 3. Track Video 4. Track number
            if (isTrackPlaying) {
                // While the player is preparing this track, the spinner replaces the icon.
                if (playerState.isPreparing()) {
                    wrapper.mPlayProgressBar.setVisibility(View.VISIBLE);
                    wrapper.mLeftIconImageView.setVisibility(View.GONE);
                } else {
                    // If "preparing to play" next track, we want to show Playing icon.
                    if (playerState.isPlayingOrPreparingToPlay()) {
                        // Any playing or preparing-to-play state shows the animated now playing
                        // icon; every other state of the current track shows the paused icon.
                        wrapper.mLeftIconImageView.setBackgroundResource(R.drawable.now_playing_anim);
                    } else {
                        wrapper.mLeftIconImageView.setBackgroundResource(R.drawable.ic_track_paused);
                    }
                    wrapper.mLeftIconImageView.setVisibility(View.VISIBLE);
                    wrapper.mPlayProgressBar.setVisibility(View.GONE);
                }
                wrapper.mTrackNumberTextView.setVisibility(View.GONE);
            } else if (track.getTrackMediaType().equals("pdf")) {
                wrapper.mLeftIconImageView.setBackgroundResource(R.drawable.ic_pdf);
                wrapper.mLeftIconImageView.setVisibility(View.VISIBLE);
                wrapper.mTrackNumberTextView.setVisibility(View.GONE);
                wrapper.mPlayProgressBar.setVisibility(View.GONE);
            } else if (track.getTrackMediaType().equals("video")) {
                wrapper.mLeftIconImageView.setBackgroundResource(R.drawable.ic_video);
                wrapper.mLeftIconImageView.setVisibility(View.VISIBLE);
                wrapper.mTrackNumberTextView.setVisibility(View.GONE);
                wrapper.mPlayProgressBar.setVisibility(View.GONE);
            } else {
                String trackNumberText = SDITrackHelper.formatTrackNumber(track.getTrackNumber());
                wrapper.mTrackNumberTextView.setText(trackNumberText);
                wrapper.mTrackNumberTextView.setVisibility(View.VISIBLE);
                wrapper.mLeftIconImageView.setVisibility(View.GONE);
                wrapper.mPlayProgressBar.setVisibility(View.GONE);
            }

            // Whatever background the branch above left on the icon is tinted grey and also set as
            // its image drawable.
            final Drawable leftIconDrawable = wrapper.mLeftIconImageView.getBackground();
            if (leftIconDrawable != null) {
                mTintManager.tintDrawable(leftIconDrawable, getContext().getResources().getColor(R.color.icon_tint_grey));
                wrapper.mLeftIconImageView.setImageDrawable(leftIconDrawable);
                if (leftIconDrawable instanceof AnimationDrawable) {
                    // The animation is started from a posted runnable, so it begins after the
                    // current binding pass rather than during it.
                    wrapper.mLeftIconImageView.post(new Runnable() {
                        public void run() {
                            ((AnimationDrawable) leftIconDrawable).start();
                        }
                    });
                }
            }

            wrapper.mBuyProgressBar.setVisibility(isTrackBuying ? View.VISIBLE : View.GONE);

            // Purchase button.
            wrapper.mBuyButton.setFocusable(false);
            // The buy button is kept out of focus so it does not take focus from the row.
            wrapper.mBuyButton.setFocusableInTouchMode(false);
            wrapper.mBuyButton.setBackgroundResource(isTrackBuying ? buttonPressedDrawable : buttonDrawable);
            // Hide the button if the track is in the locker.
            int visibility = isTrackInLocker ? (mRelease == null || mRelease.isLockerReleaseFullyPurchased() ? View.GONE : View.INVISIBLE) : View.VISIBLE;

            // Hide the buy button if the track isn't purchasable.
            if (visibility == View.VISIBLE && !SDIPurchasableItem.Helper.isPurchasable(track)) {
                // Example: a track outside the locker that is not sold on its own shows the
                // album-only label and an invisible buy button. A locker track shows no label, and
                // its button is GONE when the release is missing or fully purchased and INVISIBLE
                // otherwise.
                wrapper.mAlbumOnlyTextView.setVisibility(View.VISIBLE);
                wrapper.mBuyButton.setVisibility(View.INVISIBLE);
            } else {
                wrapper.mBuyButton.setVisibility(visibility);
                wrapper.mAlbumOnlyTextView.setVisibility(View.GONE);
            }
            wrapper.mBuyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnBuyButtonClickListener != null) {
                        // Forwards the item index as the position, with a null parent and view and
                        // an id of 0.
                        mOnBuyButtonClickListener.onItemClick(null, null, position, 0);
                    }
                }
            });

            // Download button.
            if (!mWasFullyCachedOnCreation) {
                // The download button shows only for locker tracks that are released and
                // downloadable. Other locker tracks keep an invisible button that still takes
                // space, and tracks outside the locker collapse it.
                boolean showDownloadButton = isTrackInLocker && isTrackReleased && isTrackDownloadable;
                wrapper.mDownloadButton.setTrackId(track.getLockerTrackId());
                wrapper.mDownloadButton.setVisibility(showDownloadButton ? View.VISIBLE : (isTrackInLocker ? View.INVISIBLE : View.GONE));
                // The runtime config chooses which flag counts as done: cached on the device when
                // streamed tracks count as downloaded, otherwise downloaded. When the track is in
                // either download queue, the state is left as it was.
                if (SDIApplication.getRuntimeConfig().doesStreamedTrackConstituteDownloadedTrack() ? isTrackCached : isTrackDownloaded) {
                    wrapper.mDownloadButton.setState(SDIDownloadButton.State.DONE);
                } else if (!mDownloadQueue.isTrackQueuedWithId(track.getLockerTrackId()) && !shopModel.isInSessionPurchasedDownloadQueue(track.getTrackSdiId())) {
                    wrapper.mDownloadButton.setState(SDIDownloadButton.State.NOT_QUEUED);
                }
                wrapper.mDownloadButton.setOnDownloadButtonClickListener(new SDIDownloadButton.OnDownloadButtonClickListener() {
                    @Override
                    public void onDownloadButtonClick(final SDIDownloadButton button) {

                        // The listener is read once per click, and a null listener ignores the
                        // click.
                        final OnDownloadButtonAdapterClickListener listener = mOnDownloadButtonAdapterClickListener;
                        if (listener == null) {
                            return;
                        }

                        SDIApplicationModel model = mModel;
                        if (!model.getPreferencesModel().hasSetPreferredDownloadFormat()) {
                            // Without a preferred download format the user is asked first, and the
                            // click is forwarded only from the confirm callback; the return skips
                            // the direct forward below.
                            SDIDialogUtil.showPreferredDownloadFormatDialog((FragmentActivity) getContext(), model,
                                    new SDIDialogUtil.OnDownloadConfirmListener() {
                                        @Override
                                        public void onDownloadConfirm() {
                                            listener.onDownloadButtonClick(button, SDIShopReleaseTrackListAdapter.this, position);
                                        }
                                    }, track.getLockerTrackId());
                            return;
                        }

                        listener.onDownloadButtonClick(button, SDIShopReleaseTrackListAdapter.this, position);
                    }
                });

                // The enlarged touch area is added only while the button is shown and removed
                // otherwise, so a recycled row does not keep one from an earlier bind.
                if (showDownloadButton) {
                    SDIUiTrackUtil.addDownloadButtonTouchDelegate(getContext(), wrapper.mDownloadButton);
                } else {
                    SDIUiTrackUtil.removeDownloadButtonTouchDelegate(wrapper.mDownloadButton);
                }
            } else {
                // Fully cached, fully purchased releases hide the whole buy and download area on
                // every track row.
                wrapper.mBuyDownloadLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the selected index, used to highlight the track row.
     *
     * @param position The selected index.
     */
    public void setSelectedIndex(int position) {
        // Takes effect on the next bind of the rows; nothing is redrawn here.
        mSelectedIndex = position;
    }


    public void setOnBuyButtonClickListener(AdapterView.OnItemClickListener listener) {
        // Only one listener is held; a later call replaces it.
        mOnBuyButtonClickListener = listener;
    }

    public void setOnDownloadButtonAdapterClickListener(OnDownloadButtonAdapterClickListener<? super SDIShopReleaseTrackListAdapter> listener) {
        mOnDownloadButtonAdapterClickListener = listener;
    }

    /**
     * Recomputes mWasFullyCachedOnCreation from the release's locker cache state; a null release
     * or cache state returns early and keeps the flag's previous value.
     */
    public void setRelease(SDIPurchasableRelease release) {

        mRelease = release;
        if (mRelease == null || mRelease.getLockerReleaseCacheState() == null) {
            return;
        }

        if (SDIApplication.getRuntimeConfig().doesStreamedTrackConstituteDownloadedTrack()) {
            // When streamed tracks count as downloaded, every stream or download track must be
            // cached or better and the release must also be fully purchased; either check failing
            // leaves the flag false.
            mWasFullyCachedOnCreation = (mRelease.getLockerReleaseCacheState().isAllStreamOrDownloadTracksCachedOrHigher());
            if (mWasFullyCachedOnCreation) {
                mWasFullyCachedOnCreation = mRelease.isLockerReleaseFullyPurchased();
            }
        } else {
            // Otherwise every download track must be cached, then the same full-purchase check
            // applies.
            mWasFullyCachedOnCreation = mRelease.getLockerReleaseCacheState().isAllDownloadTracksCached();
            if (mWasFullyCachedOnCreation) {
                mWasFullyCachedOnCreation = mRelease.isLockerReleaseFullyPurchased();
            }
        }
    }

    /**
     * Sets the current purchasing item. When this is set, the buy button on the respective track row will be
     * highlighted as it's becoming purchased.
     *
     * @param sdiId The id of the item.
     */
    public void setCurrentPurchaseSdiId(long sdiId) {
        // No redraw happens here; onPurchaseAlbumClick follows this call with
        // mFragment.updateView().
        mCurrentPurchaseSdiId = sdiId;
    }

    /**
     * Determines whether the row at the given position is enabled/clickable or not. We disable any track row that
     * is actually a heading for any disks.
     *
     * @param position The position of the item, as defined by {@link #getItem(int)}
     *
     * @return Whether or not it is enabled or disable.
     */
    public boolean isEnabled(int position) {
        // Out-of-range positions are reported as disabled; in range, only HeadingTrack items are
        // disabled.
        if(position >= 0 && position < getItemCount()) {
            SDIPurchasableTrack track = getItem(position);
            return !(track instanceof HeadingTrack);
        }
        return false;
    }

    private void onAddReleaseToWishlistClick(ImageButton wishlistButton) {
        // Logged-out users go to login with a bundle that describes the add. Either way the
        // fragment is told the release is in the wishlist and the icon updates at once.
        if (SDIShopHelper.isUserLoggedIn(mFragment.getActivity())) {
            SDIDatabaseJobLauncher.AddProductsToWishlistIntentService.startReleaseService(mFragment.getActivity().getApplicationContext(), mRelease);
        } else {
            mRuntimeConfig.navigateToLogin(mFragment.getActivity(), SDIAddOrRemoveProductsWishlistJob.buildAddReleaseBundle(mRelease));
        }
        mFragment.setReleaseInWishlist(true);
        updateWishlistIcon(wishlistButton);
    }

    private void onRemoveReleaseFromWishlistClick(ImageButton wishlistButton) {
        // Collects every wishlist product with this release's sdi id, adds one more built from the
        // release and the user email, and sends the whole list to the removal service.
        List<SDIWishlistProduct> releaseToRemove = JSAArrayUtil.filter(mModel.getWishlistModel().getWishListProducts(),
                new JSAArrayUtil.FilterFunction<SDIWishlistProduct>() {
                @Override
                public boolean filter(SDIWishlistProduct value) {
                    return value.getReleaseSdiId() == mRelease.getReleaseSdiId();
                }
            });
        SDIWishlistProduct product = new SDIWishlistProduct(mRelease, mModel.getUserEmail());
        releaseToRemove.add(product);
        SDIDatabaseJobLauncher.RemoveProductsFromWishlistIntentService.startProductService(mFragment.getActivity().getApplicationContext(), releaseToRemove);
        mFragment.setReleaseInWishlist(false);
        updateWishlistIcon(wishlistButton);
    }

    private void onPurchaseAlbumClick() {

        SDIPurchasableRelease release = mRelease;
        if (release == null) {
            return;
        }

        // The release id is marked as being bought before the fragment redraws, then the fragment
        // handles the purchase.
        setCurrentPurchaseSdiId(release.getReleaseSdiId());
        mFragment.updateView();

        mFragment.onPurchaseAlbumClick();
    }

    private void onDownloadAlbumClick() {

        if (mRelease == null) {
            return;
        }

        SDIAnalyticsUtil.trackEventDownloadAllPressed();

        // Holds each item's sdi id for the session-purchase checks and the session download queue
        // below.
        List<Long> pendingLockerTrackIds = new ArrayList<>();
        for (SDIPurchasableTrack track : mTracks) {
            pendingLockerTrackIds.add(track.getSdiId());
        }

        SDIShopHomeModel shopModel = mModel.getShopHomeModel();

        boolean isSessionPurchased = shopModel.isSessionPurchased(mRelease.getSdiId());
        boolean isAllTracksQueued = true;

        // Stops at the first id not in the session queue; an empty track list leaves
        // isAllTracksQueued true.
        for (long trackId : pendingLockerTrackIds) {
            if (!shopModel.isInSessionPurchasedDownloadQueue(trackId)) {
                isAllTracksQueued = false;
                break;
            }
        }

        boolean isReleaseInLocker = mRelease.isInLocker();
        boolean isReleaseFullyShipped = mRelease.isInLocker() && mRelease.isLockerReleaseFullyPurchased();

        // If the release was bought this session, is not yet fully in the locker and is not fully
        // queued, its ids are queued in the session queue, the locker release is synced, and the
        // fragment tells the user. If instead the release is not in the locker, nothing more
        // happens.
        if (isSessionPurchased && (!isReleaseInLocker || !isReleaseFullyShipped) && !isAllTracksQueued) {
            shopModel.addToSessionPurchasedDownloadQueue(pendingLockerTrackIds);
            SDIApplication.getDataHub().syncLockerRelease(mRelease.getSdiId(), true);

            mFragment.snackItemsAddedToAccount();
            return;
        } else if (!mRelease.isInLocker()) {
            return;
        }

        // A warning is shown when downloading cannot happen now, but the release's tracks are
        // still added to the download queue.
        boolean previouslyWasImpossible = !SDIDownloadUtil.isNetworkDownloadPossible(SDIApplication.getDeviceState().isNetworkConnected(), SDIApplication.getDeviceState().isWifiConnected()) || !mModel.isStreamAndDownloadStorageFoldersWritable();

        if (previouslyWasImpossible) {
            SDIDownloadUtil.toastUserDownloadImpossiblePlural(mFragment.getActivity());
        }

        mDownloadQueue.addTracksInReleaseWithId(mRelease.getLockerReleaseId());
    }

    /**
     * Ignores clicks when there is no review or no review text view; otherwise it flips the state,
     * logs the event and redraws the review on the same holder.
     */
    private void onReviewExpandCollapseClick(final HeaderWrapper wrapper) {
        if (mFragment.getReview() == null || wrapper.mReviewTextView == null) {
            return;
        }

        boolean expand = mReviewState == ReviewState.COLLAPSED;
        mReviewState = expand ? ReviewState.EXPANDED : ReviewState.COLLAPSED;

        SDIAnalyticsUtil.trackEventShopReleaseAlbumReviewExpand(expand);

        updateViewReviewLayout(wrapper);
    }

    private void onReleaseArtistTextViewClick() {
        SDIPurchasableRelease release = mRelease;
        if (release == null) {
            return;
        }

        long artistSdiId = release.getArtistSdiId();
        String artistName = release.getArtistName();
        String imageUrl = mFragment.getArtist() != null ? mFragment.getArtist().getImageUrl() : null;

        // Opens the artist page only for ids other than -1 and 209, and passes the artist image
        // URL when the fragment has an artist.
        if (-1L != artistSdiId && artistSdiId != 209L) {
            SDIUiShopUtil.startShopArtistActivity(mFragment.getActivity(), artistSdiId, artistName, imageUrl, true);
        }
    }

    /**
     * The title and artist come from the fragment and are drawn even without a release; the date,
     * packages and wishlist need mRelease.
     */
    private void updateViewReleaseDetails(final HeaderWrapper wrapper) {

        updateViewReleaseTitle(wrapper.mReleaseTitleTextView);
        updateViewArtistName(wrapper.mReleaseArtistTextView);

        SDIPurchasableRelease release = mRelease;
        if (release == null) {
            return;
        }

        // View Date
        if (!TextUtils.isEmpty(release.getReleaseDate())) {
            wrapper.mReleaseDateTextView.setVisibility(View.VISIBLE);
            // The date text is formatted from getReleaseDateDate, while the visibility check tests
            // the string form getReleaseDate.
            String releaseDate = SDIDateUtil.formatReleaseDate(mRelease.getReleaseDateDate());
            wrapper.mReleaseDateTextView.setText(releaseDate);
        } else {
            wrapper.mReleaseDateTextView.setVisibility(View.GONE);
        }

        // View Packages
        String packages = "";
        if (mRelease != null && !JSAArrayUtil.isEmpty(mRelease.getPackages())) {

            for (SDIPackage sdip : mRelease.getPackages()) {

                String description = null;

                // Each package type picks its own fallback description. STANDARD packages try
                // getNormalDescription first, and every other type goes straight to the long
                // description helper.
                if (sdip.getType() == SDIPackage.Type.STANDARD) {

                    description = getNormalDescription(sdip, SDIFormat.Type.FORMAT_17.getShortDescription("") + " + " + SDIFormat.Type.FORMAT_33.getShortDescription(""));

                } else if (sdip.getType() == SDIPackage.Type.PREMIUM) {

                    description = SDIPackage.Util.getLongDescription(sdip, SDIFormat.Type.FORMAT_45.getLongDescription(""));

                } else if (sdip.getType() == SDIPackage.Type.DELUXE_1 || sdip.getType() == SDIPackage.Type.DELUXE_2 || sdip.getType() == SDIPackage.Type.DELUXE_3) {

                    description = SDIPackage.Util.getLongDescription(sdip, SDIFormat.Type.FORMAT_52.getLongDescription(""));

                } else if (sdip.getType() == SDIPackage.Type.MQA_1 || sdip.getType() == SDIPackage.Type.MQA_2) {

                    description = SDIPackage.Util.getLongDescription(sdip, SDIFormat.Type.FORMAT_72.getLongDescription(""));

                } else {

                    description = SDIPackage.Util.getLongDescription(sdip, null);

                }

                // Descriptions are joined with a bullet; packages A and B give "A • B", and a
                // package with a null description is left out.
                if (description != null) {

                    if (!TextUtils.isEmpty(packages)) {
                        packages += " \u2022 ";
                    }

                    packages += description;
                }
            }
        }
        wrapper.mReleasePackagesTextView.setText(packages);

        updateWishlistIcon(wrapper.mWishlistButton);
    }

    /**
     * The icon reflects getReleaseInWishlist, but the click chooses add or remove from
     * isReleaseInWishlist, which is recomputed from the model and tracks.
     */
    private void updateWishlistIcon(final ImageButton wishlistButton) {
        int iconRes;
        iconRes = mFragment.getReleaseInWishlist() ? R.drawable.ic_action_wishlist_added : R.drawable.ic_action_wishlist_add;
        wishlistButton.setImageResource(iconRes);
        wishlistButton.setVisibility(View.VISIBLE);
        wishlistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFragment.isReleaseInWishlist(mModel, mRelease.getReleaseSdiId(), mTracks)) {
                    onRemoveReleaseFromWishlistClick(wishlistButton);
                } else {
                    onAddReleaseToWishlistClick(wishlistButton);
                }
            }
        });
    }

    private void updateViewReleaseTitle(TextView textView) {
        String title = mFragment.getReleaseTitle();
        // A null title hides the view and leaves its old text in place.
        if (title != null) {

            // Parse any web text style tags <i>,<b> etc...
            title = String.valueOf(Html.fromHtml(title));

            // Can be null, so compare to true.
            boolean isExplicit = mFragment.getExplicit() != null && (mFragment.getExplicit());
            // The span runs from the start of the appended explicit text to the end of the title.
            // For example, a 4-character title and a 9-character explicit text give a span from
            // index 4 to 13.
            String explicitText = " " + getContext().getString(R.string.shop_explicit);
            if (isExplicit) {
                title += explicitText;
            }

            // Set title.
            Spannable spannable = new SpannableString(title);

            // Style the explicit suffix.
            if (isExplicit) {
                // The span starts at the space before the appended explicit label, so it covers
                // that space.
                spannable.setSpan(new JSATypefaceTextAppearanceSpan(SDIApplication.getApplication().getBaseContext(), R.style.Application_Text_Store_Release_Detail), title.length() - explicitText.length(), title.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            textView.setText(spannable);
        }
        textView.setVisibility(title == null ? View.GONE : View.VISIBLE);
    }

    /**
     * An empty or null name hides the view. On extra-large screens the name is underlined, and a
     * click goes to onReleaseArtistTextViewClick.
     */
    private void updateViewArtistName(TextView textView) {
        String artistName = mFragment.getReleaseArtistName();
        boolean isReleaseAvailable = !TextUtils.isEmpty(artistName);

        if (!isReleaseAvailable) {
            artistName = "";
        }

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        if (JSADeviceUtil.isXlarge(mFragment.getActivity())) {
            // The name is parsed as HTML, so tags or entities in it are rendered rather than
            // shown.
            spannableStringBuilder.append(Html.fromHtml("<u>" + artistName + "</u>"));
        } else {
            spannableStringBuilder.append(Html.fromHtml(artistName));
        }

        textView.setVisibility(isReleaseAvailable ? View.VISIBLE : View.GONE);
        textView.setText(spannableStringBuilder);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReleaseArtistTextViewClick();
            }
        });
    }

    /**
     * Picks one of three header states. A release that is owned and downloadable shows the
     * download button, one that is not owned but purchasable shows the price button, and otherwise
     * the buy and download area is hidden.
     */
    private void updateViewBuyDownloadButton(final HeaderWrapper wrapper) {
        SDIPurchasableRelease release = mRelease;
        if (release == null) {
            return;
        }
        boolean isReleaseInLocker = release.isInLocker();
        long releaseSdiId = release.getSdiId();
        long lockerReleaseId = release.getLockerReleaseId();
        // A release outside the locker, or one with no cache state, is treated as having nothing
        // cached.
        SDIRelease.CacheState cacheState = isReleaseInLocker ? release.getLockerReleaseCacheState() : null;
        if (cacheState == null) {
            cacheState = SDIRelease.CacheState.NO_STREAM_OR_DOWNLOAD_TRACKS_CACHED;
        }

        SDIShopHomeModel shopModel = mModel.getShopHomeModel();
        boolean isSessionPurchased = shopModel.isSessionPurchased(releaseSdiId);
        boolean isReleaseInLockerAndFullyPurchased = isReleaseInLocker && mRelease.isLockerReleaseFullyPurchased();
        // isReleaseBuyable is true when the release was bought this session or is fully purchased
        // in the locker.
        boolean isReleaseBuyable = isSessionPurchased || isReleaseInLockerAndFullyPurchased;
        boolean isReleasePurchasable = mRelease != null && mRelease.isPurchasable();
        SDIDownloadModel downloadModel = mModel.getDownloadModel();

        boolean isNotDownloadedInEntirety = isReleaseInLocker && !cacheState.isAllDownloadTracksCached();
        // The release counts as downloadable when it is released and either some download track of
        // the locker release is uncached or it was bought this session.
        boolean isReleaseDownloadable = (isNotDownloadedInEntirety || isSessionPurchased) && mRelease.isReleased();

        Context applicationContext = SDIApplication.getApplication().getApplicationContext();
        if (isReleaseBuyable && isReleaseDownloadable) {
            List<Long> trackIds = new ArrayList<Long>();
            boolean allTracksQueued = true;
            // The loop stops at the first track missing from the session download queue, so
            // trackIds then holds only the ids up to and including that track.
            for (SDIPurchasableTrack track : mTracks) {
                trackIds.add(track.getLockerTrackId());
                if (!shopModel.isInSessionPurchasedDownloadQueue(track.getTrackSdiId())) {
                    allTracksQueued = false;
                    break;
                }
            }

            boolean isReleaseQueued = isReleaseInLocker && downloadModel.isEntireFuzzyDownloadableReleaseInDownloadQueue(lockerReleaseId);

            boolean inQueue = isReleaseQueued || allTracksQueued;

            // The click handler below reads this Boolean tag to choose between viewing downloads
            // and starting the album download.
            wrapper.mDownloadButton.setTag(inQueue);

            if (inQueue) {
                // Shows waiting unless the whole release is in the download queue and some track
                // already has download progress.
                boolean waiting = isReleaseDownloadWaiting(trackIds) || !isReleaseQueued;
                wrapper.mDownloadButton.setText(waiting ? R.string.waiting : R.string.downloading);
            } else {
                wrapper.mDownloadButton.setText(R.string.download);
            }
            wrapper.mDownloadButton.setVisibility(View.VISIBLE);
            wrapper.mBuyButton.setVisibility(View.GONE);
            wrapper.mBuyDownloadButtonLayout.setVisibility(View.VISIBLE);
        } else if (!isReleaseBuyable && isReleasePurchasable) {

            if (!mRelease.isReleased()) {
                // For a pre-order, the button shows the price, the status shows the pre-order text
                // with the formatted release date, and the button turns orange.
                wrapper.mBuyButton.setText(getPriceText());
                wrapper.mReleaseStatus.setText(applicationContext.getString(R.string.pre_order) + " " + SDIDateUtil.formatReleaseDate(mRelease.getReleaseDateDate()));
                wrapper.mReleaseStatus.setVisibility(View.VISIBLE);
                wrapper.mReleaseStatus.setTextAppearance(applicationContext, R.style.Application_Text_Release_Status_PreOrder);
                wrapper.mBuyButton.setBackgroundResource(R.drawable.shop_orange_button);
            } else if (mRelease.getOnSale() && mRuntimeConfig.isSalePriceConsidered()) {
                wrapper.mBuyButton.setText(getPriceText());
                String formattedRrp = mRelease.getFormattedRetailPrice();
                wrapper.mReleaseStatus.setText(applicationContext.getString(R.string.reduced_was) + " " + formattedRrp, TextView.BufferType.SPANNABLE);
                Spannable spannable = (Spannable) wrapper.mReleaseStatus.getText();
                // The strikethrough covers the last formattedRrp.length() characters, which is the
                // retail price appended after the reduced-was text.
                spannable.setSpan(new StrikethroughSpan(), spannable.length() - formattedRrp.length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                wrapper.mReleaseStatus.setVisibility(View.VISIBLE);
                wrapper.mReleaseStatus.setTextAppearance(applicationContext, R.style.Application_Text_Release_Status_OnSale);
                wrapper.mBuyButton.setBackgroundResource(R.drawable.shop_red_button);
            } else {
                wrapper.mBuyButton.setText(getPriceText());
                wrapper.mReleaseStatus.setVisibility(View.GONE);
            }

            wrapper.mBuyButton.setVisibility(View.VISIBLE);
            wrapper.mDownloadButton.setVisibility(View.GONE);
            wrapper.mBuyDownloadButtonLayout.setVisibility(View.VISIBLE);

        } else {
            wrapper.mBuyDownloadButtonLayout.setVisibility(View.GONE);
            wrapper.mReleaseStatus.setVisibility(View.GONE);
            wrapper.mDownloadButton.setVisibility(View.VISIBLE);
        }

        // Both listeners are set on every header bind, whichever state was chosen above.
        wrapper.mBuyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPurchaseAlbumClick();
            }
        });
        wrapper.mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A true tag means the release is already queued, so the click opens downloads;
                // the fragment redraws in either case.
                Boolean download = (Boolean) wrapper.mDownloadButton.getTag();
                if (download) {
                    mFragment.onViewDownloadsClick();
                } else {
                    onDownloadAlbumClick();
                }
                mFragment.updateView();
            }
        });
    }

    /**
     * The review shows only when the fragment has one and the runtime config enables it; the click
     * listener is set even while the review is hidden.
     */
    private void updateViewReviewLayout(final HeaderWrapper wrapper) {
        if (mRelease == null) {
            return;
        }

        boolean isDebugReleaseReviewShown = mRuntimeConfig.isShopReleaseReviewShown();
        boolean show = mFragment.getReview() != null && isDebugReleaseReviewShown;

        wrapper.mReviewLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        wrapper.mReviewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReviewExpandCollapseClick(wrapper);
            }
        });
        if (!show) {
            return;
        }

        wrapper.mReviewTextView.setText(mFragment.getReview().text);
        boolean isReviewCollapsed = mReviewState == ReviewState.COLLAPSED;
        // Collapsed shows two lines ending in an ellipsis; expanded removes the line limit and the
        // ellipsis.
        wrapper.mReviewTextView.setMaxLines(isReviewCollapsed ? 2 : Integer.MAX_VALUE);
        wrapper.mReviewTextView.setEllipsize(isReviewCollapsed ? TextUtils.TruncateAt.END : null);
    }

    /**
     * Rebuilds the tag row on every bind: the old views are removed, then one styled text view is
     * added for each tag.
     */
    private void updateViewReleaseTags(final FooterWrapper wrapper) {
        boolean showTags = mFragment.getReleaseTags() != null && mFragment.getReleaseTags().size() != 0;
        wrapper.mReleaseTagsGroup.setVisibility(showTags ? View.VISIBLE : View.GONE);

        if (!showTags) {
            return;
        }

        wrapper.mReleaseTagsLayout.removeAllViews();
        for (int i = 0; i < mFragment.getReleaseTags().size(); i++) {
            SDIGenre tag = mFragment.getReleaseTags().get(i);

            JSAFontTextView fontTextView = new JSAFontTextView(mFragment.getActivity(), null, R.style.Application_Text_Release_Footer);
            fontTextView.setPadding(0, 0, 0, 0);

            // Every tag except the last gets a trailing comma before capitalizing, so tags house
            // and techno become "House," and "Techno".
            String tagName = i == mFragment.getReleaseTags().size() - 1 ? "" : ",";
            String text = JSAStringUtil.capitalizeFirst(tag.getName() + tagName);
            Spannable spannable = new SpannableString(text);

            spannable.setSpan(new JSATypefaceTextAppearanceSpan(SDIApplication.getApplication().getBaseContext(), R.style.Application_Text_Release_Footer), 0,
                    spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            fontTextView.setText(spannable);

            FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.MATCH_PARENT);
            // Each tag gets a 6dp right margin.
            layoutParams.setMargins(0, 0, JSADimensionUtil.getPixelsForDips(6, SDIApplication.getApplication().getBaseContext()), 0);
            wrapper.mReleaseTagsLayout.addView(fontTextView, layoutParams);
        }
    }

    /**
     * Returns fallback for packages that are not STANDARD, or when none of their formats maps to a
     * known type; otherwise it describes the known formats.
     */
    private String getNormalDescription(final SDIPackage pack, final String fallback) {

        if (pack.getType() != SDIPackage.Type.STANDARD) {
            return fallback;
        }

        List<SDIFormat> formats = pack.getFormats();
        List<SDIFormat> clonedFormats = new ArrayList<SDIFormat>(formats.size());
        for (SDIFormat format : formats) {
            SDIFormat.Type type = SDIFormat.Type.getById(format.getSdiId());
            if (type != SDIFormat.Type.UNKNOWN) {
                clonedFormats.add(format);
            }
        }

        if (JSAArrayUtil.isEmpty(clonedFormats)) {
            return fallback;
        }

        String description;

        if (clonedFormats.size() > 1) {
            boolean has128kbpsAacFormat = SDIPackage.Util.hasAacFormat(clonedFormats);
            boolean has320kbpsMp3Format = SDIPackage.Util.has320kbpsMp3Format(clonedFormats);
            boolean has256kbpsMp3Format = SDIPackage.Util.has256kbpsMp3Format(clonedFormats);

            // Examples: AAC with both 320 and 256 kbps MP3, or AAC with one of them, gives "MP3 +
            // AAC"; 320 and 256 kbps MP3 alone give "MP3". Every other mix joins each short
            // description with " + ".
            if (clonedFormats.size() == 3 && has128kbpsAacFormat && has320kbpsMp3Format && has256kbpsMp3Format) {
                description = "MP3 + AAC";
            } else if (clonedFormats.size() == 2 && has128kbpsAacFormat && (has320kbpsMp3Format || has256kbpsMp3Format)) {
                description = "MP3 + AAC";
            } else if (clonedFormats.size() == 2 && has320kbpsMp3Format && has256kbpsMp3Format) {
                description = "MP3";
            } else {
                StringBuilder sb = new StringBuilder();
                for (SDIFormat format : clonedFormats) {

                    SDIFormat.Type type = SDIFormat.Type.getById(format.getSdiId());
                    String formatDescription = type.getShortDescription("");
                    if (sb.length() > 0) {
                        sb.append(" + ");
                    }
                    sb.append(formatDescription);
                }
                description = sb.toString();
            }
        } else {

            // With a single known format, the loop picks it when its sdi id exceeds UNKNOWN's, and
            // its long description receives fallback as the argument.
            SDIFormat.Type bestType = SDIFormat.Type.UNKNOWN;

            for (SDIFormat format : clonedFormats) {
                if (format.getSdiId() > bestType.getSdiId()) {
                    bestType = SDIFormat.Type.getById(format.getSdiId());
                }
            }

            if (bestType == SDIFormat.Type.UNKNOWN) {
                return fallback;
            }

            description = bestType.getLongDescription(fallback);
        }

        return description;
    }

    /**
     * Waiting means every id is queued and none has download progress yet; any unqueued id or any
     * progress makes it false.
     */
    private boolean isReleaseDownloadWaiting(List<Long> trackIds) {
        if (!mDownloadQueue.isTracksQueuedWithIds(JSAArrayUtil.toPrimitiveLong(trackIds))) {
            return false;
        }
        // Not waiting once any track has download progress.
        for (Long id : trackIds) {
            if (mDownloader.getDownloadProgress(id) != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null with no release and the free string for free releases. Otherwise it returns the
     * display price, prefixed by the upper-cased from string and a space when the release has more
     * than one package.
     */
    private String getPriceText() {
        if (mRelease == null) {
            return null;
        }
        if (mRelease.isDisplayPriceFree()) {
            return getContext().getString(R.string.free);
        }
        String priceText = "";
        if (mRelease.getPackages().size() > 1) {
            priceText = getContext().getString(R.string.from).toUpperCase() + " ";
        }
        priceText += mRelease.getFormattedDisplayPrice();
        return priceText;
    }

    /**
     * Generic in the adapter type so listeners receive this adapter with its own type; position is
     * the item index.
     */
    public interface OnDownloadButtonAdapterClickListener<A> {
        void onDownloadButtonClick(SDIDownloadButton button, A adapter, int position);
    }

    private enum ReviewState {
        COLLAPSED,
        EXPANDED
    }

    /**
     * Header view holder; the fields are package visible so the Butter Knife binding class can
     * assign them.
     */
    public static class HeaderWrapper extends JSACustomViewHolder {

        @BindView(R.id.spacer) View mSpacer;
        @BindView(R.id.release_title_textview) TextView mReleaseTitleTextView;
        @BindView(R.id.release_artist_textview) TextView mReleaseArtistTextView;
        @BindView(R.id.release_date_textview) TextView mReleaseDateTextView;
        @BindView(R.id.release_packages_textview) TextView mReleasePackagesTextView;
        @BindView(R.id.release_status_textview) TextView mReleaseStatus;
        @BindView(R.id.wishlist_imagebutton) ImageButton mWishlistButton;
        @BindView(R.id.buy_download_button_layout) View mBuyDownloadButtonLayout;
        @BindView(R.id.buy_button) Button mBuyButton;
        @BindView(R.id.download_button) Button mDownloadButton;
        @BindView(R.id.review_textview) TextView mReviewTextView;
        @BindView(R.id.review_layout) View mReviewLayout;

        protected HeaderWrapper(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    public static class FooterWrapper extends JSACustomViewHolder {

        @BindView(R.id.release_footer_layout) View mReleaseFooterLayout;
        @BindView(R.id.release_tags_group) View mReleaseTagsGroup;
        @BindView(R.id.release_tags_layout) FlowLayout mReleaseTagsLayout;
        @BindView(R.id.release_label_textview) TextView mReleaseLabelTextView;

        protected FooterWrapper(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Track row holder; its row click handlers pass the item index to the fragment, and
     * getBuyButton exposes the buy button to the shared row helper.
     */
    public static class RowWrapper extends JSACustomViewHolder implements SDIShopItemRowUtil.PurchasableRowWrapper {

        @BindView(R.id.row_layout) protected View mRowLayout;
        @BindView(R.id.buy_download_layout) protected View mBuyDownloadLayout;
        @BindView(R.id.left_icon_imageview) protected ImageView mLeftIconImageView;
        @BindView(R.id.track_number_textview) protected TextView mTrackNumberTextView;
        @BindView(R.id.progress_small) protected ProgressBar mPlayProgressBar;
        @BindView(R.id.primary_textview) protected TextView mTitleTextView;
        @BindView(R.id.track_artist_textview) protected TextView mTrackArtistTextView;
        @BindView(R.id.track_duration_textview) protected TextView mTrackDurationTextView;
        @BindView(R.id.buy_release_button) protected Button mBuyButton;
        @BindView(R.id.buy_progress) protected ProgressBar mBuyProgressBar;
        @BindView(R.id.download_button) protected SDIDownloadButton mDownloadButton;
        @BindView(R.id.album_only_textview) protected TextView mAlbumOnlyTextView;

        public RowWrapper(final SDIShopReleaseFragment fragment, View view) {
            super(view);
            ButterKnife.bind(this, view);

            // A completed download shows a tick on the button.
            mDownloadButton.setDisplayTickOnCompletion(true);

            getRow().setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getPosition() − 1 turns the adapter position into the item index, because
                    // the header occupies position 0.
                    fragment.onItemClick(v, getPosition() - 1);
                }
            });
            getRow().setOnLongClickListener(new android.view.View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return fragment.onItemLongClick(v, getPosition() - 1);
                }
            });
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Button getBuyButton() {
            return mBuyButton;
        }
    }

    public static class DiskHeaderWrapper extends JSACustomViewHolder {
        @BindView(R.id.primary_textview) TextView mDiskHeaderTextView;

        protected DiskHeaderWrapper(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Holder for a bare view that has no bound fields.
     */
    public static class FooterSpacerWrapper extends JSACustomViewHolder {
        protected FooterSpacerWrapper(View view) {
            super(view);
        }
    }

    /**
     * List item that carries only a disk heading; getItemViewType gives it a disk heading row and
     * isEnabled reports it as disabled.
     */
    public static class HeadingTrack extends SDIPurchasableTrack.SimplePurchasableTrack {
        /**
         * Serial Version UID.
         */
        private static final long serialVersionUID = 3667049898626768957L;
        private final String mHeading;

        public HeadingTrack(String heading) {
            mHeading = heading;
        }

        /**
         * Gets the display heading for this track.
         *
         * @return The heading to display.
         */
        public String getHeading() {
            return mHeading;
        }
    }

}
