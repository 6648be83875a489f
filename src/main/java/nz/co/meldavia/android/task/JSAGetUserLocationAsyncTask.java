/*
 * Turns the results of a background job into a single Location. When the task finishes, the first
 * job result is handed to the subclass's onLocationResult, or null is passed when there are no
 * results.
 */
package nz.co.meldavia.android.task;

import android.content.Context;
import android.location.Location;

import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJobMultiAsyncTask;

public abstract class JSAGetUserLocationAsyncTask extends JSABackgroundJobMultiAsyncTask {
	
	@Override
	protected void onPostExecute(List<Object> result) {
		this.handleResults(result);
	}
	
	protected final void handleResults(List<Object> jobResults){
		super.onPostExecute(jobResults);
    	Location location;
    	if(jobResults == null || jobResults.size() == 0){
    		location = null;
    	}else{
    		// Only the first element is used, and a first element that is not a Location throws
    		// ClassCastException.
    		location = (Location) jobResults.get(0);
    	}
    	this.onLocationResult(location);
	}
	
	protected abstract void onLocationResult(Location location);
	
	protected JSAGetUserLocationAsyncTask() {
		super((List) null, (Context) null, (List) null);
	}
}
