/*
 * Connects SCMAdsWizzModule to the Dagger runtime without reflection. newModule creates the
 * module, and getBindings registers one provides binding for SCMAdsWizzConfig whose get calls the
 * module's providesAdsWizzConfig. The constructor arguments repeat the module annotation: no
 * injects, static injections or includes, not complete, and library.
 */
package uk.co.braratra.commons.module;

import dagger.internal.BindingsGroup;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import javax.inject.Provider;

import uk.co.braratra.commons.module.adswizz.SCMAdsWizzConfig;

/**
 * Module adapter for {@link SCMAdsWizzModule}, used by the runtime to create the module
 * and contribute its bindings.
 *
 * This class is generated and should not be modified.
 */
public final class SCMAdsWizzModule$$ModuleAdapter extends ModuleAdapter<SCMAdsWizzModule> {
  private static final String[] INJECTS = new String[] {
  };
  private static final Class<?>[] STATIC_INJECTIONS = new Class<?>[] {
  };
  private static final Class<?>[] INCLUDES = new Class<?>[] {
  };

  public SCMAdsWizzModule$$ModuleAdapter() {
    super(SCMAdsWizzModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, false /*complete*/, true /*library*/);
  }

  @Override public SCMAdsWizzModule newModule() {
    return new SCMAdsWizzModule();
  }

  @Override public void getBindings(BindingsGroup map, SCMAdsWizzModule module) {
    // The key string must equal the fully qualified SCMAdsWizzConfig name used at injection points
    // and in the binding's own constructor.
    map.contributeProvidesBinding("uk.co.braratra.commons.module.adswizz.SCMAdsWizzConfig", new ProvidesAdsWizzConfigProvidesAdapter(module));
  }

  /**
   * Binding for {@link SCMAdsWizzModule#providesAdsWizzConfig()}.
   */
  public static final class ProvidesAdsWizzConfigProvidesAdapter extends ProvidesBinding<SCMAdsWizzConfig>
      implements Provider<SCMAdsWizzConfig> {
    private final SCMAdsWizzModule module;

    public ProvidesAdsWizzConfigProvidesAdapter(SCMAdsWizzModule module) {
      // Arguments are the key, true for singleton to match @Singleton, the module class name and
      // the provider method name.
      super("uk.co.braratra.commons.module.adswizz.SCMAdsWizzConfig", true, "uk.co.braratra.commons.module.SCMAdsWizzModule", "providesAdsWizzConfig");
      this.module = module;
      setLibrary(true);
    }

    @Override public SCMAdsWizzConfig get() {
      return module.providesAdsWizzConfig();
    }
  }
}
