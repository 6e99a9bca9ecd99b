package com.talnorio.sigmadataentry.utils;

import android.location.Location;

import com.talnorio.sigmadataentry.Debug;
import com.talnorio.sigmadataentry.comms.proxies.Meter;
import com.talnorio.sigmadataentry.tools.AppState;

import java.util.Comparator;

/**
 * Compares two meters by their distance from the users current position,
 * The closest meter will be returned first.
 */
public class DistanceComparator implements Comparator
{
	/**
	 * The results buffer is reused by every call, so one instance must not be shared between
	 * threads sorting at the same time.
	 */
	private final Location loc;
	private final float[] results = new float[3];

	/**
	 * Grabs the users last know location from AppState.
	 */
	public DistanceComparator()
	{
		loc = AppState.getInstance(null).getLocation();
	}

	/**
	 * Compares to meters by their distance from the users current location.
	 * @param lhs A meter.
	 * @param rhs A meter.
	 * @return Negative if lhs is closer, positive if rhs is closer, zero if equal.
	 */
	@Override
	public int compare(final Object lhs, final Object rhs) {
		final Meter a = (Meter)lhs;
		final Meter b = (Meter)rhs;

		double lat = 0.0;
		double lon = 0.0;

		// With no known location, distances are measured from latitude 0, longitude 0.
		if (loc != null) {
			lat = loc.getLatitude();
			lon = loc.getLongitude();
		}

		Location.distanceBetween(a.getGpsLat(), a.getGpsLon(), lat, lon, results);
		final float adist = results[0];
		
		Location.distanceBetween(b.getGpsLat(), b.getGpsLon(), lat, lon, results);
		final float bdist = results[0];

		// Float.compare keeps the order consistent however close the two distances are.
		final int val = Float.compare(adist, bdist);

		Debug.d("Moo"+lat+" "+lon+" "+a.getGpsLat()+" "+a.getGpsLon()+" "+b.getGpsLat()+" "+b.getGpsLon()
		+"   "+(int)Math.abs(adist - bdist)+"  "+val);

		return val;
	}

}
