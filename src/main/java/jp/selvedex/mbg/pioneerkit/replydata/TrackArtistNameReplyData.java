/*
 * Carries one track's artist name; the 4 passed to the base constructor is encodeByType's case for
 * encodeArtistName.
 */
package jp.selvedex.mbg.pioneerkit.replydata;

public class TrackArtistNameReplyData extends TrackInfoReplyDataBase {
	private String artistName;
	public TrackArtistNameReplyData(long trackId) {
		super(4, trackId);
	}
	
	public String getArtistName() {
		return artistName;
	}
	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}

}
