/*
 * Dagger binding for SDIMusicReleaseDetailsFragment. Through a Linker, it resolves the fragment's
 * five injected dependencies and the base class's member injector, then writes them into a
 * fragment instance. attach must run first, because it fills the Binding fields that get and
 * injectMembers dereference. getDependencies reports all six bindings as members-injection
 * dependencies and none as get dependencies. get builds the fragment with its no-argument
 * constructor and passes it to injectMembers, which assigns this class's fields and then delegates
 * to the supertype binding.
 */
package uk.co.braratra.android.library.ui.fragment;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.ui.core.SDIActionModeBaseListFragment;

public final class SDIMusicReleaseDetailsFragment$$InjectAdapter extends Binding<SDIMusicReleaseDetailsFragment>
{
    private Binding<SDIApplicationModel> mModel;
    private Binding<SDIDownloadQueue> mDownloadQueue;
    private Binding<SDIDbHelper> mDbHelper;
    private Binding<SDIRuntimeConfig> mRuntimeConfig;
    private Binding<SDIDataHub> mDataHub;
    /**
     * Members-injection binding for SDIActionModeBaseListFragment, used so the base class's own
     * injected fields are filled in as well.
     */
    private Binding<SDIActionModeBaseListFragment> supertype;

    public SDIMusicReleaseDetailsFragment$$InjectAdapter()
    {
        // The first key serves get and the "members/" key serves injectMembers; false marks the
        // binding as not a singleton, so each get call builds a new fragment.
        super("uk.co.braratra.android.library.ui.fragment.SDIMusicReleaseDetailsFragment"
            , "members/uk.co.braratra.android.library.ui.fragment.SDIMusicReleaseDetailsFragment"
            , false, uk.co.braratra.android.library.ui.fragment.SDIMusicReleaseDetailsFragment.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker)
    {
        // Each key is the fully qualified type name of an injected field; the fragment class is
        // passed as the requester and this class's loader is used to resolve it.
        mModel = (Binding<SDIApplicationModel>)linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel"
            , uk.co.braratra.android.library.ui.fragment.SDIMusicReleaseDetailsFragment.class, getClass().getClassLoader());

        mDownloadQueue = (Binding<SDIDownloadQueue>)linker.requestBinding(
            "uk.co.braratra.android.library.download.SDIDownloadQueue", uk.co.braratra.android.library.ui.fragment.SDIMusicReleaseDetailsFragment.class
            , getClass().getClassLoader());
        mDbHelper = (Binding<SDIDbHelper>)linker.requestBinding("uk.co.braratra.android.library.eo.SDIDbHelper"
            , uk.co.braratra.android.library.ui.fragment.SDIMusicReleaseDetailsFragment.class, getClass().getClassLoader());
        mRuntimeConfig = (Binding<SDIRuntimeConfig>)linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig"
            , uk.co.braratra.android.library.ui.fragment.SDIMusicReleaseDetailsFragment.class, getClass().getClassLoader());
        mDataHub = (Binding<SDIDataHub>)linker.requestBinding("uk.co.braratra.android.library.datahub.SDIDataHub"
                , uk.co.braratra.android.library.ui.fragment.SDIMusicReleaseDetailsFragment.class, getClass().getClassLoader());
        // The supertype is requested by its members key rather than its type key, because only
        // field injection into an existing object is needed from it; the two flags go to the
        // linker unchanged.
        supertype = (Binding<SDIActionModeBaseListFragment>)linker.requestBinding(
            "members/uk.co.braratra.android.library.ui.core.SDIActionModeBaseListFragment", uk.co.braratra.android.library.ui.fragment.SDIMusicReleaseDetailsFragment.class
            , getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Every binding goes into injectMembersBindings and getBindings stays empty, since get
        // only calls the no-argument constructor.
        injectMembersBindings.add(mModel);
        injectMembersBindings.add(mDownloadQueue);
        injectMembersBindings.add(mDbHelper);
        injectMembersBindings.add(mRuntimeConfig);
        injectMembersBindings.add(mDataHub);
        injectMembersBindings.add(supertype);
    }

    @Override
    public SDIMusicReleaseDetailsFragment get()
    {
        SDIMusicReleaseDetailsFragment result = new SDIMusicReleaseDetailsFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SDIMusicReleaseDetailsFragment object)
    {
        object.mModel = mModel.get();
        object.mDownloadQueue = mDownloadQueue.get();
        object.mDbHelper = mDbHelper.get();
        object.mRuntimeConfig = mRuntimeConfig.get();
        object.mDataHub = mDataHub.get();
        // Runs after this class's assignments, so base-class fields are injected last.
        supertype.injectMembers(object);
    }
}
