/*
 * Covers posting a favorite drink to Twitter. setUp saves one favorite, and openTwitter goes from
 * the Favorites list to that drink and presses its Twitter button. Login runs through a web view:
 * the test fetches the page the view loaded, takes its link and hands it to the view's client as a
 * tap would. The resulting access token and secret land in default shared preferences, and a saved
 * token skips the page. Posts over 140 characters are refused locally, and server errors come back
 * as toasts.
 */
package com.evdatra.coffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterTest extends AppTestCase {
	MainActivity activity;

	@Before
	public void setUp() {
		activity = startMain();
		// One favorite as a JSON array; commit writes it before the Favorites list reads it.
		activity.getSharedPreferences("Favorites", 0).edit().putString("JSONFavorites", "[" + FavoritesTest.MORNING + "]").commit();
	}

	/** From the saved favorite, its Twitter button. */
	void openTwitter() {
		shadowOf(activity).clickMenuItem(R.id.menuFavorites);
		idle();
		shadowOf((android.widget.ListView) activity.findViewById(android.R.id.list)).performItemClick(0);
		idle();
		activity.findViewById(R.id.btnPostTwitter).performClick();
		idle();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(activity);
	}

	/** Loads the login page the web view shows and returns its link. */
	String loginLink() throws Exception {
		final WebView web = activity.findViewById(R.id.wvWebView);
		waitFor("the login page", () -> shadowOf(web).getLastLoadedUrl() != null);
		assertEquals(View.VISIBLE, web.getVisibility());
		try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
			// The first href on the login page is the link that completes login.
			Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			assertTrue(m.find());
			return m.group(1);
		}
	}

	void follow(String link) {
		WebView web = activity.findViewById(R.id.wvWebView);
		// True means the app's client handles the link itself rather than letting the web view
		// load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
	}

	void post(String tweet) {
		((EditText) activity.findViewById(R.id.etTweet)).setText(tweet);
		activity.findViewById(R.id.btnPostItem).performClick();
	}

	@Test
	public void loginThroughThePageThenPost() throws Exception {
		openTwitter();
		assertEquals("Connecting...\nTwitter", shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		follow(loginLink());
		waitFor("the user", () -> text(R.id.tvTwitterName).equals("(coffee_fan)"));
		assertTrue(prefs().getString("TwitterAccessToken", "").startsWith("1001-"));
		assertTrue(prefs().contains("TwitterAccessTokenSecret"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnPostItem).getVisibility());

		// The time makes each tweet unique, so a tweet from an earlier run is not refused as a
		// duplicate.
		post("My Morning Latte " + System.nanoTime());
		waitFor("the post", () -> "Tweet posted!".equals(ShadowToast.getTextOfLatestToast()));
		idle();
		// After a post, the screen returns to the favorite drink.
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FavoriteDrinkFrag);
	}

	@Test
	public void savedTokenLengthLimitAndDuplicate() throws Exception {
		prefs().edit().putString("TwitterAccessToken", "1001-saved").putString("TwitterAccessTokenSecret", "s").commit();
		openTwitter();
		waitFor("the user", () -> text(R.id.tvTwitterName).equals("(coffee_fan)"));
		// A saved token goes straight to the user without loading a login page.
		assertNull(shadowOf((WebView) activity.findViewById(R.id.wvWebView)).getLastLoadedUrl());

		String tweet = "Twice " + System.nanoTime();
		((EditText) activity.findViewById(R.id.etTweet)).setText(tweet);
		// The counter shows the current length against the 140 limit.
		assertEquals(tweet.length() + " of 140", text(R.id.tvCount));
		// 150 characters are refused before any request, with a toast, and the counter shows the
		// overflow.
		post(new String(new char[150]).replace('\0', 'x'));
		assertEquals("Tweet maximum length is 140 characters!", ShadowToast.getTextOfLatestToast());
		assertEquals("150 of 140", text(R.id.tvCount));

		post(tweet);
		waitFor("the post", () -> "Tweet posted!".equals(ShadowToast.getTextOfLatestToast()));
		// Back on the favorite, the Twitter button opens the screen again for the repeat post.
		activity.findViewById(R.id.btnPostTwitter).performClick();
		idle();
		waitFor("the user", () -> text(R.id.tvTwitterName).equals("(coffee_fan)"));
		post(tweet);
		// The server refuses the second identical post as a duplicate, and the Twitter screen
		// stays open.
		waitFor("the error", () -> "Cannot post Tweet...\nit is a duplicate!".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof TwitterFragment);
	}

	@Test
	public void recreatedScreenKeepsItsTextAndTheOldDialogCloses() throws Exception {
		openTwitter();
		TwitterFragment old = (TwitterFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
		// The old fragment's dialog is shown by hand; recreating the activity must dismiss it and
		// restore the tweet text in the new screen.
		old.progressDialog.show();
		// a configuration change, such as a rotation
		controller.recreate();
		activity = controller.get();
		assertFalse(old.progressDialog.isShowing());
		assertEquals("I customized The Maple Grind Latte!\nEspresso with steamed milk Hot, Regular, Small (12 oz) (1 shots Espresso, Whole Milk)",
				text(R.id.etTweet));
	}

	@Test
	public void leavingDuringTheTokenExchangeStillSavesTheToken() throws Exception {
		openTwitter();
		follow(loginLink());
		// Leaving right after the callback link must not stop the token exchange from saving the
		// token.
		activity.getSupportFragmentManager().popBackStackImmediate();
		waitFor("the saved token", () -> prefs().contains("TwitterAccessToken"));
	}

	@Test
	public void refusedSavedTokenIsDroppedAndLoginStartsOver() throws Exception {
		prefs().edit().putString("TwitterAccessToken", "9-revoked").putString("TwitterAccessTokenSecret", "s").commit();
		openTwitter();
		waitFor("the error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Twitter Login error: GET_USER"));
		// A refused saved token is removed, and the login button then starts the page login again.
		assertFalse(prefs().contains("TwitterAccessToken"));
		activity.findViewById(R.id.btnLoginLogout).performClick();
		follow(loginLink());
		waitFor("the user", () -> text(R.id.tvTwitterName).equals("(coffee_fan)"));
	}

	@Test
	public void failedLoginShowsTheErrorAndLoginStartsOver() throws Exception {
		openTwitter();
		follow(loginLink().replaceAll("oauth_verifier=[^&]*", "oauth_verifier=wrong"));
		waitFor("the error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Twitter Login error: "));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnLoginLogout).getVisibility());
		// A failed login hides the web view and shows the login button; pressing it loads a new
		// login page rather than the old one.
		assertEquals(View.GONE, activity.findViewById(R.id.wvWebView).getVisibility());

		WebView web = activity.findViewById(R.id.wvWebView);
		String firstPage = shadowOf(web).getLastLoadedUrl();
		activity.findViewById(R.id.btnLoginLogout).performClick();
		waitFor("a new login page", () -> !firstPage.equals(shadowOf(web).getLastLoadedUrl()));
	}
}
