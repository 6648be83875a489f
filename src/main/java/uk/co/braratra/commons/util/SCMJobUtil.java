/*
 * Starts background jobs through one JSABackgroundJobIntentService subclass per job class. Each
 * nested service passes its job class to the superclass constructor. Its static startService
 * methods build the argument Bundle with that job's own buildBundle and pass the Bundle and the
 * service class to the shared JSABackgroundJobIntentService.startService. The overloads in a
 * service differ only in which arguments they forward to buildBundle, so the job decides how
 * missing values such as a page size are handled.
 */
package uk.co.braratra.commons.util;

import android.content.Context;

import nz.co.meldavia.android.background.JSABackgroundJobIntentService;

import uk.co.braratra.commons.eo.server.login.SCMGetUserIdJob;
import uk.co.braratra.commons.eo.server.login.SCMLoginUserJob;
import uk.co.braratra.commons.eo.server.playlist.SCMAddPlaylistJob;
import uk.co.braratra.commons.eo.server.playlist.SCMDeletePlaylistJob;
import uk.co.braratra.commons.eo.server.playlist.SCMGetPlaylistJob;
import uk.co.braratra.commons.eo.server.playlist.SCMGetPlaylistsJob;
import uk.co.braratra.commons.eo.server.playlist.SCMGetUserPlaylistsJob;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;

public class SCMJobUtil {

	// ============================================================================================================
	// IntentServices

    public static class GetUserIdIntentService extends JSABackgroundJobIntentService {
        /**
         * The job class given here must be the one whose buildBundle packs the arguments in
         * startService, so the job receives a Bundle it can read.
         */
        public GetUserIdIntentService() { super(SCMGetUserIdJob.class); }
        /**
         * Arguments are packed only by the job's buildBundle, so this method never touches Bundle
         * keys itself.
         */
        public static void startService(Context context, SCMServerUtil.ServerAccessToken serverAccessToken, String username) {
            JSABackgroundJobIntentService.startService(context, GetUserIdIntentService.class, SCMGetUserIdJob.buildBundle(serverAccessToken, username));
        }
    }

    public static class LoginUserIntentService extends JSABackgroundJobIntentService {
        public LoginUserIntentService() { super(SCMLoginUserJob.class); }
        /**
         * Username, password and config go straight into SCMLoginUserJob.buildBundle without any
         * checks here.
         */
        public static void startService(Context context, String username, String password, SCMLoginUserJob.LoginConfig config) {
            JSABackgroundJobIntentService.startService(context, LoginUserIntentService.class, SCMLoginUserJob.buildBundle(username, password, config));
        }
    }

    public static class AddPlaylistIntentService extends JSABackgroundJobIntentService {
        public AddPlaylistIntentService() { super(SCMAddPlaylistJob.class); }
        /**
         * The whole playlist object, together with the token, is handed to the job's buildBundle.
         */
        public static void startService(Context context, SCMServerUtil.ServerAccessToken token, SCMPlaylist playlist) {
            JSABackgroundJobIntentService.startService(context, AddPlaylistIntentService.class, SCMAddPlaylistJob.buildBundle(token, playlist));
        }
    }

    public static class DeletePlaylistIntentService extends JSABackgroundJobIntentService {
        public DeletePlaylistIntentService() { super(SCMDeletePlaylistJob.class); }
        /**
         * The playlist to delete is identified only by its guid string.
         */
        public static void startService(Context context, SCMServerUtil.ServerAccessToken token, String playlistGuid) {
            JSABackgroundJobIntentService.startService(context, DeletePlaylistIntentService.class, SCMDeletePlaylistJob.buildBundle(token, playlistGuid));
        }
    }

    public static class GetPlaylistsIntentService extends JSABackgroundJobIntentService {
        public GetPlaylistsIntentService() { super(SCMGetPlaylistsJob.class); }
        /**
         * Takes no access token and no page size, so whatever buildBundle(userId, pageNumber)
         * stores decides both.
         */
        public static void startService(Context context, long userId, int pageNumber) {
            JSABackgroundJobIntentService.startService(context, GetPlaylistsIntentService.class, SCMGetPlaylistsJob.buildBundle(userId, pageNumber));
        }
        /**
         * Same as the overload above but passes an explicit page size.
         */
        public static void startService(Context context, long userId, int pageNumber, int pageSize) {
            JSABackgroundJobIntentService.startService(context, GetPlaylistsIntentService.class, SCMGetPlaylistsJob.buildBundle(userId, pageNumber, pageSize));
        }
        /**
         * userId is a boxed Long here, unlike the primitive long in the other overloads, so a null
         * can reach buildBundle.
         */
        public static void startService(Context context, SCMServerUtil.ServerAccessToken serverAccessToken, Long userId, int pageNumber, int pageSize) {
            JSABackgroundJobIntentService.startService(context, GetPlaylistsIntentService.class, SCMGetPlaylistsJob.buildBundle(serverAccessToken, userId, pageNumber, pageSize));
        }
    }

    public static class GetUserPlaylistsIntentService extends JSABackgroundJobIntentService {
        public GetUserPlaylistsIntentService() { super(SCMGetUserPlaylistsJob.class); }
        /**
         * The token selects the user here, so no user id is passed; the page size is left to
         * buildBundle.
         */
        public static void startService(Context context, SCMServerUtil.ServerAccessToken serverAccessToken, int pageNumber) {
            JSABackgroundJobIntentService.startService(context, GetUserPlaylistsIntentService.class, SCMGetUserPlaylistsJob.buildBundle(serverAccessToken, pageNumber));
        }
        public static void startService(Context context, SCMServerUtil.ServerAccessToken serverAccessToken, int pageNumber, int pageSize) {
            JSABackgroundJobIntentService.startService(context, GetUserPlaylistsIntentService.class, SCMGetUserPlaylistsJob.buildBundle(serverAccessToken, pageNumber, pageSize));
        }
    }

    public static class GetPlaylistIntentService extends JSABackgroundJobIntentService {
        public GetPlaylistIntentService() { super(SCMGetPlaylistJob.class); }
        @SuppressWarnings("unused")
        public static void startService(Context context, String playlistGuid) {
            // Passes null as the token, so the Bundle carries only the playlist guid.
            JSABackgroundJobIntentService.startService(context, GetPlaylistIntentService.class, SCMGetPlaylistJob.buildBundle(null, playlistGuid));
        }
        public static void startService(Context context, SCMServerUtil.ServerAccessToken serverAccessToken, String playlistGuid) {
            JSABackgroundJobIntentService.startService(context, GetPlaylistIntentService.class, SCMGetPlaylistJob.buildBundle(serverAccessToken, playlistGuid));
        }
    }
}
