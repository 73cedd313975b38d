/*
 * Computes the great-circle distance between two points given in degrees, using the spherical law
 * of cosines. The result is in kilometres by default, nautical miles for 'N', and statute miles
 * for any other unit character.
 */
package com.pelvera.maps;

/**
 * Distance utilities
 */
public class DistanceUtils {
	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		// Identical points return 0 without reaching acos.
		if (lat1 == lat2 && lon1 == lon2)
			return 0d;
		else
			return distance(lat1, lon1, lat2, lon2, 'K');
	}

	public static double distance(double lat1, double lon1, double lat2, double lon2, char unit) {
		double theta = lon1 - lon2;
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
		// Rounding can push the cosine slightly past ±1, and clamping it keeps acos from returning
		// NaN.
		dist = Math.acos(Math.max(-1d, Math.min(1d, dist)));
		dist = rad2deg(dist);
		// Degrees of arc times 60 times 1.1515 gives statute miles; for example, 1 degree is 69.09
		// miles, which becomes 111.19 km under 'K'.
		dist = dist * 60 * 1.1515;

		switch (unit) {
			case 'K':
				dist = dist * 1.609344;
				break;
			case 'N':
				dist = dist * 0.8684;
				break;
		}

		return dist;
	}

	private static double deg2rad(double deg) {
		return (deg * Math.PI/180.0);
	}

	private static double rad2deg(double rad) {
		return (rad * 180/Math.PI);
	}

}
