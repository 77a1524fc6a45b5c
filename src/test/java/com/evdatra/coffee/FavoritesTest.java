/*
 * Robolectric tests of the favorites list, its detail screen, deletion and sharing. They use only
 * favorites written to SharedPreferences, so no Parse data is loaded. setUp stores five entries
 * after MainActivity starts. Each test opens the list through the Favorites menu entry, and the
 * list is built from that stored string.
 */
package com.evdatra.coffee;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class FavoritesTest extends AppTestCase {
	/**
	 * Two well-formed favorites. Their JSON text is compared character for character after a
	 * delete, so the order of the fields matters.
	 */
	static final String MORNING = "{\"name\":\"Morning Latte\",\"product\":\"Latte\",\"description\":\"Espresso with steamed milk\","
			+ "\"variation\":\"Hot, Regular, Small (12 oz)\",\"ingredients\":\"(1 shots Espresso, Whole Milk)\"}";
	static final String ICED = "{\"name\":\"Iced Oat\",\"product\":\"Latte\",\"description\":\"Espresso with steamed milk\","
			+ "\"variation\":\"Iced, Regular, Small (12 oz)\",\"ingredients\":\"(1 shots Espresso, Oat Milk)\"}";
	MainActivity activity;

	@Before
	public void setUp() {
		activity = startMain();
		// an unnamed favorite, then a malformed entry that ends the list
		activity.getSharedPreferences("Favorites", 0).edit().putString("JSONFavorites",
				"[" + MORNING + "," + ICED + ",{\"name\":\"\"},{\"product\":\"x\"}," + MORNING + "]").commit();
	}

	/**
	 * Opens Favorites through the menu, idles so the fragment attaches, and has Robolectric build
	 * the rows so texts() can read them.
	 */
	ListView favorites() {
		shadowOf(activity).clickMenuItem(R.id.menuFavorites);
		idle();
		ListView list = activity.findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		return list;
	}

	TextView view(int id) {
		return activity.findViewById(id);
	}

	@Test
	public void listDetailsAndDelete() throws Exception {
		ListView list = favorites();
		// Only three rows appear. The unnamed entry shows as Regular, and neither the malformed
		// entry nor the repeated MORNING after it is listed.
		assertEquals(Arrays.asList("Morning Latte", "Iced Oat", "Regular"), texts(list));
		// Row 1 is Iced Oat, which opens as a detail screen.
		shadowOf(list).performItemClick(1);
		idle();
		assertEquals("Iced Oat", view(R.id.tvName).getText().toString());
		assertEquals("Espresso with steamed milk", view(R.id.tvDescription).getText().toString());
		assertEquals("Iced, Regular, Small (12 oz)", view(R.id.tvTypeVarSize).getText().toString());
		assertEquals("(1 shots Espresso, Oat Milk)", view(R.id.tvIngredients).getText().toString());
		assertEquals(((AppObject) activity.getApplication()).faceBold, view(R.id.tvName).getTypeface());
		// a configuration change, such as a rotation
		controller.recreate();
		activity = controller.get();
		// After recreation the detail screen comes back with the same favorite.
		assertEquals("Iced Oat", view(R.id.tvName).getText().toString());

		activity.findViewById(R.id.btnDeleteCustomizedDrink).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.delete_customized_drink),
				((TextView) ask.findViewById(R.id.tvMessage)).getText().toString());
		ask.findViewById(R.id.btn_no).performClick();
		// Declining leaves all five stored entries.
		assertEquals(5, new JSONArray(activity.getSharedPreferences("Favorites", 0).getString("JSONFavorites", "")).length());

		activity.findViewById(R.id.btnDeleteCustomizedDrink).performClick();
		// Yes removes only the Iced Oat entry. The expected string below keeps every other entry,
		// in order.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		idle();
		assertEquals("Drink deleted from DB Favorites!", ShadowToast.getTextOfLatestToast());
		// the entries after the malformed one stay
		assertEquals("[" + MORNING + ",{\"name\":\"\"},{\"product\":\"x\"}," + MORNING + "]",
				activity.getSharedPreferences("Favorites", 0).getString("JSONFavorites", ""));
		list = activity.findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		// The list reloads after the delete without being reopened from the menu.
		assertEquals(Arrays.asList("Morning Latte", "Regular"), texts(list));

		shadowOf(list).performItemClick(0);
		idle();
		FavoriteDrinkFrag details = (FavoriteDrinkFrag) activity.getSupportFragmentManager().findFragmentById(R.id.container);
		// Rebinds the open detail screen to another favorite without navigating, and every field
		// follows the new object.
		details.updateDrinkDescriptionFrag(new JSONObject(ICED));
		assertEquals("Iced Oat", view(R.id.tvName).getText().toString());
		assertEquals("(1 shots Espresso, Oat Milk)", view(R.id.tvIngredients).getText().toString());
		assertEquals("Iced, Regular, Small (12 oz)", view(R.id.tvTypeVarSize).getText().toString());
	}

	@Test
	public void facebookGoesToShareAndTwitterOpensItsScreen() {
		shadowOf(favorites()).performItemClick(1);
		idle();
		activity.findViewById(R.id.btnPostFacebook).performClick();
		// Facebook posts go through a chooser that wraps ACTION_SEND. The title is the subject,
		// and the text is the HTML-stripped body: description, variation and ingredients joined by
		// spaces.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("I customized The Maple Grind Latte!", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Espresso with steamed milk Iced, Regular, Small (12 oz) (1 shots Espresso, Oat Milk)",
				send.getStringExtra(Intent.EXTRA_TEXT));

		activity.findViewById(R.id.btnPostTwitter).performClick();
		idle();
		// Twitter opens its screen with the tweet filled in as the title, a newline, then the
		// body.
		assertEquals("I customized The Maple Grind Latte!\nEspresso with steamed milk Iced, Regular, Small (12 oz) (1 shots Espresso, Oat Milk)",
				view(R.id.etTweet).getText().toString());
	}
}
