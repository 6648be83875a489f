/*
 * Builds the settings screen from R.xml.preferences. Each preference writes through to the
 * injected application model, fires an analytics event, and is hidden or kept depending on runtime
 * config, debug mode and login state. onCreate does all the wiring and then sets
 * mViewsInitialised; from then on updateView rereads the model into every preference. updateView
 * runs from onStart, after most changes, and on model property events received between onStart and
 * onStop. Destructive actions ask for confirmation first and then run an AsyncTask, each sharing
 * one progress-dialog field. The Last.fm checkbox follows the stored token, not the user's click.
 */
package uk.co.braratra.android.library.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.database.JSATypedDbBase;
import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import rx.Observer;
import rx.schedulers.Schedulers;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.datahub.SDIDatabaseHub;
import uk.co.braratra.android.library.download.SDIDownloader;
import uk.co.braratra.android.library.eo.SDIArtist;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.SDITrack;
import uk.co.braratra.android.library.eo.SDITrackArtist;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.eo.application.util.SDIUiApplicationJobUtil;
import uk.co.braratra.android.library.eo.database.job.SDIDeleteTracksJob;
import uk.co.braratra.android.library.eo.database.launcher.SDIDatabaseJobLauncher;
import uk.co.braratra.android.library.eo.database.model.SDIDbeCacheTrack;
import uk.co.braratra.android.library.eo.filesystem.job.SDIClearCacheTracksJob;
import uk.co.braratra.android.library.eo.filesystem.util.SDIFileSystemJobUtil;
import uk.co.braratra.android.library.eo.portal.object.SDIStorageFolder;
import uk.co.braratra.android.library.eo.portal.object.SDIStorageFolderState;
import uk.co.braratra.android.library.eo.server.job.SDIDownloadTrackJob;
import uk.co.braratra.android.library.imageloader.SDIImageLoader;
import uk.co.braratra.android.library.lastfm.SDILastFmHelper;
import uk.co.braratra.android.library.model.SDIDownloadModel;
import uk.co.braratra.android.library.model.SDIPreferencesModel;
import uk.co.braratra.android.library.model.SDIStreamModel;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.shop.SDIShopHelper;
import uk.co.braratra.android.library.stream.SDIStreamService;
import uk.co.braratra.android.library.ui.SDIAboutPreferenceActivity;
import uk.co.braratra.android.library.ui.SDIFilePickerActivity;
import uk.co.braratra.android.library.ui.SDIPreferenceActivity;
import uk.co.braratra.android.library.ui.SDISelectDownloadDirectoryDialogActivity;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;
import uk.co.braratra.android.library.util.SDIServerUtil;
import uk.co.braratra.android.library.util.SDIUiShopUtil;
import uk.co.braratra.android.library.util.SDIUiTrackUtil;

/**
 * Registers itself with mModel as a property-change listener in onStart and unregisters in onStop,
 * so onEvent only refreshes while the fragment is started.
 */
public class SDIPreferenceFragment extends PreferenceFragment implements JSAOnEventListener<JSAPropertyChangeEvent> {
    public static final String INTENT_EXTRA_SCROLL_TO_PREFERENCE = "scroll_to_preference";
    /**
     * Keys of the three categories in R.xml.preferences. Preferences are removed from these
     * categories, or the categories from the screen, depending on config and login state.
     */
    private static final String PREFERENCE_KEY_HANDLE_STREAMING_CATEGORY = "_handle_streaming_category";
    private static final String PREFERENCE_KEY_HANDLE_DOWNLOADING_CATEGORY = "_handle_downloading_category";
    private static final String PREFERENCE_KEY_GENERAL = "_general_category";

    // dagger
    @Inject SDIApplicationModel mModel;
    /**
     * These fields are package-private so that SDIPreferenceFragment$$InjectAdapter can assign
     * them. All of them are null until onCreate calls JDHInjectUtil.inject.
     */
    @Inject SDIApplicationJobLauncher mApplicationJobLauncher;
    @Inject SDIStreamService mStreamService;
    @Inject SDIDownloader mDownloader;
    @Inject SDIDbHelper mDbHelper;
    @Inject SDIImageLoader mImageLoader;
    @Inject RequestQueue mRequestQueue;
    @Inject SDIRuntimeConfig mRuntimeConfig;
    @Inject SDIPlayerServiceLauncher mPlayerServiceLauncher;
    @Inject SDIDatabaseHub mDatabaseHub;

    /**
     * mSettings holds the LASTFM_TOKEN, LASTFM_USERNAME and LASTFM_PASSWORD keys read here.
     * mSharedPreferences supplies only_show_brand_music_preference for the artist-date pass.
     */
    private SharedPreferences mSettings;
    private SharedPreferences mSharedPreferences;

    /**
     * Preferences removed from the screen in onCreate are still held in these fields, and
     * updateView keeps writing model values into them.
     */
    private CheckBoxPreference mDownloadOnlyOnWifiPreference;
    private ListPreference mPreferredStandardDownloadFormatPreference;
    private CheckBoxPreference mDownloadFlacIfAvailPreference;
    private ListPreference mHighQualityDownloadsPreference;
    private CheckBoxPreference mStreamOverWifiPreference;
    private CheckBoxPreference mCacheStreamedMusicPreference;
    private CheckBoxPreference mUpgradeToHighQualityPreference;
    private Preference mDeleteAllSongsPreference;
    private Preference mSyncFullLockerPreference;
    private Preference mRefreshLocalMusicPreference;

    private Preference mMusicDirectoryPreference;
    private Preference mClearStreamCachePreference;
    private CheckBoxPreference mPromotionsPreference;
    private Preference mClearShopCachePreference;

    private Preference mCountryPreference;
    private CheckBoxPreference mOpenslesEnabledPreference;

    private ListPreference mHardwareAccelerationPreference;
    private CheckBoxPreference mGaplessPlaybackPermittedPreference;
    private Preference mAboutPreference;
    private Preference mHelpPreference;

    private CheckBoxPreference mLastFmPreference;
    private CheckBoxPreference mLockScreenWidgetPreference;

    // state
    private boolean mViewsInitialised;
    /**
     * These are the two localized entry strings of the high-quality list. A list value is turned
     * into a boolean by comparing it with the high string.
     */
    private String mMobileDownloadQualityLow;
    private String mMobileDownloadQualityHigh;
    /**
     * One field shared by ClearStreamCacheAsyncTask, ClearShopCacheAsyncTask and
     * DeleteCloudTracksAsyncTask. Each task overwrites it in onPreExecute, and onDestroy dismisses
     * whichever dialog it holds at that point.
     */
    private ProgressDialog mDeleteCloudTracksProgressDialog;
    /**
     * Set on every login attempt, even to null. It fills the username box again when the login
     * dialog is reshown without stored credentials.
     */
    private String lastTryAtlastfmUserName;
    private ProgressDialog lastfmSigninProgressDialog;
    private FragmentListener mFragmentListener;

    /**
     * A callback interface that all activities containing this fragment must implement. It lets the activity handle
     * the country selection.
     */
    public interface FragmentListener {
        void onSelectCountry();
    }

    /**
     * The cast throws ClassCastException when the host activity does not implement
     * FragmentListener. The null check turns a missing activity into IllegalStateException, so
     * mFragmentListener is non-null from here on.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mFragmentListener = (FragmentListener) getActivity();
        if(mFragmentListener == null){
            throw new IllegalStateException();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection must come first, because everything below reads mModel, mRuntimeConfig or
        // mDownloader.
        JDHInjectUtil.inject(getActivity(), this);

        // The XML has to be inflated before any findPreference call. Otherwise every lookup
        // returns null and the unchecked dereferences below throw.
        addPreferencesFromResource(R.xml.preferences);

        if (SDIApplication.isDebugging()) {
            logDebugBuildDetails(getActivity(), mModel);
        }

        SDIApplication.getAnalyticsTracker().trackPageView("Settings");

        mSettings = SDIApplication.getPrivateSharedPreferences();
        mSharedPreferences = SDIApplication.getPublicSharedPreferences();

        // Kept so that preferences which do not apply to the current config can be removed from
        // the downloading category.
        PreferenceCategory downloadingCategory = (PreferenceCategory) findPreference(SDIPreferenceFragment.PREFERENCE_KEY_HANDLE_DOWNLOADING_CATEGORY);

        // MOBILE DOWNLOAD STUFF (not hidden if using streaming)
        mDownloadOnlyOnWifiPreference = (CheckBoxPreference) findPreference("wifi_only_pref");
        // The checkbox means "Wi-Fi only", while the model stores the opposite flag, so true here
        // turns mobile downloads off. mDownloader.wake() makes the downloader act on the new
        // setting.
        mDownloadOnlyOnWifiPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final boolean onlyOnWifi = (Boolean) newValue;
                mModel.getDownloadModel().setDownloadOverMobileNetworkEnabled(!onlyOnWifi);

                SDIAnalyticsUtil.trackEventSettingsDownloadOverWifiOnly(onlyOnWifi);
                mDownloader.wake();

                updateView();

                return true;
            }
        });

        mPreferredStandardDownloadFormatPreference = (ListPreference) findPreference("preferred_standard_download_format_pref");
        // In HD-only builds the format list is removed, and so is the FLAC checkbox below. In
        // other builds entries and values are the same strings, so the stored value is "MP3" or
        // "AAC".
        if (!mRuntimeConfig.isHdOnly()) {
            final String[] FORMATS = new String[]{
                    "MP3",
                    "AAC"};
            mPreferredStandardDownloadFormatPreference.setEntries(FORMATS);
            mPreferredStandardDownloadFormatPreference.setEntryValues(FORMATS);

            mPreferredStandardDownloadFormatPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final String downloadFormat = (String) newValue;
                    mModel.getDownloadModel().setPreferredStandardDownloadFormat(downloadFormat);
                    SDIAnalyticsUtil.trackEventSettingsPreferredDownloadFormat(downloadFormat);
                    mDownloader.wake();

                    updateView();

                    return true;
                }
            });
        }
        else {
            downloadingCategory.removePreference(mPreferredStandardDownloadFormatPreference);
        }

        mDownloadFlacIfAvailPreference = (CheckBoxPreference) findPreference("download_flac_if_available_pref");
        if (!mRuntimeConfig.isHdOnly()) {
            mDownloadFlacIfAvailPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final boolean downloadFlacIfAvailEnabled = (Boolean) newValue;
                    mModel.getDownloadModel().setDownloadFlacIfAvailable(downloadFlacIfAvailEnabled);
                    SDIAnalyticsUtil.trackEventSettingsDownloadFlacIfAvailable(downloadFlacIfAvailEnabled);
                    mDownloader.wake();

                    updateView();

                    return true;
                }
            });
        }
        else{
            downloadingCategory.removePreference(mDownloadFlacIfAvailPreference);
        }

        // this preference should be hidden if we're not streaming (used for high quality downloads)
        mHighQualityDownloadsPreference = (ListPreference) findPreference("high_quality_downloads_pref");
        // Read once here so that the change listener and updateView compare against the same
        // strings.
        mMobileDownloadQualityLow = getString(R.string.download_quality_preference_low);
        mMobileDownloadQualityHigh = getString(R.string.download_quality_preference_high);
        if (SDIApplication.getRuntimeConfig().isStreamingEnabled()) {
            mHighQualityDownloadsPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Any value other than the high string, including the low one, counts as low
                    // quality.
                    final boolean highQuality = (newValue.equals(mMobileDownloadQualityHigh)) ? true : false;
                    SDIApplication.getApplicationModel().getDownloadModel().setHighQualityDownloadOverMobileNetworkEnabled(highQuality);

                    SDIAnalyticsUtil.trackEventSettingsHighQualityDownloadOverCellularNetwork(highQuality);

                    updateView();

                    return true;
                }
            });
        }
        else {
            downloadingCategory.removePreference(mHighQualityDownloadsPreference);
        }

        mMusicDirectoryPreference = findPreference("music_storage_directory");
        mMusicDirectoryPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                SDIAnalyticsUtil.trackEventSettingsViewStorageLocations();

                // start the file picker
                final Intent intent = new Intent(getActivity(), SDIFilePickerActivity.class);

                // On KitKat the storage folder is chosen through
                // SDISelectDownloadDirectoryDialogActivity. Otherwise the file picker is started
                // with the current directory.
                if(JSADeviceUtil.isKitKat()){
                    SDISelectDownloadDirectoryDialogActivity.startActivity(getActivity());
                }
                else {
                    final File destinationDirectory = SDIDownloadTrackJob.getDestinationDirectoryNoException(getActivity());
                    // Takes the parent of the destination directory by cutting at the last
                    // separator. For example, "/sdcard/Music/App" becomes "/sdcard/Music".
                    final String currentDirectory = destinationDirectory.getAbsolutePath().substring(0, destinationDirectory.getAbsolutePath().lastIndexOf(File.separator));
                    intent.putExtra("EXTRA_SETTINGS_CURRENT_DIRECTORY", currentDirectory);

                    // Request code 108 is matched again in onActivityResult.
                    startActivityForResult(intent, 108);
                }

                return true;
            }
        });

        mDeleteAllSongsPreference = findPreference("remove_all_songs_and_data");
        mDeleteAllSongsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                showDeleteAllSongsDialog();
                return true;
            }
        });

        // STREAMING SETTINGS
        mStreamOverWifiPreference = (CheckBoxPreference) findPreference("stream_over_wifi_only_pref");
        // As with downloads, the checkbox is "Wi-Fi only" and the model stores the opposite flag.
        mStreamOverWifiPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final boolean streamOverWifiOnly = (Boolean) newValue;
                mModel.getStreamModel().setStreamOverMobileNetworkEnabled(!streamOverWifiOnly);
                SDIAnalyticsUtil.trackEventSettingsStreamViaWifiOnly(streamOverWifiOnly);

                return true;
            }
        });

        mCacheStreamedMusicPreference = (CheckBoxPreference) findPreference("cache_streamed_music_pref");
        mCacheStreamedMusicPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                final boolean cache = (Boolean) newValue;
                mModel.getStreamModel().setCacheStreamedMusic(cache);

                updateView();

                // Turning caching off also starts the service that clears the cached tracks. The
                // false argument is passed the same way the inline clear passes showNotification.
                if (!cache) {
                    SDIFileSystemJobUtil.ClearCacheTracksIntentService.startService(getActivity(), false);
                }

                SDIAnalyticsUtil.trackEventSettingsCacheStreamedMusic(cache);

                return true;
            }
        });

        // this should be hidden if we're not streaming
        mUpgradeToHighQualityPreference = (CheckBoxPreference) findPreference("upgrade_stream_tracks_pref");
        if (SDIApplication.getRuntimeConfig().isStreamingEnabled()) {
            mUpgradeToHighQualityPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final boolean enabled = (Boolean) newValue;

                    SDIApplication.getApplicationModel().getDownloadModel().setAutoUpgradeDownloadTracksEnabled(enabled);
                    // The downloader is woken only when upgrading is switched on; turning it off
                    // just records the flag.
                    if (enabled) {
                        mDownloader.wake();
                    }

                    SDIAnalyticsUtil.trackEventSettingsAutoUpgradeToHighQualityOverWifi(enabled);

                    updateView();

                    return true;
                }
            });
        }
        else {
            downloadingCategory.removePreference(mUpgradeToHighQualityPreference);
        }

        // both streaming and downloading
        mClearStreamCachePreference = findPreference("clear_stream_cache_pref");
        mClearStreamCachePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                showClearStreamCacheDialog();

                SDIAnalyticsUtil.trackEventSettingsClearStreamCache();

                return true;
            }
        });

        mPromotionsPreference = (CheckBoxPreference) findPreference("interested_in_promotions");
        // The summary is set even when GCM is off, because the preference is only removed further
        // down.
        mPromotionsPreference.setSummary(getPromotionsSummary());
        if(SDIApplication.getRuntimeConfig().isGCMEnabled()) {
            mPromotionsPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final boolean interestedInPromotionalMaterial = (Boolean) newValue;
                    mModel.getPreferencesModel().setInterestedInPromotions(interestedInPromotionalMaterial);

                    SDIAnalyticsUtil.trackEventSettingsShowPromotionNotifications(interestedInPromotionalMaterial);
                    SDIUiApplicationJobUtil.UpdatePushNotificationTagsIntentService.startService(getActivity());

                    updateView();

                    // Returning false makes the framework drop the new checkbox state. The checked
                    // state comes back from the model through updateView instead.
                    return false;
                }
            });
        }
        else {
            PreferenceCategory generalCategory = (PreferenceCategory) findPreference(SDIPreferenceFragment.PREFERENCE_KEY_GENERAL);
            generalCategory.removePreference(mPromotionsPreference);
        }

        // both streaming and downloading
        mClearShopCachePreference = findPreference("clear_cache");
        mClearShopCachePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                showClearShopCacheDialog();
                return true;
            }
        });

        mLastFmPreference = (CheckBoxPreference) findPreference("lastfm_login_preference");

        // The Last.fm and lock-screen preferences may be missing from the XML, so they are
        // null-checked here and in updateView.
        if(mLastFmPreference != null) {
            mLastFmPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A non-empty stored token means the user is logged in, so a click offers
                    // logout; otherwise the login dialog opens with no error (-1). Returning false
                    // leaves the checkbox unchanged, and updateView later sets it from the token.
                    if (!TextUtils.isEmpty(mSettings.getString("LASTFM_TOKEN", null))) {
                        showLastfmLogoutDialog();
                    }
                    else {
                        showLastfmLoginDialog(getActivity(), -1);
                    }

                    return false;
                }
            });
        }

        mLockScreenWidgetPreference = (CheckBoxPreference) findPreference("use_lock_screen_widget_pref");

        if(mLockScreenWidgetPreference != null){
            mLockScreenWidgetPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final boolean lockScreenWidgetEnabled = (Boolean) newValue;
                    SDIAnalyticsUtil.trackEventSettingsUseLockScreenWidget(lockScreenWidgetEnabled);

                    return true;
                }
            });
        }

        // GENERAL INFO
        final Preference helpPreference = findPreference("help_preference");
        final String appVersionString = SDIServerUtil.getApplicationVersionWithPartnerCode(getActivity());
        final StringBuilder sb = new StringBuilder();
        sb.append(appVersionString);

        // When help is shown, the title is the help string, the summary is the version and the
        // item can be clicked. Otherwise the version becomes the title, there is no summary, and
        // the item is disabled.
        helpPreference.setTitle(mRuntimeConfig.isSettingsHelpShown()?getString(R.string.help):sb.toString());
        helpPreference.setSummary(mRuntimeConfig.isSettingsHelpShown()?sb.toString():null);
        helpPreference.setEnabled(mRuntimeConfig.isSettingsHelpShown());

        mSyncFullLockerPreference = findPreference("sync_full_locker");
        mSyncFullLockerPreference.setSummary(getSyncLockerSummary());
        mSyncFullLockerPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The true argument forces a locker sync. The confirmation snackbar is skipped
                // when the fragment has no view yet.
                SDIApplication.getDataHub().syncLockerTracks(true);

                if (getView() != null) {
                    SDIUiTrackUtil.snackPositiveUserMessage(getActivity(), getView(), getSyncLockerMessage());
                }

                SDIAnalyticsUtil.trackEventSettingsSyncLockerMusic();

                return true;
            }
        });

        mRefreshLocalMusicPreference = findPreference("rescan_local_music");
        mRefreshLocalMusicPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Clearing the imported flag before the forced local sync makes the sync treat
                // local music as new.
                SDIAnalyticsUtil.trackEventSettingsRefreshLocalMusic();

                // mark local music as not imported
                mModel.getPreferencesModel().setLocalMusicImported(false);

                // force a local refresh
                SDIApplication.getDataHub().syncLocalTracks(true);

                if (getView() != null) {
                    SDIUiTrackUtil.snackPositiveUserMessage(getActivity(), getView(), getString(R.string.adding_local_music));
                }

                return true;
            }
        });

        mGaplessPlaybackPermittedPreference = (CheckBoxPreference) findPreference("gapless_playback_permitted_preference");
        if(mGaplessPlaybackPermittedPreference != null){
            mGaplessPlaybackPermittedPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final boolean gaplessPlaybackPermitted = (Boolean) newValue;
                    mModel.getPlayerModel().setGaplessPlaybackPermitted(gaplessPlaybackPermitted);

                    updateView();

                    SDIAnalyticsUtil.trackEventSettingsGaplessPlayback(gaplessPlaybackPermitted);

                    return true;
                }
            });
        }

        mCountryPreference = findPreference("country_preference");
        mCountryPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                showCountrySelectionDialog();
                return true;
            }
        });

        mAboutPreference = findPreference("about_preference");
        mAboutPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                SDIAnalyticsUtil.trackEventSettingsAbout();
                startActivity(new Intent(getActivity(), SDIAboutPreferenceActivity.class));

                return true;
            }
        });

        mHelpPreference = findPreference("help_preference");
        mHelpPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                SDIAnalyticsUtil.trackEventSettingsHelp();

                // The help URL depends on the stored shop id, so a country change also changes the
                // page that opens.
                final String currentShopId = mModel.getPreferencesModel().getShopId();
                final String helpUrl = SDIUiShopUtil.getCountryHelpUrl(SDIApplication.getApplication().getApplicationContext(), currentShopId);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl)));

                return true;
            }
        });

        // developer features
        mOpenslesEnabledPreference = (CheckBoxPreference) findPreference("opensles_enabled_pref");
        mHardwareAccelerationPreference = (ListPreference) findPreference("preferred_hardware_acc_pref");

        // developer options
        if (SDIApplication.isDebugging()) {
            // Shown only in debug builds. The new value is handled as "disabled", so the model
            // receives its opposite.
            mOpenslesEnabledPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final Boolean openslesDisabled = (Boolean) newValue;
                    mModel.getPlayerModel().setOpenslesEnabled(!openslesDisabled);

                    updateView();

                    return true;
                }
            });

            // set the list of available hardware acceleration values
            final String[] ACCELERATION_LEVELS = new String[]{
                    "Automatic",
                    "Decoding",
                    "Disabled",
                    "Full"};
            mHardwareAccelerationPreference.setEntries(ACCELERATION_LEVELS);
            mHardwareAccelerationPreference.setEntryValues(ACCELERATION_LEVELS);

            mHardwareAccelerationPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    final String hardwareAcc = (String) newValue;
                    mModel.getPlayerModel().setPreferredHardwareAcceleration(hardwareAcc);

                    updateView();

                    return true;
                }
            });
        }
        else {
            // In non-debug builds both developer preferences are removed, but updateView still
            // sets values on the detached objects.
            final PreferenceCategory generalPreferenceCategory = (PreferenceCategory) findPreference(SDIPreferenceFragment.PREFERENCE_KEY_GENERAL);
            generalPreferenceCategory.removePreference(mOpenslesEnabledPreference);
            generalPreferenceCategory.removePreference(mHardwareAccelerationPreference);
        }

        // Set only after every field above is assigned. updateView returns early until then, so
        // listeners that fire while onCreate is running cannot touch null fields.
        mViewsInitialised = true;

        // hide not logged in preferences
        if (!SDIShopHelper.isUserLoggedIn(getActivity())) {
            // When logged out, the streaming and downloading categories and the locker-sync item
            // are removed from the screen.
            final PreferenceScreen screen = getPreferenceScreen();
            screen.removePreference(findPreference(SDIPreferenceFragment.PREFERENCE_KEY_HANDLE_STREAMING_CATEGORY));
            screen.removePreference(findPreference(SDIPreferenceFragment.PREFERENCE_KEY_HANDLE_DOWNLOADING_CATEGORY));
            final PreferenceCategory generalCategory = (PreferenceCategory) screen.findPreference(SDIPreferenceFragment.PREFERENCE_KEY_GENERAL);
            generalCategory.removePreference(generalCategory.findPreference("sync_full_locker"));
        }

        // The streaming category may already be gone because of the login check above, hence the
        // null test before removing it again.
        if(!SDIApplication.getRuntimeConfig().isStreamingEnabled()) {
            final PreferenceScreen screen = getPreferenceScreen();
            if(findPreference(SDIPreferenceFragment.PREFERENCE_KEY_HANDLE_STREAMING_CATEGORY) != null) {
                screen.removePreference(findPreference(SDIPreferenceFragment.PREFERENCE_KEY_HANDLE_STREAMING_CATEGORY));
            }
        }

        // Removes the Last.fm preference when the config turns it off. Both the preference and the
        // category are null-checked, since either may be absent.
        if(mLastFmPreference != null) {
            if (!mRuntimeConfig.isLastFmUsed()) {
                PreferenceCategory category = (PreferenceCategory) findPreference(PREFERENCE_KEY_GENERAL);
                if (category != null) {
                    category.removePreference(mLastFmPreference);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registering before updateView means no model change between the two is missed. onStop
        // removes the registration so that events stop once the fragment is stopped.
        mModel.registerListener(this);

        updateView();
    }

    @Override
    public void onStop() {
        super.onStop();

        mModel.unregisterListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismissing in onDestroy keeps a progress dialog from outliving the fragment when a task
        // is still running.
        if (mDeleteCloudTracksProgressDialog != null) {
            mDeleteCloudTracksProgressDialog.dismiss();
        }

        if (lastfmSigninProgressDialog != null) {
            lastfmSigninProgressDialog.dismiss();
        }
    }

    /**
     * Writes the model state into every preference and into enabled flags and summaries. Each
     * change listener calls it, as do onStart, onEvent and the login and logout flows. It does
     * nothing until onCreate has finished wiring.
     */
    private void updateView() {
        if (!mViewsInitialised) {
            return;
        }

        final SDIApplicationModel model = mModel;

        final SDIDownloadModel downloadModel = model.getDownloadModel();
        final SDIStreamModel streamModel = model.getStreamModel();
        final SDIPreferencesModel preferencesModel = model.getPreferencesModel();

        // the standard download format is only shown if not hd only
        if (!mRuntimeConfig.isHdOnly()) {
            final String downloadFormat = downloadModel.getPreferredStandardDownloadFormat();
            String preferredFormat = this.getString(R.string.preferred_download_format_summary) + " \n" + downloadFormat;
            // The summary is the localized label, a newline, and the raw format value, for example
            // "… \nAAC".
            mPreferredStandardDownloadFormatPreference.setValue(downloadFormat);
            mPreferredStandardDownloadFormatPreference.setSummary(preferredFormat);
        }

        // download flac if available
        if (!mRuntimeConfig.isHdOnly()) {
            final boolean downloadFormatIfAvailable = downloadModel.getDownloadFlacIfAvailable();
            mDownloadFlacIfAvailPreference.setChecked(downloadFormatIfAvailable);
        }

        boolean downloadingOverMobileNetwork = downloadModel.isDownloadOverMobileNetworkEnabled();
        // The quality choice only applies to mobile downloads, so it is disabled whenever mobile
        // downloading is off.
        mHighQualityDownloadsPreference.setEnabled(downloadingOverMobileNetwork);
        boolean highQuality = downloadModel.isHighQualityDownloadOverMobileNetworkEnabled();
        mHighQualityDownloadsPreference.setValue(highQuality ? mMobileDownloadQualityHigh : mMobileDownloadQualityLow);
        mHighQualityDownloadsPreference.setSummary(this.getString(highQuality ? R.string.high : R.string.low));


        final SDIStorageFolderState<SDIStorageFolder> downloadStorageFolderState = model.getDownloadStorageFolderState();
        // On KitKat with a known folder state, the folder title is shown (with the removed suffix
        // if needed). Otherwise the absolute destination directory is shown.
        String summarySelectedDirectory = JSADeviceUtil.isKitKat() && downloadStorageFolderState != null ? getStorageFolderStateDescription(getActivity(), downloadStorageFolderState) : SDIDownloadTrackJob.getDestinationDirectoryNoException(getActivity()).toString();
        mMusicDirectoryPreference.setSummary(summarySelectedDirectory);

        boolean manageVisible = false;

        ArrayList<SDIStorageFolderState<SDIStorageFolder>> storageFolderStates = SDISelectDownloadDirectoryDialogActivity.getVisibleStorageFolderStates(model);

        // on kit kat, look for multiple storage folders
        if (JSADeviceUtil.isKitKat()) {
            // There is something to manage when the folder state is known and at least one folder
            // is visible, and either more than one is visible or the only one differs from the
            // current folder. With a single visible folder equal to the current one, the value is
            // false.
            manageVisible = downloadStorageFolderState != null && storageFolderStates.size() != 0 && (storageFolderStates.size() > 1 || !storageFolderStates.get(0).getStorageFolder().equals(downloadStorageFolderState.getStorageFolder()));
        }
        // Before KitKat the directory picker is always enabled. On KitKat it is enabled only when
        // there is another folder to switch to.
        mMusicDirectoryPreference.setEnabled(!JSADeviceUtil.isKitKat() || manageVisible);

        final boolean streamingCachingEnabled = streamModel.isCacheStreamedMusic();
        mClearStreamCachePreference.setEnabled(streamingCachingEnabled);

        final boolean interestedInPromotionalMaterial = preferencesModel.isInterestedInPromotions();
        mPromotionsPreference.setChecked(interestedInPromotionalMaterial);

        // lastFm is logged in
        boolean lastFmLoggedIn = mSettings.getString("LASTFM_TOKEN", "").length() != 0 ? true : false;
        // Logged in means the stored token is not empty; a missing key counts as empty.
        if(mLastFmPreference != null) {
            mLastFmPreference.setChecked(lastFmLoggedIn);
        }

        final boolean showLocalMusic = preferencesModel.getShowLocalMusic();
        mRefreshLocalMusicPreference.setEnabled(showLocalMusic);

        // player stuff
        mOpenslesEnabledPreference.setChecked(mModel.getPlayerModel().isOpenslesEnabled());

        // hardware acceleration
        final String preferredHardwareAcceleration = mModel.getPlayerModel().getPreferredHardwareAcceleration();
        mHardwareAccelerationPreference.setValue(preferredHardwareAcceleration);

        // The display names and the code values are two parallel arrays. The stored code is looked
        // up in the values, and the name at the same index becomes the summary. For example, a
        // code at index 2 in country_array_values shows entry 2 of country_array.
        final List<String> countryCodeBindings = Arrays.asList(getResources().getStringArray(uk.co.braratra.android.library.R.array.country_array));
        final List<String> countryCodes = Arrays.asList(getResources().getStringArray(R.array.country_array_values));
        final int modelIndex = countryCodes.indexOf(preferencesModel.getCountryCode());
        mCountryPreference.setSummary(countryCodeBindings.get(modelIndex));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the picker started with request code 108, and only when the result code is
        // -17 and the directory extra is present.
        if (requestCode == 108 && resultCode == -17 && data.hasExtra("EXTRA_SETTINGS_CURRENT_DIRECTORY")) {
            final File selectedDirectory = new File(data.getStringExtra("EXTRA_SETTINGS_CURRENT_DIRECTORY"));

            // update the custom download directory
            mApplicationJobLauncher.updateCustomDownloadDirectoryInIntentService(selectedDirectory);

            SDIAnalyticsUtil.trackEventSettingsUpdateStorageLocation(true, false);
        }
    }

    /**
     * The same pattern is used for all three text helpers: the brand name is put into a localized
     * format string.
     */
    private String getPromotionsSummary() {
        final String brand = getString(R.string.app_brand);
        return String.format(getString(R.string._receive_promotional_material_description), brand);
    }

    private String getSyncLockerSummary() {
        final String brand = getString(R.string.app_brand);
        return String.format(getString(R.string.sync_full_locker), brand);
    }

    private String getSyncLockerMessage() {
        final String brand = getString(R.string.app_brand);
        return String.format(getString(R.string.refreshing_library), brand);
    }

    /**
     * A Dialog used to get the Last.fm Login Credentials
     *
     * @param context Context object
     */
    private void showLastfmLoginDialog(final Context context, int invalidCredentialsErrorStringId) {
        // This flag is always true, so stored credentials fill the boxes whenever both the
        // username and the password are non-empty.
        boolean useStoredLastfmUserNamePassword = true;

        // The view instance
        final View view;

        // Get the Controls and set the click listener
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.lastfm_login, null);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setView(view);

        final TextView txtLogInError = (TextView) view.findViewById(R.id.error_textview);
        final EditText usernameTextBox = (EditText) view.findViewById(R.id.username_edittext);
        final EditText passwordTextBox = (EditText) view.findViewById(R.id.password_edittext);
        passwordTextBox.setTransformationMethod(new PasswordTransformationMethod());

        final String lastfmuserName = mSettings.getString("LASTFM_USERNAME", null);
        final String lastfmpassword = mSettings.getString("LASTFM_PASSWORD", null);

        // Fill Textboxes with the last stored credentials
        if (!useStoredLastfmUserNamePassword || (TextUtils.isEmpty(lastfmuserName)) || (TextUtils.isEmpty(lastfmpassword))) {
            // Without stored credentials, the username typed last is restored and the password box
            // is left blank.
            usernameTextBox.setText(lastTryAtlastfmUserName);
            passwordTextBox.setText(null);
        }
        else {
            usernameTextBox.setText(lastfmuserName);
            passwordTextBox.setText(lastfmpassword);
        }

        // -1 means no error. Any other value is passed to setText as a string resource id.
        if (invalidCredentialsErrorStringId != -1) {
            txtLogInError.setText(invalidCredentialsErrorStringId);
        }
        else {
            txtLogInError.setText(null);
        }

        alertDialog.setTitle(R.string.last_fm_scrobbling);

        alertDialog.setPositiveButton(getResources().getString(R.string.login), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Empty or whitespace-only input becomes null, but non-blank input is kept
                // untrimmed.
                String username = TextUtils.isEmpty(usernameTextBox.getText())?null:((TextUtils.getTrimmedLength(usernameTextBox.getText()) > 0) ? usernameTextBox.getText().toString() : null);
                String password = TextUtils.isEmpty(passwordTextBox.getText())?null:((TextUtils.getTrimmedLength(passwordTextBox.getText()) > 0) ? passwordTextBox.getText().toString() : null);

                lastTryAtlastfmUserName = username;

                if ((username != null) && (password != null)) {
                    startLastfmLogin(username, password);
                }
                else {
                    // A missing field reopens a new login dialog with the invalid-credentials
                    // message, rather than keeping the dismissed one.
                    showLastfmLoginDialog(getActivity(), R.string.invalid_username_or_password_please_try_again);
                }
            }
        });

        alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.create().show();
    }

    /**
     * Collects the cache-track rows for streamables that are running now and passes them, with the
     * cache-track table, to SDIClearCacheTracksJob.execute on the calling thread. When
     * streamService is null, the running list is empty.
     */
    private static void clearCacheTracksInline(final Context context, final SDIStreamService streamService, final SDIDbHelper dbHelper, final SQLiteDatabase database, final boolean showNotification) {
        // clear out cache tracks
        final JSATypedDbBase<SDIDbeCacheTrack> cacheTrack = dbHelper.getTable(SDIDbeCacheTrack.class);

        // get running cache tracks
        final List<SDIStreamService.Streamable> runningStreamables = (streamService != null ? streamService.getRunningStreamables() : new ArrayList<SDIStreamService.Streamable>());
        final List<SDIDbeCacheTrack> runningCacheTracks = SDIClearCacheTracksJob.getRunningCacheTracks(runningStreamables);

        // clear inline
        SDIClearCacheTracksJob.execute(context, database, cacheTrack, runningCacheTracks, showNotification);
    }

    /**
     * Takes the username and password as its two parameters. It stores them in the model and then
     * performs the login off the main thread.
     */
    class LastfmLoginAsyncTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            Thread.currentThread().setName(getClass().getSimpleName());

            // The username and password are stored in the model before the login call, and
            // onPostExecute clears them again on failure.
            String username = params[0];
            String password = params[1];

            // Set the Username Password in the Model
            mModel.setLastFmUser(username, password);

            // log in to LastFm
            return SDILastFmHelper.performLogin(getActivity(), username, password);
        }

        @Override
        protected void onPostExecute(Integer loginResult) {
            super.onPostExecute(loginResult);

            lastfmSigninProgressDialog.dismiss();

            // 0 means success. Any other result is passed on as the error string id for the
            // reopened login dialog, after which the stored user is reset to null.
            if (loginResult != 0) {
                SDIAnalyticsUtil.trackEventSettingsLastFmScrobbling("Login failed");

                showLastfmLoginDialog(getActivity(), loginResult);

                //loginfailed, reset the current username password
                mModel.setLastFmUser(null, null);
            }
            else {
                // track successful login attempt
                SDIAnalyticsUtil.trackEventSettingsLastFmScrobbling("Login successful");
            }

            updateView();
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is created before the background work starts and is always
            // dismissed in onPostExecute.
            lastfmSigninProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.logging_in_please_wait), true);
            super.onPreExecute();
        }
    }

    /**
     * For every artist except the various-artists id, finds the highest download date and the
     * highest purchase date among its tracks and writes both to the artist row. For example,
     * download dates 5, 12 and 0 give 12. Artists without tracks are left unchanged.
     */
    private void updateDownloadStateDateAndPurchaseDateForAllArtists(final SQLiteDatabase database) {
        Cursor artistCursor = null;

        try {
            boolean onlyShowBrandMusic = mSharedPreferences.getBoolean("only_show_brand_music_preference", false);
            artistCursor = SDIArtist.getAllArtistIds(onlyShowBrandMusic);

            // A null or empty artist cursor skips all the work, but the outer finally still closes
            // a non-null cursor.
            if ((artistCursor != null) && (artistCursor.getCount() != 0)) {
                artistCursor.moveToFirst();
                Cursor trackCursor = null;
                while (!artistCursor.isAfterLast()) {
                    try {
                        long artistId = artistCursor.getLong(artistCursor.getColumnIndex("_id"));

                        long sdiArtistId = artistCursor.getLong(artistCursor.getColumnIndex("sdiid"));

                        // The various-artists entry is skipped, so its dates are never recomputed.
                        if (sdiArtistId != SDIConstants.VARIOUS_ARTISTS_SDI_ID) {
                            trackCursor = SDITrackArtist.getAllTracksByArtistCursor(artistId);

                            boolean artistHasTracks = true;

                            // find the most recent download or purchase dates
                            long highestDownloadDate = 0;
                            long highestPurchaseDate = 0;
                            try {
                                boolean artistDownloadedComplete = true;
                                // With no tracks, artistHasTracks becomes false, so the finally
                                // block below skips the update.
                                if (trackCursor.getCount() == 0) {
                                    artistDownloadedComplete = false;
                                    artistHasTracks = false;
                                }

                                trackCursor.moveToFirst();

                                while (!trackCursor.isAfterLast()) {
                                    // determine whether the download state is completed for all tracks
                                    if (artistDownloadedComplete && trackCursor.getLong(4) == 0) {
                                        artistDownloadedComplete = false;
                                    }

                                    // find the most recent download date
                                    final long downloadDate = trackCursor.getLong(trackCursor.getColumnIndex("downloaddate"));
                                    // Both maxima start at 0, so a date is only kept if it is
                                    // greater than zero.
                                    if (highestDownloadDate < downloadDate) {
                                        highestDownloadDate = downloadDate;
                                    }

                                    // find the most recent purchase date
                                    final long purchaseDate = trackCursor.getLong(trackCursor.getColumnIndex("purchasedate"));
                                    if (highestPurchaseDate < purchaseDate) {
                                        highestPurchaseDate = purchaseDate;
                                    }

                                    trackCursor.moveToNext();
                                }
                            }
                            finally {
                                // Because the update sits in finally, it also runs when reading
                                // the tracks throws, using the maxima found so far.
                                final SDIArtist artist = SDIArtist.getById(artistId);

                                // only set the artist data if the artist has tracks
                                if (artistHasTracks) {
                                    artist.setDownloadDate(highestDownloadDate);
                                    artist.setPurchaseDate(highestPurchaseDate);
                                    artist.update(database);
                                }
                            }
                        }
                    }
                    finally {
                        // The track cursor is closed and set to null after each artist, so a
                        // skipped artist in the next iteration does not close the same cursor
                        // again.
                        if (trackCursor != null) {
                            if (!trackCursor.isClosed()) {
                                trackCursor.close();
                            }
                            trackCursor = null;
                        }
                    }

                    artistCursor.moveToNext();
                }
            }
        }
        finally {
            if (artistCursor != null && !artistCursor.isClosed()) {
                artistCursor.close();
            }
        }
    }

    /**
     * The host activity shows the country chooser and is expected to call onCountrySelected back.
     */
    private void showCountrySelectionDialog() {
        mFragmentListener.onSelectCountry();
    }

    /**
     * Called by the host activity after the country chooser. Analytics receives the new code and
     * the previous code, before the model is overwritten.
     */
    public void onCountrySelected(String countryCode, String countryShopId) {
        final SDIPreferencesModel preferencesModel = mModel.getPreferencesModel();
        SDIAnalyticsUtil.trackEventSettingsCountryChanged(countryCode, preferencesModel.getCountryCode());

        preferencesModel.setCountryCode(countryCode);
        preferencesModel.setShopId(countryShopId);
        preferencesModel.setCountryCodeDetermined(true);

        // The shop cache is cleared after the country changes. On success that task navigates to
        // the shop and finishes the activity.
        new ClearShopCacheAsyncTask().execute();
    }

    /**
     * The clear only starts from the positive button, and the analytics event is sent there rather
     * than on the preference click.
     */
    private void showClearShopCacheDialog() {
        new AlertDialog.Builder(getActivity())
            .setMessage(getResources().getString(R.string._clear_shop_cache_prompt_question))
            .setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }
            )
            .setPositiveButton(getResources().getString(R.string._clear_verb),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SDIAnalyticsUtil.trackEventSettingsClearShopCache();

                        dialog.dismiss();

                        new ClearShopCacheAsyncTask().execute();
                    }
                }
            )
            .show();
    }

    /**
     * The positive button starts ClearStreamCacheAsyncTask. The analytics event for this action is
     * sent earlier, when the preference is clicked.
     */
    private void showClearStreamCacheDialog() {
        new AlertDialog.Builder(getActivity())
            .setMessage(getResources().getString(R.string._clear_stream_cache_prompt_question))
            .setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }
            )
            .setPositiveButton(getResources().getString(R.string._clear_verb),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        new ClearStreamCacheAsyncTask().execute();
                    }
                }
            )
            .show();
    }

    /**
     * The confirmation text puts the brand name into the localized question.
     */
    private void showDeleteAllSongsDialog() {
        final String brandName = getResources().getString(R.string.app_brand);
        final String question = String.format(getResources().getString(R.string.remove_all_songs_and_data_question), brandName);

        new AlertDialog.Builder(getActivity())
            .setMessage(question)
            .setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }
            )
            .setPositiveButton(getResources().getString(R.string.delete),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SDIAnalyticsUtil.trackEventDeleteSettingsDeleteAllDownloads();

                        // The task gets the activity as its context for the progress dialog and
                        // the download-queue service. It finishes that activity when it is done.
                        final DeleteCloudTracksAsyncTask task = new DeleteCloudTracksAsyncTask(getActivity());
                        task.execute();

                        dialog.dismiss();
                    }
                }
            )
            .show();
    }

    /**
     * Logout only clears the token in the model; the stored username and password stay. updateView
     * then unchecks the Last.fm box.
     */
    private void showLastfmLogoutDialog() {
        new AlertDialog.Builder(getActivity())
            .setTitle(R.string.lastfm_sign_out)
            .setMessage(getResources().getString(R.string.sign_out_from_lastfm))
            .setNegativeButton(getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }
            )
            .setPositiveButton(getResources().getString(R.string.sign_out),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        SDIAnalyticsUtil.trackEventSettingsLastFmScrobbling("Logout");

                        // set the token to null
                        mModel.setLastFmToken(null);

                        // and update the UI
                        updateView();
                    }
                }
            )
            .show();
    }
    private void startLastfmLogin(String username, String password) {
        final LastfmLoginAsyncTask loginAsyncTask = new LastfmLoginAsyncTask();
        loginAsyncTask.execute(username, password);
    }

    /**
     * Clears stream-cache tracks on a worker thread. Any exception becomes false, but
     * onPostExecute only dismisses the progress dialog whatever the result.
     */
    private class ClearStreamCacheAsyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            String message = getResources().getString(R.string.deleting_please_wait);
            // The dialog is shown before doInBackground starts and is stored in the shared field,
            // so onDestroy can dismiss it as well.
            mDeleteCloudTracksProgressDialog = ProgressDialog.show(getActivity(), "", message, true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Thread.currentThread().setName(getClass().getSimpleName());

            // The application context is used so that the work does not depend on the activity.
            try {
                Context context = SDIApplication.getApplication().getApplicationContext();

                SQLiteDatabase database = mDbHelper.getWritableDatabase();

                // clear the cache tracks inline
                clearCacheTracksInline(context, mStreamService, mDbHelper, database, false);

                return true;
            }
            catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (mDeleteCloudTracksProgressDialog != null) {
                mDeleteCloudTracksProgressDialog.dismiss();
            }
        }
    }

    /**
     * Clears the image-loader cache, the Volley cache and the shop cache tables in that order,
     * returning false on any exception. On success it continues with mDatabaseHub.clearShopCache.
     */
    private class ClearShopCacheAsyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            String message = getResources().getString(R.string.deleting_please_wait);
            mDeleteCloudTracksProgressDialog = ProgressDialog.show(getActivity(), "", message, true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Thread.currentThread().setName(getClass().getSimpleName());

            try {
                Context context = SDIApplication.getApplication().getApplicationContext();

                // clear the image loader cache
                mImageLoader.clearCache(context);

                // clear the volley cache
                mRequestQueue.getCache().clear();

                // now wipe the cache tables
                final SQLiteDatabase database = mDbHelper.getWritableDatabase();
                // The false argument is passed straight through to wipeShopCacheDatabaseTables.
                mDbHelper.wipeShopCacheDatabaseTables(database, false);

                return true;
            }
            catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (mDeleteCloudTracksProgressDialog != null) {
                mDeleteCloudTracksProgressDialog.dismiss();
            }

            // success is checked for null before unboxing. On failure, a negative snackbar is
            // shown only if the view still exists.
            if (success != null && success) {
                mDatabaseHub.clearShopCache()
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Observer<Void>() {
                        @Override
                        public void onCompleted() {
                            // After the hub's cache is cleared, the shop is opened with fresh data
                            // and the settings activity is finished.
                            mRuntimeConfig.navigateToShopAndRefreshData(getActivity());
                            getActivity().finish();
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            // On error the activity stays open. The error is logged and, if Fabric
                            // is set up, reported to Crashlytics.
                            Log.e("SDIPreferenceFragment", "error in clearShopCache", throwable);

                            if(Fabric.isInitialized()) {
                                Crashlytics.logException(throwable);
                            }
                        }

                        @Override
                        public void onNext(Void args) {
                            // no-op
                        }
                    });
            }
            else {
                if (getView() != null) {
                    SDIUiTrackUtil.snackNegativeUserMessage(getActivity(), getView(), getString(R.string.unexpected_problem));
                }
            }
        }
    }

    /**
     * Removes every track and its data. It cancels locker syncing, clears the play and download
     * queues, deletes all track rows and files, recomputes artist dates, and then finishes the
     * activity.
     */
    private class DeleteCloudTracksAsyncTask extends AsyncTask<Void, Void, Void> {
        private final Context mContext;

        private DeleteCloudTracksAsyncTask(Context context) {
            super();

            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            String message = getResources().getString(R.string.deleting_please_wait);
            // This task shows its dialog with the stored context rather than getActivity().
            mDeleteCloudTracksProgressDialog = ProgressDialog.show(mContext, "", message, true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName(getClass().getSimpleName());

            // cancel the locker track sync before deleting tracks
            SDIApplication.getDataHub().cancelLockerTrackSync();

            // wait until the locker sync has stopped
            while (mModel.getLockerModel().isSyncingLockerTracks()) {
                try {
                    // The locker model is polled every 500 ms until syncing stops, so no sync can
                    // add tracks while they are being deleted. An interrupt is ignored and polling
                    // continues.
                    Thread.sleep(500);
                }
                catch (InterruptedException ex) {
                    // no-op
                }
            }

            // stop the player
            mPlayerServiceLauncher.externalClearPlayQueue();

            // stop downloads
            SDIDatabaseJobLauncher.ClearDownloadQueueIntentService.startService(mContext);

            // delete all track files and entries
            final SQLiteDatabase database = mDbHelper.getWritableDatabase();

            // get the track ids
            final Cursor tracksCursor = SDITrack.getAllTracksCursor(database, 20, false, false);
            // The arguments 20, false and false are passed to SDITrack.getAllTracksByCursor
            // unchanged. Column 0 of each row is taken as the track id.
            final List<Long> trackIds = new ArrayList<Long>(tracksCursor.getCount());

            try {
                tracksCursor.moveToFirst();
                while (!tracksCursor.isAfterLast()) {
                    trackIds.add(tracksCursor.getLong(0));

                    tracksCursor.moveToNext();
                }
            }
            finally {
                // The cursor is closed in finally, so a failure while reading still releases it.
                tracksCursor.close();
            }

            // SDIDeleteTracksJob takes a long[], so the boxed list is converted first.
            final long[] primitiveTrackIds = JSAArrayUtil.toPrimitiveLong(trackIds);

            // delete the tracks
            SDIDeleteTracksJob.executeTrackIds(mContext, database, primitiveTrackIds);

            // update the download and purchase dates of all artists
            updateDownloadStateDateAndPurchaseDateForAllArtists(database);

            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            try {
                // A dismiss failure is ignored. finish() sits in finally, so the activity closes
                // in every case.
                if (mDeleteCloudTracksProgressDialog != null) {
                    mDeleteCloudTracksProgressDialog.dismiss();
                }
            }
            catch (Exception e) {
                // ignored, the activity is finished below
            }
            finally {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event) {
        // Only the user e-mail, the custom download directory and the country code trigger a
        // refresh; other property names are ignored.
        String propertyName = event.getPropertyName();
        switch (propertyName) {
            case "user_email":
            case "custom_download_directory":
            case "country_code":
                updateView();
                break;
        }
    }

    /**
     * Debug builds only. Logs the consumer key (or an empty string when no consumer is set), the
     * partner code, the netupdate path and the package version, all tagged with
     * SDIPreferenceActivity. A failed package lookup is logged as an error and not rethrown.
     */
    private static void logDebugBuildDetails(Context context, SDIApplicationModel applicationModel) {
        final JSATuple<String, String> oauthConsumer = applicationModel.getOauthConsumer();
        JSALogUtil.v("oauth_consumer_key: " + (oauthConsumer != null ? oauthConsumer.getA() : ""), SDIPreferenceActivity.class);
        JSALogUtil.v("app_tag: " + applicationModel.getPartnerCode(), SDIPreferenceActivity.class);
        JSALogUtil.v("netupdate_partner_path: " + context.getString(R.string.netupdate_partner_path), SDIPreferenceActivity.class);

        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            JSALogUtil.v("package version name: " + packageInfo.versionName, SDIPreferenceActivity.class);
            JSALogUtil.v("package version code: " + Integer.toString(packageInfo.versionCode), SDIPreferenceActivity.class);
        }
        catch (Exception e) {
            JSALogUtil.e("error retrieving package information", SDIPreferenceActivity.class);
        }
    }

    /**
     * Returns the folder title. When the folder is not mounted or not writable, the title becomes
     * "title - " followed by the localized removed string.
     */
    private static String getStorageFolderStateDescription(Context context, SDIStorageFolderState<SDIStorageFolder> folderState) {
        final String title = SDISelectDownloadDirectoryDialogActivity.getStorageFolderStateTitle(context, folderState);
        return folderState.isMounted() && folderState.isWritable() ? title : title + " - " + context.getString(R.string.removed);
    }
}
