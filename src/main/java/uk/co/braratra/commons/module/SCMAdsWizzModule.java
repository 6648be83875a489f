/*
 * Declares one singleton SCMAdsWizzConfig binding backed by SCMAdsWizzConfigImpl; complete = false
 * and library = true let it leave dependencies to other modules and leave bindings unused.
 */
package uk.co.braratra.commons.module;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

import uk.co.braratra.commons.module.adswizz.SCMAdsWizzConfig;
import uk.co.braratra.commons.module.adswizz.SCMAdsWizzConfigImpl;

@Module(
        complete = false,
        library = true,
        injects = {
        }
)
public final class SCMAdsWizzModule {

    @Provides
    @Singleton
    public SCMAdsWizzConfig providesAdsWizzConfig() {
        return new SCMAdsWizzConfigImpl();
    }

}
