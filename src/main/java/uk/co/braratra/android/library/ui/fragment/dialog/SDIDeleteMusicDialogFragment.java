/*
 * Shows a delete confirmation for tracks, artists, albums or a playlist and, once confirmed, hands
 * a description of what to delete to the hosting activity. newInstance stores the kind, the ids
 * and a name in the fragment arguments. onCreateDialog reads them back, picks the message by kind
 * and makes the Delete button build the matching payload for DeleteMusicDialogFragmentListener.
 */
package uk.co.braratra.android.library.ui.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.io.Serializable;

import uk.co.braratra.android.R;
import uk.co.braratra.android.library.ui.helper.SDIDeleteTracksAsyncTask;

public class SDIDeleteMusicDialogFragment extends DialogFragment
{
	DeleteMusicDialogFragmentListener mFragmentListener;

	/**
	 * Kind codes stored under TYPE; onCreateDialog and the Delete handler both switch on them, so
	 * a new kind needs a case in each.
	 */
	public final static int DELETE_TRACKS = 0;
	public final static int DELETE_ARTISTS = 1;
	public final static int DELETE_ALBUMS = 2;
	public final static int DELETE_PLAYLIST = 3;

	private final static String TYPE = "TYPE";
	private final static String NAME = "NAME";
	private final static String IDS = "IDS";

	public static SDIDeleteMusicDialogFragment newInstance(int type, long[] ids, String name)
	{
		SDIDeleteMusicDialogFragment fragment = new SDIDeleteMusicDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(TYPE, type);
		bundle.putString(NAME, name);
		bundle.putLongArray(IDS, ids);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The cast fails with ClassCastException when the activity lacks the interface; the null
		// check covers a fragment with no activity.
		mFragmentListener = (DeleteMusicDialogFragmentListener) getActivity();
		if (mFragmentListener == null)
		{
			throw new IllegalStateException();
		}

		int type = getArguments().getInt(TYPE);
		String name = getArguments().getString(NAME);
		final long[] ids = getArguments().getLongArray(IDS);
		if (ids == null)
		{
			throw new IllegalStateException();
		}

		final String title = getString(R.string.remove_from_phone);
		String message = null;
		switch (type)
		{
			case DELETE_ALBUMS:
				// The plural form follows the number of ids, so one id picks the singular wording
				// and three pick the plural.
				message = getResources().getQuantityString(R.plurals.are_you_sure_you_want_to_delete_this_album, ids.length);
				break;

			case DELETE_ARTISTS:
				message = getResources().getQuantityString(R.plurals.are_you_sure_you_want_to_delete_this_artist, ids.length);
				break;

			case DELETE_TRACKS:
				message = getResources().getQuantityString(R.plurals.are_you_sure_you_want_to_delete_this_track, ids.length);
				break;

			case DELETE_PLAYLIST:
				// Playlists are named in the message instead of counted; an unknown kind leaves
				// the message null.
				message = getString(R.string.are_you_sure_you_want_to_delete_playlist, name);
				break;
		}

		// The anonymous listener below can only capture final locals.
		final int finalType = type;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				Serializable object = null;
				switch (finalType)
				{
					case DELETE_ALBUMS:
						object = new SDIDeleteTracksAsyncTask.DeleteReleaseDetails(ids);
						break;
					case DELETE_ARTISTS:
						object = new SDIDeleteTracksAsyncTask.DeleteArtistDetails(ids);
						break;
					case DELETE_TRACKS:
						object = new SDIDeleteTracksAsyncTask.DeleteTrackDetails(ids);
						break;
					case DELETE_PLAYLIST:
						// Playlist deletion passes only the first id, boxed to a Long, so ids must
						// hold at least one entry.
						object = ids[0];
						break;
				}
				mFragmentListener.deleteItems(object);
			}
		});
		// The dialog closes itself on either button, so Cancel needs no action.
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
			}
		});

		return builder.create();
	}

	public static final String DELETE_MUSIC_DIALOG = "DELETE_MUSIC_DIALOG";

	public interface DeleteMusicDialogFragmentListener
	{
		/**
		 * object is a SDIDeleteTracksAsyncTask details instance for tracks, artists and albums but
		 * a Long for a playlist, so implementers must check its runtime type.
		 */
		void deleteItems(Serializable object);
	}
}
