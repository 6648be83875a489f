/*
 * Carries one track's album title; the 5 passed to the base constructor is encodeByType's case for
 * encodeAlbumTitle.
 */
package jp.selvedex.mbg.pioneerkit.replydata;

public class TrackAlbumTitleReplyData extends TrackInfoReplyDataBase {
	private String albumTitle;
	public TrackAlbumTitleReplyData(long trackId) {
		super(5, trackId);
	}
	
	public String getAlbumTitle() {
		return albumTitle;
	}
	public void setAlbumTitle(String albumTitle) {
		this.albumTitle = albumTitle;
	}
	
}
