package nz.co.braranex.android.dynamic;

/**
 * Provides access to a dynamic module. A dynamic module provides access to known modules providing a specific type.
 * 
 *
 * @param <T>	The type provided by the dynamic module.
 */
public interface JDHDynamicModule<T>
{
	
	/**
	 * Gets the class of the Type provided by this dynamic module.
	 * @return	The class of the Type provided.
	 */
	public Class<T> getProviderType();
	
	/**
	 * Gets the user friendly description of this dynamic module provider.
	 * @return	The user friendly description when confirming the dynamic module provider selection. 
	 */
	public String getDescription();
	
}
