/*
 * Base application that builds a Dagger object graph from subclass modules and uses it to supply
 * the application model. The graph is created when the base context is attached. onCreate then
 * injects this instance and static fields before the superclass onCreate runs, so constructModel
 * returns the injected model. setObjectGraph lets a caller swap in a new graph and re-inject, and
 * getDaggerTestModules appends extra modules to the subclass ones. Two flags, both true by
 * default, answer the overridden model-reload and initialisation permission checks.
 */
package nz.co.braranex.android.application;

import android.content.Context;

import dagger.ObjectGraph;

import javax.inject.Inject;

import nz.co.braranex.android.qualifiers.InjectApplicationModel;
import nz.co.meldavia.android.app.JSAApplication;
import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.util.JSAArrayUtil;

public abstract class JDHDaggerApplication extends JSAApplication  implements JDHDaggerGraphProvider {
    @Deprecated
    private static JDHDaggerApplication sApplication;
    private ObjectGraph mObjectGraph;
    private boolean mModelReloadPermitted = true;
    private boolean mInitialiseApplicationPermitted = true;
    @Inject
    @InjectApplicationModel
    JSAModel mApplicationModel;

    public JDHDaggerApplication() {
       super();
       // The static field always holds the most recently constructed instance, and the static
       // inject method reads it.
       sApplication = this;
    }

    @Override
    protected void onBaseContextAttached(final Context base) {
        super.onBaseContextAttached(base);
        mObjectGraph = createObjectGraph();
    }

    @Override
    public void onCreate() {
        // Injecting before super.onCreate means mApplicationModel is already set while the
        // superclass does its creation work.
        mObjectGraph.inject(this);
        mObjectGraph.injectStatics();
        super.onCreate();
    }

    @Override
    protected final JSAModel constructModel() {
        return mApplicationModel;
    }

    protected ObjectGraph createObjectGraph() {
        return ObjectGraph.create(getDaggerModules());
    }

    @Override
    public ObjectGraph getObjectGraph() {
        return mObjectGraph;
    }

    public void setObjectGraph(final ObjectGraph objectGraph) {
        this.mObjectGraph = objectGraph;
        // Re-injecting here replaces the model and static fields with values from the new graph; a
        // null objectGraph fails on this line.
        mObjectGraph.inject(this);
        mObjectGraph.injectStatics();
    }

    protected abstract Object[] getDaggerModules();

    /**
     * A null array returns the subclass modules unchanged; otherwise the test modules are appended
     * after them.
     */
    public Object[] getDaggerTestModules(Object[] test) {
        if (test == null) {
            return getDaggerModules();
        } else {
            return JSAArrayUtil.concat(getDaggerModules(),test, Object.class);
        }
    }

    @Override
    protected boolean isModelReloadPermitted() {
        return mModelReloadPermitted;
    }

    public void setModelReloadPermitted(final boolean modelReloadPermitted) {
        mModelReloadPermitted = modelReloadPermitted;
    }

    @Override
    protected boolean isInitialiseApplicationPermitted() {
        return mInitialiseApplicationPermitted;
    }

    public void setInitialiseApplicationPermitted(final boolean initialiseApplicationPermitted) {
        mInitialiseApplicationPermitted = initialiseApplicationPermitted;
    }

    public void doInitialiseApplication() {
        initialiseApplication();
    }

    @SuppressWarnings({"UnusedDeclaration", "deprecation"})
    @Deprecated
    public static boolean inject(Object object) {
        // Uses the graph of the last constructed instance. It returns false while that graph is
        // null, and fails if no instance has been constructed yet.
        ObjectGraph graph = sApplication.mObjectGraph;
        if (graph == null) {
            return false;
        }
        graph.inject(object);
        return true;
    }

}
