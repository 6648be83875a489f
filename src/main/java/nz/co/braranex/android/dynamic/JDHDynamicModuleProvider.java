package nz.co.braranex.android.dynamic;

import java.util.List;

/**
 * A dynamic module provider provides access to known modules providing a specific type.
 * 
 *
 */
public interface JDHDynamicModuleProvider
{
	
	/**
	 * Gets a list of all available dynamic modules.
	 * @return	A list of all available dynamic modules.
	 */
	public List<? extends JDHDynamicModule<?>> getDynamicModules();
	
	/**
	 * Gets a list of all active dynamic modules.
	 * @return	A list of all active dynamic modules.
	 */
	public List<? extends JDHDynamicModule<?>> getActiveDynamicModules();
	
	/**
	 * Gets the active dynamic module provider for the specified type.
	 * @param type	The class of the type for which to find the module provider.  
	 * @return	The active dynamic module provider for the specified type.
	 */
	public <T> JDHDynamicModule<T> getActiveDynamicModuleForType( Class<T> type );
	
	/**
	 * Sets the active dynamic module provider for the specified type.
	 * @param type	The class of the type for which to set the module provider.  
	 * @param module	The module provider for the specified type.  
	 */
	public <T> void setActiveDynamicModuleForType( Class<T> type, JDHDynamicModule<T> module );
	
}
