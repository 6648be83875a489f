package nz.co.braranex.android.test;

import android.content.Context;
import android.test.AndroidTestCase;
import android.util.Log;

import dagger.ObjectGraph;

import nz.co.braranex.android.application.JDHDaggerApplication;
import nz.co.braranex.android.util.JDHDaggerContextWrapper;

/**
 * This class supports easy inclusion of dagger context for android test cases. 
 * 
 *
 */
@Deprecated
public abstract class JDHDaggerTestCase extends AndroidTestCase
{
	
	
	/**
	 * The android log tag for this class.
	 */
	private static final String TAG = "JDHDaggerTestCase";
	
	
	/**
	 * JDHDaggerContext wrapper so that we can return different context for getContext() and getBaseContext() 
	 */
	private JDHDaggerContextWrapper mDaggerGraphContext;
	
	
	@Override
	public void setContext( Context context )
	{
		
		super.setContext( context );
		
		try
		{
			
			//this unit test specific context MUST wrap the base context, as the base context has application info,
			this.mDaggerGraphContext = new JDHDaggerContextWrapper( context, ObjectGraph.create( new Object[0] ));
			
			//create and inject the object graph
			final ObjectGraph objectGraph = ObjectGraph.create( getDaggerModules() );
			// The graph is put on the wrapper before injection so code reached during injection
			// that asks the wrapper for a graph gets the test graph.
			mDaggerGraphContext.setObjectGraph( objectGraph );
			
			//inject test case
			objectGraph.inject( this );
			objectGraph.injectStatics();
			
			//set the object graph in the application ready
			if(!(context.getApplicationContext() instanceof JDHDaggerApplication))
			{
				
				return;
				
			}
			((JDHDaggerApplication)context.getApplicationContext()).setObjectGraph( objectGraph );
			
		}
		catch(RuntimeException | Error e)
		{
			
			// The failure is logged and rethrown unchanged, so the test still fails.
			Log.e( TAG, "error initialising object graph", e );
			throw e;
			
		}
		
	}
	
	/**
	 * Returns the dagger context for this test case.
	 * You should use either {@link #getContext()} or {@link #getBaseContext()} depending on what you want to receive injection services from.
	 * @return The dagger context, this is the context wrapper that will permit injection to test class.
	 */
	@Deprecated
	protected Context getDaggerContext()
	{
		
		return mDaggerGraphContext;
		
	}
	
	
	
	/**
	 * Gets the dagger context for this test case.
	 * In most instances you will require the dagger context to be able to get services for injection into test case and or other objects. 
	 * @return The dagger context wrapper for this test case.
	 */
	@Override
	public Context getContext()
	{
		
		// Returns the wrapper, not the context set by the framework, so code using getContext
		// receives services from the test graph. It is null before setContext is called.
		return mDaggerGraphContext;
		
	}
	
	/**
	 * Gets the base context for this test case.
	 * In most instances you will require the dagger context as returned by {@link #getContext()}.
	 * @return The base context that was set on this test case.
	 */
	public Context getBaseContext()
	{
		
		// This is the unwrapped context, which does not give the test graph.
		return mContext;
		
	}
	
	
	/**
	 * Gets the dagger modules that will be used with this test.
	 * @return	The dagger modules that will be used with this test.
	 */
	protected abstract Object[] getDaggerModules();
	
}
