package nz.co.braranex.android.dynamic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import dagger.ObjectGraph;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nz.co.braranex.android.application.JDHDaggerApplication;

/**
 * A {@link JDHDynamicModuleProvider} that persists active module selection in shared preferences.
 * 
 *
 */
@SuppressLint("NewApi")
public class JDHSharedPreferenceDynamicModuleProvider implements JDHDynamicModuleProvider
{

	
	/**
	 * The context this object is providing service to.
	 */
	private final Context mContext;
	
	/**
	 * The object that will persist preferences.
	 */
	private final SharedPreferences mSharedPrefs;
	
	/**
	 * A list of all registered dynamic modules.
	 */
	private final List<? extends JDHDynamicModule<?>> mModules;
	
	/**
	 * A list of the class of all types provided by dynamic modules. 
	 */
	private final Set<Class<?>> mModuleProviderTypes;
	
	/**
	 * Creates a new {@link JDHSharedPreferenceDynamicModuleProvider} with the specified modules and a preference object using the context.
	 * @param context	The context for accessing shared preferences.
	 * @param modules	A list of all registered modules. 
	 */
	public JDHSharedPreferenceDynamicModuleProvider( Context context, List<? extends JDHDynamicModule<?>> modules )
	{
		// Modules built this way all share the one private preferences file named here.
		this(context, modules, context.getSharedPreferences( "dynamic_module_provider", Context.MODE_PRIVATE ));
	}
	
	/**
	 * Creates a new {@link JDHSharedPreferenceDynamicModuleProvider} with the specified modules and a preference object.
	 * @param context	The context this object is providing service to. 
	 * @param modules	A list of all registered modules. 
	 * @param prefs	The preference object to use for persisting active modules.
	 */
	public JDHSharedPreferenceDynamicModuleProvider( Context context, List<? extends JDHDynamicModule<?>> modules, SharedPreferences prefs )
	{
		super();
		
		this.mContext = context;
		this.mModules = modules;
		this.mSharedPrefs = prefs;
		
		// Each provider type appears once even if several modules provide it, so the active lookup
		// runs once per type.
		mModuleProviderTypes = new HashSet<Class<?>>();
		for(JDHDynamicModule<?> module : modules)
		{
			mModuleProviderTypes.add(module.getProviderType());
		}
		
	}
	
	@Override
	public List<? extends JDHDynamicModule<?>> getDynamicModules()
	{
		return mModules;
	}
	
	@Override
	public List<? extends JDHDynamicModule<?>> getActiveDynamicModules()
	{
		List<JDHDynamicModule<?>> activeModules = new ArrayList<JDHDynamicModule<?>>();
		
		for(Class<?> type : mModuleProviderTypes)
		{
			// A type with no stored selection, or whose stored class is no longer loadable, gives
			// null and is left out.
			JDHDynamicModule<?> activeModule = getActiveDynamicModuleForType(type);
			if(activeModule!=null)
			{
				activeModules.add(activeModule);
			}
		}
		
		return activeModules;
		
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> JDHDynamicModule<T> getActiveDynamicModuleForType( final Class<T> type )
	{
		
		try
		{
			
			// The key is the provided type's class name and the value is the chosen module's class
			// name.
			final String activeClassName = this.mSharedPrefs.getString( type.getName(), null );
			
			if(activeClassName!=null)
			{
				
				//find module matching this class
				final Class<?> activeClass = Class.forName( activeClassName );
				for(final JDHDynamicModule<?> dynamicModule : this.mModules)
				{
					
					// The first registered module that is an instance of the stored class wins, so
					// a stored superclass name matches its first subclass in list order.
					if(activeClass.isInstance( dynamicModule ))
					{
						return (JDHDynamicModule<T>)dynamicModule;
					}
					
				}
				
			}
			
		}
		catch(ClassNotFoundException e)
		{
			//the persisted class name no longer exists, treat as no active module
		}
		
		//no active module found, default is no provider
		return null;
		
	}

	@Override
	public <T> void setActiveDynamicModuleForType( final Class<T> type, final JDHDynamicModule<T> module )
	{
		
		final SharedPreferences.Editor editor = this.mSharedPrefs.edit();
		
		if(module!=null)
		{
			
			// The module's own class name is stored, so it must be loadable by name when read
			// back.
			editor.putString( type.getName(), module.getClass().getName() );
			
		}
		else
		{
			
			// Passing null clears the selection, so the type then has no active module.
			editor.remove( type.getName() );
			
		}
		
		// apply writes in the background on newer platforms; commit blocks until the write
		// finishes.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD )
		{
			
			editor.apply();
			
		}
		else
		{
			
			editor.commit();
			
		}
		
		// The application context must be a JDHDaggerApplication or this cast throws. The graph is
		// rebuilt straight away so the new choice takes effect without a restart.
		final JDHDaggerApplication application = (JDHDaggerApplication)this.mContext.getApplicationContext();
		application.setObjectGraph( ObjectGraph.create( application.getDaggerTestModules( null ) ) );
		
	}
	
}
