/*
 * Supplies Dagger a binding that creates SDIAboutPreferenceFragment and fills its model and
 * runtime config fields. The linker calls attach first to resolve the two field bindings, and
 * getDependencies then reports them as members-injection dependencies. get builds a new fragment
 * and hands it to injectMembers, which copies each resolved value into the matching field.
 */
package uk.co.braratra.android.library.ui.fragment;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;

public final class SDIAboutPreferenceFragment$$InjectAdapter extends Binding<SDIAboutPreferenceFragment>
{
    private Binding<SDIApplicationModel> mModel;
    private Binding<SDIRuntimeConfig> mRuntimeConfig;

    public SDIAboutPreferenceFragment$$InjectAdapter()
    {
        // The first key is the provide key and the second, prefixed with "members/", is the
        // members-injection key; false means each get call yields a new instance.
        super("uk.co.braratra.android.library.ui.fragment.SDIAboutPreferenceFragment", "members/uk.co.braratra.android.library.ui.fragment.SDIAboutPreferenceFragment", false, SDIAboutPreferenceFragment.class);

    }

    @Override
    public void attach(Linker linker)
    {
        // The fragment class is passed as the requester so that linker errors can name it.
        mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIAboutPreferenceFragment.class, getClass().getClassLoader());
        mRuntimeConfig = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDIAboutPreferenceFragment.class, getClass().getClassLoader());

    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(mModel);
        injectMembersBindings.add(mRuntimeConfig);

    }

    @Override
    public SDIAboutPreferenceFragment get()
    {
        SDIAboutPreferenceFragment result = new SDIAboutPreferenceFragment();
        injectMembers(result);
        return result;

    }

    @Override
    public void injectMembers(SDIAboutPreferenceFragment object)
    {
        // attach must already have run, since both binding fields stay null until then and calling
        // get on them would throw.
        object.mModel = mModel.get();
        object.mRuntimeConfig = mRuntimeConfig.get();

    }

}
