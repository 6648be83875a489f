/*
 * Dagger 1 binding for the nested rename dialog; it resolves the database helper and the playlist
 * job launcher and copies them into the dialog's fields. attach must run before get or
 * injectMembers. Unlike the list fragment's adapter, it requests no supertype binding, so only
 * these two fields are filled.
 */
package uk.co.braratra.android.library.ui.music.fragment;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.database.job.playlist.launcher.SDIDatabasePlaylistJobLauncher;

public final class SDIMusicPlaylistListFragment$RenamePlaylistDialogFragment$$InjectAdapter extends Binding<SDIMusicPlaylistListFragment.RenamePlaylistDialogFragment>  {
    private Binding<SDIDbHelper> mDbHelper;
    private Binding<SDIDatabasePlaylistJobLauncher> mDatabasePlaylistJobLauncher;

    public SDIMusicPlaylistListFragment$RenamePlaylistDialogFragment$$InjectAdapter() {
        // Not a singleton, so every get returns a new dialog. The $ in both keys matches the
        // nested class's binary name.
        super("uk.co.braratra.android.library.ui.music.fragment.SDIMusicPlaylistListFragment$RenamePlaylistDialogFragment", "members/uk.co.braratra.android.library.ui.music.fragment.SDIMusicPlaylistListFragment$RenamePlaylistDialogFragment", false, SDIMusicPlaylistListFragment.RenamePlaylistDialogFragment.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        mDbHelper = (Binding<SDIDbHelper>) linker.requestBinding("uk.co.braratra.android.library.eo.SDIDbHelper", SDIMusicPlaylistListFragment.RenamePlaylistDialogFragment.class, getClass().getClassLoader());
        mDatabasePlaylistJobLauncher = (Binding<SDIDatabasePlaylistJobLauncher>) linker.requestBinding("uk.co.braratra.android.library.eo.database.job.playlist.launcher.SDIDatabasePlaylistJobLauncher", SDIMusicPlaylistListFragment.RenamePlaylistDialogFragment.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both bindings are members dependencies because the dialog is built with its no-argument
        // constructor.
        injectMembersBindings.add(mDbHelper);
        injectMembersBindings.add(mDatabasePlaylistJobLauncher);
    }

    @Override
    public SDIMusicPlaylistListFragment.RenamePlaylistDialogFragment get() {
        SDIMusicPlaylistListFragment.RenamePlaylistDialogFragment result = new SDIMusicPlaylistListFragment.RenamePlaylistDialogFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SDIMusicPlaylistListFragment.RenamePlaylistDialogFragment object) {
        // These are the helper and launcher that the dialog later hands to UpdatePlaylistAsyncTask
        // when a rename is confirmed.
        object.mDbHelper = mDbHelper.get();
        object.mDatabasePlaylistJobLauncher = mDatabasePlaylistJobLauncher.get();
    }
}
