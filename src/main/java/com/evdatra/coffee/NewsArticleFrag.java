/*
 * Shows one RSS item: its title, date, and HTML description with clickable links, plus a button
 * that opens the item's link with ACTION_VIEW. newInstance keeps the item both in a field and as a
 * Serializable argument. onCreateView falls back to that argument when the field is empty.
 * updateArticleView replaces the item on a view that is already on screen.
 */
package com.evdatra.coffee;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

public class NewsArticleFrag extends Fragment implements View.OnClickListener {
	RSSItem rssItem;
	
	/**
	 * The system recreates fragments through this no-argument constructor, so it must stay.
	 */
	public NewsArticleFrag() {
		// new Fragment - must have empty constructor
	}
	
	public static NewsArticleFrag newInstance(RSSItem item) {
		NewsArticleFrag newsArticleFrag = new NewsArticleFrag();
		// The field serves the first view; the argument below survives recreation.
		newsArticleFrag.setRSSItem(item);
		Bundle args = new Bundle();
		args.putSerializable("rssItem", item);
		newsArticleFrag.setArguments(args);
		return newsArticleFrag;
	}
	
	private void setRSSItem(RSSItem item) {
		rssItem = item;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_news_article, container, false);
		assert v != null;
		// a fragment that the system recreated has its item only in the arguments
		if (rssItem == null) rssItem = (RSSItem) getArguments().getSerializable("rssItem");
		((TextView)v.findViewById(R.id.tvTitle)).setText(rssItem.rssTitle);
		((TextView)v.findViewById(R.id.tvDate)).setText(rssItem.rssDate);
		((TextView)v.findViewById(R.id.tvDescription)).setText( Html.fromHtml(rssItem.rssDescription));
		((TextView)v.findViewById(R.id.tvDescription)).setMovementMethod(LinkMovementMethod.getInstance());
		// The fragment handles its own button clicks in onClick.
		v.findViewById(R.id.btnGoWeb).setOnClickListener(this);
		return v;
	}

	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Views are found through the activity, so the article view must already be on screen. The
	 * description is set as raw text here, not through Html.fromHtml, and the date is left
	 * unchanged.
	 */
	public void updateArticleView(RSSItem item) {
		rssItem = item;
		
		((TextView)getActivity().findViewById(R.id.tvTitle)).setText(rssItem.rssTitle);
		((TextView)getActivity().findViewById(R.id.tvDescription)).setText(rssItem.rssDescription);
	}

	@Override
	public void onClick(View v) {
		// Only the web button opens the link; any other view shows a toast.
		if( v.getId() == R.id.btnGoWeb ) {
	        // Uri.parse of the item link; a link with no app to handle it makes startActivity
	        // throw.
	        Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(rssItem.rssLink)); 
	        startActivity(intent);			
		} else {
	    	Toast.makeText(getActivity(), "!? Under Development ?!", Toast.LENGTH_SHORT).show();				
		}
	}
}
