/*
 * Exposes two streaming settings stored as shared preferences, each written together with its own
 * event name from the constants above.
 */
package uk.co.braratra.android.library.model;

import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.model.JSAModelProxy;

public class SDIStreamModel extends JSAModelProxy {

    private static final long serialVersionUID = -1513201629949303799L;

    public static final String PREVIEW_TRACK_STREAM_PROGRESS = "preview_track_stream_progress";
    public static final String SERVER_TRACK_STREAM_PROGRESS = "server_track_stream_progress";

    /**
     * Whether or not to stream over a mobile network
     */
    public static final String STREAM_OVER_MOBILE_NETWORK = "stream_over_mobile_network";

    /**
     * Whether or not to cache streamed music
     */
    public static final String CACHED_STREAMED_MUSIC = "cache_streamed_music";

    public SDIStreamModel(final JSAModel jsaModel) {
        super(jsaModel);
    }

    public void onUserLogout() {

    }


    /**
     * The stored preference is inverted (wifi only), so its default of false means streaming over
     * a mobile network is enabled until the user turns it off.
     */
    public boolean isStreamOverMobileNetworkEnabled() {
        return !getCachedBooleanSharedPreference("stream_over_wifi_only_pref", false);
    }

    public void setStreamOverMobileNetworkEnabled(final boolean streamOverMobileNetworkEnabled) {
        // Stores the negated value so the inverted preference stays consistent with the getter.
        setSharedPreference("stream_over_wifi_only_pref", !streamOverMobileNetworkEnabled, STREAM_OVER_MOBILE_NETWORK);
    }

    public boolean isCacheStreamedMusic() {
        // Defaults to caching when the preference has never been set.
        return getCachedBooleanSharedPreference("cache_streamed_music_pref", true);
    }

    public void setCacheStreamedMusic(final boolean isEnabled) {
        setSharedPreference("cache_streamed_music_pref", isEnabled, CACHED_STREAMED_MUSIC);
    }

}
