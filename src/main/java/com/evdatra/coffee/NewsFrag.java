/*
 * Lists articles from a fixed RSS feed and passes the tapped one to the host activity, which must
 * implement OnArticleSelectedListener. onCreate calls checkNeedFeed, which either reuses this
 * instance's adapter or starts AsyncTaskRetrieveRSSFeeds. The task shows a progress dialog that
 * the back key can cancel, parses the feed off the main thread into the application-wide item
 * list, and sets the adapter or a failure message in the list's empty view. The item list lives on
 * the AppObject and is shared with the adapter.
 */
package com.evdatra.coffee;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class NewsFrag extends ListFragment {
	static String TAG = "NewsFrag";
	OnArticleSelectedListener mCallback;
	/**
	 * Created in onCreate; the task shows it, and either onPostExecute or the back-key handler
	 * closes it.
	 */
	private DBCProgressDialog progressDialog = null;
	private RSSListAdaptor rssadapter = null;
	AppObject app = null;
	/**
	 * Kept so the back-key handler can cancel the running task.
	 */
	AsyncTaskRetrieveRSSFeeds asyncTaskRSS = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// onAttach has already run, so the activity is available here.
		app = (AppObject)getActivity().getApplication();
		progressDialog = new DBCProgressDialog(getActivity());
		checkNeedFeed();
	}

	private void checkNeedFeed() {
		// reuse previous adapter and list items if there are any, otherwise retrieve the feed
		if( rssadapter != null && app.itemlistRSSfeed != null && app.itemlistRSSfeed.size() != 0 ) {
			if( rssadapter != null )
				setListAdapter(rssadapter);
		}
		else {
			// Starts a new empty list on the application before the task fills it.
			app.itemlistRSSfeed = new ArrayList<RSSItem>();
			asyncTaskRSS = new AsyncTaskRetrieveRSSFeeds();
			asyncTaskRSS.execute();
		}		
}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The empty view with id android.R.id.empty is where the task writes its failure and
		// cancel messages.
		return inflater.inflate(R.layout.frag_news, container, false);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// The row position indexes the adapter directly.
		mCallback.onArticleSelected(rssadapter.getItem(position));
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			mCallback = (OnArticleSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnArticleSelectedListener");
		}
	}
	
	/**
	 * Runs on the task's background thread; returns true only when the whole parse finishes
	 * without any exception, and logs and returns false otherwise.
	 */
	private boolean retrieveRSSFeed(String urlToRssFeed, ArrayList<RSSItem> list) {
		boolean bRet = true;
        try
        {
	       	// setup the url
	           URL url = new URL(urlToRssFeed);
	
	       	// create the factory
	           SAXParserFactory factory = SAXParserFactory.newInstance();
	       	// create a parser
	           SAXParser parser = factory.newSAXParser();
	
	       	// create the reader (scanner)
	           XMLReader xmlreader = parser.getXMLReader();
	       	// do not resolve external entities of the downloaded document
	           try {
	               xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	               xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	           } catch (Exception featureException) {
	               // feature not supported by this parser
	           }
	       	// instantiate our handler
	           RSSParser theRssHandler = new RSSParser(list);
	       	// assign our handler
	           xmlreader.setContentHandler(theRssHandler);
	       	// get our data via the url class, closed after the parse
	           try (InputStream in = url.openStream()) {
	       	// perform the synchronous parse, the handler fills the list
	               xmlreader.parse(new InputSource(in));
	           }
        }
        catch (Exception e)
        {
           Log.e(TAG,"retrieveRSSFeed() exception: " + e.getLocalizedMessage());
           bRet = false;
        }
        
        return bRet;
	}
	
	private class RSSListAdaptor extends ArrayAdapter<RSSItem> {
		/**
		 * The same list passed to super, read directly by the overrides below.
		 */
		private List<RSSItem> items = null;

		public RSSListAdaptor(Context context, int textviewid, List<RSSItem> items) {
			super(context, textviewid, items);
			this.items = items;
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public long getItemId(int position) {
			// An item's id is its position.
			return position;
		}

		@Override
		public RSSItem getItem(int position) {
			return items != null ? items.get(position) : null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if( view == null ) {
				LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A row is inflated only when no recycled view is offered.
				view = vi.inflate(R.layout.row_news, null);
			}
			
			RSSItem data = items.get(position);
			if( data != null && view != null ) {
				TextView tvTitle = (TextView)view.findViewById(R.id.tvTitle);
				tvTitle.setText(data.rssTitle);
				
				TextView tvDate = (TextView)view.findViewById(R.id.tvDate);
				// The date is shown after the word "on ".
				tvDate.setText("on " + data.rssDate);

				TextView tvDescription = (TextView)view.findViewById(R.id.tvDescription);
				tvDescription.setText(data.rssDescription);
			}
			return view;
		}
	}

	private class AsyncTaskRetrieveRSSFeeds extends AsyncTask<Void, Void, Void> {
		/**
		 * Set in doInBackground and read in onPostExecute; AsyncTask makes the background result
		 * visible to the main thread.
		 */
		boolean bSuccess = false;
		
		@Override
		protected Void doInBackground(Void... params) {
	        String urlToRssFeed = "http://coffee-feed.example/RSSRetrieve.aspx?ID=9145&Type=RSS20";
	        // Fills the application's list on the background thread; the adapter is built only on
	        // success.
	        if( retrieveRSSFeed(urlToRssFeed,app.itemlistRSSfeed) ) {
	        	// the application's context, since the fragment may have detached meanwhile
	        	rssadapter = new RSSListAdaptor(app, R.layout.row_news, app.itemlistRSSfeed);
	        	bSuccess = true;
	        }
			return null;
		}
		
		@Override
		protected void onCancelled() {
			// AsyncTask calls this instead of onPostExecute after a cancel, so the adapter is
			// never set.
			super.onCancelled();
			
			Log.w(TAG,"Retrieval of RSS feed cancelled!");
		}
		
		@Override
		protected void onPreExecute() {
			Log.i(TAG,"Retrieving RSS Feed: http://coffee-feed.example/RSSRetrieve.aspx?ID=9145&Type=RSS20");
			progressDialog.setTitle(R.string.app_name);
			progressDialog.setMessage("Loading RSS Feed...");
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean bHandled = false;
					// Only the back key is handled; returning false lets the dialog process any
					// other key as usual.
					if( keyCode == android.view.KeyEvent.KEYCODE_BACK ) {
						// cancel retrieve; empty list will show error 
						TextView tv = (TextView)getActivity().findViewById(android.R.id.empty);
						tv.setText("Retrieval of News cancelled.");

						Log.w(TAG,"Back Key tapped... cancelling retrieval of RSS feed...");
						// Requests interruption of the background work; onPostExecute is then
						// skipped.
						asyncTaskRSS.cancel(true);
						// Closes the dialog here, because onPostExecute, which normally dismisses
						// it, will not run.
						dialog.cancel();

						bHandled = true;
					}
					return bHandled;
				}
			});
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			if( bSuccess ) {
				// The adapter was built in doInBackground over the application list.
				setListAdapter(rssadapter);
				Log.i(TAG,"RSS feed received " + rssadapter.getCount() + " articles");
			} else {
				Log.e(TAG,"RSS failed.");
				// a detached fragment has no screen to show it on
				if (getActivity() != null) {
					TextView tv = (TextView)getActivity().findViewById(android.R.id.empty);
					tv.setText("Retrieval of News Failed.\n\nPlease try later.");
				}
			}
			// Dismissed on both success and failure.
			progressDialog.dismiss();
			super.onPostExecute(result);
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}
	}

	public interface OnArticleSelectedListener {
		public void onArticleSelected(RSSItem item);
	}
}
