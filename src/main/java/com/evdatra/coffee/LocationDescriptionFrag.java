/*
 * Shows one store: its title and address from a map marker, its business hours loaded from Parse,
 * and a satellite map centered on its geo point. The marker and ParseObject must be set through
 * newInstance or an update method before onCreateView and onResume run, since both read them
 * without null checks. onCreateView fills the text views. onResume builds the hours list and sets
 * up the map once. A button tap passes the marker back to the host activity. The inflated view
 * sits in a static field shared by every instance.
 */
package com.evdatra.coffee;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseQueryAdapter.QueryFactory;

/**
 * A simple {@link ListFragment} subclass. Shows a store's address, business hours and map
 */
public class LocationDescriptionFrag extends ListFragment implements OnClickListener {
    /**
     * Static, so the view outlives a single instance. onCreateView keeps it when inflating again
     * throws.
     */
    private static View view;
    static       String                     LOG_TAG = "DrinkDescription";
    OnLocationDescriptionButtonClickedListener mCallback;
    Marker marker;
    ParseObject poLocation;
    ListAdapter adapterHours = null;
    /**
     * Stays null until the map fragment returns a map, and setUpMapIfNeeded tries again on each
     * onResume until then.
     */
    private GoogleMap                mMap;

    // Container Activity must implement this interface
    public interface OnLocationDescriptionButtonClickedListener {
        public void OnLocationDescriptionButtonClicked(Marker marker, int action); // 0 means the directions button, 1 any other button
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i(LOG_TAG, "onAttach()");

        // Make sure that container activity implement the callback
        // interface
        try {
            mCallback = (OnLocationDescriptionButtonClickedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnLocationDescriptionButtonClickedListener");
        }
    }

    // Data that allows the Activity to command its fragments **************************
    public void updateLocationDescriptionFrag(Marker marker, ParseObject po) {
        // Only stores the values. The screen shows them after the next onCreateView or onResume.
        this.marker = marker;
        poLocation = po;
    }

    // initialize the fragment's marker and location data, used later by onCreateView and onResume
    public static LocationDescriptionFrag newInstance(Marker marker, ParseObject po) {
        LocationDescriptionFrag fragment = new LocationDescriptionFrag();
        fragment.setMarkerAndPO(marker, po);
        return fragment;
    }
    private void setMarkerAndPO(Marker marker, ParseObject po) {
        this.marker = marker;
        poLocation = po;
    }

    // reuse the static view, detaching it from its previous parent first
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view != null) {
            // A view can have only one parent, so the old view is removed before it can be
            // returned into a new container.
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        try {
            view = inflater.inflate(R.layout.frag_location_description, container, false);
        } catch (InflateException e) {
            // map is already there, just return view as it is
        }

        String sAddress = marker.getSnippet();
        // Splits the address before its second-to-last comma. For "a,b,c" the comma at index 1 is
        // found, giving "a" on the first line and "b,c" on the second. With fewer than two commas
        // the snippet is shown as it is.
        int commaIndex = nthLastIndexOf(sAddress, ",", 2);
        if (commaIndex != -1)
            sAddress = sAddress.substring(0, commaIndex) + "\n" + sAddress.substring(commaIndex + 1).trim();

        ((TextView) view.findViewById(R.id.tvStore)).setText(marker.getTitle());

        view.findViewById(R.id.btnDirections).setOnClickListener(this);

        ((TextView) view.findViewById(R.id.tvAddress)).setText(sAddress);

        return view;
    }

    /**
     * Searches back from the end n times, each search starting just before the previous match.
     * Returns -1 for null text, for n below 1, or when there are fewer than n matches.
     */
    public int nthLastIndexOf(String text, String separator, int n) {
        if (text == null || n < 1)
            return -1;

        int pos = text.length();
        while (n-- > 0 && pos != -1)
            pos = text.lastIndexOf(separator, pos - 1);

        return pos;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Built again on each onResume, so the hours query always uses the current poLocation.
        QueryFactory<ParseObject> factory =
                new QueryFactory<ParseObject>() {

                    @Override
                    public ParseQuery<ParseObject> create() {
                        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("BusinessHours");
                        // Uses cached results when there are any, and goes to the network only
                        // otherwise.
                        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
                        // An object holding only the id is enough to match the pointer field.
                        ParseObject obj = ParseObject.createWithoutData("StoreLocation", poLocation.getObjectId());
                        query.whereEqualTo("location", obj);	// a pointer to this location
                        // Keeps rows whose deleted flag is anything other than true.
                        query.whereNotEqualTo("deleted", true);
                        query.orderByAscending("dayOfWeek");	// order them by day in week 1=Sunday
                        return query;
                    }
                };
        adapterHours = new LocationHoursAdapter(getActivity(), factory);
        setListAdapter(adapterHours);

        setUpMapIfNeeded();

    }

    private void setUpMapIfNeeded() {
        if (mMap == null) {
            Log.i(LOG_TAG, "setUpMapIfNeeded() Map is null");
            // The map fragment is looked up under map2 in the activity's fragment manager. getMap
            // can return null while the map is not ready. Once mMap is set, later calls do
            // nothing, so a location set afterwards does not move the map.
            mMap = ((SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map2)).getMap();

            if (mMap != null) {
                setUpMap();
            }
        }
    }

    private void setUpMap() {
        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        ParseGeoPoint pgp = poLocation.getParseGeoPoint("geoPoint");	/** Parse uses Latitude and Longitude,  so convert the GeoPoint to a LatLng **/
        LatLng latLng = new LatLng(pgp.getLatitude(), pgp.getLongitude());
        BitmapDescriptor bd = BitmapDescriptorFactory.fromResource(R.drawable.maps_marker);

        mMap.addMarker(new MarkerOptions()
                .position(latLng)
                .anchor(0.5f, 1) // Anchors the marker on the bottom center
                .icon(bd)
        );

        // Centers the view on the store at zoom level 15.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
    }

    /**
     * Has the same effect as updateLocationDescriptionFrag.
     */
    public void updateLocationDescriptionView(Marker marker, ParseObject po) {
        this.marker = marker;
        poLocation  = po;
    }

    @Override
    public void onClick(View v) {
        // inform the Container Activity of button press, send the marker as argument
        mCallback.OnLocationDescriptionButtonClicked(marker, v.getId() == R.id.btnDirections ? 0 : 1);
    }

    private class LocationHoursAdapter extends ParseQueryAdapter<ParseObject> {
        /**
         * The activity passed in onResume, used to inflate rows.
         */
        private Context context;
        public LocationHoursAdapter(Context context,QueryFactory<ParseObject> queryFactory) {
            super(context, queryFactory);
            this.context = context;
        }

        @Override
          public View getItemView(ParseObject po, View v, ViewGroup parent) {
            // Rows are recycled, and only a missing row is inflated, without a parent.
            if (v == null)
                v = View.inflate(context, R.layout.row_business_hours, null);

            // set the day of week string (the business hours query is ordered by dayOfWeek)
            // dayOfWeek 1=Sunday 2=Monday ...
            int iDOW =po.getInt("dayOfWeek");
            // Maps 1 to 7 onto names, so 3 gives "Tue". Any other value shows ERR.
            if (iDOW >= 1 && iDOW <= 7) {
                String[] dow = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
                ((TextView) v.findViewById(R.id.tvDay)).setText(dow[iDOW-1]);
            } else
                ((TextView) v.findViewById(R.id.tvDay)).setText("ERR");

            // get the start hour
            int iStartHour = po.getInt("startHour");
            // Hours are stored as 0–23 and shown as 12-hour time: 13:05 becomes "01:05 PM", 12:00
            // stays "12:00 PM", and 0:00 becomes "00:00 AM".
            boolean bStartAM = (iStartHour < 12);
            if (iStartHour > 12)
                iStartHour -= 12;
            String sStart = String.format("%02d:%02d", iStartHour, po.getInt("startMinute")) + (bStartAM ? " AM" : " PM");

            // get the end hour
            int iEndHour = po.getInt("endHour");
            boolean bEndAM = (iEndHour < 12);
            if (iEndHour > 12)
                iEndHour -= 12;
            String sEnd = String.format("%02d:%02d", iEndHour, po.getInt("endMinute")) + (bEndAM ? " AM" : " PM");

            // A day stored as 0:00 to 23:59 formats as "00:00 AM" and "11:59 PM", since 23 minus
            // 12 is 11 with PM. That day is shown as open 24 hours.
            if (sStart.equals("00:00 AM") && sEnd.equals("11:59 PM")) {
                ((TextView) v.findViewById(R.id.tvStart)).setText("Open ");
                ((TextView) v.findViewById(R.id.tvEnd)).setText("24 hrs");

            } else {
                ((TextView) v.findViewById(R.id.tvStart)).setText(sStart);
                ((TextView) v.findViewById(R.id.tvEnd)).setText(" - " + sEnd);
            }

            return v;
        }
    }
}
