/*
 * Draws a fixed-size icon that shows the download state of one track and forwards taps to a
 * listener. While the view is attached and a track id is set, updateObservation reads the queue
 * entry and download progress once. It then subscribes to both streams combined, buffered per
 * second, and applies the latest pair on the main thread. updateState turns that pair into a State
 * and a progress fraction. updateView then chooses a static drawable, or for downloading, a single
 * frame of the progress animation. Only the progress fraction survives instance-state saving.
 */
package uk.co.braratra.android.library.ui.widget;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSAResourceUtil;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func2;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.download.SDIDownloader;
import uk.co.braratra.android.library.eo.SDIDownloadTrack;
import uk.co.braratra.android.library.util.Optional;
import uk.co.braratra.android.library.util.ToolbarTintManager;
import uk.co.braratra.playback.download.SDDownloader.ProgressItem;
import uk.co.braratra.playback.stream.sizeinputstream.SDSizeInputStream;
import uk.co.braratra.utils.SUPair;

public class SDIDownloadButton extends FrameLayout {

    /**
     * Used with FRAME_DEGREES of 10, so a progress fraction from 0 to 1 maps to animation frame
     * indexes 0 to 10.
     */
    private static final int MAX_PROGRESS = 100;
    private static final Paint FOREGROUND_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);

    static {
        FOREGROUND_PAINT.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
    }

    /**
     * Filled by JDHInjectUtil.inject in init, except in the layout editor, where updateObservation
     * never touches them.
     */
    @Inject
    SDIDownloader mDownloader;
    @Inject
    SDIDownloadQueue mDownloadQueue;

    private ImageView mImageView;
    private Drawable mDownloadDrawable;
    private Drawable mQueuedDrawable;
    private Drawable mDoneTickDrawable;
    private Drawable mErrorDrawable;

    /**
     * -1 means no track, and updateObservation then subscribes to nothing.
     */
    private long mTrackId = -1;
    /**
     * Fraction of bytes received, from 0 to 1. It is 0 when no download is running or the length
     * is unknown.
     */
    private float mProgress = 0;
    private State mState = State.NOT_QUEUED;
    /**
     * Index of the progress frame last drawn. -1 forces the next DOWNLOADING redraw to set a
     * frame.
     */
    private int mLastProgressFrameIndex = -1;

    /**
     * Keeps the subscription alive only while the view is on screen.
     */
    private boolean mAttachedToWindow;

    private Subscription mSubscription;
    private OnDownloadButtonClickListener mOnDownloadButtonClickListener;
    private boolean mDisplayTickOnCompletion;

    public SDIDownloadButton(Context context) {
        super(context);
        init(context, null);
    }

    public SDIDownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SDIDownloadButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Runs from every constructor. It injects, sets a ripple background (borderless on Lollipop
     * and later), loads and tints icons, and adds the single child ImageView.
     */
    private void init(Context context, AttributeSet attrs) {

        if (!isInEditMode()) {
            JDHInjectUtil.inject(context, this);
        }

        setBackgroundResource(
                JSAResourceUtil.resolveThemeAttribute(
                        getContext(),
                        JSADeviceUtil.isLollipop()
                                ? uk.co.braratra.android.library.R.attr.selectableItemBackgroundBorderless
                                : uk.co.braratra.android.library.R.attr.selectableItemBackground
                ).resourceId);

        setLayoutTransition(new LayoutTransition());

        // Registered on super so the internal handler stays in place. The listener field is
        // checked at click time, so setOnDownloadButtonClickListener can be called before or after
        // this.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnDownloadButtonClickListener != null) {
                    mOnDownloadButtonClickListener.onDownloadButtonClick(SDIDownloadButton.this);
                }
            }
        });

        // Fetch the drawables
        Resources resources = context.getResources();
        mDownloadDrawable = resources.getDrawable(R.drawable.ic_action_download_grey);
        mQueuedDrawable = resources.getDrawable(R.drawable.ic_download_queued);
        mDoneTickDrawable = resources.getDrawable(R.drawable.ic_download_done_tick);
        mErrorDrawable = resources.getDrawable(R.drawable.ic_download_button_error);

        // Tint them
        ToolbarTintManager toolbarTintManager = new ToolbarTintManager(context);
        // Only the download and done-tick icons are tinted grey. The queued and error icons keep
        // their own colours.
        toolbarTintManager.tintDrawable(mDownloadDrawable, context.getResources().getColor(R.color.icon_tint_grey));
        toolbarTintManager.tintDrawable(mDoneTickDrawable, context.getResources().getColor(R.color.icon_tint_grey));

        // Create the image view and add that
        mImageView = new ImageView(context, attrs);
        addView(mImageView);
    }

    public void setOnDownloadButtonClickListener(OnDownloadButtonClickListener listener) {
        mOnDownloadButtonClickListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The flag is set before updateObservation so that a subscription can start.
        mAttachedToWindow = true;
        updateObservation();
        updateView();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // With the flag cleared, updateObservation only unsubscribes.
        mAttachedToWindow = false;
        updateObservation();
    }

    /**
     * Keeps at most one live subscription: the previous one is always cancelled first, even when
     * no new one is made.
     */
    private void updateObservation() {
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        if (mTrackId != -1 && mAttachedToWindow && !isInEditMode()) {
            // Fetch current
            SDIDownloadTrack currentTrack = mDownloadQueue.getTrack(mTrackId);
            ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream> currentDownload = mDownloader.getDownloadProgress(mTrackId);
            updateState(currentTrack, currentDownload);

            // Observe changes
            mSubscription = Observable
                    .combineLatest(
                            mDownloadQueue.observeTrack(mTrackId),
                            mDownloader.observeDownloadProgress(mTrackId),
                            new Func2<Optional<SDIDownloadTrack>, Optional<ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream>>, SUPair<SDIDownloadTrack, ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream>>>() {
                                @Override
                                public SUPair<SDIDownloadTrack, ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream>> call(Optional<SDIDownloadTrack> trackOpt, Optional<ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream>> downloadOpt) {
                                    return new SUPair<>(trackOpt.orElse(null), downloadOpt.orElse(null));
                                }
                            }
                    )
                    .onBackpressureDrop()
                    .buffer(1, TimeUnit.SECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            new Action1<List<SUPair<SDIDownloadTrack, ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream>>>>() {
                                @Override
                                public void call(List<SUPair<SDIDownloadTrack, ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream>>> pairs) {
                                    // buffer also emits empty lists for seconds with no change,
                                    // and these are skipped.
                                    if (pairs.size() == 0) {
                                        return;
                                    }
                                    // Only the newest pair matters, so intermediate progress
                                    // updates inside a second are discarded.
                                    SUPair<SDIDownloadTrack, ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream>> lastPair = pairs.get(pairs.size() - 1);
                                    updateState(lastPair.first, lastPair.second);
                                }
                            },
                            new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    // An error ends the subscription. The icon keeps its last
                                    // state until updateObservation runs again.
                                    throwable.printStackTrace();
                                }
                            }
                    );
        }
    }

    /**
     * Derives mProgress and mState from a queue entry and a progress item, either of which may be
     * null. For example, 2,500,000 of 10,000,000 bytes gives 0.25.
     */
    private void updateState(SDIDownloadTrack downloadTrack, ProgressItem<SDIDownloadQueue.DownloadItem, SDSizeInputStream> downloadProgressItem) {
        mProgress = downloadProgressItem == null || downloadProgressItem.getLength() == -1 ? 0 : downloadProgressItem.getProgress() / (float) downloadProgressItem.getLength();
        int downloadState = downloadTrack != null ? downloadTrack.getDownloadState() : -1;
        // 1 = downloaded, -1 / -2 = failed states
        State state = downloadTrack == null ? State.NOT_QUEUED : downloadState == 1 ? State.DONE : (downloadState == -1 || downloadState == -2) ? State.ERROR : (downloadProgressItem == null ? State.QUEUED : State.DOWNLOADING);
        // The view update is skipped here and done once below, so progress changes still redraw
        // when the state is unchanged.
        setState(state, false);
        updateView();
    }

    public long getTrackId() {
        return mTrackId;
    }

    /**
     * Setting the same id does nothing. Any new id restarts observation, and -1 only unsubscribes,
     * leaving the current icon as it is.
     */
    public void setTrackId(long trackId) {
        if (trackId == mTrackId) {
            return;
        }
        mTrackId = trackId;
        updateObservation();
    }

    public State getState() {
        return mState;
    }

    /**
     * Redraws only when the state actually changes.
     */
    public void setState(State state) {
        setState(state, true);
    }

    private void setState(State state, boolean updateView) {
        if (mState == state) {
            return;
        }

        mState = state;

        // Leaving DOWNLOADING clears the progress and the frame index, so returning to it draws a
        // frame again.
        final boolean isDownload = state.equals(State.DOWNLOADING);
        if (!isDownload) {
            mProgress = 0f;
        }
        if (!isDownload) {
            mLastProgressFrameIndex = -1;
        }
        if (updateView) {
            updateView();
        }
    }

    public boolean isContainedInQueue() {
        // True for QUEUED, DOWNLOADING, DONE and ERROR.
        return mState != State.NOT_QUEUED;
    }

    public boolean isDisplayTickOnCompletion() {
        return mDisplayTickOnCompletion;
    }

    /**
     * Read only when updateView draws DONE, so a change shows at the next redraw.
     */
    public void setDisplayTickOnCompletion(boolean displayTickOnCompletion) {
        mDisplayTickOnCompletion = displayTickOnCompletion;
    }

    /**
     * INTERNAL USE ONLY
     */
    private void updateView() {
        switch (mState) {
            case NOT_QUEUED:
                mImageView.setVisibility(VISIBLE);
                mImageView.setImageDrawable(mDownloadDrawable);
                break;
            case QUEUED:
                mImageView.setVisibility(VISIBLE);
                mImageView.setImageDrawable(mQueuedDrawable);
                break;
            case DOWNLOADING:
                // Visibility is restored here because the DONE state may have hidden the image.
                // The other states apart from DONE restore it as well.
                mImageView.setVisibility(VISIBLE);
                updateViewDownloading();

                break;
            case DONE:
                // DONE hides the icon entirely (GONE) unless the tick is enabled.
                mImageView.setVisibility(!isDisplayTickOnCompletion() ? View.GONE : View.VISIBLE);
                mImageView.setImageDrawable(mDoneTickDrawable);

                break;
            case ERROR:
                mImageView.setVisibility(VISIBLE);
                mImageView.setImageDrawable(mErrorDrawable);
                break;
            default:
        }
    }

    /**
     * INTERNAL USE ONLY
     */
    private void updateViewDownloading() {
        final int FRAME_DEGREES = MAX_PROGRESS / 10;

        // Negative progress is clamped to 0. For example, 0.37 gives 0.37 * 100 / 10 = 3.7, which
        // truncates to frame 3, and 1.0 gives frame 10.
        float progressPortion = Math.max(0f, mProgress);

        // Calculate the animation frame index
        int currentFrameIndex = (int) (progressPortion * MAX_PROGRESS / FRAME_DEGREES);
        if (mLastProgressFrameIndex == currentFrameIndex) {
            // Ignore, already drawn
            return;
        }

        // Show the matching frame of the progress animation
        AnimationDrawable downloadProgressDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.anim_download_progress);
        mImageView.setImageDrawable(downloadProgressDrawable.getFrame(currentFrameIndex));
        mLastProgressFrameIndex = currentFrameIndex;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's specs are ignored. Width and height are both forced to the configured
        // dimension, so the button is always square and the child is measured within it.
        int size = (int) getContext().getResources().getDimension(R.dimen.sdi_download_button_size);
        int exactSize = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        super.onMeasure(exactSize, exactSize);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Redraws when the bounds change, for example after the layout transition resizes the
        // view.
        if (changed) {
            updateView();
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {

        Parcelable parcelable = super.onSaveInstanceState();
        SavedState savedState = new SavedState(parcelable);
        // Only the progress is saved. The state and track id are not saved and come back through
        // setTrackId and observation.
        savedState.mProgress = mProgress;
        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            SavedState savedState = (SavedState) state;
            mProgress = savedState.mProgress;
            super.onRestoreInstanceState(savedState.getSuperState());
            updateView();
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    public enum State {
        NOT_QUEUED, QUEUED, DOWNLOADING, DONE, ERROR
    }

    public interface OnDownloadButtonClickListener {
        void onDownloadButtonClick(SDIDownloadButton downloadButton);
    }

    /**
     * The progress float is written after the superclass state and read back in the same order,
     * and CREATOR lets Parcel rebuild the object.
     */
    static class SavedState extends BaseSavedState {

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int length) {
                return new SavedState[length];
            }
        };
        private float mProgress;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            mProgress = in.readFloat();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeFloat(mProgress);
        }
    }
}
