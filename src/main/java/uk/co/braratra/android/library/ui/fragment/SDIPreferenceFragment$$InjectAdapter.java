/*
 * Gives Dagger what it needs to create and fill an SDIPreferenceFragment without reflection.
 * attach looks up one binding for each injected dependency by its fully qualified key.
 * getDependencies reports all of them as members-injection dependencies, so the graph can check
 * and link them. get builds a fragment with the no-argument constructor and then calls
 * injectMembers. injectMembers copies one value from each binding into the fragment's
 * package-private fields, so attach must have run before either get or injectMembers is called.
 */
package uk.co.braratra.android.library.ui.fragment;

import com.android.volley.RequestQueue;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import uk.co.braratra.android.library.SDIApplicationModel;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.datahub.SDIDatabaseHub;
import uk.co.braratra.android.library.download.SDIDownloader;
import uk.co.braratra.android.library.eo.SDIDbHelper;
import uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher;
import uk.co.braratra.android.library.imageloader.SDIImageLoader;
import uk.co.braratra.android.library.service.SDIPlayerServiceLauncher;
import uk.co.braratra.android.library.stream.SDIStreamService;

/**
 * Dagger inject adapter for {@link SDIPreferenceFragment}.
 */
public final class SDIPreferenceFragment$$InjectAdapter extends Binding<SDIPreferenceFragment> {

    private Binding<SDIApplicationJobLauncher> mApplicationJobLauncher;
    private Binding<SDIApplicationModel> mModel;
    private Binding<SDIStreamService> mStreamService;
    private Binding<SDIDownloader> mDownloader;
    private Binding<SDIDbHelper> mDbHelper;
    private Binding<SDIImageLoader> mImageLoader;
    private Binding<RequestQueue> mRequestQueue;
    private Binding<SDIRuntimeConfig> mRuntimeConfig;
    private Binding<SDIPlayerServiceLauncher> mPlayerServiceLauncher;
    private Binding<SDIDatabaseHub> mDatabaseHub;

    /**
     * The provide key is the class name and the members key adds the "members/" prefix. In Dagger
     * 1 the false argument marks the binding as not a singleton, so every get() builds a new
     * fragment. The class is passed as the requiredBy source.
     */
    public SDIPreferenceFragment$$InjectAdapter() {
        super("uk.co.braratra.android.library.ui.fragment.SDIPreferenceFragment", "members/uk.co.braratra.android.library.ui.fragment.SDIPreferenceFragment", false, SDIPreferenceFragment.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // The class loader of the adapter is used to resolve each key. Every key string must match
        // the fully qualified name of the field's type, or the linker cannot find a provider. The
        // unchecked casts are needed because requestBinding returns Binding<?>.
        mApplicationJobLauncher = (Binding<SDIApplicationJobLauncher>) linker.requestBinding("uk.co.braratra.android.library.eo.application.launcher.SDIApplicationJobLauncher", SDIPreferenceFragment.class, getClass().getClassLoader());
        mModel = (Binding<SDIApplicationModel>) linker.requestBinding("uk.co.braratra.android.library.SDIApplicationModel", SDIPreferenceFragment.class, getClass().getClassLoader());
        mStreamService = (Binding<SDIStreamService>) linker.requestBinding("uk.co.braratra.android.library.stream.SDIStreamService", SDIPreferenceFragment.class, getClass().getClassLoader());
        mDownloader = (Binding<SDIDownloader>) linker.requestBinding("uk.co.braratra.android.library.download.SDIDownloader", SDIPreferenceFragment.class, getClass().getClassLoader());
        mDbHelper = (Binding<SDIDbHelper>) linker.requestBinding("uk.co.braratra.android.library.eo.SDIDbHelper", SDIPreferenceFragment.class, getClass().getClassLoader());
        mImageLoader = (Binding<SDIImageLoader>) linker.requestBinding("uk.co.braratra.android.library.imageloader.SDIImageLoader", SDIPreferenceFragment.class, getClass().getClassLoader());
        mRequestQueue = (Binding<RequestQueue>) linker.requestBinding("com.android.volley.RequestQueue", SDIPreferenceFragment.class, getClass().getClassLoader());
        mRuntimeConfig = (Binding<SDIRuntimeConfig>) linker.requestBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", SDIPreferenceFragment.class, getClass().getClassLoader());
        mPlayerServiceLauncher = (Binding<SDIPlayerServiceLauncher>) linker.requestBinding("uk.co.braratra.android.library.service.SDIPlayerServiceLauncher", SDIPreferenceFragment.class, getClass().getClassLoader());
        mDatabaseHub = (Binding<SDIDatabaseHub>) linker.requestBinding("uk.co.braratra.android.library.datahub.SDIDatabaseHub", SDIPreferenceFragment.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Nothing is added to getBindings because the fragment has no constructor parameters.
        // Every dependency is a field, so all ten go into the members-injection set.
        injectMembersBindings.add(mApplicationJobLauncher);
        injectMembersBindings.add(mModel);
        injectMembersBindings.add(mStreamService);
        injectMembersBindings.add(mDownloader);
        injectMembersBindings.add(mDbHelper);
        injectMembersBindings.add(mImageLoader);
        injectMembersBindings.add(mRequestQueue);
        injectMembersBindings.add(mRuntimeConfig);
        injectMembersBindings.add(mPlayerServiceLauncher);
        injectMembersBindings.add(mDatabaseHub);
    }

    @Override
    public SDIPreferenceFragment get() {
        // A new instance is built on every call, since the binding is not a singleton.
        SDIPreferenceFragment result = new SDIPreferenceFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SDIPreferenceFragment object) {
        // The fields are assigned directly, so the adapter must stay in the fragment's package and
        // the fields must not become private. Each get() is resolved from its own binding when
        // this runs.
        object.mApplicationJobLauncher = mApplicationJobLauncher.get();
        object.mModel = mModel.get();
        object.mStreamService = mStreamService.get();
        object.mDownloader = mDownloader.get();
        object.mDbHelper = mDbHelper.get();
        object.mImageLoader = mImageLoader.get();
        object.mRequestQueue = mRequestQueue.get();
        object.mRuntimeConfig = mRuntimeConfig.get();
        object.mPlayerServiceLauncher = mPlayerServiceLauncher.get();
        object.mDatabaseHub = mDatabaseHub.get();
    }

}
