/*
 * Supplies prioritised elements to two named sets: one holding root application models and one
 * holding runtime configurations. Both elements are built from the Context given at construction
 * and carry priority 1. SDABuildTypeModule includes this module and binds its own unqualified and
 * differently qualified keys alongside these sets.
 */
package uk.co.braratra.android.library;

import android.content.Context;

import dagger.Provides;

import javax.inject.Named;
import javax.inject.Singleton;

import nz.co.braranex.android.util.JDHPrioritisedObject;
import nz.co.meldavia.android.model.JSAModel;

import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.dagger.SDIUiCoreModule;

/**
 * The main application module.
 *
 */
@dagger.Module(
    includes = SDIUiCoreModule.class,
    injects = SDAApplication.class,
    library = true,
    complete = true
)
public class SDAApplicationModule {

    /**
     * Fixed to false for this build.
     */
    public static final boolean USE_MOCK_STORAGE_FOLDERS = false;
    /**
     * Passed as the priority of the runtime config element.
     */
    public static final int RUNTIME_CONFIG_PRIORITY = 1;
    /**
     * Passed as the priority of the root model element; it is the same value as the runtime config
     * priority.
     */
    public static final int APPLICATION_MODEL_ROOT_PRIORITY = 1;

    private final Context mContext;

    public SDAApplicationModule(final Context _context) {
        mContext = _context;
    }

    @Provides(type = Provides.Type.SET)
    @Singleton
    @Named("application_model_root")
    public JDHPrioritisedObject<JSAModel> provideRootApplicationModel() {
        // SET type makes this an element of the named set rather than the whole binding, and
        // @Singleton means the wrapped model is created once per graph.
        return new JDHPrioritisedObject<>(APPLICATION_MODEL_ROOT_PRIORITY, new SDIUiApplicationModel(mContext));
    }

    @Provides(type = Provides.Type.SET)
    @Singleton
    @Named("runtime_config")
    public JDHPrioritisedObject<SDIRuntimeConfig> provideRuntimeConfig() {
        return new JDHPrioritisedObject<SDIRuntimeConfig>(RUNTIME_CONFIG_PRIORITY, new SDARuntimeConfig(mContext));
    }
}
