/*
 * Supplies the bindings that vary with the build type. These are a root application model, a
 * Volley request queue, a release activity container and a runtime config, each built from the
 * Context given at construction. The module is marked overriding and includes
 * SDAApplicationModule. Its adapter turns each @Provides method into a graph binding.
 */
package uk.co.braratra.android.library;

import android.content.Context;

import com.android.volley.RequestQueue;

import dagger.Provides;

import javax.inject.Singleton;

import nz.co.braranex.android.daggerdrawer.app.JDDActivityContainer;
import nz.co.braranex.android.daggerdrawer.app.JDDReleaseActivityContainer;
import nz.co.braranex.android.daggerdrawer.qualifiers.InjectActivityContainer;
import nz.co.braranex.android.qualifiers.InjectApplicationModel;
import nz.co.meldavia.android.model.JSAModel;

import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.util.SDIVolleyUtil;

/**
 * Overrides the methods from {@link uk.co.braratra.android.library.SDAApplicationModule} that should have different
 * implementation based on the build type.
 *
 */
@dagger.Module(
    overrides = true,
    includes = SDAApplicationModule.class,
    injects = SDAApplication.class,
    library = true,
    complete = true
)
public class SDABuildTypeModule {

    private final Context mContext;

    public SDABuildTypeModule(final Context _context) {
        mContext = _context;
    }

    @Provides
    @Singleton
    @InjectApplicationModel
    public JSAModel provideRootApplicationModel() {
        // Builds its own model instead of reusing the set element from SDAApplicationModule;
        // @Singleton limits this to one construction per graph.
        return new SDIUiApplicationModel(mContext);
    }

    @Provides
    @Singleton
    public RequestQueue provideVolleyRequestQueue() {
        // Built once per graph from the module's Context, so all Volley requests go through the
        // same queue.
        return SDIVolleyUtil.newRequestQueue(mContext);
    }

    @Provides
    @InjectActivityContainer
    JDDActivityContainer provideActivityContainer() {
        // Has no @Singleton, so each injection gets a new release container; it is
        // package-private, and only the adapter in the same package calls it.
        return new JDDReleaseActivityContainer();
    }

    @Provides
    @Singleton
    public SDIRuntimeConfig provideRuntimeConfig() {
        // A separate SDARuntimeConfig from the set element, kept to one per graph by @Singleton.
        return new SDARuntimeConfig(mContext);
    }

}
