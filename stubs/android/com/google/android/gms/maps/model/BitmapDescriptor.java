/*
 * Stand-in for Google's BitmapDescriptor: the drawable resource of a marker icon. Not Google's code.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
