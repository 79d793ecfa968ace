/*
 * Holds one spot's coordinates, radius, repeat duration, last notification time and enabled flag
 * as a Serializable value with a fixed serialVersionUID.
 */
package net.renmenex.OneSpeak;

import java.io.Serializable;

public final class OneSpeakSpotInfo implements Serializable {
    private static final long serialVersionUID = 3000126228958375244L;

    /**
     * 999.9 lies outside any valid latitude or longitude, and -1 is not a valid radius, so these
     * defaults mark values that were never set or failed to parse.
     */
    private double latitude = 999.9;
    private double longitude = 999.9;
    private float radius = -1;
    private long repeatDuration = 0;
    private long lastNotify = 0;
    private boolean enabled = false;

    private void setLatitude(String value) {
    	// A parse failure, including null input, restores the default instead of keeping the
    	// previous value; the other string setters below behave the same way.
    	try {
    		this.latitude = Double.valueOf(value);
    	} catch (Exception e) {
    		this.latitude = 999.9;
    	}
    }
    public final double getLatitude() {
        return latitude;
    }
    private void setLongitude(String value) {
    	try {
    		this.longitude = Double.valueOf(value);
    	} catch (Exception e) {
    		this.longitude = 999.9;
    	}
    }
    public final double getLongitude() {
        return longitude;
    }
    private void setRadius(String value) {
    	try {
    		this.radius = Float.valueOf(value);
        } catch (Exception e) {
        	this.radius = -1;
        }
    }
    public final float getRadius() {
        return radius;
    }
    private void setRepeatDuration(String value) {
    	try {
    		this.repeatDuration = Long.valueOf(value);
        } catch (Exception e) {
        	this.repeatDuration = 0;
        }
    }
    public final long getRepeatDuration() {
        return repeatDuration;
    }
    /**
     * Only enabled has a public setter; all other fields can change only from inside this class.
     */
    private void setLastNotify(long value) {
        this.lastNotify = value;
    }
    public final long getLastNotify() {
        return lastNotify;
    }
    public final void setEnabled(boolean value) {
        this.enabled = value;
    }
    public final boolean isEnabled() {
        return enabled;
    }
}
