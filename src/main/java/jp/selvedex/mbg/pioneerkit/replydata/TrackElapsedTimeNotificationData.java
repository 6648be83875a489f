/*
 * Carries one track's elapsed time; 6 is encodeByType's case for encodeElapsedTime, which writes
 * only its low 16 bits.
 */
package jp.selvedex.mbg.pioneerkit.replydata;

public class TrackElapsedTimeNotificationData extends TrackInfoReplyDataBase {
	private int elapsedTime;
	public TrackElapsedTimeNotificationData(long trackId) {
		super(6, trackId);
	}

	public int getElapsedTime() {
		return elapsedTime;
	}

	public void setElapsedTime(int elapsedTime) {
		this.elapsedTime = elapsedTime;
	}
}
