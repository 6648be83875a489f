package nz.co.meldavia.android.background.job;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.runnable.JSATickerRunnable;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALocationUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Job to obtain the current user location.
 * 2 methods are supported:
 * 1) Cached location
 * 2) Request location updates
 * 
 * Attributes of a location fix are important to judge exactly how fresh the found location is.
 * Attributes include:
 * - updateInterval: How long to wait for location updates
 * - maxCachedAge: How old a location must be to be considered too old.
 * - maxFallbackAge: How old a location must be to be considered too old for a fallback.
 * - fallbackAccuracy: How accurate a location must be to be considered worth caching.
 * - desiredAccuracy: How accurate a location must be to stop future location requests
 * 
 * The providers used can be limited with a LocationConfig under the "location_config" extra.
 * 
 * To block until a location is complete, see {@link SynchronousJob}.
 * The best location found can be accessed using {@link JSAGetUserLocationJob#getLocation()}.
 *
 */
public abstract class JSAGetUserLocationJob extends JSABackgroundJob.SimpleAsynchronousBackgroundJob {

	/**
	 * FINE_AND_COARSE changes nothing. A config can only remove a permitted provider, never add
	 * one.
	 */
	public static enum LocationConfig {
		FINE_ONLY, COARSE_ONLY, FINE_AND_COARSE
	};

    protected JSATickerRunnable tickerRunnable;
    
    /**
     * The time interval in milliseconds to wait for a new location request.
     */
    protected long updateInterval = 2 * 60 * 1000; // 2 minutes
    
    /**
     * The max age in milliseconds of a location to deem it valid. If longer, a new location is requested.
     */
    protected long maxCachedAge = 5 * 60 * 1000; // 5 minutes
    
    /**
     * The max age in milliseconds of a fallback location to deem it valid.
     */
    protected long maxFallbackAge = 24 * 60 * 60 * 1000; //24 hours
    
    /**
     * The accuracy level of a fallback location. 
     * Used to make sure that this location is reasonably certain enough for the user.
     */
    protected long fallbackAccuracy = 1 << 10; //1024m
    
    /**
     * The required accuracy of a location to stop the location request.
     */
    protected long desiredAccuracy = 1 << 8; //256m
    
    /**
     * This stays null until a fallback or listener fix qualifies, and it is passed to
     * onLocationComplete even if still null.
     */
    protected Location bestLocation;

    protected LocationListener locationListener;
    
    public JSAGetUserLocationJob() {
        super();
    }
    
	@Override
	public Object perform(Context context, Bundle extras, Handler handler)
			throws Exception {
		return requestLocation(context, extras, handler);
	}
	
	@Override
	public Object handleError(Context context, Bundle extras, Exception exception,
			Handler handler) {
		return handleFailure(context, extras, exception, handler);
	}

	/**
	 * Requests the current location of the user. This will use a cached location if it is available
	 * and is recent enough
	 * @param context - Context for this job
	 * @param extras - Extras for this job
	 * @param handler - Handler for this job
	 */
	public Void requestLocation(final Context context, final Bundle extras, final Handler handler) throws Exception {
		
		final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		// The time is taken once, so the cached and fallback age checks use the same instant.
		long currentMilliseconds = System.currentTimeMillis();
		
		//permission for fine providers
		boolean gpsProviderAllowed = context.getPackageManager().checkPermission(
                android.Manifest.permission.ACCESS_FINE_LOCATION, context
                        .getPackageName()) == PackageManager.PERMISSION_GRANTED;
		//permission for coarse providers
		boolean networkProviderAllowed = context
                .getPackageManager()
                .checkPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
		
		//if a config was given by extras, figure out what to use
		if (extras != null && (extras.containsKey("location_config") && extras.get("location_config") instanceof LocationConfig)) {
			// The cast succeeds because the instanceof check above passed.
			LocationConfig config = (LocationConfig)extras.getSerializable("location_config");
			//limit location fetching to match location config
			switch (config) {
			case FINE_ONLY:
				networkProviderAllowed = false;
				break;
			case COARSE_ONLY:
				gpsProviderAllowed = false;
				break;
			}
		}
		
		//no permissions, we can't find the location
		if (!gpsProviderAllowed && !networkProviderAllowed) {
			// This is also thrown when the config removes the only permitted provider, e.g.
			// FINE_ONLY with only coarse permission.
			throw new Exception("No location permissions");
		}

		//last locations to attempt to use
		List<Location> lastLocations = new ArrayList<Location>();
		
		// getLastKnownLocation can return null, so the list may hold null entries, which are
		// passed on as they are.
		if (gpsProviderAllowed)
			lastLocations.add(locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER));

		if (networkProviderAllowed)
			lastLocations.add(locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));

		
		// The permission check guarantees one or two entries. With the defaults, a 3 minute old
		// 200 m fix is used directly (limits 256 m, 5 min). A 10 minute old 800 m fix only becomes
		// the fallback (limits 1024 m, 24 h).
		Location lastLocation = null;
		switch (lastLocations.size()) {
		case 1:
			lastLocation = lastLocations.get(0);
			break;
		case 2:
			lastLocation = JSALocationUtil.chooseBetterLocation(
				lastLocations.get(0), lastLocations.get(1));
			break;
		}

		//if the last location found is within accuracy and age, use it
		if (lastLocation != null
				&& lastLocation.getAccuracy() <= desiredAccuracy
				&& currentMilliseconds - lastLocation.getTime() < maxCachedAge) {
			//fire the location found and complete events
			onLocationFound(lastLocation);
			// On this path no listener or ticker is created, and both events receive the same
			// cached fix.
			onLocationComplete(lastLocation);
			
			//release this process
			if (getProcess() != null)
				getProcess().stop ();
		} else {
			//location can't be used now, request to update continuously for a while
			
			//before following the updatesRequested path, use lastLocation as a fallback
			if (lastLocation != null
					&& lastLocation.getAccuracy() <= fallbackAccuracy
					&& currentMilliseconds - lastLocation.getTime() < maxFallbackAge) {
				//fire the event
				onLocationFound(lastLocation);
				//set this as a fallback
				bestLocation = lastLocation;
			}
			
			// new Handler() needs a Looper on the calling thread. Updates and the ticker run on
			// this handler's looper.
			final Handler localHandler = createHandler(handler);

			//create a runnable to cancel updates after a specified time
			tickerRunnable = new JSATickerRunnable(localHandler, updateInterval) {
				@Override
			public void onTick() {
					tickerRunnable.stop();//kill the ticker before removing updates (makes the job stop)
					((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
							.removeUpdates(locationListener);
					// This completes with whatever bestLocation holds, or null if no fix passed
					// fallbackAccuracy in time.
					onLocationComplete(bestLocation);
					//release this process
					if (JSAGetUserLocationJob.this.getProcess() != null)
						JSAGetUserLocationJob.this.getProcess().stop ();
				}
			};

			// This must be assigned before updates are requested, because the ticker and
			// handleFailure remove updates through this field.
			locationListener = new LocationListener(context);

			// Zero minimum time and distance ask for every update; the ticker alone bounds how
			// long they run.
			if (networkProviderAllowed)
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
					0, 0, locationListener, localHandler.getLooper());

			
			if (gpsProviderAllowed)
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					0, 0, locationListener, localHandler.getLooper());

			//kick off the ticker
			tickerRunnable.start();
		}
		// On the update path this returns before any fix arrives, and results come only through
		// the callbacks.
		return null;
	}

	public Location getLocation() {
		return bestLocation;
	}
	
	public Void handleFailure(Context context, Bundle extras, Exception exception, Handler handler) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		// This is null when the failure came before updates were requested, such as a missing
		// permission.
		if (locationListener != null)
			locationManager.removeUpdates(locationListener);
		
		onLocationComplete (bestLocation);
		//release this process
		if (getProcess() != null)
			getProcess().stop ();
		return null;
	}
	
	protected Handler createHandler(final Handler handler) {
		return new Handler();
	}
	
	/**
	 * Called with a found location. Not necessarily the best location. onLocationComplete will get the best one.
	 */
	protected abstract void onLocationFound (Location location);
	/**
	 * Called with the best location. Null if no location could be found
	 */
	protected abstract void onLocationComplete (Location location);
    
    /**
     * A synchronous instance of this class, used by {@link SynchronousJob} to wait for completion.
     *
     */
    private static class SynchronousGetUserLocationJob extends JSAGetUserLocationJob {
    	/**
    	 * Set true in requestLocation and cleared in onLocationComplete; SynchronousJob loops
    	 * while it is true.
    	 */
    	private volatile boolean waiting;
    	
    	@Override
    	public Object perform(Context context, Bundle extras, Handler handler)
    			throws Exception {
    		return super.perform(context, extras, handler);
    	}
    	
    	@Override
    	public Object handleError(Context context, Bundle extras, Exception exception,
    			Handler handler) {
    		return super.handleError(context, extras, exception, handler);
    	}
    	
    	@Override
    	public Void requestLocation(Context context, Bundle extras, Handler handler)
    			throws Exception {
    		// With a 5 * 1000 ms ticker, a blocked caller waits about 5 seconds at most when no
    		// good fix arrives.
    		updateInterval = 5 * 1000;
    		// This is set before the superclass call, because a cached fix completes inside that
    		// call and would otherwise be overwritten and never end the wait.
    		waiting = true;
    		
    		return super.requestLocation(context, extras, handler);
    	}
    	
    	@Override
    	protected void onLocationFound (Location location) {
    		//no need as function waits until completion of location
    	}
    	
    	@Override
    	protected synchronized void onLocationComplete(Location location) {
    		//stop waiting
    		waiting = false;
			// Calling notify() requires holding the monitor, which this synchronized method
			// provides.
			notify ();
    	}
    	
    	@Override
    	protected Handler createHandler (final Handler handler) {
    		// Reusing the caller's handler avoids creating a Handler that needs a Looper on this
    		// thread.
    		return handler;//return the same one
    	}
    }
	
    /**
     * Synchronous job to get the user's location. Will block the current job until the location request completes.
     * Implemented by using {@link SynchronousGetUserLocationJob}
     *
     */
	public static class SynchronousJob extends JSABackgroundJob.SimpleAsynchronousBackgroundJob {
		
		@Override
		public Object performAsync(Context context, Bundle extras, Handler handler, JSAStoppableProcess process)
				throws Exception {
			return getLocationSynchronously (context, extras, handler, process);
		}
		
		public Location getLocationSynchronously (final Context context, final Bundle extras, final Handler handler, JSAStoppableProcess process) throws Exception {
			SynchronousGetUserLocationJob job = new SynchronousGetUserLocationJob();
			// The inner job stops this process when it completes.
			job.setProcess(getProcess());
			
			JSABackgroundJob.Helper.execute(job, 
					context, extras, handler, process, true);
			
			// waiting is re-checked after each wake. If completion already happened, the loop is
			// skipped; an interrupt is only logged and waiting continues.
			synchronized (job) {
				while (job.waiting) {
					try {
						job.wait();
					} catch (InterruptedException e) {
						JSALogUtil.logError("error waiting on get user location job", e);
					}
				}
			}
			
			//stop the process we used
			if (job.getProcess() != null)
				job.getProcess().stop();
			// This is null when no fix met fallbackAccuracy before the interval ran out.
			return job.getLocation();
		}
	}
	
	/**
	 * This is a non-static inner class, so it reads and updates the enclosing job's accuracy
	 * limits and bestLocation.
	 */
	protected class LocationListener implements android.location.LocationListener {
		private Context context;
		private LocationListener (Context context) {
			this.context = context;
		}

		@Override
		public void onLocationChanged(Location location) {
			//has an accuracy beyond the best fallback. Don't consider it
			if (location.getAccuracy() > fallbackAccuracy) {
				return;
			}
			//callback for location found
			onLocationFound (location);
			
			//check if this location is better than our best location. If so this becomes our best location
			bestLocation = JSALocationUtil.chooseBetterLocation(
					bestLocation, location);
			
			//if the accuracy of the location is good enough, use it. Otherwise wait until next location
			if (!(location.getAccuracy() > desiredAccuracy)) {
				// A fix at or under desiredAccuracy ends the request early, even if bestLocation
				// is a different fix.
				LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				
				// locationListener is the enclosing job's field and refers to this listener.
				locationManager.removeUpdates(locationListener);
				
				onLocationComplete (bestLocation);
				//release this process
				if (getProcess() != null)
					getProcess().stop ();
				//stop the ticker
				tickerRunnable.stop();
			}
		}

		@Override
		public void onProviderDisabled(String provider) { }

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) { }

		@Override
		public void onProviderEnabled(String provider) { }
	}
}
