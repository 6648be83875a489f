/*
 * Dagger binding that supplies SDIPlaylistTrackBipolarValues through its no-argument constructor,
 * keyed by the class name and not a singleton; get injects no members, because the class's only
 * injected field is static.
 */
package uk.co.braratra.android.library.playlist;

import dagger.internal.Binding;

public final class SDIPlaylistTrackBipolarValues$$InjectAdapter extends Binding<SDIPlaylistTrackBipolarValues>{

	public SDIPlaylistTrackBipolarValues$$InjectAdapter() {
		super("uk.co.braratra.android.library.playlist.SDIPlaylistTrackBipolarValues", "members/uk.co.braratra.android.library.playlist.SDIPlaylistTrackBipolarValues", false, SDIPlaylistTrackBipolarValues.class);
	}

	@Override
	public SDIPlaylistTrackBipolarValues get() {
        SDIPlaylistTrackBipolarValues result = new SDIPlaylistTrackBipolarValues();

		return result;
	}
}
