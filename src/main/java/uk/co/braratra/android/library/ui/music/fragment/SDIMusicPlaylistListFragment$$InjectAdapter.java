/*
 * Connects Dagger 1's object graph to the playlist list fragment. attach asks the Linker for one
 * binding for each injected field, plus a members binding for the base fragment. getDependencies
 * reports these bindings so the graph can link them, and get or injectMembers copies each resolved
 * value into the fragment's package-visible fields. attach must run before get or injectMembers,
 * because both read the binding fields it fills. The superclass's members are injected last, after
 * this class's own eight fields.
 */
package uk.co.braratra.android.library.ui.music.fragment;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.datahub.SDIDataHub;
import uk.co.braratra.android.library.download.SDIDownloadQueue;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.eo.database.job.playlist.launcher.SDIDatabasePlaylistJobLauncher;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment;
import uk.co.braratra.android.library.util.SDIAnalyticsUtil;

public final class SDIMusicPlaylistListFragment$$InjectAdapter extends Binding<SDIMusicPlaylistListFragment> {
    /**
     * Each of these fields holds the graph's binding for the fragment field of the same name; they
     * stay null until attach runs.
     */
    private Binding<SDIApplicationModel> mModel;
    private Binding<SDIDownloadQueue> mDownloadQueue;
    private Binding<SDIApplicationJobLauncher> mJobLauncher;
    private Binding<SDIDbHelper> mDbHelper;
    private Binding<SDIDataHub> mDataHub;
    private Binding<SDIAnalyticsUtil.AnalyticsTracker> mAnalyticsTracker;
    private Binding<SDIPlayerServiceLauncher> mPlayerServiceLauncher;
    private Binding<SDIDatabasePlaylistJobLauncher> mDatabasePlaylistJobLauncher;

    /**
     * Members binding for SDIBaseDaggerFragment, so fields declared in the superclass are filled
     * by that class's own injector rather than here.
     */
    private Binding<SDIBaseDaggerFragment> supertype;

    public SDIMusicPlaylistListFragment$$InjectAdapter() {
        // The provide key is the class name, and the members key adds the members/ prefix. false
        // marks the binding as not a singleton, so each get builds a new fragment.
        super("uk.co.braratra.android.library.ui.music.fragment.SDIMusicPlaylistListFragment", "members/uk.co.braratra.android.library.ui.music.fragment.SDIMusicPlaylistListFragment", false, SDIMusicPlaylistListFragment.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each request is keyed on the fully qualified type name, with nested types in the $ form
        // as for AnalyticsTracker. Each names the fragment as the class that requires it.
        mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIMusicPlaylistListFragment.class, getClass().getClassLoader());
        mDownloadQueue = (Binding<SDIDownloadQueue>) linker.requestBinding("uk.co.braratra.android.library.download.SDIDownloadQueue", SDIMusicPlaylistListFragment.class, getClass().getClassLoader());
        mJobLauncher = (Binding<SDIApplicationJobLauncher>) linker.requestBinding("uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher", SDIMusicPlaylistListFragment.class, getClass().getClassLoader());
        mDbHelper = (Binding<SDIDbHelper>) linker.requestBinding("uk.co.braratra.android.library.eo.SDIDbHelper", SDIMusicPlaylistListFragment.class, getClass().getClassLoader());
        mDataHub = (Binding<SDIDataHub>) linker.requestBinding("uk.co.braratra.android.library.datahub.SDIDataHub", SDIMusicPlaylistListFragment.class, getClass().getClassLoader());
        mAnalyticsTracker = (Binding<SDIAnalyticsUtil.AnalyticsTracker>) linker.requestBinding("uk.co.braratra.android.library.util.SDIAnalyticsUtil$AnalyticsTracker", SDIMusicPlaylistListFragment.class, getClass().getClassLoader());
        mPlayerServiceLauncher = (Binding<SDIPlayerServiceLauncher>) linker.requestBinding("uk.co.braratra.android.library.service.SDIPlayerServiceLauncher", SDIMusicPlaylistListFragment.class, getClass().getClassLoader());
        mDatabasePlaylistJobLauncher = (Binding<SDIDatabasePlaylistJobLauncher>) linker.requestBinding("uk.co.braratra.android.library.eo.database.job.playlist.launcher.SDIDatabasePlaylistJobLauncher", SDIMusicPlaylistListFragment.class, getClass().getClassLoader());
        // The members/ key asks for the base class's field injector instead of a provider of
        // base-fragment instances; it is the only request that passes the two extra flags.
        supertype = (Binding<SDIBaseDaggerFragment>) linker.requestBinding("members/uk.co.braratra.android.library.ui.core.SDIBaseDaggerFragment", SDIMusicPlaylistListFragment.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All nine bindings go into the members set because they are all used while filling
        // fields; getBindings stays empty since the constructor takes no arguments.
        injectMembersBindings.add(mModel);
        injectMembersBindings.add(mDownloadQueue);
        injectMembersBindings.add(mJobLauncher);
        injectMembersBindings.add(mDbHelper);
        injectMembersBindings.add(mDataHub);
        injectMembersBindings.add(mAnalyticsTracker);
        injectMembersBindings.add(mPlayerServiceLauncher);
        injectMembersBindings.add(mDatabasePlaylistJobLauncher);
        injectMembersBindings.add(supertype);
    }

    @Override
    public SDIMusicPlaylistListFragment get() {
        // Built with the no-argument constructor and then field-injected, so the fragment is only
        // complete once injectMembers returns.
        SDIMusicPlaylistListFragment result = new SDIMusicPlaylistListFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SDIMusicPlaylistListFragment object) {
        // Each value comes from the resolved binding's get, which decides whether a shared or a
        // fresh instance is returned.
        object.mModel = mModel.get();
        object.mDownloadQueue = mDownloadQueue.get();
        object.mJobLauncher = mJobLauncher.get();
        object.mDbHelper = mDbHelper.get();
        object.mDataHub = mDataHub.get();
        object.mAnalyticsTracker = mAnalyticsTracker.get();
        object.mPlayerServiceLauncher = mPlayerServiceLauncher.get();
        object.mDatabasePlaylistJobLauncher = mDatabasePlaylistJobLauncher.get();
        // Base-class fields are set after the subclass's, through the supertype adapter.
        supertype.injectMembers(object);
    }
}
