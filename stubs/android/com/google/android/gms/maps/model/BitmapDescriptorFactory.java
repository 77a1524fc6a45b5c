/*
 * Stand-in for Google's BitmapDescriptorFactory. Not Google's code.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
