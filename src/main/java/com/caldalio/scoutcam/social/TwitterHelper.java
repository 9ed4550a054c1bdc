/*
 * Runs a Twitter action only once the user is signed in, and drives the sign-in itself when not. A
 * caller passes the action to executeCommand. If a token is saved, the client is rebuilt from it
 * and the action runs; otherwise a request token is fetched and the browser opens the
 * authorization page. The browser's return intent goes to handleOAuthCallback, and the listener
 * saves the resulting access token, after which updateCommand must be called again to run the
 * waiting action. The client, request token and waiting action are static, so all instances share
 * them.
 */
package com.caldalio.scoutcam.social;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.Status;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterHelper {

	
	private Context context;
	private String callback;
	private SharedPreferences mSharedPreferences;
	
	/**
	 * Set by the listener when the request token arrives and read in handleOAuthCallback, so both
	 * steps must run in the same process.
	 */
	private static RequestToken requestToken;
	private static AsyncTwitter twitter;
	
	private static String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private static String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	
	private static final String IEXTRA_OAUTH_VERIFIER = "oauth_verifier";
	private static String PREFERENCE_NAME = "twitter_oauth";
	private static final String PREF_KEY_TOKEN = "oauth_token";
	private static final String PREF_KEY_SECRET = "oauth_token_secret";
	
	/**
	 * The pending action stays set until it has run, so a later updateCommand call can still run
	 * it after sign-in.
	 */
	private static Runnable command;
	
	public TwitterHelper(Context context, String callback) {
		this.context = context;
		this.callback = callback;
		
		mSharedPreferences = context.getSharedPreferences(PREFERENCE_NAME,Context.MODE_PRIVATE);
	}
	
	public void executeCommand(Runnable command) {
		TwitterHelper.command = command;
		updateCommand();
	}
	
	public void updateCommand() {
		if (command != null) {
			// After a restart the client is built again from the saved credentials.
			if (isConnected() && twitter == null) {
				twitter = TwitterUtils.getTwitter(new Intent()
						.putExtra(TwitterLoginWebActivity.AUTH_KEY, mSharedPreferences.getString(PREF_KEY_TOKEN, null))
						.putExtra(TwitterLoginWebActivity.AUTH_SECRET, mSharedPreferences.getString(PREF_KEY_SECRET, null)));
				twitter.addListener(new Listener());
			}
			if (isConnected() && twitter != null) {				
				command.run();
				// Cleared only after running, so each action runs at most once.
				command = null;
			} else {
				askOAuth();
			}
		}
	}
	
	public void handleOAuthCallback(Intent intent) {
		Uri uri = intent.getData();
		// Only intents whose data starts with the callback string count as sign-in replies; others
		// are ignored.
		if (uri != null && uri.toString().startsWith(callback)) {
 			String verifier = uri.getQueryParameter(IEXTRA_OAUTH_VERIFIER);
 			// The result arrives in Listener.gotOAuthAccessToken, not here.
 			twitter.getOAuthAccessTokenAsync(requestToken, verifier);
 		}		
	}
	
	/**
	 * Calls are asynchronous, with results reported to Listener; twitter must already be set, as
	 * it is when these run inside a command.
	 */
	public void follow(String pageName) {		
		twitter.createFriendship(pageName);
	}
	
	public void updateStatus(String status) {			
		twitter.updateStatus(status);		
	}
	
	private void askOAuth() {
		ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
		configurationBuilder.setOAuthConsumerKey(CONSUMER_KEY);
		configurationBuilder.setOAuthConsumerSecret(CONSUMER_SECRET);
		// One async thread, so listener callbacks arrive one at a time, off the UI thread.
		configurationBuilder.setAsyncNumThreads(1);
		
		Configuration configuration = configurationBuilder.build();
		AsyncTwitterFactory factory = new AsyncTwitterFactory(configuration);		
		twitter = factory.getInstance();
		twitter.addListener(new Listener());		
		
		twitter.getOAuthRequestTokenAsync(callback);
	}	
	
	private boolean isConnected() {
		// Only the token is checked; its secret is taken to have been saved with it.
		return mSharedPreferences.getString(PREF_KEY_TOKEN, null) != null;
	}
	
	private void disconnectTwitter() {
		SharedPreferences.Editor e = mSharedPreferences.edit();
		e.remove(PREF_KEY_TOKEN);
		e.remove(PREF_KEY_SECRET);
		e.commit();		
	}
	
	private void saveCredentials(AccessToken accessToken) {
		SharedPreferences.Editor e = mSharedPreferences.edit();
		e.putString(PREF_KEY_TOKEN, accessToken.getToken());
		e.putString(PREF_KEY_SECRET, accessToken.getTokenSecret());
		e.commit();		
	}
	
	class Listener extends TwitterAdapter {

		@Override
		public void updatedStatus(Status status) {
			super.updatedStatus(status);
		}

		@Override
		public void gotOAuthAccessToken(AccessToken accessToken) {
			super.gotOAuthAccessToken(accessToken);
			saveCredentials(accessToken);
		}

		@Override
		public void gotOAuthRequestToken(RequestToken token) {
			super.gotOAuthRequestToken(token);
			requestToken = token;
			context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(requestToken.getAuthenticationURL())));						
		}
		
		@Override
		public void createdFriendship(User user) {
			super.createdFriendship(user);
			// twitter4j calls this on its own thread; a toast needs the UI thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, "created friendship", Toast.LENGTH_SHORT).show();
				}
			});
		}

		@Override
		public void onException(TwitterException te, TwitterMethod method) {
			super.onException(te, method);
			te.printStackTrace();
		}
		
	}
}
