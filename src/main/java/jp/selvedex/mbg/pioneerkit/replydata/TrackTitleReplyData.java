/*
 * Carries one track's title; the 3 passed to the base constructor is encodeByType's case for
 * encodeTrackTitle.
 */
package jp.selvedex.mbg.pioneerkit.replydata;

public class TrackTitleReplyData extends TrackInfoReplyDataBase {
	private String trackTitle;
	public TrackTitleReplyData(long trackId) {
		super(3, trackId);
	}
	
	public String getTrackTitle() {
		return trackTitle;
	}
	public void setTrackTitle(String trackTitle) {
		this.trackTitle = trackTitle;
	}

}
