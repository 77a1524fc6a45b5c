/*
 * Single activity that hosts every screen in R.id.container and routes each screen's callback to
 * the next screen or to a system intent. Top screens opened from the options menu go through
 * showScreen, which clears the back stack. Screens opened from another screen go through
 * showDetail, so Back returns there. Stores need the location permission first: showStores
 * requests it, and onRequestPermissionsResult runs it again once the permission is granted. Drinks
 * take two dialogs, product then screen, after an asynchronous Parse query.
 */
package com.evdatra.coffee;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.model.Marker;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.json.JSONObject;

import java.util.List;

/**
 * The launcher: one container for the screens, the options menu that opens them, and the
 * callbacks of every screen, each handed on to the next screen or action.
 */
public class MainActivity extends FragmentActivity implements
		NewsFrag.OnArticleSelectedListener,
		LocationsFrag.OnStoreSelectedListener,
		LocationDescriptionFrag.OnLocationDescriptionButtonClickedListener,
		FavoritesFrag.OnFavoriteDrinkSelectedListener,
		CustomizeDrinkFrag.OnSocialSelectedListener,
		FavoriteDrinkFrag.OnFavoriteSocialSelectedListener,
		TwitterFragment.OnTwitterDoneListener {

	/**
	 * Request code checked in onRequestPermissionsResult; results with any other code are ignored
	 * there.
	 */
	static final int REQUEST_LOCATION = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// On recreation the fragment manager restores the shown screen and its back stack itself.
		// Adding NewsFrag again would replace the restored screen, and the rotation tests expect
		// the same screen back.
		if (savedInstanceState == null)
			showScreen(new NewsFrag());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menuNews) {
			showScreen(new NewsFrag());
		} else if (id == R.id.menuStores) {
			showStores();
		} else if (id == R.id.menuFavorites) {
			showScreen(new FavoritesFrag());
		} else if (id == R.id.menuDrinks) {
			chooseProduct();
		} else if (id == R.id.menuRebuild) {
			startActivity(new Intent(this, RebuildNutritionTask.class));
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/** A top screen: replaces whatever is shown, with an empty back stack. */
	void showScreen(Fragment fragment) {
		// A null name with the inclusive flag pops every back stack entry, so Back from a top
		// screen leaves the activity instead of returning to an older screen.
		getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
	}

	/** A detail screen: Back returns to the screen it was opened from. */
	void showDetail(Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment)
				.addToBackStack(null).commit();
	}

	void showStores() {
		LocationsFrag locationsFrag = new LocationsFrag();
		// Without the permission the store screen still opens, with no location set. Once the
		// permission is granted, showStores runs again and replaces it with a new LocationsFrag
		// that has one.
		if (checkSelfPermission(permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION },
					REQUEST_LOCATION);
		} else {
			LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
			// The GPS fix is tried first and the network fix second. Both can be null, in which
			// case setCurrentLocation is given null.
			Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null)
				location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			locationsFrag.setCurrentLocation(location);
		}
		showScreen(locationsFrag);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked, which is ACCESS_FINE_LOCATION because it comes first
		// in the requested array. A denial leaves the screen without a location.
		if (requestCode == REQUEST_LOCATION && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			showStores();
	}

	/** Lists the products by name; the one picked opens its customize or nutrition screen. */
	void chooseProduct() {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Product");
		// whereNotEqualTo also matches products that have no deleted field. Including
		// defaultRecipe fetches that pointer's object along with each product.
		query.whereNotEqualTo("deleted", true);
		query.include("defaultRecipe");
		query.orderByAscending("name");
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(final List<ParseObject> products, ParseException e) {
				if (e != null) {
					Utils.Toast(MainActivity.this, "Drinks are not available: " + e.getMessage(),
							Utils.TOAST_LENGTH_LONG, true);
					return;
				}
				// names shares its indexes with products, so the dialog's which maps straight back
				// to the picked ParseObject.
				String[] names = new String[products.size()];
				for (int i = 0; i < names.length; i++)
					names[i] = products.get(i).getString("name");
				new AlertDialog.Builder(MainActivity.this).setTitle(R.string.menu_drinks)
						.setItems(names, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								chooseProductScreen(products.get(which));
							}
						}).show();
			}
		});
	}

	void chooseProductScreen(final ParseObject poProduct) {
		new AlertDialog.Builder(this).setTitle(poProduct.getString("name"))
				.setItems(new String[] { "Customize", "Nutrition" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 is Customize and any other item is Nutrition. Both open as detail
						// screens, so Back returns to the screen before.
						showDetail(which == 0 ? CustomizeDrinkFrag.newInstance(poProduct)
								: NutritionFrag.newInstance(poProduct));
					}
				}).show();
	}

	@Override
	public void onArticleSelected(RSSItem item) {
		showDetail(NewsArticleFrag.newInstance(item));
	}

	@Override
	public void onStoreSelected(Marker marker, ParseObject storeInfo) {
		showDetail(LocationDescriptionFrag.newInstance(marker, storeInfo));
	}

	@Override
	public void OnLocationDescriptionButtonClicked(Marker marker, int action) {
		if (action == 0) {
			// For a marker at 44.05, -123.09 this gives geo:44.05,-123.09?q=44.05,-123.09. Actions
			// other than 0 do nothing.
			String sPosition = marker.getPosition().latitude + "," + marker.getPosition().longitude;
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + sPosition + "?q=" + sPosition)));
		}
	}

	@Override
	public void onFavoriteDrinkSelected(JSONObject joFavorite) {
		showDetail(FavoriteDrinkFrag.newInstance(joFavorite));
	}

	@Override
	public void onSocialSelected(PostItem postItem) {
		post(postItem);
	}

	@Override
	public void onFavoriteSocialSelected(PostItem postItem) {
		post(postItem);
	}

	/** "TW" opens the Twitter screen; "FB" goes to Android's share. */
	void post(PostItem pi) {
		// The literal comes first, so a null sFBorTwit takes the share branch instead of throwing.
		if ("TW".equals(pi.sFBorTwit)) {
			showDetail(TwitterFragment.newInstance(pi));
		} else {
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_SUBJECT, pi.sTitle);
			// fromHtml drops the markup in sBody, so the shared text is plain.
			send.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(pi.sBody).toString());
			startActivity(Intent.createChooser(send, pi.sTitle));
		}
	}

	@Override
	public void OnTwitterDone(String error, boolean bError) {
		if (bError) {
			Utils.Toast(this, error, Utils.TOAST_LENGTH_LONG, true);
		} else {
			Utils.Toast(this, "Tweet posted!", Utils.TOAST_LENGTH_SHORT, false);
			// On success, the Twitter screen that post pushed through showDetail is popped. On
			// failure it stays open with its text.
			getSupportFragmentManager().popBackStack();
		}
	}
}
