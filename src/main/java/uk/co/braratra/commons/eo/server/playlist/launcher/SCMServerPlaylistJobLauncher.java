/*
 * Gives callers one synchronous-looking entry point for each playlist server operation. Most
 * methods pass their arguments, with the injected endpoints, Volley request queue, Jackson mapper,
 * Simple XML serializer and OAuth consumer, to the static execute of one job class and return that
 * job's Result. The exceptions are updatePlaylist and updatePlaylistTracksMinimal, which build a
 * job from the context and call execute on it. All fields are filled by the injection in the
 * constructor, so no method may be used before construction finishes.
 */
package uk.co.braratra.commons.eo.server.playlist.launcher;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SignatureException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;
import javax.inject.Provider;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.background.JSABackgroundJobLauncher;
import nz.co.meldavia.android.service.JSAStoppableProcess;

import org.simpleframework.xml.Serializer;

import uk.co.braratra.commons.eo.server.playlist.SCMAddPlaylistJob;
import uk.co.braratra.commons.eo.server.playlist.SCMAddPlaylistTracksJob;
import uk.co.braratra.commons.eo.server.playlist.SCMDeletePlaylistJob;
import uk.co.braratra.commons.eo.server.playlist.SCMDeletePlaylistTrackJob;
import uk.co.braratra.commons.eo.server.playlist.SCMGetPlaylistJob;
import uk.co.braratra.commons.eo.server.playlist.SCMGetPlaylistsJob;
import uk.co.braratra.commons.eo.server.playlist.SCMGetUserPlaylistsJob;
import uk.co.braratra.commons.eo.server.playlist.SCMMovePlaylistTrackJob;
import uk.co.braratra.commons.eo.server.playlist.SCMUpdatePlaylistDetailsJob;
import uk.co.braratra.commons.eo.server.playlist.SCMUpdatePlaylistJob;
import uk.co.braratra.commons.eo.server.playlist.SCMUpdatePlaylistTracksMinimalJob;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylist;
import uk.co.braratra.commons.model.object.playlist.SCMPlaylistTrack;
import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.util.SCMServerUtil;

//##############################################################################

public class SCMServerPlaylistJobLauncher
	extends JSABackgroundJobLauncher
{
	/**
	 * A Provider rather than a value: each call below resolves the endpoints through get() when
	 * the job is launched, not once when the launcher is built.
	 */
	@Inject Provider<SCMServerEndpoints> mServerEndpoints;
	@Inject RequestQueue mRequestQueue;
	@Inject ObjectMapper mObjectMapper;
	/**
	 * Only the jobs that take an XML serializer receive this: both deletes, getPlaylist, both
	 * moves and updatePlaylistDetails.
	 */
	@Inject Serializer mSerializer;
	/**
	 * Resolved with get() on every call, like mServerEndpoints, so each job receives whatever
	 * consumer the graph supplies at that moment.
	 */
	@Inject Provider<SCMServerUtil.OauthConsumer> mOauthConsumer;

	public SCMServerPlaylistJobLauncher(Context context)
	{
		super(context);
		// Runs after super(context), so the superclass is already set up; until this line returns,
		// every injected field is still null.
		JDHInjectUtil.inject(context, this);
	}

	//##########################################################################

	//--------------------------------------------------------------------------

	public SCMAddPlaylistJob.Result addPlaylist(SCMServerUtil.ServerAccessToken lockerAccessToken, SCMPlaylist playlist)
		throws InterruptedException, ExecutionException, JsonProcessingException, SignatureException, UnsupportedEncodingException
	{
		// Creating a playlist sends the playlist through the Jackson mapper; no XML serializer is
		// passed.
		return SCMAddPlaylistJob.execute(getContext(), mServerEndpoints.get(), mRequestQueue, mObjectMapper, mOauthConsumer.get(), lockerAccessToken, playlist);
	}

	//--------------------------------------------------------------------------

	public SCMAddPlaylistTracksJob.Result addPlaylistTracks(SCMServerUtil.ServerAccessToken lockerAccessToken, String playlistId, List<? extends SCMPlaylistTrack> tracks)
		throws InterruptedException, ExecutionException, JsonProcessingException, SignatureException, UnsupportedEncodingException
	{
		return SCMAddPlaylistTracksJob.execute(getContext(), mServerEndpoints.get(), mRequestQueue, mObjectMapper, mOauthConsumer.get(), lockerAccessToken, playlistId, tracks);
	}

	//--------------------------------------------------------------------------

	public SCMDeletePlaylistJob.Result deletePlaylist(SCMServerUtil.ServerAccessToken lockerAccessToken, String playlistId)
		throws InterruptedException, ExecutionException, SignatureException, UnsupportedEncodingException
	{
		// The delete jobs take the serializer but no ObjectMapper, and in this argument order the
		// consumer comes before the serializer, unlike getPlaylist.
		return SCMDeletePlaylistJob.execute(getContext(), mServerEndpoints.get(), mRequestQueue, mOauthConsumer.get(), mSerializer, lockerAccessToken, playlistId);
	}

	//--------------------------------------------------------------------------

	public SCMDeletePlaylistTrackJob.Result deletePlaylistTrack(SCMServerUtil.ServerAccessToken lockerAccessToken, String playlistId, String trackId)
		throws InterruptedException, ExecutionException, SignatureException, UnsupportedEncodingException
	{
		return SCMDeletePlaylistTrackJob.execute(getContext(), mServerEndpoints.get(), mRequestQueue, mOauthConsumer.get(), mSerializer, lockerAccessToken, playlistId, trackId);
	}

	//--------------------------------------------------------------------------

	public SCMGetPlaylistsJob.Result getPlaylists(SCMServerUtil.ServerAccessToken lockerAccessToken, Long updatedSince, int page, int pageSize)
		throws InterruptedException, ExecutionException, IOException, SignatureException
	{
		// updatedSince is a boxed Long, so a null is passed straight to the job; page and pageSize
		// go through unchanged, with no range check here.
		return SCMGetPlaylistsJob.execute(getContext(), mServerEndpoints.get(), mRequestQueue, mObjectMapper, mOauthConsumer.get(), lockerAccessToken, updatedSince, page, pageSize);
	}

	//--------------------------------------------------------------------------

	public SCMGetPlaylistJob.Result getPlaylist(SCMServerUtil.ServerAccessToken token, String playlistId)
		throws InterruptedException, ExecutionException, SignatureException, IOException
	{
		// The token is named token here rather than lockerAccessToken, but it plays the same role
		// as in the other calls.
		return SCMGetPlaylistJob.execute(getContext(), mServerEndpoints.get(), mRequestQueue, mObjectMapper, mSerializer, mOauthConsumer.get(), token, playlistId);
	}

	//--------------------------------------------------------------------------

	public SCMGetPlaylistsJob.Result getUserPlaylists(SCMServerUtil.ServerAccessToken lockerAccessToken, int page, int pageSize)
		throws InterruptedException, ExecutionException, SignatureException, IOException
	{
		// This runs SCMGetUserPlaylistsJob, yet the return type is SCMGetPlaylistsJob.Result. What
		// that job returns must therefore be assignable to this type, and callers treat both
		// listings alike.
		return SCMGetUserPlaylistsJob.execute(getContext(), mServerEndpoints.get(), mRequestQueue, mObjectMapper, mOauthConsumer.get(), lockerAccessToken, page, pageSize);
	}

	//--------------------------------------------------------------------------

	public SCMMovePlaylistTrackJob.Result movePlaylistTrack(SCMServerUtil.ServerAccessToken token, SCMPlaylist playlist, int fromPosition, int toPosition)
		throws InterruptedException, ExecutionException, JsonProcessingException, SignatureException, UnsupportedEncodingException
	{
		// This overload identifies the move by two positions within a playlist object; the next
		// one uses a track id and a target track id instead.
		return SCMMovePlaylistTrackJob.execute(getContext(), mServerEndpoints.get(), mRequestQueue, mObjectMapper, mSerializer, mOauthConsumer.get(), token, playlist, fromPosition, toPosition);
	}

	//--------------------------------------------------------------------------

	public SCMMovePlaylistTrackJob.Result movePlaylistTrack(SCMServerUtil.ServerAccessToken token, String playlistId, String playlistTrackId, String targetTrackId)
		throws InterruptedException, ExecutionException, JsonProcessingException, SignatureException, UnsupportedEncodingException
	{
		return SCMMovePlaylistTrackJob.execute(getContext(), mServerEndpoints.get(), mRequestQueue, mObjectMapper, mSerializer, mOauthConsumer.get(), token, playlistId, playlistTrackId, targetTrackId);
	}

	//--------------------------------------------------------------------------

	public SCMUpdatePlaylistDetailsJob.Result updatePlaylistDetails(SCMServerUtil.ServerAccessToken token, SCMPlaylist playlist)
		throws InterruptedException, ExecutionException, IOException, SignatureException
	{
		return SCMUpdatePlaylistDetailsJob.execute(getContext(), mServerEndpoints.get(), mRequestQueue, mObjectMapper, mSerializer, mOauthConsumer.get(), token, playlist);
	}

	//--------------------------------------------------------------------------

	public SCMUpdatePlaylistJob.Result updatePlaylist(SCMServerUtil.ServerAccessToken token, SCMPlaylist<?> playlist)
		throws InterruptedException, ExecutionException, JsonProcessingException, SignatureException, UnsupportedEncodingException
	{
		// None of the injected fields are used here: the job is built from the context alone and
		// receives only the token and the playlist.
		return new SCMUpdatePlaylistJob(getContext())
			.execute(token, playlist);
	}

	//--------------------------------------------------------------------------

	public SCMUpdatePlaylistTracksMinimalJob.Result updatePlaylistTracksMinimal(SCMServerUtil.ServerAccessToken token, SCMPlaylist<?> playlist, JSAStoppableProcess stoppableProcess)
		throws InterruptedException, ExecutionException, SignatureException, IOException
	{
		// Without a chunkSize argument, chunking is left to the job's own execute overload. The
		// stoppableProcess is handed on so the work can be stopped through it.
		return new SCMUpdatePlaylistTracksMinimalJob(getContext())
			.execute(token, playlist, stoppableProcess);
	}

	//--------------------------------------------------------------------------

	public SCMUpdatePlaylistTracksMinimalJob.Result updatePlaylistTracksMinimal(SCMServerUtil.ServerAccessToken token, SCMPlaylist<?> playlist, int chunkSize, JSAStoppableProcess stoppableProcess)
		throws InterruptedException, ExecutionException, SignatureException, IOException
	{
		// The same job with a caller-chosen chunkSize, passed through without validation.
		return new SCMUpdatePlaylistTracksMinimalJob(getContext())
			.execute(token, playlist, chunkSize, stoppableProcess);
	}
}

//##############################################################################
