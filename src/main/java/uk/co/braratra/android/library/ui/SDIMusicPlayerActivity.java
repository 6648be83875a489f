/*
 * Opens the full screen player, or expands the sliding player when the calling screen has one. All
 * starters build the same intent. The for-result starters first try expandPlayer and start the
 * activity with REQUEST_CODE_PLAYER only when that returns false.
 */
package uk.co.braratra.android.library.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.ui.core.SDIBaseActivity;
import uk.co.braratra.android.library.ui.core.SDIGlobalActivity;

/**
 * The full screen player: {@link uk.co.braratra.android.library.ui.fragment.SDIMusicPlayerFragment}
 * on its own, without the sliding panel, so closing the player finishes the activity. Screens that
 * have the sliding player expand it instead of starting this activity.
 */
public class SDIMusicPlayerActivity extends SDIBaseActivity {

    /**
     * The request code the player is started with; the player sets result -2 when a purchase
     * needs a login.
     */
    public static final int REQUEST_CODE_PLAYER = 0;

    /**
     * A context that is not an activity gets a new task.
     */
    public static Intent getStartActivityClearTopIntent(final Context context, final SDIApplicationModel model) {
        final Intent intent = new Intent(context, SDIMusicPlayerActivity.class);
        // CLEAR_TOP reuses an existing player activity in the task and closes the screens above
        // it. From a non-activity context such as a service, the flags are CLEAR_TOP | NEW_TASK,
        // because starting an activity from outside an activity needs a new task; from an Activity
        // the flags are CLEAR_TOP only.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | (context instanceof Activity ? 0 : Intent.FLAG_ACTIVITY_NEW_TASK));
        return intent;
    }

    /**
     * Always starts the activity; unlike the for-result starters, it never tries to expand the
     * sliding player.
     */
    public static void startActivityClearTop(final Context context, final SDIApplicationModel model) {
        context.startActivity(getStartActivityClearTopIntent(context, model));
    }

    public static void startActivityForResultClearTop(final Activity activity, final SDIApplicationModel model) {
        if (expandPlayer(activity)) {
            return;
        }
        activity.startActivityForResult(getStartActivityClearTopIntent(activity, model), REQUEST_CODE_PLAYER);
    }

    public static void startActivityForResultClearTop(final Activity activity, final Fragment fragment, final SDIApplicationModel model) {
        if (expandPlayer(activity)) {
            return;
        }
        // Starting through the fragment sends the result to the fragment's onActivityResult. The
        // activity is still used as the intent's context.
        fragment.startActivityForResult(getStartActivityClearTopIntent(activity, model), REQUEST_CODE_PLAYER);
    }

    /**
     * @return true when the activity has the sliding player and it was expanded.
     */
    private static boolean expandPlayer(final Activity activity) {
        // e.g. a screen whose hasPlayer is false makes this return false, and the caller then
        // starts the full screen activity.
        if (activity instanceof SDIBaseActivity && ((SDIGlobalActivity) activity).hasPlayer()) {
            ((SDIBaseActivity) activity).onExpandMusicPlayer();
            return true;
        }
        return false;
    }

    @Override
    protected int getContentViewLayoutId() {
        return R.layout.music_player_layout;
    }
}
