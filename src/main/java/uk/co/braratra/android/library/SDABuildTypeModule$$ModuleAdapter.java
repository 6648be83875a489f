/*
 * Describes SDABuildTypeModule to Dagger's graph with four single bindings: the qualified root
 * model, the Volley request queue, the activity container and the runtime config. Each nested
 * adapter's get() calls the module method of the same name. Unlike the included module's adapter,
 * this one is registered as overriding, so its bindings take precedence when a key collides with a
 * non-overriding module. The singleton flags passed to each adapter decide whether the module
 * method runs once per graph or on every injection.
 */
package uk.co.braratra.android.library;

import com.android.volley.RequestQueue;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import nz.co.braranex.android.daggerdrawer.app.JDDActivityContainer;
import nz.co.meldavia.android.model.JSAModel;

import uk.co.braratra.android.library.config.SDIRuntimeConfig;

/**
 * Module adapter for {@link SDABuildTypeModule}, contributing its provides bindings.
 */
public final class SDABuildTypeModule$$ModuleAdapter extends ModuleAdapter<SDABuildTypeModule> {
    /** The classes which with this module's {@code @Provides} methods are to be injected. */
    private static final String[] INJECTS = {
        "members/uk.co.braratra.android.library.SDAApplication",
    };

    /** No static injections. */
    private static final Class<?>[] STATIC_INJECTIONS = {};

    /** The module types included in this module via {@code @Module.includes}. */
    private static final Class<?>[] INCLUDES = {
        SDAApplicationModule.class,
    };

    public SDABuildTypeModule$$ModuleAdapter() {
        // The true overrides flag is what lets this module's keys replace same-key bindings from
        // the modules it is combined with.
        super(SDABuildTypeModule.class, INJECTS, STATIC_INJECTIONS,
            true /*overrides*/,
            INCLUDES,
            true /*complete*/,
            true /*library*/);
    }

    @Override public void getBindings(BindingsGroup map, SDABuildTypeModule module) {
        // contributeProvidesBinding registers exactly one binding per key, unlike SetBinding.add.
        // The model key here is qualified by InjectApplicationModel, so it does not clash with the
        // named Set key used by SDAApplicationModule, and both can be injected.
        map.contributeProvidesBinding("@nz.co.braranex.android.qualifiers.InjectApplicationModel()/nz.co.meldavia.android.model.JSAModel", new ProvideRootApplicationModelProvidesAdapter(module));
        map.contributeProvidesBinding("com.android.volley.RequestQueue", new ProvideVolleyRequestQueueProvidesAdapter(module));
        map.contributeProvidesBinding("@nz.co.braranex.android.daggerdrawer.qualifiers.InjectActivityContainer()/nz.co.braranex.android.daggerdrawer.app.JDDActivityContainer", new ProvideActivityContainerProvidesAdapter(module));
        map.contributeProvidesBinding("uk.co.braratra.android.library.config.SDIRuntimeConfig", new ProvideRuntimeConfigProvidesAdapter(module));
    }

    /**
     * Binding that delegates to {@link SDABuildTypeModule#provideRuntimeConfig()}.
     */
    public static final class ProvideRuntimeConfigProvidesAdapter extends ProvidesBinding<SDIRuntimeConfig> {
      private final SDABuildTypeModule module;

      public ProvideRuntimeConfigProvidesAdapter(SDABuildTypeModule module) {
        // Singleton, so one SDARuntimeConfig is shared per graph; it is a separate instance from
        // the one SDAApplicationModule wraps into the runtime_config set.
        super("uk.co.braratra.android.library.config.SDIRuntimeConfig", true, "uk.co.braratra.android.library.SDABuildTypeModule", "provideRuntimeConfig");
        this.module = module;
        setLibrary(true);
      }

      @Override
      public SDIRuntimeConfig get() {
        return module.provideRuntimeConfig();
      }
    }

    /**
     * Binding that delegates to {@link SDABuildTypeModule#provideActivityContainer()}.
     */
    public static final class ProvideActivityContainerProvidesAdapter extends ProvidesBinding<JDDActivityContainer> {
      private final SDABuildTypeModule module;

      public ProvideActivityContainerProvidesAdapter(SDABuildTypeModule module) {
        // The false argument makes this binding non-singleton: every injection calls
        // provideActivityContainer and receives a fresh container.
        super("@nz.co.braranex.android.daggerdrawer.qualifiers.InjectActivityContainer()/nz.co.braranex.android.daggerdrawer.app.JDDActivityContainer", false, "uk.co.braratra.android.library.SDABuildTypeModule", "provideActivityContainer");
        this.module = module;
        setLibrary(true);
      }

      @Override
      public JDDActivityContainer get() {
        return module.provideActivityContainer();
      }
    }

    /**
     * Binding that delegates to {@link SDABuildTypeModule#provideVolleyRequestQueue()}.
     */
    public static final class ProvideVolleyRequestQueueProvidesAdapter extends ProvidesBinding<RequestQueue> {
      private final SDABuildTypeModule module;

      public ProvideVolleyRequestQueueProvidesAdapter(SDABuildTypeModule module) {
        // Singleton, so every injection point shares the one request queue built from the module's
        // Context.
        super("com.android.volley.RequestQueue", true, "uk.co.braratra.android.library.SDABuildTypeModule", "provideVolleyRequestQueue");
        this.module = module;
        setLibrary(true);
      }

      @Override
      public RequestQueue get() {
        return module.provideVolleyRequestQueue();
      }
    }

    /**
     * Binding that delegates to {@link SDABuildTypeModule#provideRootApplicationModel()}.
     */
    public static final class ProvideRootApplicationModelProvidesAdapter extends ProvidesBinding<JSAModel> {
      private final SDABuildTypeModule module;

      public ProvideRootApplicationModelProvidesAdapter(SDABuildTypeModule module) {
        // Singleton for this key only. The model returned here and the model wrapped in the
        // application_model_root set come from two separate constructor calls, so a graph holds
        // two distinct SDIUiApplicationModel instances.
        super("@nz.co.braranex.android.qualifiers.InjectApplicationModel()/nz.co.meldavia.android.model.JSAModel", true, "uk.co.braratra.android.library.SDABuildTypeModule", "provideRootApplicationModel");
        this.module = module;
        setLibrary(true);
      }

      @Override
      public JSAModel get() {
        return module.provideRootApplicationModel();
      }
    }
}
