package nz.co.meldavia.android.util;

import android.location.Location;

/**
 * <p>Common utility methods to handle locations.</p>
 */
public class JSALocationUtil {
	
	public static double e6ToDegrees(int degreesE6){
		// Dividing by a double avoids integer division, so 41286500 gives 41.2865.
		return degreesE6/1E6;
	}
	
	/**
	 * A null argument yields the other one. On ties loc1 is kept.
	 */
	public static Location chooseBetterLocation(final Location loc1, final Location loc2){
		//always return non-null location as long as possible
		if(loc1 == null){
			return loc2;
		}else if(loc2 == null){
			return loc1;
		}else{
			//both locations are non-null
			//perform some more advanced checks
			long timeDelta = loc2.getTime() - loc1.getTime();
			// 2 * 60 * 1000 is 120000 ms, so two minutes.
			boolean isSignificantlyNewer = timeDelta > 2 * 60 * 1000;
			boolean isSignificantlyOlder = timeDelta < -2 * 60 * 1000;
			boolean isNewer = timeDelta > 0;
			//a significantly newer location always wins,
			//a significantly older location always loses
			if(isSignificantlyNewer){
				return loc2;
			}else if(isSignificantlyOlder){
				return loc1;
			}else{
				// Truncation to int makes differences under 1 m count as equal; for example 10.9
				// and 10.0 give 0. A smaller accuracy value is better.
				int accuracyDelta = (int)(loc2.getAccuracy() - loc1.getAccuracy());
				boolean isMoreAccurate = accuracyDelta < 0;
				boolean isLessAccurate = accuracyDelta > 0;
				//at this point location must be more accurate otherwise return loc1
				if(isMoreAccurate){
					return loc2;
				}else if(isNewer && !isLessAccurate){
					//newer location is not less accurate, so return loc2
					return loc2;
				}else if(isNewer && isLessAccurate){
					//newer location is less accurate but within reasonable range
					//and from the same provider, so return loc2
					boolean isSignificantlyLessAccurate = accuracyDelta > 200;
					// loc2 wins only if it is no more than 200 m worse and the provider is the
					// same. Null providers count as the same under equals.
					boolean isFromSameProvider = JSAObjectUtil.equals(loc2.getProvider(), loc1.getProvider());
					if(isFromSameProvider && !isSignificantlyLessAccurate){
						return loc2;
					}
				}
			}
		}
		// Reached when loc2 is not more accurate and is older, has the same time, or is newer but
		// too inaccurate or from another provider.
		return loc1;
	}
	
	public static interface OnStreetViewPanoramaListener {
		/**
		 * Longitude comes before latitude in both callbacks.
		 */
		public void onPanoramaChanged(double longitude, double latitude, boolean hasPanorama);
		public void onPanoramaError(double longitude, double latitude, int errorCode);
	}
	
	public static interface OnStreetViewCameraAngleListener {
		public void onCameraAngleChanged(double longitude, double latitude, double angle);
		public void onCameraAngleError(double longitude, double latitude, int errorCode);
	}
	
	static final class StreetViewPanoramaJavascriptInterface {
		OnStreetViewPanoramaListener listener;
        double longitude;
        double latitude;
	}
	
	static final class StreetViewCameraAngleJavascriptInterface {
		OnStreetViewCameraAngleListener listener;
        double longitude;
        double latitude;
	}
}
