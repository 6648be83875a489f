/*
 * Tells the Dagger 1 runtime how to fill SDIPlaylistsAdapter's injected fields. attach must run
 * first to resolve the portal binding and the parent class's members binding. getDependencies
 * reports both to the linker, and injectMembers sets the portal before passing the object to the
 * parent binding.
 */
package uk.co.braratra.android.library.ui.helper;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;

import uk.co.braratra.android.library.eo.portal.SDIPlaylistPortal;

/**
 * For the inject system to work
 */
public final class SDIPlaylistsAdapter$$InjectAdapter extends Binding<SDIPlaylistsAdapter> {
    private Binding<SDIPlaylistPortal> mPlaylistPortal;
    private Binding<JSACustomArrayAdapter> supertype;

    public SDIPlaylistsAdapter$$InjectAdapter() {
        super(null, "members/uk.co.braratra.android.library.ui.helper.SDIPlaylistsAdapter", false, SDIPlaylistsAdapter.class);
    }

    @Override
    public void attach(Linker linker) {
        mPlaylistPortal = (Binding<SDIPlaylistPortal>) linker.requestBinding("uk.co.braratra.android.library.eo.portal.SDIPlaylistPortal", SDIPlaylistsAdapter.class, getClass().getClassLoader());
        // Passing false then true lets the parent class link even if it has no injected members of
        // its own.
        supertype = (Binding<JSACustomArrayAdapter>) linker.requestBinding("members/nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter", SDIPlaylistsAdapter.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(mPlaylistPortal);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(SDIPlaylistsAdapter object) {
        // Relies on attach having set both bindings; this class's field is set before the parent's
        // members.
        object.mPlaylistPortal = mPlaylistPortal.get();
        supertype.injectMembers(object);
    }
}
