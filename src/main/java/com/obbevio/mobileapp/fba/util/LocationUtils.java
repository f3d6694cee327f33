/*
 * Static helpers that build Android Location objects and compare them by coordinates within a
 * tolerance given in degrees.
 */
package com.obbevio.mobileapp.fba.util;

import android.location.Location;

public class LocationUtils {

	/**
	 * Divides the distance by the radius in meters to get radians, then multiplies by degrees per
	 * radian; one meter is added first, so 0 meters gives about 0.000009 degrees.
	 */
	public static double metersToDegrees(double meters)  {
		double radius = 6378137;
		double rad_to_deg = 57.29577951308232;
		
		return (meters + 1.0) / radius * rad_to_deg;
	}

	/**
	 * Returns null instead of a Location when either coordinate is missing.
	 */
	public static Location createLocation(Double latitude, Double longitude, String provider) {

		if (latitude == null || longitude == null) {
			return null;
		}
		else {
			Location newLocation = new Location(provider);
			newLocation.setLatitude(latitude);
			newLocation.setLongitude(longitude);
			return newLocation;
		}
	}
	
    public static boolean isSameLocation(Location first, Location second) {
		
    	// 1.1132 meters in decimal degrees at equator
    	return isSameLocationWithin(first, second, 0.00001);
    }
    
    /**
     * Each axis is compared separately, so the accepted area is a square 2 * epsilon degrees wide
     * rather than a circle; a difference exactly equal to epsilon still counts as the same.
     */
    public static boolean isSameLocationWithin(Location first, Location second, double epsilon) {

    	// consider two null locations the same.
    	boolean isSame = true;
		if (first == null) {
			return second == null ? isSame : false;
		}
		else if (second == null) {
			return false;
		}
	
		if (Math.abs(first.getLatitude() - second.getLatitude()) > epsilon) {
			return false;
		}
	
		if (Math.abs(first.getLongitude() - second.getLongitude()) > epsilon) {
			return false;
		}
	
		return isSame;
    }
}
