/*
 * Application subclass holding process-wide state for the screens: the RSS feed list, six Roboto
 * typefaces loaded once from assets, the Twitter session fields, and the Parse client setup. The
 * fields are package-private and are read by casting getApplication(), as the favorites test does
 * for faceBold.
 */
package com.evdatra.coffee;

import android.app.Application;
import android.graphics.Typeface;

import com.parse.Parse;

import java.util.ArrayList;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * The application: the news feed kept between screens, the app's fonts, the Twitter session
 * state, and the Parse connection set from the string resources.
 */
public class AppObject extends Application {
	ArrayList<RSSItem> itemlistRSSfeed;

	Typeface faceBold, faceReg, faceItalic;
	Typeface faceCondensedBold, faceCondensedReg, faceCondensedItalic;

	Twitter twitter;
	RequestToken twitterRequestToken;
	AccessToken twitterAccessToken;
	String twitterID;
	String twitterScreenName;
	String twitterOAuthVerifier;

	@Override
	public void onCreate() {
		super.onCreate();

		// Each font is loaded once here, so every screen shares the same Typeface objects. A
		// missing asset file makes createFromAsset throw, and the app fails at start.
		faceBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
		faceReg = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		faceItalic = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Italic.ttf");
		faceCondensedBold = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
		faceCondensedReg = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
		faceCondensedItalic = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Italic.ttf");

		// This must run before any ParseQuery. Application.onCreate runs before every activity, so
		// MainActivity's product query can rely on it.
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_app_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(getString(R.string.parse_server_url))
				.build());
	}
}
