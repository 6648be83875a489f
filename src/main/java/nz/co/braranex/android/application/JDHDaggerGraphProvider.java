package nz.co.braranex.android.application;

import dagger.ObjectGraph;

/**
 * Convenience interface to provide access to the
 * ObjectGraph for injection.
 *
 */
public interface JDHDaggerGraphProvider {
    /**
     * In JDHDaggerApplication this stays null until onBaseContextAttached runs.
     */
    ObjectGraph getObjectGraph();
}
