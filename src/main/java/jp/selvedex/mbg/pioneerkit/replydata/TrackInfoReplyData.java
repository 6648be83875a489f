/*
 * A track info reply that adds a track type and a genre index to the base type and track id; both
 * stay 0 until set.
 */
package jp.selvedex.mbg.pioneerkit.replydata;

public class TrackInfoReplyData extends TrackInfoReplyDataBase {
	private int trackType;
	private int genreIndex;
	public TrackInfoReplyData(long trackId) {
		// 2 matches the encodeByType case that calls encodeInfo.
		super(2, trackId);
	}

	public int getTrackType() {
		return trackType;
	}
	public void setTrackType(int trackType) {
		this.trackType = trackType;
	}

	public int getGenreIndex() {
		return genreIndex;
	}
	public void setGenreIndex(int genreIndex) {
		this.genreIndex = genreIndex;
	}
}
