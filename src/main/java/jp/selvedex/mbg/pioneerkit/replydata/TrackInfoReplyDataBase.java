/*
 * Holds a reply type code and a track id, set once by the constructor and only readable
 * afterwards.
 */
package jp.selvedex.mbg.pioneerkit.replydata;

public class TrackInfoReplyDataBase {
	private int type;
	private long trackId;

	public TrackInfoReplyDataBase(int type, long trackId) {
		this.type = type;
		this.trackId = trackId;
	}

	public int getType() {
		return type;
	}

	public long getTrackId() {
		return trackId;
	}
}
