package nz.co.braranex.android.test;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.test.ActivityInstrumentationTestCase2;

import dagger.ObjectGraph;

import nz.co.braranex.android.application.JDHDaggerApplication;
import nz.co.meldavia.android.util.JSAUnitTestUtil;

/**
 * Test for an Activity using Dagger for injection.
 * 
 * @param <T>  The activity type that must be tested.
 */
@SuppressWarnings("deprecation")
@Deprecated
public abstract class JDHDaggerActivityInstrumentationTestCase<T extends Activity> extends ActivityInstrumentationTestCase2<T>
{
	
	
	/**
	 * The active Dagger object graph for this test. 
	 */
	private ObjectGraph mObjectGraph;
	
	
	/**
	 * The application context of the activity being tested.
	 */
	private Context mApplicationContext;
	
	/**
	 * The JDHDaggerApplication instance of the activity being tested, or null if its not available.
	 */
	private JDHDaggerApplication mDaggerApplication;
	
	
	/**
	 * The constructor for this {@link JDHDaggerActivityInstrumentationTestCase}. This instance will perform the test on the specified named class and activity type.
	 * @param pkg	The package name of the activity.
	 * @param activityClass	The class of the activity to test.
	 */
	public JDHDaggerActivityInstrumentationTestCase( String pkg, Class<T> activityClass )
	{
		
		super( pkg, activityClass );
		
	}
	
	/**
	 * The constructor for this {@link JDHDaggerActivityInstrumentationTestCase}. This instance will perform the test on the specified activity type.
	 * @param activityClass	The class of the activity to test.
	 */
	public JDHDaggerActivityInstrumentationTestCase( Class<T> activityClass )
	{
		
		super( activityClass );
		
	}
	
	@Override
	public void injectInstrumentation( Instrumentation instrumentation )
	{
		
		super.injectInstrumentation( instrumentation );
		
		// The application context is taken here because setUp needs it, and setUp runs after
		// instrumentation is injected.
		this.mApplicationContext = instrumentation.getTargetContext().getApplicationContext();
		// Other application types leave the dagger application null, so the graph is not installed
		// and the application is not initialised.
		if(this.mApplicationContext instanceof JDHDaggerApplication)
		{
			this.mDaggerApplication = (JDHDaggerApplication)this.mApplicationContext;
		}
		
	}
	
	@Override
	protected void setUp() throws Exception
	{
		
		super.setUp();
		
		//before we do any setup, see if user wants to clear application data
		if(isClearApplicationData())
		{
			// Data is cleared before the graph is built, so providers created during setup do not
			// see stale data.
			JSAUnitTestUtil.clearApplicationData( this.mApplicationContext );
		}
		
		//create and inject the object graph
		this.mObjectGraph = ObjectGraph.create( getDaggerModules() );
		// The test gets its fields from the test modules, not from the application's own graph.
		this.mObjectGraph.inject( this );
		this.mObjectGraph.injectStatics();
		
		//set the object graph, do this every time as using test modules
		if(this.mDaggerApplication!=null)
		{
			// Each test installs a fresh graph so test modules from an earlier test do not leak
			// into this one.
			this.mDaggerApplication.setObjectGraph( this.mObjectGraph );
		}
		
		if(isInitialiseApplication())
		{
			if(this.mDaggerApplication!=null)
			{
				// Initialisation runs after the test graph is installed, so it uses the test
				// modules.
				this.mDaggerApplication.doInitialiseApplication();
			}
		}
		
	}
	
	/**
	 * Gets the application context that will be provided to this test. This returns the correct application context of the activity that is being tested.
	 * @return	The application context for this test.
	 */
	protected Context getApplicationContext()
	{
		
		return this.mApplicationContext;
		
	}
	
	/**
	 * Gets the active dagger object graph for this test.
	 * @return	The active dagger object graph for this test.
	 */
	protected ObjectGraph getObjectGraph()
	{
		
		return mObjectGraph;
		
	}
	
	/**
	 * Gets the dagger modules that will be used within this test.
	 * @return	The dagger modules that will be used within this test.
	 */
	protected abstract Object[] getDaggerModules();
	
	/**
	 * Specifies if application data should be cleared before test. Default value is true.
	 * @return boolean	true if application data should be cleared before test; otherwise false.
	 */
	protected boolean isClearApplicationData()
	{
		
		// Clearing is on by default; override to keep data between tests.
		return true;
		
	}
	
	/**
	 * Specifies if the application should be initialised during setup. Default value is false.
	 * Override to return true to enable initialisation.
	 * @return return true to enable initialisation; otherwise false.
	 */
	protected boolean isInitialiseApplication()
	{
		
		return false;
		
	}

}
