/*
 * Splits the app into a shop side and a music side, called affinities, and routes navigation
 * between them. Static state shared by all instances records three things. It tracks which
 * activities exist per affinity, added in onCreate and removed in onDestroy. It tracks which
 * activities are started, added in onStart and removed in onStop. It also keeps the affinity last
 * recorded in onStart. Starting the first activity starts the player service, and stopping the
 * last asks the service to update its state after a short grace period. Moves between affinities
 * go through small activities that open a new task, set the current affinity, forward an optional
 * wrapped intent and finish; the search variants rewrite search and view-artist intents first.
 */
package uk.co.braratra.android.library.ui.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSAObjectUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.pioneer.SDIPioneerActivity;
import uk.co.braratra.android.library.pioneer.SDIPioneerUtil;
import uk.co.braratra.android.library.search.SDISearchSuggestionProvider;
import uk.co.braratra.android.library.service.SDIPlayerService;
import uk.co.braratra.android.library.ui.SDIMusicMainActivity;
import uk.co.braratra.android.library.ui.SDIMusicPlayerActivity;
import uk.co.braratra.android.library.ui.SDIMusicReleaseListActivity;
import uk.co.braratra.android.library.ui.SDIMusicSearchActivity;
import uk.co.braratra.android.library.ui.SDIShopArtistDetailsActivity;
import uk.co.braratra.android.library.ui.SDIShopArtistXLargeActivity;
import uk.co.braratra.android.library.ui.SDIShopHomeActivity;
import uk.co.braratra.android.library.ui.SDIShopSearchActivity;
import uk.co.braratra.android.library.util.SDIActivityUtil;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDISerializationUtil;

public abstract class SDIActivity extends Activity implements SDIPioneerActivity, SDIAffinityActivity {

    /**
     * Lists can be left empty by unregisterActivity, and hasActivities treats an empty list as no
     * activities.
     */
    protected static final Map<Affinity, List<SDIAffinityActivity>> affinityActivities = new HashMap<Affinity, List<SDIAffinityActivity>>();
    /**
     * Started instances; its size decides when the player service is started and when its delayed
     * update runs.
     */
    protected static final List<SDIAffinityActivity> activeActivities = new ArrayList<SDIAffinityActivity>();
    /**
     * Null until a started activity supplies a known affinity; resolveAffinity falls back to the
     * settings default while it is null.
     */
    protected static Affinity currentAffinity;

    static void registerActivity(SDIAffinityActivity inActivity) {
        final Affinity ownAffinity = inActivity.getAffinity();
        // An activity with no affinity of its own is filed under resolveAffinity, so under the
        // current affinity or else the settings default; the cast needs such an activity to be a
        // Context.
        final Affinity affinity = ownAffinity != null ? ownAffinity : resolveAffinity((Context) inActivity);
        List<SDIAffinityActivity> value = affinityActivities.get(affinity);
        // The first activity of an affinity gets a new list; an activity already in the list is
        // not added twice.
        if (value == null) {
            value = JSAArrayUtil.toArrayList(new SDIAffinityActivity[]{inActivity});
        } else if (!value.contains(inActivity)) {
            value.add(inActivity);
        }
        affinityActivities.put(affinity, value);
    }

    static void unregisterActivity(SDIAffinityActivity inActivity) {
        // Every list is searched, so the caller need not know the affinity; emptied lists stay in
        // the map.
        for (Map.Entry<Affinity, List<SDIAffinityActivity>> entry : affinityActivities.entrySet()) {
            if (entry.getValue() != null) {
                entry.getValue().remove(inActivity);
            }
        }
    }

    static Affinity findAffinity(SDIAffinityActivity inActivity) {
        // Returns the key of the first list holding the activity, or null if it was never
        // registered.
        for (Map.Entry<Affinity, List<SDIAffinityActivity>> entry : affinityActivities.entrySet()) {
            if (entry.getValue() != null && entry.getValue().contains(inActivity)) {
                return entry.getKey();
            }
        }
        return null;
    }

    static boolean hasActivities(Affinity inAffinity) {
        final List<SDIAffinityActivity> activities = affinityActivities.get(inAffinity);
        return activities != null && activities.size() != 0;
    }

    static void addActiveActivity(SDIAffinityActivity inActivity) {
        // Duplicates are ignored; the service starts when the size is 1 after this call, that is
        // when the first activity starts.
        if (!activeActivities.contains(inActivity)) {
            activeActivities.add(inActivity);
        }
        if (getActiveCount() == 1) {
            startPlayerService();
        }
    }

    static void removeActiveActivity(SDIAffinityActivity inActivity) {
        // When the last started activity stops, the service update is scheduled rather than run
        // now.
        activeActivities.remove(inActivity);
        if (getActiveCount() == 0) {
            stopPlayerServiceDelayed();
        }
    }

    public static final void launchAffinity(Affinity inAffinity, Context inContext, Intent inLocalIntent) {
        // Shop home opens only for a shop request with the shop available; every other case,
        // including a shop request without a shop, opens music main. inLocalIntent goes to that
        // screen's createIntent, and a null result starts nothing.
        final boolean hasShop = SDIApplication.getInstance().getShopManager().isShopAvailable();
        if (inAffinity.equals(Affinity.AFFINITY_SHOP) && hasShop) {
            startShopHome(inContext, inLocalIntent);
        } else {
            startMusicMain(inContext, inLocalIntent);
        }
    }

    private static void startShopHome(Context inContext, Intent inLocalIntent) {
        final Intent shopHomeIntent = SDIShopHomeActivity.createIntent(inContext, inLocalIntent);
        if (shopHomeIntent != null) {
            SDIActivityUtil.startActivity(inContext, shopHomeIntent);
        }
    }

    private static void startMusicMain(Context inContext, Intent inLocalIntent) {
        final Intent musicMainIntent = SDIMusicMainActivity.createIntent(inContext, inLocalIntent);
        if (musicMainIntent != null) {
            SDIActivityUtil.startActivity(inContext, musicMainIntent);
        }
    }

    private static void showAffinity(Affinity inAffinity, Context inContext) {
        // An affinity that still has registered activities is resumed through its trampoline;
        // otherwise its front screen is launched.
        if (hasActivities(inAffinity)) {
            resumeAffinity(inAffinity, inContext);
        } else {
            launchAffinity(inAffinity, inContext, null);
        }
    }

    // brings the existing task of the given affinity to the front
    private static void resumeAffinity(Affinity inAffinity, Context inContext) {
        // The trampoline is started without a forwarded intent; a shop request without a shop goes
        // to the music side.
        final boolean hasShop = SDIApplication.getInstance().getShopManager().isShopAvailable();
        if (inAffinity.equals(Affinity.AFFINITY_SHOP) && hasShop) {
            HiddenShopActivity.start(inContext);
        } else {
            HiddenMusicActivity.start(inContext);
        }
    }

    public static final void switchAffinity(Affinity inAffinity, Context inContext) {
        // Choosing the affinity that is already current relaunches its front screen; choosing the
        // other one resumes it if it has activities, else launches it.
        final Affinity activeAffinity = resolveAffinity(inContext);
        if (activeAffinity == null) {
            throw new IllegalStateException();
        } else if (activeAffinity.equals(inAffinity)) {
            launchAffinity(inAffinity, inContext, null);
        } else {
            showAffinity(inAffinity, inContext);
        }
    }

    public static Affinity resolveAffinity(Context context) {
        // The context is not used. Example: before any affinity has been recorded, a shop-default
        // setting yields AFFINITY_SHOP.
        return (currentAffinity != null) ? currentAffinity : SDIApplication.getSettings().isShopDefault() ? Affinity.AFFINITY_SHOP : Affinity.AFFINITY_MUSIC;
    }

    static void updateCurrentAffinity(SDIAffinityActivity inActivity) {
        // The activity's own affinity wins, then the one it was registered under; if neither is
        // known the current affinity stays as it was.
        Affinity affinity = inActivity.getAffinity();
        if (affinity == null) {
            affinity = findAffinity(inActivity);
        }
        if (affinity != null) {
            currentAffinity = affinity;
        }
    }

    public static final void openPlayer(Context context) {
        // The player opens inside the current affinity through that affinity's trampoline; when
        // the current affinity is the shop but no shop is available, HiddenShopActivity starts
        // nothing.
        final Affinity affinity = resolveAffinity(context);
        if (affinity == null) {
            throw new IllegalStateException();
        } else if (affinity.equals(Affinity.AFFINITY_SHOP)) {
            HiddenShopActivity.startWithIntent(context, SDIMusicPlayerActivity.createIntent(context));
        } else {
            HiddenMusicActivity.startWithIntent(context, SDIMusicPlayerActivity.createIntent(context));
        }
    }

    public static final void startActivityForAffinity(Context inContext, Intent inIntent, Affinity inAffinity) {
        // Every argument is required; a null one throws before any lookup.
        if (inContext == null || inIntent == null || inAffinity == null) {
            throw new IllegalArgumentException();
        }
        final Affinity affinity = resolveAffinity(inContext);
        if (affinity == null) {
            throw new IllegalStateException();
        } else {
            // With a shop available, an intent for the current affinity starts directly in this
            // context, while one for the other affinity is wrapped and sent through that
            // affinity's trampoline in a new task.
            final boolean hasShop = SDIApplication.getInstance().getShopManager().isShopAvailable();
            // When no shop is available only a music intent is started, directly.
            if (hasShop) {
                if (inAffinity.equals(affinity)) {
                    inContext.startActivity(inIntent);
                } else if (inAffinity.equals(Affinity.AFFINITY_SHOP)) {
                    HiddenShopActivity.startWithIntent(inContext, inIntent);
                } else {
                    HiddenMusicActivity.startWithIntent(inContext, inIntent);
                }
            } else if (inAffinity.equals(Affinity.AFFINITY_MUSIC)) {
                inContext.startActivity(inIntent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle inSavedInstanceState) {
        // onDestroy undoes each of these three registrations.
        registerActivity(this);
        SDIApplication.getInstance().getShopManager().addActivity(this);
        SDIApplication.getInstance().addActivity(this);
        super.onCreate(inSavedInstanceState);
    }

    @Override
    protected void onStart() {
        // Each start records this activity's affinity as current, so the most recently started
        // activity decides it.
        SDIApplication.getActivityMonitor().onActivityStarted(this);
        addActiveActivity(this);
        updateCurrentAffinity(this);
        updatePioneerView();
        super.onStart();
    }

    @Override
    protected void onStop() {
        SDIApplication.getActivityMonitor().onActivityStopped(this);
        // If no other activity is still started, removing this one schedules the delayed service
        // update.
        removeActiveActivity(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        unregisterActivity(this);
        SDIApplication.getInstance().getShopManager().removeActivity(this);
        SDIApplication.getInstance().removeActivity(this);
        super.onDestroy();
    }

    public final void onEvent(JSAPropertyChangeEvent inEvent) {
        // Subclasses get the event first through handleEvent; only when it returns false are the
        // "advanced_mode" and "parked" events handled here, matched through the event's own
        // equals.
        if (!handleEvent(inEvent)) {
            if (inEvent.equals("advanced_mode")) {
                updatePioneerView();
            } else if (inEvent.equals("parked")) {
                openParkedView();
            }
        }
    }

    protected boolean handleEvent(JSAPropertyChangeEvent inEvent) {
        return false;
    }

    public void openParkedView() {
        SDIPioneerUtil.onParked(this, currentAffinity);
    }

    public void updatePioneerView() {
        SDIPioneerUtil.onAdvancedModeChanged(this);
    }

    private static void startPlayerService() {
        SDIPlayerService.startService(SDIApplication.getContext().getApplicationContext());
        SDIPlayerService.updateServiceState(SDIApplication.getContext());
    }

    private static void stopPlayerServiceDelayed() {
        // After 500 ms the count is checked again, so if any activity has started in that window,
        // such as one recreated after a configuration change, the update is skipped.
        SDIApplication.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActiveCount() == 0) {
                    SDIPlayerService.updateServiceState(SDIApplication.getContext());
                }
            }
        }, 500L);
    }

    public static int getActiveCount() {
        return activeActivities.size();
    }

    public static class HiddenLaunchActivity extends Activity {

        public static void start(Activity activity) {
            SDIActivityUtil.startActivity(activity, new Intent(activity, HiddenLaunchActivity.class));
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Launch entry that shows no screen: it records the launch, resumes or launches the
            // current affinity (the settings default on a cold start) and finishes at once.
            SDIAnalyticsUtil.trackLaunch();
            super.onCreate(savedInstanceState);

            final Affinity activeAffinity = resolveAffinity(this);
            if (activeAffinity == null) {
                throw new IllegalStateException();
            } else {
                showAffinity(activeAffinity, this);
            }
            finish();
        }


        @Override
        protected void onDestroy() {
            super.onDestroy();
        }
    }

    public static class HiddenMusicActivity extends Activity implements SDIAffinityActivity {

        public static void start(Context inContext) {
            startWithIntent(inContext, null);
        }

        public static void startWithIntent(Context inContext, Intent inLocalIntent) {
            // The wrapped intent travels as the "launch_intent" extra, and FLAG_ACTIVITY_NEW_TASK
            // is added to any flags already set.
            final Intent innerIntent = new Intent(inContext, HiddenMusicActivity.class);
            if (inLocalIntent != null) {
                innerIntent.putExtra("launch_intent", inLocalIntent);
            }
            innerIntent.setFlags(innerIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
            SDIActivityUtil.startActivity(inContext, innerIntent);
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Music becomes the current affinity before the wrapped intent is started from this
            // new task, and the trampoline then finishes so it never stays on screen.
            updateCurrentAffinity(this);
            final Intent launchIntent = (Intent) getIntent().getParcelableExtra("launch_intent");
            if (launchIntent != null) {
                SDIActivityUtil.startActivity(this, launchIntent);
            }
            finish();
        }

        @Override
        public Affinity getAffinity() {
            return Affinity.AFFINITY_MUSIC;
        }
    }

    public static class HiddenShopActivity extends Activity implements SDIAffinityActivity {

        public static void start(Context inContext) {
            startWithIntent(inContext, null);
        }

        public static void startWithIntent(Context inContext, Intent inLocalIntent) {
            // Without an available shop nothing starts and the wrapped intent is dropped.
            final boolean hasShop = SDIApplication.getInstance().getShopManager().isShopAvailable();
            if (hasShop) {
                final Intent innerIntent = new Intent(inContext, HiddenShopActivity.class);
                if (inLocalIntent != null) {
                    innerIntent.putExtra("launch_intent", inLocalIntent);
                }
                innerIntent.setFlags(innerIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                SDIActivityUtil.startActivity(inContext, innerIntent);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Shop becomes the current affinity before the wrapped intent is started, then the
            // trampoline finishes.
            updateCurrentAffinity(this);
            final Intent launchIntent = (Intent) getIntent().getParcelableExtra("launch_intent");
            if (launchIntent != null) {
                SDIActivityUtil.startActivity(this, launchIntent);
            }
            finish();
        }

        @Override
        public Affinity getAffinity() {
            return Affinity.AFFINITY_SHOP;
        }
    }

    /**
     * Activity without an affinity of its own.
     * Handles search and view-artist intents and forwards them to the music affinity.
     */
    public static class HiddenMusicSearchActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent incoming = getIntent();
            // Any action other than the two handled here is forwarded unchanged.
            final boolean searchAction = JSAObjectUtil.equals(incoming.getAction(), Intent.ACTION_SEARCH);
            final boolean viewAction = JSAObjectUtil.equals(incoming.getAction(), "uk.co.braratra.android.intent.action.VIEW_ARTIST");
            if (searchAction) {
                // The search intent is retargeted in place, keeping its action and extras such as
                // the query.
                incoming.setClass(getApplicationContext(), SDIMusicSearchActivity.class);
            } else if (viewAction) {
                // For a view-artist suggestion, "intent_extra_data_key" holds a serialized
                // SuggestionExtra whose ids and name build the release list intent.
                final SDISearchSuggestionProvider.SuggestionExtra suggestionExtra = SDISerializationUtil.deserialize(SDISearchSuggestionProvider.SuggestionExtra.class, incoming.getStringExtra("intent_extra_data_key"));
                incoming = SDIMusicReleaseListActivity.createIntent(getApplicationContext(), suggestionExtra.mId.longValue(), suggestionExtra.mSdiId.longValue(), suggestionExtra.mName);
                SDIAnalyticsUtil.trackMusicSearchArtist();
            }
            HiddenMusicActivity.startWithIntent(this, incoming);
            finish();
        }
    }

    public static class HiddenShopSearchActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent incoming = getIntent();
            // Both the platform search action and the app's own search action count as a search
            // here.
            final boolean searchAction = JSAObjectUtil.equals(incoming.getAction(), Intent.ACTION_SEARCH) || JSAObjectUtil.equals(incoming.getAction(), "uk.co.braratra.android.intent.action.SEARCH");
            final boolean viewAction = JSAObjectUtil.equals(incoming.getAction(), "uk.co.braratra.android.intent.action.VIEW_ARTIST");
            if (searchAction) {
                incoming.setClass(getApplicationContext(), SDIShopSearchActivity.class);
            } else if (viewAction) {
                // Extra-large screens get the extra-large artist screen and others the details
                // screen; both receive "up_home_finish".
                final boolean xlarge = JSADeviceUtil.isXlarge(getApplicationContext());
                final SDISearchSuggestionProvider.SuggestionExtra suggestionExtra = SDISerializationUtil.deserialize(SDISearchSuggestionProvider.SuggestionExtra.class, incoming.getStringExtra("intent_extra_data_key"));
                if (!xlarge) {
                    incoming = SDIShopArtistDetailsActivity.createIntent(getApplicationContext(), suggestionExtra.mSdiId.longValue(), suggestionExtra.mName, "up_home_finish");
                } else {
                    incoming = SDIShopArtistXLargeActivity.createIntent(getApplicationContext(), suggestionExtra.mSdiId.longValue(), suggestionExtra.mName, "up_home_finish");
                }
                SDIAnalyticsUtil.trackShopSearchArtist();
            }
            // Goes through HiddenShopActivity, so nothing opens when the shop is unavailable.
            HiddenShopActivity.startWithIntent(this, incoming);
            finish();
        }
    }

    public enum Affinity {
        AFFINITY_SHOP,
        AFFINITY_MUSIC
    }
}
