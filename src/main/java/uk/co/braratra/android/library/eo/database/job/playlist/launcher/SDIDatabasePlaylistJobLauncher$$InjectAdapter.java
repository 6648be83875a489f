package uk.co.braratra.android.library.eo.database.job.playlist.launcher;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.meldavia.android.background.JSABackgroundJobLauncher;

import uk.co.braratra.android.library.eo.SDIDbHelper;

/**
 * A <code>{@link dagger.internal.Binding Binding}</code> implementation which can be used for injection
 * of objects of type <code>{@link SDIDatabasePlaylistJobLauncher SDIDatabasePlaylistJobLauncher}</code>.
 */
public final class SDIDatabasePlaylistJobLauncher$$InjectAdapter extends Binding<SDIDatabasePlaylistJobLauncher> {

    private Binding<SDIDbHelper> mDbHelper;
    private Binding<JSABackgroundJobLauncher> supertype;

    public SDIDatabasePlaylistJobLauncher$$InjectAdapter() {
        // There is no provide key, only a members key. The launcher is constructed by hand and
        // only has its fields injected.
        super(null, "members/uk.co.braratra.android.library.eo.database.job.playlist.launcher.SDIDatabasePlaylistJobLauncher", false, SDIDatabasePlaylistJobLauncher.class);
    }
    /**
     * Requests the bindings for the injected field and for the members of the supertype.
     * 
     * @param linker the linker used to resolve the bindings
     */
    @Override
    public void attach(Linker linker) {
        // The key is the fully qualified name of SDIDbHelper and must match the key under which
        // SDIDbHelper is bound.
        mDbHelper = (Binding<SDIDbHelper>) linker.requestBinding("uk.co.braratra.android.library.eo.SDIDbHelper", SDIDatabasePlaylistJobLauncher.class, getClass().getClassLoader());
        // The supertype binding is requested so that any injected members of
        // JSABackgroundJobLauncher are filled as well.
        supertype = (Binding<JSABackgroundJobLauncher>) linker.requestBinding("members/nz.co.meldavia.android.background.JSABackgroundJobLauncher", SDIDatabasePlaylistJobLauncher.class, getClass().getClassLoader(), false, true);
    }
    /**
     * Adds the bindings needed for member injection of this type.
     * 
     * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both bindings are reported so the linker resolves them before injectMembers runs.
        injectMembersBindings.add(mDbHelper);
        injectMembersBindings.add(supertype);
    }
    /**
     * Injects the dependencies of this type into the specified object.
     * 
     * @param object the newly built object to inject.
     */
    @Override
    public void injectMembers(SDIDatabasePlaylistJobLauncher object) {
        // This class's own field is set first, then the supertype's members are injected into the
        // same object.
        object.mDbHelper = mDbHelper.get();
        supertype.injectMembers(object);
    }
}
