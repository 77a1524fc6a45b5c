/*
 * Stand-in for Google's CameraUpdateFactory. Not Google's code.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
	/**
	 * Works without initialization here, whereas Google's factory throws until Maps is
	 * initialized.
	 */
	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(null, zoom);
	}

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom);
	}
}
