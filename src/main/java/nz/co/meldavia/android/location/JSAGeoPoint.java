package nz.co.meldavia.android.location;

import java.io.Serializable;

import nz.co.meldavia.android.util.JSAHashUtil;
import nz.co.meldavia.android.util.JSALocationUtil;
import nz.co.meldavia.android.util.JSALogUtil;

public class JSAGeoPoint implements Serializable, Cloneable {
    
	private static final long serialVersionUID = -6292914584333768702L;
	
    /**
     * Coordinates are held as integer millionths of a degree, for example 41.2865 degrees as
     * 41286500.
     */
    protected int mLatitudeE6;
    protected int mLongitudeE6;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to copy, so this never throws and returns null if cloning fails.
        return copy();
    }

    /**
     * <p>Accessor to the latitude in degrees</p>
     * 
     * @return the latitude in degrees
     */
    public double getLatitude() {
        return JSALocationUtil.e6ToDegrees(mLatitudeE6);
    }

    /**
     * <p>Accessor to the longitude in degrees.</p>
     * 
     * @return the longitude in degrees
     */
    public double getLongitude() {
        return JSALocationUtil.e6ToDegrees(mLongitudeE6);
    }

    @Override
    public boolean equals(Object other) {
    	if(other == null || !(other instanceof JSAGeoPoint)){
    		return false;
    	}
        JSAGeoPoint geoPoint = (JSAGeoPoint)other;
        // Compares the integer E6 values, so any two points within the same millionth of a degree
        // are equal.
        return mLatitudeE6 == geoPoint.mLatitudeE6 &&
        		mLongitudeE6 == geoPoint.mLongitudeE6;
    }
    
    @Override
    public int hashCode(){
    	return JSAHashUtil.hashCode(mLatitudeE6) + JSAHashUtil.hashCode(mLongitudeE6);
    }
    
    /**
     * <p>Copies the geopoint.</p>
     * 
     * @return a copy of the geopoint, or null if the copy fails
     */
	public JSAGeoPoint copy(){
		JSAGeoPoint point = null;
        try {
            point = (JSAGeoPoint) super.clone();
        } catch (CloneNotSupportedException e) {
            JSALogUtil.e("error cloning geopoint: " + this);
        }
        return point;
	}
    
    @Override
    public String toString(){
    	// Latitude comes first, unlike the longitude-first order of the street view callbacks.
    	return "(" + getLatitude() + "," + getLongitude() + ")";
    }
}
