/*
 * Holds one driver decision: the queue index to select, the position to start from and a player
 * action code, and renders all three for log messages.
 */
package uk.co.braratra.playback.driver;

import uk.co.braratra.playback.SDMusicPlaybackDriver;

public class SDBasicPlaybackAction implements SDMusicPlaybackDriver.PlaybackAction {
	
	private final int mSelectedIndex;
	private long mPlaybackPosition;
	private final int mPlayerAction;
	
	public SDBasicPlaybackAction(int selectedIndex, long playbackPosition, int action) {
		mSelectedIndex = selectedIndex;
		mPlaybackPosition = playbackPosition;
		mPlayerAction = action;
	}
	
	@Override
	public int getSelectedIndex() {
		return mSelectedIndex;
	}
	
	@Override
	public long getPlaybackPosition() {
		return mPlaybackPosition;
	}
	
	@Override
	public int getPlayerAction() {
		return mPlayerAction;
	}
	
	@Override
	public String toString() {
		String action;
		// Only 0 and 1 are named; every other code, including negatives or values above 2, prints
		// as play.
		if(mPlayerAction == 0) {
			action = "do not prepare";
		} else if(mPlayerAction == 1) {
			action = "prepare";
		} else {
			action = "play";
		}
		return "selected index: " + mSelectedIndex + ", playback position: " + mPlaybackPosition + ", " + action;
	}
	
}
