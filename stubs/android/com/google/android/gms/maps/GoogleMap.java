/*
 * Stand-in for Google's GoogleMap (Google Play services can't be had here). It keeps the markers,
 * map type and camera it is given; its view lists the markers' titles, and tapping one calls the
 * info-window click listener with that marker. Not Google's code.
 */
package com.google.android.gms.maps;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	public final List<Marker> markers = new ArrayList<Marker>();
	public int mapType = MAP_TYPE_NORMAL;
	public LatLng cameraTarget;
	public float cameraZoom;
	private OnInfoWindowClickListener infoWindowClickListener;
	private LinearLayout rows;

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();
		void onCancel();
	}

	LinearLayout attach(LinearLayout layout) {
		layout.setOrientation(LinearLayout.VERTICAL);
		rows = layout;
		for (Marker marker : markers)
			addRow(marker);
		return layout;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + markers.size(), options);
		markers.add(marker);
		if (rows != null)
			addRow(marker);
		return marker;
	}

	private void addRow(final Marker marker) {
		TextView row = new TextView(rows.getContext());
		row.setText(marker.getTitle());
		row.setPadding(16, 16, 16, 16);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (infoWindowClickListener != null)
					infoWindowClickListener.onInfoWindowClick(marker);
			}
		});
		rows.addView(row);
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	/**
	 * Ignored here, unlike Google's map, which turns on its my-location layer.
	 */
	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setTrafficEnabled(boolean enabled) {
	}

	public void moveCamera(CameraUpdate update) {
		if (update.target != null)
			cameraTarget = update.target;
		cameraZoom = update.zoom;
	}

	/**
	 * Moves the camera at once and never calls the callback, unlike Google's map, which animates
	 * and then calls onFinish or onCancel.
	 */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
	}
}
