package uk.co.braratra.android.library.model;

import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.model.JSAModelProxy;
import nz.co.meldavia.android.util.JSAMapUtil;

import uk.co.braratra.android.library.eo.SDIGenre;

public class SDIGenreModel extends JSAModelProxy {

	private static final long serialVersionUID = 4187547316125744069L;

	/**
	 * The constants hold distinct values, so listeners can tell artist updates from release
	 * updates by event name.
	 */
	public static final String ARTIST_GENRES = "artist_genres";
	public static final String RELEASE_GENRES = "release_genres";
	public static final String UPDATING = "updating";

	private transient boolean mIsUpdating;
	private transient boolean mHasRunUpdate;

	private transient Map<Long, List<SDIGenre>> mReleaseGenresMap;
	private transient Map<Long, List<SDIGenre>> mArtistGenresMap;

	public SDIGenreModel(final JSAModel model) {
		super(model);
	}

	public boolean hasRunUpdate() {
		return mHasRunUpdate;
	}

	/**
	 * Returns the genres for a release by id.
	 *
	 * @param releaseId The release's id.
	 * @return The genres for the release
	 */
	public List<SDIGenre> getReleaseGenres(final long releaseId) {
		// Returns null both when nothing has been cached yet and when this release is not cached.
		if (mReleaseGenresMap == null) {
			return null;
		}

		return mReleaseGenresMap.get(releaseId);
	}

	/**
	 * Sets the genres for a specified release.
	 *
	 * @param releaseId The release's id.
	 * @param genres    The genres of the release.
	 */
	public void setReleaseGenres(final long releaseId, final List<SDIGenre> genres) {
		synchronized (getLock()) {
			if (mReleaseGenresMap == null) {
				// Created with a capacity of 25, so older entries are dropped as more releases are
				// cached and callers must tolerate a miss.
				mReleaseGenresMap = new JSAMapUtil.FixedLengthMap<Long, List<SDIGenre>>(25, true);
			}

			mReleaseGenresMap.put(releaseId, genres);
		}

		dispatchEvent(RELEASE_GENRES, releaseId);
	}

	/**
	 * Returns the genres for an artist by id.
	 *
	 * @param artistId The artist's id.
	 * @return The genres for the artist
	 */
	public List<SDIGenre> getArtistGenres(final long artistId) {
		if (mArtistGenresMap == null) {
			return null;
		}

		return mArtistGenresMap.get(artistId);
	}

	/**
	 * Sets the genres for a specified artist.
	 *
	 * @param artistId The artist's id.
	 * @param genres   The genres of the artist.
	 */
	public void setArtistGenres(final long artistId, final List<SDIGenre> genres) {
		synchronized (getLock()) {
			if (mArtistGenresMap == null) {
				mArtistGenresMap = new JSAMapUtil.FixedLengthMap<Long, List<SDIGenre>>(25, true);
			}

			mArtistGenresMap.put(artistId, genres);
		}

		// Artist updates are dispatched under the artist event name, with the artist id as the
		// payload.
		dispatchEvent(ARTIST_GENRES, artistId);
	}

}
