package uk.co.braratra.android.library.ui.music.fragment;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.datahub.SDIDataHub;

/**
 * Dagger adapter that fills SDIRenamePlaylistDialogFragment.mDataHub. The false argument marks the
 * fragment as not a singleton.
 */
public final class SDIRenamePlaylistDialogFragment$$InjectAdapter extends Binding<SDIRenamePlaylistDialogFragment> {
    private Binding<SDIDataHub> mDataHub;

    public SDIRenamePlaylistDialogFragment$$InjectAdapter() {
        super("uk.co.braratra.android.library.ui.music.fragment.SDIRenamePlaylistDialogFragment", "members/uk.co.braratra.android.library.ui.music.fragment.SDIRenamePlaylistDialogFragment", false, SDIRenamePlaylistDialogFragment.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependencies. This method is invoked at most once
     * per Binding.
     *
     * @param linker
     */
    @Override
    public void attach(Linker linker) {
        // Looks up the SDIDataHub binding by its key string, so the key must match the class name
        // exactly.
        mDataHub = (Binding<SDIDataHub>) linker.requestBinding("uk.co.braratra.android.library.datahub.SDIDataHub", SDIRenamePlaylistDialogFragment.class, getClass().getClassLoader());
    }

    /**
     * Used internally to retrieve a set of unique bindings for this
     * Binding's dependencies. Requested bindings are passed to your
     * Binding's {@code attach} method.
     *
     * @param getBindings
     * @param injectMembersBindings
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // mDataHub is added only as a members dependency, because the fragment is built through
        // its default constructor.
        injectMembersBindings.add(mDataHub);
    }

    /**
     * Returns a fully injected instance of T.
     *
     * @return T
     */
    @Override
    public SDIRenamePlaylistDialogFragment get() {
        // Built with the no-arg constructor, then field-injected. Arguments and a target fragment
        // are not set here, unlike newInstance.
        SDIRenamePlaylistDialogFragment fragment = new SDIRenamePlaylistDialogFragment();
        injectMembers(fragment);
        return fragment;
    }

    /**
     * Injects dependencies into the fields and methods on {@code instance}. Ignores
     * the superclass.
     *
     * @param instance
     */
    @Override
    public void injectMembers(SDIRenamePlaylistDialogFragment instance) {
        // Each injection asks the binding for its current SDIDataHub instance.
        instance.mDataHub = mDataHub.get();
    }
}
