package nz.co.meldavia.android.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A utility to help generate unique IDs for {@link android.app.LoaderManager.LoaderCallbacks}.
 */
@Deprecated
public class JSALoaderUtil{

	private static Map<String,Integer> sIdMap;
	
	/**
	 * Gets the ID for use with the Loader system for a particular class, note that it is not advisable to use simple static final int IDs when adding them incremental in your code as some might clash.
	 * 
	 * This method will associate the supplied class name and the default 'index' of 0.
	 * 
	 * Hint: maybe store the value in a DEFAULT_LOADER_ID static final int before overriding your initLoader() method.
	 * 
	 * @param clazz The class that you want the loader ID associated with
	 * @return an ID unique for this Loader within the scope of this application, although it may clash with other apps so don't send Intents and then expect your loader ID to be the same.
	 */
	public static synchronized int getLoaderId(Class<?>clazz){
		return getLoaderId(clazz,0);
	}

    /**
     * Gets the ID for use with the Loader system for a particular class, note that it is not advisable to use simple static final int IDs when adding them incremental in your code as some might clash.
     *
     * @param clazz The class that you want the loader ID associated with
     * @param index A special number for this call so that you can supply the same class name several times if you are using multiple Loaders
     * @return an ID unique for this Loader within the scope of this application, although it may clash with other apps so don't send Intents and then expect your loader ID to be the same.
     */
	public static synchronized int getLoaderId(Class<?>clazz,int index){
		// The map is created lazily. All access goes through synchronized methods, so creation and
		// insertion are not raced.
		if(null==sIdMap){
			sIdMap=new HashMap<String,Integer>();
		}
		// getCanonicalName returns null for anonymous and local classes, so all such classes with
		// the same index share the key "null:index" and therefore the same ID.
		String fullKey=clazz.getCanonicalName()+":"+index;
		if(sIdMap.containsKey(fullKey)){
			return sIdMap.get(fullKey);
		}else{
			// IDs are handed out in first-request order starting at 1000, so the same class and
			// index may get a different ID in another process run. Entries are never removed, so
			// IDs stay unique within the process.
			int id=1000+sIdMap.size();
			sIdMap.put(fullKey,id);
			return id;
		}
	}

    /**
     * Gets the ID for use with the Loader system for a particular class, note that it is not advisable to use simple static final int IDs when adding them incremental in your code as some might clash.
     *
     * @param cls The class that you want the loader ID associated with
     * @param indices the indices to get an ID for, one per Loader
     * @return an ID unique for this Loader within the scope of this application, although it may clash with other apps so don't send Intents and then expect your loader ID to be the same.
     */
    public static synchronized List<Integer>getLoaderIds(Class<?>cls,int... indices){
        // The list order matches the order of the indices, and duplicate indices yield the same ID
        // repeated.
        List<Integer> toReturn=new ArrayList<Integer>(indices.length);
        for(int i:indices){
			toReturn.add(getLoaderId(cls,i));
        }
        return toReturn;
    }
}
