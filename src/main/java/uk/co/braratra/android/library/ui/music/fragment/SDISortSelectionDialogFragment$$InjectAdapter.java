package uk.co.braratra.android.library.ui.music.fragment;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;

/**
 * Dagger adapter that fills SDISortSelectionDialogFragment.mModel. The false argument marks the
 * fragment as not a singleton.
 */
public final class SDISortSelectionDialogFragment$$InjectAdapter extends Binding<SDISortSelectionDialogFragment> {
    private Binding<SDIApplicationModel> mModel;

    public SDISortSelectionDialogFragment$$InjectAdapter() {
        super("uk.co.braratra.android.library.ui.music.fragment.SDISortSelectionDialogFragment", "members/uk.co.braratra.android.library.ui.music.fragment.SDISortSelectionDialogFragment", false, SDISortSelectionDialogFragment.class);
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
        // Looks up the SDIApplicationModel binding by its key string, so the key must match the
        // class name exactly.
        mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDISortSelectionDialogFragment.class, getClass().getClassLoader());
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
        // mModel is added only as a members dependency, because the fragment is built through its
        // default constructor.
        injectMembersBindings.add(mModel);
    }

    /**
     * Returns a fully injected instance of T.
     *
     * @return T
     */
    @Override
    public SDISortSelectionDialogFragment get() {
        // Built with the no-arg constructor, then field-injected, the same way newInstance creates
        // it.
        SDISortSelectionDialogFragment fragment = new SDISortSelectionDialogFragment();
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
    public void injectMembers(SDISortSelectionDialogFragment instance) {
        // Each injection asks the binding for its current SDIApplicationModel instance.
        instance.mModel = mModel.get();
    }
}
