/*
 * Exercises the store locator reached from MainActivity's menu. A Parse query loads the stores
 * onto the map, and a list dialog or a map tap opens a store's details, hours and directions.
 * Before each test the sample data is loaded and MainActivity started; tests that need the
 * location call placeDevice first. The GoogleMap here keeps markers, camera and map type in public
 * fields, so assertions read them directly, and its view lists marker titles as rows.
 */
package com.evdatra.coffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.parse.ParseObject;
import com.parse.ParseTestReset;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class StoresTest extends AppTestCase {
	MainActivity activity;

	@Before
	public void setUp() throws Exception {
		loadSampleData();
		activity = startMain();
	}

	GoogleMap map(int id) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(id)).getMap();
	}

	GoogleMap openMap() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.menuStores);
		idle();
		final GoogleMap map = map(R.id.map);
		// Stores arrive from an asynchronous query, so the test polls for the three sample
		// markers.
		waitFor("three markers", () -> map.markers.size() == 3);
		return map;
	}

	@Test
	public void mapListAndDetailsOfTheNearbyStores() throws Exception {
		placeDevice();
		GoogleMap map = openMap();
		assertEquals("Riverbend Coffee Franklin", map.markers.get(0).getTitle());
		assertEquals("1200 Franklin Blvd, Eugene, OR  97403", map.markers.get(0).getSnippet());
		assertEquals(44.045, map.cameraTarget.latitude, 1e-9);
		assertEquals(-123.07, map.cameraTarget.longitude, 1e-9);
		View btnList = activity.findViewById(R.id.btnDBrosLocations);
		assertEquals(View.VISIBLE, btnList.getVisibility());

		btnList.performClick();
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, list.getListView().getAdapter().getCount());
		// Each list entry is name, address and distance in miles on three lines.
		assertEquals("Riverbend Coffee Franklin\n1200 Franklin Blvd, Eugene, OR  97403\n1.1 miles",
				list.getListView().getAdapter().getItem(0).toString());
		assertTrue(list.getListView().getAdapter().getItem(2).toString().startsWith("Riverbend Coffee Main Street"));
		// The second entry opens Valley River's details; its small map is satellite and centred on
		// that store.
		shadowOf(list).clickOnItem(1);
		idle();
		assertEquals("Riverbend Coffee Valley River", ((TextView) activity.findViewById(R.id.tvStore)).getText().toString());
		final ListView hours = activity.findViewById(android.R.id.list);
		waitFor("a week of hours", () -> hours.getAdapter() != null && hours.getAdapter().getCount() == 7);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(R.id.map2).mapType);
		assertEquals(44.07, map(R.id.map2).cameraTarget.latitude, 1e-9);

		activity.findViewById(R.id.btnDirections).performClick();
		Intent directions = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		// Directions use a geo URI with the store's coordinates both as the centre and as the
		// query.
		assertEquals("geo:44.07,-123.11?q=44.07,-123.11", directions.getDataString());

		// Back returns to the map screen, which again holds all three markers in the same order.
		activity.onBackPressed();
		idle();
		assertEquals(3, map(R.id.map).markers.size());
		assertEquals(Arrays.asList("Riverbend Coffee Franklin", "Riverbend Coffee Valley River", "Riverbend Coffee Main Street"),
				texts(activity.findViewById(R.id.map)));
	}

	@Test
	public void mapTapShowsAddressSplitAndFormattedHours() throws Exception {
		// An extra hours row with dayOfWeek 9, outside Sunday to Saturday, becomes an eighth row
		// that shows "ERR" instead of a day name.
		ParseObject odd = new ParseObject("BusinessHours");
		odd.put("location", ParseObject.createWithoutData("StoreLocation", "store2"));
		odd.put("dayOfWeek", 9);
		odd.save();
		placeDevice();
		openMap();
		clickText(activity.findViewById(R.id.map), "Riverbend Coffee Franklin");
		idle();
		// The comma after the street becomes a line break.
		assertEquals("1200 Franklin Blvd\nEugene, OR  97403", ((TextView) activity.findViewById(R.id.tvAddress)).getText().toString());
		final ListView hours = activity.findViewById(android.R.id.list);
		waitFor("hours", () -> hours.getAdapter() != null && hours.getAdapter().getCount() == 8);
		shadowOf(hours).populateItems();
		// A day open around the clock shows "Open " and "24 hrs"; other days show 12-hour opening
		// and closing times, the closing one after " - ".
		assertEquals(Arrays.asList("Sun", "Open ", "24 hrs"), texts(hours.getChildAt(0)));
		assertEquals(Arrays.asList("Mon", "06:00 AM", " - 09:30 PM"), texts(hours.getChildAt(1)));
		assertEquals(Arrays.asList("Sat", "07:15 AM", " - 06:00 PM"), texts(hours.getChildAt(6)));
		assertEquals("ERR", texts(hours.getChildAt(7)).get(0));
	}

	@Test
	public void updateBeforeResumeShowsTheNewStore() throws Exception {
		placeDevice();
		GoogleMap map = openMap();
		// The fragment gets a new marker and store before it is shown. Once shown, it must display
		// Valley River, not the store it was created with.
		LocationDescriptionFrag frag = LocationDescriptionFrag.newInstance(map.markers.get(0), null);
		ParseObject store3 = ParseObject.createWithoutData("StoreLocation", "store3");
		store3.fetch();
		frag.updateLocationDescriptionFrag(map.markers.get(1), store3);
		activity.showDetail(frag);
		idle();
		assertEquals("Riverbend Coffee Valley River", ((TextView) activity.findViewById(R.id.tvStore)).getText().toString());
		assertEquals(44.07, map(R.id.map2).cameraTarget.latitude, 1e-9);
	}

	@Test
	public void withoutPermissionItIsAskedForAndTheMapFollows() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.menuStores);
		idle();
		// Without location permission, opening the stores asks for it, warns by toast and adds no
		// markers.
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Current Location is not available..."));
		assertEquals(0, map(R.id.map).markers.size());

		placeDevice();
		// Granting the permission through the activity's callback loads the stores as a normal
		// open would.
		activity.onRequestPermissionsResult(MainActivity.REQUEST_LOCATION, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
				new int[] { PackageManager.PERMISSION_GRANTED });
		idle();
		final GoogleMap map = map(R.id.map);
		waitFor("three markers", () -> map.markers.size() == 3);
	}

	@Test
	public void failedStoreQueryCentresOnTheDevice() throws Exception {
		// Parse now points at a local port with retries at once, so the store query fails quickly.
		ParseTestReset.serverDown(activity);
		placeDevice();
		shadowOf(activity).clickMenuItem(R.id.menuStores);
		idle();
		final GoogleMap map = map(R.id.map);
		waitFor("the error", () -> map.cameraTarget != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("List of Riverbend Coffee locations are not available."));
		// On failure the camera centres on the device's own position and the list button is
		// hidden.
		assertEquals(44.05, map.cameraTarget.latitude, 1e-9);
		assertEquals(View.GONE, activity.findViewById(R.id.btnDBrosLocations).getVisibility());
	}
}
