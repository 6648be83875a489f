package nz.co.braranex.android.job;

import android.content.Context;

import nz.co.braranex.android.util.JDHInjectUtil;
import nz.co.meldavia.android.background.JSAJob;

/**
 * Use injected services, this base class does an inject and passes on to {@link JSAJob}.
 * 
 * Use dagger injector attached to context
 * 
 */
public abstract class JDHDaggerJob<P, T> extends JSAJob<P, T>
{
	
	protected JDHDaggerJob( Context context )
	{
		// The base is built first, so injected fields are set only after the base constructor
		// returns.
		super( context );
		JDHInjectUtil.inject(context, this);
	}
	
}
