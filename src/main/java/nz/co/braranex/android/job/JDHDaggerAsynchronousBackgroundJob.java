/*
 * Adapts JSABackgroundJob.SimpleAsynchronousBackgroundJob so that a subclass implements only the
 * two abstract methods that take the arguments bundle and an optional stoppable delegate. The
 * final execute and handleException overloads ignore the context and handler they receive and
 * forward to those methods. The context passed to the constructor is kept and later returned by
 * getContext.
 */
package nz.co.braranex.android.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

/**
 * Use injection to initialise background job
 *
 * Use dagger injector attached to context
 */
@Deprecated
public abstract class JDHDaggerAsynchronousBackgroundJob<T> extends JSABackgroundJob.SimpleAsynchronousBackgroundJob<T>
{
	
	private Context mContext;
	
	protected JDHDaggerAsynchronousBackgroundJob(Context context)
	{
		
		// Runs before the subclass constructor body, so a subclass field initializer would
		// overwrite anything set here.
		JDHInjectUtil.inject( context, this );
		mContext=context;
		
	}
	
	@Deprecated
	public final T execute( Context context, Bundle args, Handler handler ) throws Exception
	{
		
		// No delegate in this overload, so the subclass must accept null.
		return execute( args, null );
		
	}
	
	@Deprecated
	public final T execute( Context context, Bundle args, Handler handler, JSAStoppableProcess delegate ) throws Exception
	{
		
		return execute( args, delegate );
		
	}
	
	@Deprecated
	public final T handleException( Context context, Bundle args, Exception e, Handler handler )
	{
		
		return handleException( args, e, null );
		
	}
	
	@Deprecated
	public final T handleException( Context context, Bundle args, Exception e, Handler handler, JSAStoppableProcess delegate )
	{
		
		return handleException( args, e, delegate );
		
	}
	
	public Context getContext()
	{
		
		return mContext;
		
	}
	
	public abstract T execute( Bundle args, JSAStoppableProcess delegate ) throws Exception;
	public abstract T handleException( Bundle args, Exception e, JSAStoppableProcess delegate );
	
}
