package nz.co.braranex.android.test;

import android.content.Context;
import android.os.Bundle;
import android.test.InstrumentationTestRunner;

import nz.co.braranex.android.application.JDHDaggerApplication;

/**
 * Instrumentation runner that finds the application targeted by this test suite, and disables automatic initialisation and model reload.
 */
@Deprecated
public class JDHDaggerInstrumentationTestRunner extends InstrumentationTestRunner
{
	
	
	
	@Override
	public void onCreate( Bundle args )
	{
		
		// The base runner is set up first so the target context is available.
		super.onCreate( args );
		
		//find if the target context is a JDHDaggerApplication, if it is, disable initialisation and model reload
		final Context targetContext = getTargetContext().getApplicationContext();
		// A target that is not a JDHDaggerApplication is left unchanged.
		if(!(targetContext instanceof JDHDaggerApplication))
		{
			return;
		}
		final JDHDaggerApplication application = (JDHDaggerApplication)targetContext;
		// Turning these off lets tests install their own graph and data before the application
		// initialises or reloads its model.
		application.setInitialiseApplicationPermitted( false );
		application.setModelReloadPermitted( false );
		
	}

	
}
