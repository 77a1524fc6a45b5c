/*
 * Drives the news screen MainActivity opens on start: the feed is fetched, parsed into the
 * application's itemlistRSSfeed and shown as rows, and a tapped row opens an article. Three tests
 * steer the fetch through the http.proxyPort system property, which Java's HTTP connections use as
 * their proxy port. A just-closed port makes the fetch fail, a socket that is never answered keeps
 * it loading, and a socket answered by hand serves the feed file. The port found at construction
 * is put back after each test.
 */
package com.evdatra.coffee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

public class NewsTest extends AppTestCase {
	final String proxyPort = System.getProperty("http.proxyPort");

	@After
	public void restoreProxy() {
		System.setProperty("http.proxyPort", proxyPort);
	}

	@Test
	public void startShowsNewsListAndArticleOpensItsLink() throws Exception {
		MainActivity activity = startMain();
		final ListView list = activity.findViewById(android.R.id.list);
		// Rows arrive asynchronously, so the test polls until the adapter holds the feed's three
		// items.
		waitFor("news rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		// Makes the list create its row views, so getChildAt can return them.
		shadowOf(list).populateItems();
		assertEquals("Pumpkin Spice Is Back", ((TextView) list.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("on Tue, 15 Dec 2026 09:30:00 GMT", ((TextView) list.getChildAt(1).findViewById(R.id.tvDate)).getText().toString());
		assertEquals("Holiday Hours", ((TextView) list.getChildAt(2).findViewById(R.id.tvTitle)).getText().toString());
		// RSSParser's rule: only <item> elements make items (not the channel's title), each field to its place
		RSSItem second = ((AppObject) activity.getApplication()).itemlistRSSfeed.get(1);
		assertEquals("New Store on Franklin Blvd", second.rssTitle);
		assertEquals("Visit us at <b>1200 Franklin Blvd</b>, open from 6 AM.", second.rssDescription);
		assertEquals("Tue, 15 Dec 2026 09:30:00 GMT", second.rssDate);
		assertEquals("http://coffee-feed.example/news/franklin", second.rssLink);

		// Opens the second item; the article shows rssDescription with its HTML tags stripped, so
		// the bold tags around the street are gone from the shown text.
		shadowOf(list).performItemClick(1);
		idle();
		assertEquals("New Store on Franklin Blvd", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("Visit us at 1200 Franklin Blvd, open from 6 AM.",
				((TextView) activity.findViewById(R.id.tvDescription)).getText().toString());
		// The Go Web button hands the item's link to an ACTION_VIEW intent, which Robolectric
		// records instead of starting.
		activity.findViewById(R.id.btnGoWeb).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://coffee-feed.example/news/franklin", intent.getDataString());

		// a configuration change, such as a rotation
		controller.recreate();
		// The recreated activity must still show the second article without the item being picked
		// again.
		activity = controller.get();
		assertEquals("New Store on Franklin Blvd", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
		NewsArticleFrag article = (NewsArticleFrag) activity.getSupportFragmentManager().findFragmentById(R.id.container);
		article.updateArticleView(((AppObject) activity.getApplication()).itemlistRSSfeed.get(2));
		assertEquals("Holiday Hours", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("All stores close at 3 PM on December 24.",
				((TextView) activity.findViewById(R.id.tvDescription)).getText().toString());
	}

	@Test
	public void unreachableFeedShowsTheFailureText() throws Exception {
		// Port 0 gives a free port, and the socket closes at once, so connections there are
		// refused and the fetch fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		MainActivity activity = startMain();
		final TextView empty = activity.findViewById(android.R.id.empty);
		waitFor("failure text", () -> empty.getText().length() > 0);
		assertEquals("Retrieval of News Failed.\n\nPlease try later.", empty.getText().toString());
	}

	/** The feed fails, or arrives, after the user left the news screen: nothing breaks, and the list keeps what came. */
	@Test
	public void feedEndingAfterTheScreenIsLeft() throws Exception {
		// In the first pass the request goes unanswered and the proxy closes; in the second the
		// test serves the feed. Both happen after the user has moved to Favorites.
		for (boolean arrives : new boolean[] { false, true }) {
			ServerSocket proxy = new ServerSocket(0);
			System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
			MainActivity activity = startMain();
			NewsFrag news = (NewsFrag) activity.getSupportFragmentManager().findFragmentById(R.id.container);
			final Dialog loading = ShadowDialog.getLatestDialog();
			shadowOf(activity).clickMenuItem(R.id.menuFavorites);
			idle();
			if (arrives) {
				try (Socket feed = proxy.accept()) {
					InputStream request = feed.getInputStream();
					// Reads the request byte by byte up to the blank line that ends its HTTP
					// headers.
					for (String head = ""; !head.endsWith("\r\n\r\n"); head += (char) request.read());
					// An HTTP/1.0 reply with no Content-Length, so closing the socket at the end
					// of the try marks the end of the body.
					feed.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n"
							+ new String(Files.readAllBytes(Paths.get("stubs/server/feed.xml")), "UTF-8")).getBytes("UTF-8"));
				}
			}
			proxy.close();
			waitFor("the end of loading", () -> !loading.isShowing());
			// The detached NewsFrag gets the three rows when the feed arrives; on failure it has
			// no rows, and the test fails if either case throws.
			assertEquals(arrives ? 3 : 0, news.getListAdapter() == null ? 0 : news.getListAdapter().getCount());
		}
	}

	@Test
	public void backWhileLoadingCancels() throws Exception {
		try (ServerSocket silent = new ServerSocket(0)) {
			// a feed that never answers
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			MainActivity activity = startMain();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// While the silent socket holds the request, Back on the loading dialog cancels the
			// fetch; no adapter is set and the empty view reports the cancel.
			dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			idle();
			assertEquals("Retrieval of News cancelled.", ((TextView) activity.findViewById(android.R.id.empty)).getText().toString());
			assertNull(((ListView) activity.findViewById(android.R.id.list)).getAdapter());
		}
	}
}
