package uk.co.braratra.commons.eo.server.playlist;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.security.SignatureException;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import nz.co.braranex.android.job.JDHDaggerBackgroundJob;
import nz.co.meldavia.android.runnable.JSAShowDebugToastRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;

import uk.co.braratra.commons.module.core.SCMServerEndpoints;
import uk.co.braratra.commons.util.SCMServerUtil;

/**
 * Job for getting a page of the calling user's own playlists from the server.
 */
public final class SCMGetUserPlaylistsJob extends JDHDaggerBackgroundJob<SCMGetPlaylistsJob.Result>
{
	/* extras */
	private static final String EXTRA_SERVER_ACCESS_TOKEN = "extra_server_access_token";
	/**
	 * Uses the same key strings as SCMGetPlaylistsJob, but the bundles are read only by their own
	 * job.
	 */
	private static final String EXTRA_PAGE = "extra_page";
	private static final String EXTRA_PAGE_SIZE = "extra_page_size";

	/* page sizes */
	public static final int DEFAULT_PAGE_SIZE = 20;
	/**
	 * Matches SCMGetPlaylistsJob.MAX_PAGE_SIZE. The delegated execute checks against that class's
	 * value, so the two limits must stay equal.
	 */
	public static final int MAX_PAGE_SIZE = 500;

	@Inject SCMServerEndpoints           mServerEndpoints;
	@Inject RequestQueue                 mRequestQueue;
	@Inject ObjectMapper                 mObjectMapper;
	@Inject SCMServerUtil.OauthConsumer  mOauthConsumer;

	/**
	 * Build bundle to run this job.
	 *
	 * @param serverAccessToken access token of user to access own playlists.
	 * @param page the page of playlists to retrieve.
	 *
	 * @return bundle suitable for running this job.
	 */
	public static Bundle buildBundle(
			SCMServerUtil.ServerAccessToken serverAccessToken,
			int page)
	{
		return buildBundle(serverAccessToken, page, DEFAULT_PAGE_SIZE);
	}

	/**
	 * Build bundle to run this job.
	 *
	 * @param serverAccessToken access token of user to access own playlists.
	 * @param page the page of playlists to retrieve.
	 * @param pageSize the size of the pages to retrieve.
	 *
	 * @return bundle suitable for running this job.
	 */
	public static Bundle buildBundle(
			SCMServerUtil.ServerAccessToken serverAccessToken,
			int page,
			int pageSize)
	{
		// A token is required here, since the user id is always passed as null and the delegate
		// needs one of the two.
		if (serverAccessToken == null)
		{
			throw new NullPointerException("token cannot be null");
		}

		if (page < 1)
		{
			throw new IllegalArgumentException("page is one-indexed, invalid page: " + page);
		}

		if (pageSize < 1)
		{
			throw new IllegalArgumentException("page size invalid: " + pageSize);
		}

		if (pageSize > MAX_PAGE_SIZE)
		{
			throw new IllegalArgumentException("page size: " + pageSize + " exceeds maximum: " + MAX_PAGE_SIZE);
		}

		final Bundle bundle = new Bundle();
		bundle.putParcelable(EXTRA_SERVER_ACCESS_TOKEN, serverAccessToken);
		bundle.putInt(EXTRA_PAGE, page);
		bundle.putInt(EXTRA_PAGE_SIZE, pageSize);
		return bundle;
	}

	public SCMGetUserPlaylistsJob(final Context context)
	{
		super(context);
	}

	@Override
	public SCMGetPlaylistsJob.Result execute(
			final Bundle bundle,
			final JSAStoppableProcess process) throws Exception
	{
		if(bundle == null)
		{
			throw new NullPointerException("bundle cannot be null");
		}

		final SCMServerUtil.ServerAccessToken serverAccessToken = bundle.getParcelable(EXTRA_SERVER_ACCESS_TOKEN);
		// Falls back to page 1 when missing. A missing page size reads as 0 and is rejected by the
		// delegate.
		final int page = bundle.getInt(EXTRA_PAGE, 1);
		final int pageSize = bundle.getInt(EXTRA_PAGE_SIZE);
		// Passing a null user id selects the token owner's own playlists URL and signs the request
		// with the token secret.
		return SCMGetPlaylistsJob.execute(getContext(), mServerEndpoints, mRequestQueue, mObjectMapper, mOauthConsumer, serverAccessToken, null, page, pageSize);
	}

	public static SCMGetPlaylistsJob.Result execute(
			final Context context,
			final SCMServerEndpoints endpoints,
			final RequestQueue requestQueue,
			final ObjectMapper objectMapper,
			final SCMServerUtil.OauthConsumer oauthConsumer,
			final SCMServerUtil.ServerAccessToken serverAccessToken,
			final int page,
			final int pageSize)
			throws InterruptedException, ExecutionException, IOException, SignatureException
	{
		// Same delegation as the instance execute, for callers that already hold the dependencies.
		return SCMGetPlaylistsJob.execute(context, endpoints, requestQueue, objectMapper, oauthConsumer, serverAccessToken, null, page, pageSize);
	}

	@Override
	public SCMGetPlaylistsJob.Result handleException(
			final Bundle bundle,
			final Exception exception,
			final JSAStoppableProcess process)
	{
		// show toast if in debug mode
		JSAShowDebugToastRunnable.show(getContext(), "problem retrieving user playlists", Toast.LENGTH_LONG);

		// Uses the shared failure code so callers handle both playlist jobs the same way.
		return new SCMGetPlaylistsJob.Result(SCMGetPlaylistsJob.ResultCode.FAILURE_UNKNOWN);
	}
}
