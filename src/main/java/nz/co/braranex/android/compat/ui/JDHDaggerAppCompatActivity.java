/*
 * Activity base that builds a Dagger object graph in onCreate. It starts from the graph
 * JDHInjectUtil returns for the base context and extends it with any modules a subclass lists. It
 * then injects this activity's members and static members, and only after that calls
 * super.onCreate. The graph is exposed through getObjectGraph and dropped in onDestroy.
 */
package nz.co.braranex.android.compat.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import dagger.ObjectGraph;

import nz.co.braranex.android.application.JDHDaggerGraphProvider;
import nz.co.braranex.android.util.JDHInjectUtil;

public abstract class JDHDaggerAppCompatActivity extends AppCompatActivity implements JDHDaggerGraphProvider {
    private ObjectGraph mObjectGraph;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /*  Construct the full object graph using the modules in the arguments. */
        mObjectGraph = createObjectGraph(getDaggerModules());
        /*  Inject fields and methods. */
        mObjectGraph.inject(this);
        /*  Inject static members. */
        mObjectGraph.injectStatics();

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After destruction getObjectGraph returns null.
        mObjectGraph = null;
    }

    protected ObjectGraph createObjectGraph(Object[] daggerModules) {
        ObjectGraph objectGraph = JDHInjectUtil.getObjectGraph(getBaseContext());
        // With no modules the base-context graph is returned unchanged, instead of calling plus
        // with an empty array.
        if (daggerModules.length == 0) {
            return objectGraph;
        }
        return objectGraph.plus(daggerModules);
    }

    /**
     * @return the object graph for this {@link android.app.Activity}.
     */
    @Override
    public ObjectGraph getObjectGraph() {
        return mObjectGraph;
    }

    protected Object[] getDaggerModules() {
        return new Object[0];
    }
}
