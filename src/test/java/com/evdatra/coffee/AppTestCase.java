package com.evdatra.coffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseTestReset;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Runs the app's own Application and MainActivity, against the servers that scripts/test.sh starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	ActivityController<MainActivity> controller;

	static final Set<String> refused = new HashSet<>();

	@After
	public void resetParse() throws Exception {
		ParseTestReset.reset();
		for (String className : new ArrayList<>(refused))
			allowFind(className, true);
	}

	/** Has the Parse server refuse (or answer again) every query on a class, as a failing query. */
	static void allowFind(String className, boolean allowed) throws Exception {
		String everyone = "{\"*\":true}";
		String permissions = "{\"classLevelPermissions\":{\"find\":" + (allowed ? everyone : "{}") + ",\"count\":" + everyone
				+ ",\"get\":" + everyone + ",\"create\":" + everyone + ",\"update\":" + everyone + ",\"delete\":" + everyone
				+ ",\"addField\":{},\"protectedFields\":{\"*\":[]}}}";
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:1337/parse/schemas/" + className).openConnection();
		c.setRequestMethod("PUT");
		c.setRequestProperty("X-Parse-Application-Id", "coffeeAppId");
		c.setRequestProperty("X-Parse-Master-Key", "coffeeMasterKey");
		c.setRequestProperty("Content-Type", "application/json");
		c.setDoOutput(true);
		c.getOutputStream().write(permissions.getBytes(StandardCharsets.UTF_8));
		assertEquals(200, c.getResponseCode());
		if (allowed)
			refused.remove(className);
		else
			refused.add(className);
	}

	MainActivity startMain() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller.get();
	}

	/** The host's part: a device location in Eugene, OR, near the sample stores, and the location permission granted. */
	static void placeDevice() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(44.05);
		here.setLongitude(-123.09);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	/** Reloads the sample data on the Parse server. */
	static void loadSampleData() throws Exception {
		loadData("server/sample-data.json");
	}

	/** Empties the Parse server's classes and loads a data file. */
	static void loadData(String file) throws Exception {
		Process p = new ProcessBuilder("node", "server/load-sample.js", file).inheritIO().start();
		assertTrue(file + " loaded", p.waitFor() == 0);
	}

	/** Picks a product and a screen from the Drinks menu entry. */
	static void openProduct(MainActivity activity, String product, String screen) throws Exception {
		ShadowAlertDialog.reset();
		shadowOf(activity).clickMenuItem(R.id.menuDrinks);
		waitFor("the products", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		pick(product);
		pick(screen);
	}

	static void pick(String item) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(item));
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for up to 20 seconds. */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Clicks the TextView under a view that shows the text. */
	static void clickText(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			assertTrue(v.performClick());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				clickText(((ViewGroup) v).getChildAt(i), text);
		}
		idle();
	}

	/** The texts of the visible TextViews under a view, in layout order. */
	static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		if (v.getVisibility() != View.VISIBLE)
			return out;
		if (v instanceof TextView)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}
}
