/*
 * Holds a rectangle as four edge coordinates, west, north, east and south, and treats it as a
 * value. Two bounds are equal only when all four doubles match, the hash adds up per-edge hashes,
 * and clone() goes through copy(), which makes a field-by-field copy with Object.clone.
 */
package nz.co.meldavia.android.location;

import java.io.Serializable;

import nz.co.meldavia.android.util.JSAHashUtil;
import nz.co.meldavia.android.util.JSALogUtil;

public class JSAGeoBounds implements Serializable, Cloneable {
    
    private static final long serialVersionUID = 615499158186868312L;
    
    protected double mWest;
    protected double mNorth;
    protected double mEast;
    protected double mSouth;

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to copy(), so this returns null instead of throwing when copying fails.
        return copy();
    }

    @Override
    public boolean equals(Object o) {
    	if(o == null || !(o instanceof JSAGeoBounds)){
    		return false;
    	}
    	JSAGeoBounds bounds = (JSAGeoBounds)o;
    	// Uses == on doubles, so a NaN edge never matches and 0.0 equals -0.0.
    	return mWest == bounds.mWest && mNorth == bounds.mNorth &&
    			mEast == bounds.mEast && mSouth == bounds.mSouth;
    }
    
    @Override
    public int hashCode(){
    	return JSAHashUtil.hashCode(mNorth) + JSAHashUtil.hashCode(mSouth) +
    			JSAHashUtil.hashCode(mEast) + JSAHashUtil.hashCode(mWest);
    }
    
    /**
     * <p>Copies the geoBounds.</p>
     * 
     * @return a copy of the geoBounds, or null if the copy fails
     */
	public JSAGeoBounds copy(){
		JSAGeoBounds bounds = null;
        try {
            bounds = (JSAGeoBounds) super.clone();
        } catch (CloneNotSupportedException e) {
            JSALogUtil.e("error cloning geobounds: " + this);
        }
        return bounds;
	}
    
    @Override
    public String toString(){
    	// Prints the edges in field order, west, north, east, south, e.g. (1.0,2.0,3.0,4.0).
    	return "(" + mWest + "," + mNorth + "," + mEast + "," + mSouth + ")";
    }
}
