/*
 * Base for synchronous JSABackgroundJob.SimpleBackgroundJob work. The constructor hands the job to
 * JDHInjectUtil together with the given context, then keeps that context for getContext. The four
 * final legacy overloads discard the context and handler arguments and delegate to the abstract
 * bundle-and-delegate methods.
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
 * 
 *
 */
@Deprecated
public abstract class JDHDaggerBackgroundJob<T> extends JSABackgroundJob.SimpleBackgroundJob<T>
{
	
	private Context mContext;
	
	protected JDHDaggerBackgroundJob(Context context)
	{
		
		// Happens inside the superclass constructor, before any subclass field initializers run,
		// so those initializers replace injected values.
		JDHInjectUtil.inject( context, this );
		this.mContext=context;
		
	}
	
	@Deprecated
	public final T execute( Context context, Bundle args, Handler handler ) throws Exception
	{
		
		// Forwards a null delegate, as does the four-argument handleException.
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
