/*
 * Describes SDAApplicationModule to Dagger's graph: the constructor registers the module's
 * metadata, and getBindings adds one element to each of two named sets. Each element comes from a
 * nested adapter whose get() calls the matching module method. The flags passed to super mirror
 * the @Module annotation: not overriding, complete and library. The key strings must match exactly
 * what injection sites request, or those sets will not receive these elements.
 */
package uk.co.braratra.android.library;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;
import dagger.internal.SetBinding;

import nz.co.braranex.android.util.JDHPrioritisedObject;
import nz.co.meldavia.android.model.JSAModel;

import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.dagger.SDIUiCoreModule;

/**
 * Module adapter for {@link SDAApplicationModule}, contributing its set bindings.
 */
public final class SDAApplicationModule$$ModuleAdapter extends ModuleAdapter<SDAApplicationModule> {
    /** The classes which with this module's {@code @Provides} methods are to be injected. */
    private static final String[] INJECTS = {
        "members/uk.co.braratra.android.library.SDAApplication",
    };

    /** No static injections. */
    private static final Class<?>[] STATIC_INJECTIONS = {};

    /** The module types included in this module via {@code @Module.includes}. */
    private static final Class<?>[] INCLUDES = {
        SDIUiCoreModule.class,
    };

    /**
     * Arguments run module class, injects, static injections, overrides, includes, complete,
     * library; a flag changed here but not on the annotation makes the two disagree.
     */
    public SDAApplicationModule$$ModuleAdapter() {
        super(SDAApplicationModule.class, INJECTS, STATIC_INJECTIONS,
            false /*overrides*/,
            INCLUDES,
            true /*complete*/,
            true /*library*/);
    }

    @Override public void getBindings(BindingsGroup map, SDAApplicationModule module) {
        // SetBinding.add merges this element into any set already bound under the same key, so
        // several modules can feed one named set; each set key wraps its adapter's element key in
        // java.util.Set.
        SetBinding.add(map, "@javax.inject.Named(value=runtime_config)/java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.android.library.config.SDIRuntimeConfig>>", new ProvideRuntimeConfigProvidesAdapter(module));
        SetBinding.add(map, "@javax.inject.Named(value=application_model_root)/java.util.Set<nz.co.braranex.android.util.JDHPrioritisedObject<nz.co.meldavia.android.model.JSAModel>>", new ProvideRootApplicationModelProvidesAdapter(module));
    }

    /**
     * Binding that delegates to {@link SDAApplicationModule#provideRootApplicationModel()}.
     */
    public static final class ProvideRootApplicationModelProvidesAdapter extends ProvidesBinding<JDHPrioritisedObject<JSAModel>> {
      private final SDAApplicationModule module;

      public ProvideRootApplicationModelProvidesAdapter(SDAApplicationModule module) {
        // The true argument marks the binding as a singleton, matching @Singleton on the module
        // method, so get() runs once per graph and the same wrapped model is reused;
        // setLibrary(true) stops graph validation from reporting the binding as unused.
        super("@javax.inject.Named(value=application_model_root)/nz.co.braranex.android.util.JDHPrioritisedObject<nz.co.meldavia.android.model.JSAModel>", true, "uk.co.braratra.android.library.SDAApplicationModule", "provideRootApplicationModel");
        this.module = module;
        setLibrary(true);
      }

      @Override
      public JDHPrioritisedObject<JSAModel> get() {
        return module.provideRootApplicationModel();
      }
    }

    /**
     * Binding that delegates to {@link SDAApplicationModule#provideRuntimeConfig()}.
     */
    public static final class ProvideRuntimeConfigProvidesAdapter extends ProvidesBinding<JDHPrioritisedObject<SDIRuntimeConfig>> {
      private final SDAApplicationModule module;

      public ProvideRuntimeConfigProvidesAdapter(SDAApplicationModule module) {
        // Also a singleton, so only one prioritised runtime config is placed into the
        // runtime_config set per graph.
        super("@javax.inject.Named(value=runtime_config)/nz.co.braranex.android.util.JDHPrioritisedObject<uk.co.braratra.android.library.config.SDIRuntimeConfig>", true, "uk.co.braratra.android.library.SDAApplicationModule", "provideRuntimeConfig");
        this.module = module;
        setLibrary(true);
      }

      @Override
      public JDHPrioritisedObject<SDIRuntimeConfig> get() {
        return module.provideRuntimeConfig();
      }
    }
}
