/*
 * Dagger binding that creates the fragment and fills in its injected fields. attach asks the
 * linker for the application model binding and for the members-only binding of
 * SDIBaseDaggerFragment. get builds a fragment with the no-arg constructor and passes it to
 * injectMembers. attach must run before get or injectMembers, because both binding fields stay
 * null until then.
 */
package uk.co.braratra.android.library.ui.shop.fragment;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import javax.inject.Provider;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;

public final class SDIShopEditorialGridFragment$$InjectAdapter extends Binding<SDIShopEditorialGridFragment> implements Provider<SDIShopEditorialGridFragment>, MembersInjector<SDIShopEditorialGridFragment> {

    // fields
    private Binding<SDIApplicationModel> modelBinding;

    // supertype
    private Binding<SDIBaseDaggerFragment> fragmentBinding;

    public SDIShopEditorialGridFragment$$InjectAdapter() {
        // Arguments are the provide key, the members key, a non-singleton flag and the class used
        // as the requester.
        super("uk.co.braratra.android.library.ui.shop.fragment.SDIShopEditorialGridFragment", "members/uk.co.braratra.android.library.ui.shop.fragment.SDIShopEditorialGridFragment", false, SDIShopEditorialGridFragment.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(final Linker linker) {
        modelBinding = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIShopEditorialGridFragment.class, getClass().getClassLoader());
        // The members/ key asks only for field injection of the base class, not for a way to
        // construct it.
        fragmentBinding = (Binding<SDIBaseDaggerFragment>) linker.requestBinding("members/uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment", SDIShopEditorialGridFragment.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public SDIShopEditorialGridFragment get() {
        final SDIShopEditorialGridFragment result = new SDIShopEditorialGridFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(final SDIShopEditorialGridFragment object) {
        object.mModel = modelBinding.get();
        // This class's own field is set first, then injection of the base-class fields is handed
        // to the supertype binding.
        fragmentBinding.injectMembers(object);
    }
}
