/*
 * Passes results from callbacks to listener interfaces. Most nested adapters implement the
 * one-method callback `a.c<T>`. When a result arrives, they read an int through `h().d()` and a
 * payload through `a()`, then call their listener with the int first. An adapter holds at most one
 * listener field, and that field must be set before the callback runs, or the call throws a
 * NullPointerException. Score submission wraps its payload in a new `SubmitScoreResult`. Sign-out
 * drops the result. Two callbacks discard their input. The reliable-message adapter passes three
 * plain values through unchanged.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.games.achievement.OnAchievementUpdatedListener;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;
import com.google.android.gms.games.leaderboard.OnLeaderboardMetadataLoadedListener;
import com.google.android.gms.games.leaderboard.OnLeaderboardScoresLoadedListener;
import com.google.android.gms.games.leaderboard.OnPlayerLeaderboardScoreLoadedListener;
import com.google.android.gms.games.leaderboard.OnScoreSubmittedListener;
import com.google.android.gms.games.leaderboard.SubmitScoreResult;
import com.google.android.gms.games.leaderboard.h;
import com.google.android.gms.games.multiplayer.OnInvitationsLoadedListener;
import com.google.android.gms.games.multiplayer.realtime.RealTimeReliableMessageSentListener;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchCanceledListener;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchInitiatedListener;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchLeftListener;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchLoadedListener;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdatedListener;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchesLoadedListener;

/**
 * Client type that implements GooglePlayServicesClient; its members here are the nested Builder and
 * the result adapters of its calls.
 */
public final class GamesClient implements GooglePlayServicesClient {

	public static final class Builder {
	}

	static class PlayersLoadedAdapter implements com.google.android.gms.common.api.a.c<f.a> {

		/**
		 * Package-private with no constructor that sets it, so whoever creates the adapter must
		 * assign it before `a` is called.
		 */
		OnPlayersLoadedListener listener;

		@Override
		public void a(f.a result) {
			// Both values go straight through, unchecked. For example, a result whose `h().d()`
			// yields 0 reaches the listener as `a(0, payload)`, even if the payload is empty.
			listener.a(result.h().d(), result.a());
		}

	}

	static class LeaderboardScoresLoadedAdapter implements com.google.android.gms.common.api.a.c<h.c> {

		OnLeaderboardScoresLoadedListener listener;

		@Override
		public void a(h.c result) {
			int statusCode = result.h().d();
			// Unlike the other adapters, this one forwards a second payload taken from `b()`,
			// after the one from `a()`, so the listener gets three arguments.
			listener.a(statusCode, result.a(), result.b());
		}

	}

	static class ScoreSubmittedAdapter implements com.google.android.gms.common.api.a.c<h.d> {

		OnScoreSubmittedListener listener;

		@Override
		public void a(h.d response) {
			int statusCode = response.h().d();
			// The holder is two calls deep, `response.a().a()`, not the direct `a()` payload the
			// other adapters pass on.
			DataHolder holder = response.a().a();
			// A new `SubmitScoreResult` is built on every callback, so the listener never gets the
			// raw holder.
			SubmitScoreResult result = new SubmitScoreResult(holder);
			listener.a(statusCode, result);
		}

	}

	static class AchievementsLoadedAdapter implements com.google.android.gms.common.api.a.c<com.google.android.gms.games.achievement.b.a> {

		OnAchievementsLoadedListener listener;

		@Override
		public void a(com.google.android.gms.games.achievement.b.a result) {
			int statusCode = result.h().d();
			listener.a(statusCode, result.a());
		}

	}

	static class AchievementUpdatedAdapter implements com.google.android.gms.common.api.a.c<com.google.android.gms.games.achievement.b.b_2> {

		OnAchievementUpdatedListener listener;

		@Override
		public void a(com.google.android.gms.games.achievement.b.b_2 result) {
			int statusCode = result.h().d();
			listener.a(statusCode, result.a());
		}

	}

	static class GamesLoadedAdapter implements com.google.android.gms.common.api.a.c<c.a> {

		OnGamesLoadedListener listener;

		@Override
		public void a(c.a result) {
			listener.a(result.h().d(), result.a());
		}

	}

	/**
	 * Empty body: the Status is accepted and dropped, so a call given this callback reports
	 * nothing back.
	 */
	static class IgnoredStatusCallback implements com.google.android.gms.common.api.a.c<Status> {

		@Override
		public void a(Status status) {
		}

	}

	static class SignOutCompleteAdapter implements com.google.android.gms.common.api.a.c<Status> {

		OnSignOutCompleteListener listener;

		@Override
		public void a(Status status) {
			// The status is never read, so the listener is called the same way whether sign-out
			// succeeded or failed.
			listener.a();
		}
	}

	static class TurnBasedMatchInitiatedAdapter
			implements com.google.android.gms.common.api.a.c<com.google.android.gms.games.multiplayer.turnbased.b.b_2> {

		OnTurnBasedMatchInitiatedListener listener;

		@Override
		public void a(com.google.android.gms.games.multiplayer.turnbased.b.b_2 result) {
			int statusCode = result.h().d();
			listener.a(statusCode, result.a());
		}

	}

	static class TurnBasedMatchUpdatedAdapter
			implements com.google.android.gms.common.api.a.c<com.google.android.gms.games.multiplayer.turnbased.b.f> {

		OnTurnBasedMatchUpdatedListener listener;

		@Override
		public void a(com.google.android.gms.games.multiplayer.turnbased.b.f result) {
			int statusCode = result.h().d();
			// The listener method is `b_` rather than `a`, but the argument order (int, then
			// payload) matches the other adapters.
			listener.b_(statusCode, result.a());
		}

	}

	static class TurnBasedMatchLeftAdapter
			implements com.google.android.gms.common.api.a.c<com.google.android.gms.games.multiplayer.turnbased.b.c> {

		OnTurnBasedMatchLeftListener listener;

		@Override
		public void a(com.google.android.gms.games.multiplayer.turnbased.b.c result) {
			int statusCode = result.h().d();
			// Calls the listener's `a_` method with the int from `h().d()` and the payload from
			// `a()`.
			listener.a_(statusCode, result.a());
		}

	}

	static class TurnBasedMatchCanceledAdapter
			implements com.google.android.gms.common.api.a.c<com.google.android.gms.games.multiplayer.turnbased.b.a> {

		OnTurnBasedMatchCanceledListener listener;

		@Override
		public void a(com.google.android.gms.games.multiplayer.turnbased.b.a result) {
			int statusCode = result.h().d();
			listener.a(statusCode, result.a());
		}

	}

	/**
	 * Takes the same result type as `TurnBasedMatchCanceledAdapter` but ignores it, so a cancel
	 * result routed here reaches no listener.
	 */
	static class IgnoredCancelResultCallback
			implements com.google.android.gms.common.api.a.c<com.google.android.gms.games.multiplayer.turnbased.b.a> {

		@Override
		public void a(com.google.android.gms.games.multiplayer.turnbased.b.a result) {
		}

	}

	/**
	 * Implements a different interface whose method receives plain values, so nothing is unpacked
	 * through `h().d()`.
	 */
	static class RealTimeReliableMessageSentAdapter implements com.google.android.gms.games.multiplayer.realtime.a.a_2 {

		RealTimeReliableMessageSentListener listener;

		@Override
		public void a(int statusCode, int tokenId, String recipientId) {
			// The three values are relayed unchanged and in the same order they arrived.
			listener.a(statusCode, tokenId, recipientId);
		}

	}

	static class InvitationsLoadedAdapter implements com.google.android.gms.common.api.a.c<com.google.android.gms.games.multiplayer.c.a> {

		OnInvitationsLoadedListener listener;

		@Override
		public void a(com.google.android.gms.games.multiplayer.c.a result) {
			int statusCode = result.h().d();
			// The int from `h().d()` comes first, then the payload from `a()`, the same order as
			// the other single-payload adapters.
			listener.a(statusCode, result.a());
		}

	}

	static class TurnBasedMatchesLoadedAdapter
			implements com.google.android.gms.common.api.a.c<com.google.android.gms.games.multiplayer.turnbased.b.e> {

		OnTurnBasedMatchesLoadedListener listener;

		@Override
		public void a(com.google.android.gms.games.multiplayer.turnbased.b.e result) {
			int statusCode = result.h().d();
			listener.a(statusCode, result.a());
		}

	}

	static class TurnBasedMatchLoadedAdapter
			implements com.google.android.gms.common.api.a.c<com.google.android.gms.games.multiplayer.turnbased.b.d> {

		OnTurnBasedMatchLoadedListener listener;

		@Override
		public void a(com.google.android.gms.games.multiplayer.turnbased.b.d result) {
			int statusCode = result.h().d();
			listener.a(statusCode, result.a());
		}

	}

	static class LeaderboardMetadataLoadedAdapter implements com.google.android.gms.common.api.a.c<h.a> {

		OnLeaderboardMetadataLoadedListener listener;

		@Override
		public void a(h.a result) {
			int statusCode = result.h().d();
			// Forwards the int from `h().d()` and the single payload from `a()`, with no
			// conversion.
			listener.a(statusCode, result.a());
		}

	}

	static class PlayerLeaderboardScoreLoadedAdapter implements com.google.android.gms.common.api.a.c<h.b> {

		OnPlayerLeaderboardScoreLoadedListener listener;

		@Override
		public void a(h.b result) {
			int statusCode = result.h().d();
			// Same two-value forwarding as above: the int from `h().d()`, then the payload from
			// `a()`, with no checks on either.
			listener.a(statusCode, result.a());
		}

	}

}
