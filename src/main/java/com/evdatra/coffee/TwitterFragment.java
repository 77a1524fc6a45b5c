/*
 * Lets the user sign in to Twitter in an embedded WebView and post a tweet prefilled with a post's
 * title and body. goTwitter() builds a new twitter4j client on the shared AppObject and picks a
 * first step: GET_USER when a saved access token exists, otherwise GET_REQUEST_TOKEN. Each network
 * step runs in an AsyncTaskTwitter whose onPostExecute decides what comes next. The request token
 * loads the authorization page, the page's callback redirect starts GET_ACCESS_TOKEN, and a
 * successful user lookup sets bReady and shows the post button. Tweet results go to the hosting
 * activity through OnTwitterDoneListener, while the client, tokens and screen name are kept on
 * AppObject and shared across tasks.
 */
package com.evdatra.coffee;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;

public class TwitterFragment extends Fragment {

	static String LOG_TAG = "TWFrag";

	/**
	 * Cast in onCreateView; it holds the client, request and access tokens, verifier, ID and
	 * screen name that successive tasks read and write.
	 */
	AppObject appObject;
	/**
	 * Set in onAttach from the hosting activity; it receives the tweet outcome as (message,
	 * isError).
	 */
	OnTwitterDoneListener mListener; 
	/**
	 * One dialog shared by every task: each constructor replaces its message, onPreExecute shows
	 * it, and onPostExecute and onDestroy dismiss it.
	 */
	DBCProgressDialog progressDialog = null;
	WebView webView;
	/**
	 * True only after GET_ACCESS_TOKEN or GET_USER succeeds; updateView uses it to swap the login
	 * button for the post button.
	 */
	boolean bReady = false;
	/**
	 * The post to share, read back from the arguments in onCreate so it survives recreation.
	 */
	PostItem pi = null;

	/**
	 * The post button checks this limit and the counter shows it; the toast text repeats 140 as a
	 * literal.
	 */
	static int TWEET_MAX = 140;
	private TextView tvTwitterName, tvCount, tvInstructions;
	private EditText etTweet;
	private Button btnLoginLogout, btnPostItem;

	/**
	 * Must be implemented by the host activity, or onAttach throws. For a tweet, error is the
	 * failure message (empty on success) and bError is true on failure.
	 */
	public interface OnTwitterDoneListener {
		public void OnTwitterDone(String error, boolean bError);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mListener = (OnTwitterDoneListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnTwitterDoneListener");
		}
	}

	/**
	 * pi must be non-null: it is logged here, and its title and body prefill the tweet in
	 * onCreateView. It is kept in the arguments Bundle too, so a recreated fragment still has it.
	 */
	public static TwitterFragment newInstance(PostItem pi) {

		Log.i(LOG_TAG, "newInstance() " + pi.sTitle);

		TwitterFragment frag = new TwitterFragment();
		frag.setPostItem(pi);
		Bundle args = new Bundle();
		args.putSerializable("postItem", pi);
		frag.setArguments(args);
		return frag;
	}
	private void setPostItem(PostItem pi) {
		this.pi = pi;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		progressDialog = new DBCProgressDialog(getActivity());
		// Replaces the value setPostItem stored; after a recreation the arguments are the only
		// source of pi.
		pi = (PostItem) getArguments().getSerializable("postItem");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.frag_twitter, container, false);
		appObject = (AppObject) getActivity().getApplication();

		tvTwitterName = (TextView) view.findViewById(R.id.tvTwitterName);
		tvTwitterName.setTypeface(appObject.faceItalic);
		
		tvCount = (TextView) view.findViewById(R.id.tvCount);

		etTweet = (EditText) view.findViewById(R.id.etTweet);
		// The watcher is added before setText so the prefill already updates the count. For
		// example, a 10-character title and a 20-character body give "31 of 140", counting the
		// newline.
		etTweet.addTextChangedListener(textWatcher);
		etTweet.setText(pi.sTitle + "\n" + pi.sBody);

		tvInstructions = (TextView) view.findViewById(R.id.tvInstructions);


		btnLoginLogout = (Button) view.findViewById(R.id.btnLoginLogout);
		btnPostItem = (Button) view.findViewById(R.id.btnPostItem);
		btnPostItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// At 141 characters or more the tweet is refused here and no task starts.
				if ( etTweet.getText().length() > TWEET_MAX ) {
					Utils.Toast(getActivity(), "Tweet maximum length is 140 characters!", 
							Utils.TOAST_LENGTH_SHORT, true);
				} else {
					Log.i(LOG_TAG, "onClick()...calling AsyncTaskTwitter(TWEET)");
					// The text is the single task parameter, read in doInBackground as param[0].
					new AsyncTaskTwitter("TWEET", "Sending Tweet..."
							).execute( etTweet.getText().toString() );
				}
			}
		});


		webView = (WebView) view.findViewById(R.id.wvWebView);
		// Removes cached pages, form data and history before the sign-in page is loaded.
		webView.clearCache(true);
		webView.clearFormData();
		webView.clearHistory();
		webView.requestFocus(View.FOCUS_DOWN);

		// Requests focus on press and release if the view lacks it, so the page's input fields can
		// take the keyboard; returning false still passes the event on to the WebView.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});



		// Sign-in starts as soon as the view exists, and a task's result later drives updateView.
		goTwitter();

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A task may still show the dialog; it goes with this screen, not with the task.
		progressDialog.dismiss();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.i(LOG_TAG, "onActivityResult()...");

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Shows one of two states from bReady: signed in (screen name and post button) or not
	 * (instructions and a login button that reruns goTwitter).
	 */
	private void updateView() {

		if (bReady) {

			tvTwitterName.setText("(" + appObject.twitterScreenName + ")");
			tvInstructions.setVisibility(View.GONE);
			btnLoginLogout.setVisibility(View.GONE);
			btnPostItem.setVisibility(View.VISIBLE);
		} else {

			tvInstructions.setVisibility(View.VISIBLE);
			tvInstructions.setText(R.string.tw_instructions);
			btnLoginLogout.setVisibility(View.VISIBLE);
			btnLoginLogout.setText(R.string.login);
			// Pressing login restarts the whole flow from goTwitter, with a fresh client and a
			// fresh first step.
			btnLoginLogout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Log.i(LOG_TAG, "onClick()...calling goTwitter()...");
					goTwitter();
				}
			});
			btnPostItem.setVisibility(View.GONE);
		}
	}

	private void goTwitter() {

		Log.i(LOG_TAG, "goTwitter()...");

		// Each call replaces any earlier client, so only the saved preferences carry a login from
		// one attempt to the next.
		appObject.twitter = new TwitterFactory().getInstance();
		appObject.twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");

		// The token key alone selects GET_USER; both values are the ones GET_ACCESS_TOKEN saved.
		if ( PreferenceManager.getDefaultSharedPreferences(getActivity()).contains("TwitterAccessToken") ) {

			Log.i(LOG_TAG, "goTwitter() Twitter credentials exist for User...need to GET_USER");
			
			String token = PreferenceManager.getDefaultSharedPreferences(getActivity())
					.getString("TwitterAccessToken", null);
			String tokensecret = PreferenceManager.getDefaultSharedPreferences(getActivity())
					.getString("TwitterAccessTokenSecret", null);
			AccessToken at = new AccessToken(token, tokensecret);
			appObject.twitter.setOAuthAccessToken(at);

			new AsyncTaskTwitter("GET_USER", "Getting Twitter user info").execute();
		} else {
			
			Log.i(LOG_TAG, "goTwitter() Twitter credentials NOT FOUND for User...need to GET_REQUEST_TOKEN");

			new AsyncTaskTwitter("GET_REQUEST_TOKEN", "Connecting...\nTwitter").execute();
		}

	}

	/**
	 * Runs one step of the flow, named by sTwitterMode: TWEET, GET_REQUEST_TOKEN, GET_ACCESS_TOKEN
	 * or GET_USER. An unrecognized mode does nothing and counts as success. doInBackground records
	 * bSuccess and sError, and onPostExecute turns them into the next step or the screen state.
	 */
	private class AsyncTaskTwitter extends AsyncTask<String, Void, Void> {

		String sTwitterMode = "";
		boolean bSuccess = false;
		String sError = "";

		public AsyncTaskTwitter(String sTwitterMode, String sPDmessage) {
			this.sTwitterMode = sTwitterMode;
			// Sets the shared dialog's message on the caller's thread, before execute.
			progressDialog.setMessage(sPDmessage);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (progressDialog == null) {
				Log.e(LOG_TAG, "onPreExecute() progressDialog IS NULL!!!! Need to figure out how this gets here!");
				cancel(true);
			} else {
				progressDialog.show();
				Log.i(LOG_TAG, "AsyncTaskTwitter() " + sTwitterMode);
			}
		}

		@Override
		protected Void doInBackground(String... param) {

			// Starts as success; only a caught TwitterException clears it.
			bSuccess = true;

			try {
				// matches() is a whole-string regex match, and these mode names have no special
				// characters, so it acts as equals.
				if (sTwitterMode.matches("TWEET")) {

					try {
						appObject.twitter.updateStatus(param[0]);
						bSuccess = true;
					} catch (TwitterException e) {
						bSuccess = false;
						sError = e.getLocalizedMessage();
						// Error code 187 gets a readable duplicate-tweet message in place of the
						// library's text.
						if ( e.getErrorCode() == 187 ) {
							sError = "Cannot post Tweet...\nit is a duplicate!";
						}
						Log.e(LOG_TAG, "TwitterException(" + sTwitterMode + "): " + sError);
					}

				} else if (sTwitterMode.matches("GET_REQUEST_TOKEN")) {

					Log.i(LOG_TAG, "Request Twitter App Authentication... TWITTER_CALLBACK_URL_LOGIN: callback://twitter_login"
							);
					// Kept on AppObject because the callback handler and the later
					// GET_ACCESS_TOKEN task, which are separate instances, read it.
					appObject.twitterRequestToken = appObject.twitter.getOAuthRequestToken("callback://twitter_login");

				} else if (sTwitterMode.matches("GET_ACCESS_TOKEN")) {

					Log.i(LOG_TAG, "Request ACCESS_TOKEN"
							);
					// Exchanges the stored request token and the verifier taken from the callback
					// URL for an access token.
					AccessToken at = appObject.twitter.getOAuthAccessToken(appObject.twitterRequestToken, param[0]);
					appObject.twitterAccessToken = at;
					appObject.twitterID = "" + at.getUserId();
					Log.i(LOG_TAG, "Twitter1: TwitterID = " + appObject.twitterID);

					// These keys are the ones goTwitter() reads on later runs. commit() writes
					// synchronously on this background thread. The application's preferences are
					// the same file, and stay at hand if the fragment detaches meanwhile.
					SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(appObject).edit();
					edit.putString("TwitterAccessToken", appObject.twitterAccessToken.getToken());
					edit.putString("TwitterAccessTokenSecret", appObject.twitterAccessToken.getTokenSecret());
					edit.commit();

					// Fetches the account's screen name so updateView can show it after login.
					User user = appObject.twitter.showUser(appObject.twitter.getScreenName());
					appObject.twitterScreenName = user.getScreenName();

				} else if (sTwitterMode.matches("GET_USER")) {

					// Reads back the access token, then the account's ID and screen name; a token
					// the server refuses throws here and reaches the catch below.
					AccessToken at = appObject.twitter.getOAuthAccessToken();
					appObject.twitterAccessToken = at;
					appObject.twitterID = "" + at.getUserId();
					User user = appObject.twitter.showUser(appObject.twitter.getScreenName());
					appObject.twitterScreenName = user.getScreenName();
					Log.i(LOG_TAG, "Twitter2: user ScreenName = " + appObject.twitterScreenName);

				} 

			} catch (TwitterException e) {
				bSuccess = false;
				Log.e(LOG_TAG, "TwitterException(" + sTwitterMode + "): " + e.getLocalizedMessage(), e);
				// Any failure clears the request token, so a failed GET_REQUEST_TOKEN falls to the
				// error branch and a later callback URL only hides the WebView.
				appObject.twitterRequestToken = null;
				// A saved token that Twitter refuses is dropped, so the next login asks for a new one.
				if (e.getStatusCode() == 401 && sTwitterMode.matches("GET_USER"))
					PreferenceManager.getDefaultSharedPreferences(appObject).edit()
							.remove("TwitterAccessToken").remove("TwitterAccessTokenSecret").commit();
				// The mode name prefixes the message, e.g. "GET_USER " followed by the library's
				// text, as shown in the login error toast.
				sError = sTwitterMode + " " + e.getLocalizedMessage();
			}

			return null;
		}


		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);


			progressDialog.dismiss();

			try {
				// TWEET results always go to the listener, success or not; the branches below
				// handle the sign-in steps.
				if ( sTwitterMode.matches("TWEET") ) {

					mListener.OnTwitterDone(sError, !bSuccess);

				} else if (bSuccess && 
						appObject.twitterRequestToken != null && 
						sTwitterMode.matches("GET_REQUEST_TOKEN")) {

					Log.i(LOG_TAG, "Twitter twitterRequestToken.getAuthenticationURL()="
							+ appObject.twitterRequestToken.getAuthenticationURL() );

					// Shows the authorization page, and the client set below watches for the
					// callback redirect.
					webView.setVisibility(View.VISIBLE);

					webView.setWebViewClient(new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view,String url) {

							Log.i(LOG_TAG, "webview() shouldOverrideUrlLoading() url=" + url);

							boolean abort = false;
							// Returning true for the callback URL keeps the WebView from loading
							// it; the URL is only parsed for its oauth_verifier.
							if (url.contains("callback://twitter_login")) {

								if ( appObject.twitterRequestToken != null) {
									Log.i(LOG_TAG, "webview() url contains: callback://twitter_login");

									Uri uri = Uri.parse(url);
									appObject.twitterOAuthVerifier = uri
											.getQueryParameter("oauth_verifier");

									// Chains the next step from the UI thread; its success lands
									// in the plain bSuccess branch below, which sets bReady.
									new AsyncTaskTwitter("GET_ACCESS_TOKEN",
											"Acquiring Twitter credentials..."
											).execute( appObject.twitterOAuthVerifier );

								} else {
									webView.setVisibility(View.GONE);
								}

								abort = true;

							}
							return abort;
						}
					});
					webView.loadUrl(appObject.twitterRequestToken.getAuthenticationURL());

				} else if ( bSuccess ) { 

					// Reached by a successful GET_ACCESS_TOKEN or GET_USER, meaning the user is
					// signed in.
					webView.setVisibility(View.GONE);
					bReady = true;
					updateView();

				} else {
					
					// Every failed sign-in step ends here: the WebView is hidden, the login button
					// returns and the error is shown in a toast.
					bReady = false;
					if ( webView != null )
						webView.setVisibility(View.GONE);
					updateView();
					Utils.Toast(getActivity(), "Twitter Login error: " + sError,
							Utils.TOAST_LENGTH_LONG, true);

				}
			} catch (Exception e) {
				// Exceptions from the screen updates above are printed and not rethrown, so the
				// task ends without crashing the flow.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps tvCount showing "length of 140" on every edit; it only displays the count, and the
	 * post button does the limit check.
	 */
	private final TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			tvCount.setText(	String.valueOf(s.length())
					+ " of " 
					+ TWEET_MAX );
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

	};




}
