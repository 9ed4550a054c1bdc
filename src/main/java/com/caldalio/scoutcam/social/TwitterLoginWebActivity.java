/*
 * Signs the user in to Twitter inside a WebView and hands the access token and secret back as the
 * activity result under AUTH_KEY and AUTH_SECRET. If both are already saved and the caller did not
 * set KEY_FORCE, it returns them at once. Otherwise a background thread fetches a request token
 * and the page loads its authorization address. When the WebView starts loading the callback
 * address, another thread exchanges the verifier for an access token, saves it and returns it.
 * Network calls stay off the UI thread; only loadUrl is posted back to it.
 */
package com.caldalio.scoutcam.social;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

public class TwitterLoginWebActivity extends Activity {
  /**
   * Also names the preferences file the credentials live in, which is separate from the one
   * TwitterHelper reads.
   */
  private static final String TAG = TwitterLoginWebActivity.class
      .getSimpleName();

  public static final String AUTH_KEY = "auth_key";
  public static final String AUTH_SECRET = "auth_secret";
  public static final String KEY_FORCE = "force";

  private static final String PREF_KEY_TOKEN = "oauth_token";
  private static final String PREF_KEY_SECRET = "oauth_token_secret";

  private SharedPreferences mPreferences;

  /**
   * Created with the activity on the UI thread, so runnables posted through it run there.
   */
  private Handler mHandler = new Handler();
  private WebView mWebView;
  private final CommonsHttpOAuthConsumer mConsumer = new CommonsHttpOAuthConsumer(
      "YOUR_CONSUMER_KEY", "YOUR_CONSUMER_SECRET");
  private final CommonsHttpOAuthProvider mProvider = new CommonsHttpOAuthProvider(
      "https://api.twitter.com/oauth/request_token",
      "https://api.twitter.com/oauth/access_token",
      "https://api.twitter.com/oauth/authorize");
  /**
   * Set once the access token is saved; after that, callback loads are no longer handled.
   */
  private boolean mVerified = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    // needLogin has already set a RESULT_OK result when it returns false, so finishing here
    // returns the saved credentials.
    if (!needLogin()) {
      finish();
    } else {
      mWebView = new WebView(this);
      mWebView.setLayoutParams(new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));
      setContentView(mWebView);
      mWebView.setWebViewClient(new Client());
      new Thread() {
        @Override
        public void run() {
          super.run();
          String url = null;
          try {
            url = mProvider.retrieveRequestToken(mConsumer,
                "x-latify-oauth-twitter://callback");
          } catch (Exception e) {
            e.printStackTrace();
            // Failing to get a request token ends the activity with RESULT_CANCELED and no data.
            setResult(RESULT_CANCELED);
            finish();
            return;
          }
          final String url1 = url;
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              mWebView.loadUrl(url1);
            }
          });
        }
      }.start();
    }
  }

  private boolean needLogin() {

    // Preferences are opened lazily, since onCreate calls this before anything else uses them.
    if (mPreferences == null) {
      mPreferences = getSharedPreferences(TAG, MODE_PRIVATE);
    }
    boolean force = false;
    if (getIntent().getExtras() != null
        && getIntent().getExtras().containsKey(KEY_FORCE)) {
      force = getIntent().getExtras().getBoolean(KEY_FORCE, false);
    }
    // KEY_FORCE set to true skips the saved credentials and always shows the login page.
    if (force) {
      return true;
    }
    String token = getValue(PREF_KEY_TOKEN);
    String secret = getValue(PREF_KEY_SECRET);

    if (token == null || secret == null) {
      return true;
    } else {

      Intent intent = new Intent();
      intent.putExtra(AUTH_KEY, token);
      intent.putExtra(AUTH_SECRET, secret);

      setResult(RESULT_OK, intent);
      return false;
    }
  }

  private void saveValue(String key, String value) {
    SharedPreferences.Editor e = mPreferences.edit();
    e.putString(key, value);
    e.commit();
  }

  private String getValue(String key) {
    return mPreferences.getString(key, null);
  }

  private class Client extends WebViewClient {
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      // Matching on the callback scheme text catches the redirect before the WebView loads it;
      // stopLoading then halts that load.
      if (url.contains("x-latify-oauth-twitter") && !mVerified) {
        Uri uri = Uri.parse(url);
        String verifier = uri.getQueryParameter("oauth_verifier");
        // The result is set once the access token is saved, so the caller gets it on the first
        // sign-in too.
        verify(verifier);
        view.stopLoading();
      }
    }
  }

  private void verify(final String oauthVerifier) {
    new Thread() {
      @Override
      public void run() {
        super.run();
        try {
          mProvider.retrieveAccessToken(mConsumer, oauthVerifier);
          saveValue(PREF_KEY_TOKEN, mConsumer.getToken());
          saveValue(PREF_KEY_SECRET, mConsumer.getTokenSecret());
          mVerified = true;

          Intent intent = new Intent();
          // The values are read back from preferences, so the result holds what was stored.
          intent.putExtra(AUTH_KEY, getValue(PREF_KEY_TOKEN));
          intent.putExtra(AUTH_SECRET, getValue(PREF_KEY_SECRET));
          setResult(RESULT_OK, intent);
          finish();
        } catch (Exception e) {
          // Any failure in the exchange or the save returns RESULT_CANCELED.
          e.printStackTrace();
          setResult(RESULT_CANCELED);
          finish();
        }
      }
    }.start();
  }
}
