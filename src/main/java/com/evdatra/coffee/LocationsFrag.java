/*
 * Shows store locations on a Google map and passes the store the user picks to the host activity,
 * which must implement OnStoreSelectedListener. The host has to call setCurrentLocation before the
 * fragment resumes, because onResume runs setUpMapIfNeeded and then doQueryLocations, which only
 * shows a toast when no location is set. A successful Parse query adds one marker per store and
 * fills both extraMarkerInfo, keyed by marker id, and dbrosLocations, in result order. Info-window
 * taps use the map, list picks use the list, and both end in onStoreSelected. The inflated layout
 * is kept in a static field so the embedded map fragment is reused when the view is created again.
 */
package com.evdatra.coffee;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LocationsFrag extends Fragment {
	static String TAG = "Locations";
	/**
	 * Set in onAttach from the host activity; both selection paths call it.
	 */
	OnStoreSelectedListener mStoreSelectedCallback;
	/**
	 * Static, so it outlives this instance; onCreateView first detaches it from any old parent.
	 */
	private static View view;
	/**
	 * Stays null until getMap returns a map, which can be null when the map is not ready.
	 */
	private GoogleMap mMap;
	final static int CAMERA_DEFAULT_ZOOM = 10;
	/**
	 * Supplied by the host; while null, no store query runs.
	 */
	Location currentLocation = null;
	/**
	 * Null until a query succeeds and reset to null on failure; empty when the query found
	 * nothing. Order is the query's, nearest store first.
	 */
	List<DBrosLocationItem> dbrosLocations;
	/**
	 * Entries are added for every marker and never removed; markers not in it give a null store in
	 * the info-window callback.
	 */
	HashMap<String,ParseObject> extraMarkerInfo = new HashMap<String,ParseObject>();
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mStoreSelectedCallback = (OnStoreSelectedListener) activity;
		} catch (ClassCastException e) {
			// Fails attach at once, with a message naming the activity, rather than failing later
			// at the first selection.
			throw new ClassCastException(activity.toString() + " must implement OnStoreSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// save static "view" upon return from previous Activity or Fragment
		if (view != null) {
			// A view can have only one parent, so adding the kept view to a new container without
			// this would throw.
			ViewGroup parent = (ViewGroup)view.getParent();
			if (parent != null)
				parent.removeView(view);
		}
		try {
			// Inflating again can fail when the map fragment is already registered; the kept view
			// from the earlier inflate is then used.
			view = inflater.inflate(R.layout.frag_locations, container, false);
		} catch (InflateException e) {
			/* map is already there, just return view as it is */
		}
		view.findViewById(R.id.btnDBrosLocations).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is set on every call, so it always calls this instance's list
				// dialog.
				showStoreList();
			}
		});
		return view;
	}

	// list the loaded stores, nearest first; a pick does what an info window tap does
	private void showStoreList() {
		// ArrayAdapter shows each item through its toString on a simple one-line row.
		new AlertDialog.Builder(getActivity())
				.setAdapter(new ArrayAdapter<DBrosLocationItem>(getActivity(), android.R.layout.simple_list_item_1, dbrosLocations),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The adapter wraps this same list, so the row index is the list index.
						DBrosLocationItem item = dbrosLocations.get(which);
						mStoreSelectedCallback.onStoreSelected(item.marker, item.poLocation);
					}
				}).show();
	}

	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		setUpMapIfNeeded();
		// Shows the button again after a resume once stores have loaded; nothing here hides it.
		if( dbrosLocations != null ) {
			getActivity().findViewById(R.id.btnDBrosLocations).setVisibility(View.VISIBLE);			
		}
	}

	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
			Log.i(TAG,"setUpMapIfNeeded() Map is null");

			// The map fragment is looked up in the activity's fragment manager, not among this
			// fragment's children.
			mMap = ((SupportMapFragment) getActivity().getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();

			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				setUpMap();
			}
		}
		else {
			// else see if map has any Locations... if not then populate
			if( dbrosLocations == null || dbrosLocations.size() == 0 ) {
				// The map exists but no stores are loaded (no location yet, a failed query or zero
				// results), so the listener and query are set up again.
				setUpMap();
			}
		}
	}

	/**
	 * Call only when we are sure that {@link #mMap} is not null.
	 */
	private void setUpMap() {
		// Enable "My current location" blue dot indicator and button
		mMap.setMyLocationEnabled(true);
		mMap.setTrafficEnabled(true);
		mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

		// The marker id finds the store's ParseObject; a marker with no entry passes null.
		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				ParseObject marker_data = extraMarkerInfo.get(marker.getId());
				mStoreSelectedCallback.onStoreSelected(marker, marker_data);
			}
		});

		// query locations near the current location, generate markers on map and move to closest location
		doQueryLocations();

		// Zooms to level 10 over 2000 ms; the query callback moves the camera on its own.
		mMap.animateCamera( CameraUpdateFactory.zoomTo(CAMERA_DEFAULT_ZOOM), 2000, null);
	}

	private void doQueryLocations() {
		// With no location, only a toast is shown and the store list keeps its previous value.
		if( currentLocation == null ) {
			String msg = "Current Location is not available...\nTry again later or restart app or device.";
			Utils.Toast(getActivity(),msg, Utils.TOAST_LENGTH_LONG, true);
		}
		else {
			// retrieve locations and center map to closest
			Log.i(TAG,"doQueryLocations() Last Known Location: " + currentLocation.getLatitude() +","+ currentLocation.getLongitude());
			final ParseGeoPoint userLocation = new ParseGeoPoint(currentLocation.getLatitude(), currentLocation.getLongitude());

			ParseQuery<ParseObject> query = ParseQuery.getQuery("StoreLocation");
			// whereNear returns results sorted nearest first, which the list order and the camera
			// target rely on.
			query.whereNear("geoPoint", userLocation);
			// A cached result is used when present and the network only otherwise, so a repeat
			// query can return earlier data.
			query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
			query.findInBackground(new FindCallback<ParseObject>() {
				public void done(List<ParseObject> locations, ParseException e) {
					if (e == null) {
						// A fresh list on each success replaces any earlier one.
						dbrosLocations = new ArrayList<DBrosLocationItem>();

						Log.i(TAG, "Retrieved " + locations.size());
						// No markers are added and the button stays as it was; because the list is
						// empty, the next resume queries again.
						if( locations.size() == 0 ) {
							Log.e(TAG,"ParseQuery Error: NO LOCATIONS RETURNED!");
						}
						else {
							BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.maps_marker);
							// Distances are measured from the location held when the callback
							// runs.
							ParseGeoPoint pgpCurrent = new ParseGeoPoint(currentLocation.getLatitude(),currentLocation.getLongitude());
							for( ParseObject loc : locations ){
								ParseGeoPoint pgp = loc.getParseGeoPoint("geoPoint");

								LatLng latLng = new LatLng(pgp.getLatitude(), pgp.getLongitude());
								// A field missing from the object appears as the text "null" in
								// the joined string.
								String address = loc.getString("address") +", "+ loc.getString("city") +", "+ loc.getString("state") +"  "+ loc.getString("zip_code"); 
								double distance = pgp.distanceInMilesTo(pgpCurrent);
								// Anchor 0.5, 1.0 places the bottom centre of the icon on the
								// store's position.
								MarkerOptions newMarker = new MarkerOptions().position(latLng).title(loc.getString("name")).snippet(address)
										.anchor(0.5f, 1.0f)
										.icon(icon);

								Marker marker = mMap.addMarker(newMarker);
								extraMarkerInfo.put(marker.getId(), loc);
								dbrosLocations.add(new DBrosLocationItem(marker,loc,loc.getString("name"),address,distance));
							}
							// move camera to 1st (closest) location in list
							ParseGeoPoint pgp = locations.get(0).getParseGeoPoint("geoPoint");
							LatLng latLng = new LatLng(pgp.getLatitude(), pgp.getLongitude());
							mMap.moveCamera( CameraUpdateFactory.newLatLngZoom(latLng, CAMERA_DEFAULT_ZOOM));
							// The callback can arrive after the fragment has detached, when
							// getActivity returns null.
							if( getActivity() != null && getActivity().findViewById(R.id.btnDBrosLocations) != null )
								getActivity().findViewById(R.id.btnDBrosLocations).setVisibility(View.VISIBLE);							
						}
					} 
					else {
						Log.e(TAG, "ParseQuery Error: " + e.getMessage());

						String msg = "List of Riverbend Coffee locations are not available.\nTry again later.";
						Utils.Toast(getActivity(),msg, Utils.TOAST_LENGTH_LONG, true);
						// Null keeps onResume from showing the button and lets setUpMapIfNeeded
						// retry.
						dbrosLocations = null;
						// Without stores, the camera centres on the user instead.
						LatLng latLng = new LatLng(currentLocation.getLatitude(),currentLocation.getLongitude()); 
						mMap.moveCamera( CameraUpdateFactory.newLatLngZoom(latLng, CAMERA_DEFAULT_ZOOM));
					}
				}
			});
		}
	}

	/**
	 * Only stores the location; a query uses it the next time setUpMap runs.
	 */
	public void setCurrentLocation(Location currentLocation) {
		this.currentLocation = currentLocation;
	}

	/**
	 * Callback interface that all activities using this fragment must implement.
	 */
	public interface OnStoreSelectedListener {
		/**
		 * storeInfo is null when the marker has no entry in extraMarkerInfo.
		 */
		public void onStoreSelected(Marker marker, ParseObject storeInfo );
	}
}
