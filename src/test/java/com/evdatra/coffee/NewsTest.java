package com.evdatra.coffee;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class NewsTest extends AppTestCase {

	@Test
	public void startShowsNewsListAndArticleOpensItsLink() throws Exception {
		MainActivity activity = startMain();
		final ListView list = activity.findViewById(android.R.id.list);
		waitFor("news rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		shadowOf(list).populateItems();
		assertEquals("Pumpkin Spice Is Back", ((TextView) list.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("on Tue, 15 Dec 2026 09:30:00 GMT", ((TextView) list.getChildAt(1).findViewById(R.id.tvDate)).getText().toString());
		assertEquals("Holiday Hours", ((TextView) list.getChildAt(2).findViewById(R.id.tvTitle)).getText().toString());

		shadowOf(list).performItemClick(1);
		idle();
		assertEquals("New Store on Franklin Blvd", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
		activity.findViewById(R.id.btnGoWeb).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://coffee-feed.example/news/franklin", intent.getDataString());
	}
}
