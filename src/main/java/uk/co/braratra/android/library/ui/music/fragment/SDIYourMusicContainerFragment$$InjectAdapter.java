package uk.co.braratra.android.library.ui.music.fragment;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;

/**
 * A binding {@code Adapter} used by {@code Dagger} to perform member injection and provide a correct provision of a type instance.
 */
public final class SDIYourMusicContainerFragment$$InjectAdapter extends Binding<SDIYourMusicContainerFragment> {
    private Binding<SDIApplicationModel> mModel;
    private Binding<SDIBaseDaggerFragment> supertype;

    /**
     * Creates a new instance of the {@code SDIYourMusicContainerFragment} member injector adapter.
     */
    public SDIYourMusicContainerFragment$$InjectAdapter() {
        // The arguments are the provide key, the members key, a non-singleton flag and the class
        // that requires the binding.
        super("uk.co.braratra.android.library.ui.music.fragment.SDIYourMusicContainerFragment", "members/uk.co.braratra.android.library.ui.music.fragment.SDIYourMusicContainerFragment", false, SDIYourMusicContainerFragment.class);
    }

    /**
     * Links the {@code SDIApplicationModel} instance to use for injecting members into {@code SDIYourMusicContainerFragment}.
     *
     * @param linker the linker to use when requesting bindings required for injecting members into {@code SDIYourMusicContainerFragment}.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIYourMusicContainerFragment.class, getClass().getClassLoader());
        // The superclass members binding is requested so its fields are injected too. The trailing
        // flags mark it as not needing injections and as a library binding.
        supertype = (Binding<SDIBaseDaggerFragment>) linker.requestBinding("members/uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment", SDIYourMusicContainerFragment.class, getClass().getClassLoader(), false, true);
    }

    /**
     * Adds the bindings required for member injection.
     *
     * @param getBindings a set of bindings required at provision time.
     * @param injectMembersBindings a set of injectable members.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both bindings must be listed here so the linker resolves them before injectMembers runs.
        injectMembersBindings.add(mModel);
        injectMembersBindings.add(supertype);
    }

    /**
     * Perform member injection on the supplied {@code SDIYourMusicContainerFragment}.
     *
     * @param object the SDIYourMusicContainerFragment to be injected.
     */
    @Override
    public void injectMembers(SDIYourMusicContainerFragment object) {
        // This fragment's own field is set first, then the superclass members are injected.
        object.mModel = mModel.get();
        supertype.injectMembers(object);
    }

    /**
     * Returns the {@code SDIYourMusicContainerFragment} instance that requires injections.
     *
     * @return {@code SDIYourMusicContainerFragment}.
     */
    @Override
    public SDIYourMusicContainerFragment get() {
        // Each call returns a new, fully injected instance rather than a shared one.
        SDIYourMusicContainerFragment result = new SDIYourMusicContainerFragment();
        injectMembers(result);
        return result;
    }
}
