/*
 * Implements the shared SocialManager calls for Facebook. Login reuses a stored token if one can
 * be restored, and otherwise opens the OAuth dialog in a WebView and takes the token from the
 * redirect. Posting and liking are synchronous Graph POSTs made with Scribe's OAuthRequest, with
 * the token sent as a body parameter. Results go to listenersManager callbacks, except like, which
 * throws IOException. The messaging, timeline and friends calls are not offered and report a
 * failure at once.
 */
package com.velvivex.facebook;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velvivex.SocialManager;
import com.velvivex.SocialObject;
import com.velvivex.SocialUtility;
import com.velvivex.exceptions.IllegalSocialParamException;
import com.velvivex.exceptions.SocialError;

import java.io.IOException;
import java.util.Hashtable;

import org.scribe.exceptions.OAuthException;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Verb;
import org.scribe.utils.OAuthEncoder;

/**
 * Facebook through its OAuth dialog and the Graph API. Every Graph call expects accessToken to
 * have been set, either by login or by restoreSession.
 */
public class FacebookManager extends SocialManager {
	public static final String OAUTH_DIALOG_URL = "https://www.facebook.com/dialog/oauth";
	public static final String REDIRECT_URL = "https://www.facebook.com/connect/login_success.html";
	public static final String GRAPH_URL = "https://graph.facebook.com/";

	/**
	 * Kept apart from the Twitter keys, because every manager shares one preferences file.
	 */
	private static final String[] SESSION_KEYS = { "fb_app_id", "fb_access_token" };
	/**
	 * Field names that hasError looks for in a Graph reply; a reply with one of them counts as a
	 * failed post.
	 */
	private static final String[] ERRORS_ARRAY = { "error" };

	/**
	 * Kept in a field so the WebViewClient can dismiss it when the redirect arrives.
	 */
	private Dialog dialog;
	private String appId;
	/**
	 * Null or empty means no scope parameter is sent.
	 */
	private String[] permissions;
	/**
	 * Null until login or restoreSession sets it, and null again after logout; isLogged and every
	 * Graph call test it.
	 */
	private String accessToken;

	public FacebookManager(Hashtable<String, String> params) {
		super(params);
	}

	@Override
	protected void acceptParams(Hashtable<String, String> params) {
		// Only the key's presence is checked, so an empty value passes.
		if (!params.containsKey("APP_ID")) {
			throw new IllegalSocialParamException("APP_ID is missing");
		}
		appId = params.get("APP_ID");
	}

	/**
	 * The scope asked for at the next login.
	 */
	public void setPermissions(String[] permissions) {
		this.permissions = permissions;
	}

	@Override
	public boolean isLogged() {
		return accessToken != null;
	}

	@Override
	public void login() {
		// A stored session skips the dialog. Otherwise accessToken is set when the dialog reaches
		// the redirect page.
		if (!restoreSession()) {
			showLoginDialog(getDialogUrl());
		}
	}

	private String getDialogUrl() {
		StringBuilder url = new StringBuilder(OAUTH_DIALOG_URL);
		// With appId 123 and permissions {"email","publish"}, the URL gets client_id=123, the
		// encoded redirect, response_type=token and scope=email%2Cpublish.
		url.append("?client_id=").append(OAuthEncoder.encode(appId));
		url.append("&redirect_uri=").append(OAuthEncoder.encode(REDIRECT_URL));
		// The token type asks for the access token directly in the redirect, with no code
		// exchange.
		url.append("&response_type=token");
		if (permissions != null && permissions.length > 0) {
			url.append("&scope=").append(OAuthEncoder.encode(TextUtils.join(",", permissions)));
		}
		return url.toString();
	}

	/**
	 * Shows the OAuth dialog in a WebView. The redirect page carries the access token in its
	 * fragment, or an error in its query.
	 */
	private void showLoginDialog(String url) {
		dialog = new Dialog(listenersManager.getContext());
		WebView webView = new WebView(dialog.getContext());
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
				super.onPageStarted(view, pageUrl, favicon);
				// onPageStarted sees the redirect before it loads; stopLoading keeps the success
				// page from being fetched.
				if (pageUrl.startsWith(REDIRECT_URL)) {
					view.stopLoading();
					dialog.dismiss();
					Uri uri = Uri.parse(pageUrl);
					String fragment = uri.getEncodedFragment();
					// The token comes after "#", which getQueryParameter does not read, so the
					// fragment is re-parsed as a query. For example
					// "#access_token=abc&expires_in=60" becomes "?access_token=abc&expires_in=60".
					// Without a fragment the original query is read, which is where an error
					// arrives.
					Uri values = fragment == null ? uri : Uri.parse(REDIRECT_URL + "?" + fragment);
					accessToken = values.getQueryParameter("access_token");
					if (accessToken != null) {
						saveSessionIfNeeded();
						listenersManager.onLoginSuccess();
					} else {
						// error_description may be absent, and then the error's description is
						// null.
						listenersManager.onLoginFail(new SocialError(ERROR_LOGIN,
								values.getQueryParameter("error_description")));
					}
				}
			}
		});
		dialog.setContentView(webView);
		dialog.setTitle("authorization");
		dialog.setCancelable(true);
		// Back or a touch outside cancels the dialog; no login result is then reported, only the
		// cancel.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialogInterface) {
				listenersManager.onLoginDialogCancel();
			}
		});
		dialog.show();
		// onLoginDialogOpen is reported only when the dialog actually came up.
		if (dialog.isShowing())
			listenersManager.onLoginDialogOpen();
		webView.loadUrl(url);
	}

	@Override
	public boolean restoreSession() {
		// sessionStore is set up here before it is used.
		initSessionStore();
		Bundle bundle = sessionStore.load(SESSION_KEYS);
		String token = bundle.getString("fb_access_token");
		// A missing or empty stored token counts as no session.
		if (SocialUtility.isEmpty(token)) {
			listenersManager.onSessionNotRestored();
			return false;
		} else {
			// The stored app id replaces the one from the parameters.
			appId = bundle.getString("fb_app_id");
			accessToken = token;
			listenersManager.onSessionRestored();
			return true;
		}
	}

	@Override
	public Bundle getSessionParameters() {
		// Uses the same key names as SESSION_KEYS, the ones restoreSession reads back.
		Bundle params = new Bundle();
		params.putString("fb_app_id", appId);
		params.putString("fb_access_token", accessToken);
		return params;
	}

	@Override
	public void logout() {
		// The token is cleared before the store, so isLogged is false even when clearing the store
		// fails.
		accessToken = null;
		initSessionStore();
		if (sessionStore.clear(SESSION_KEYS)) {
			listenersManager.onLogoutSuccess();
		} else {
			listenersManager.onLogoutFail(new SocialError(ERROR_LOGOUT, "can't logout"));
		}
	}

	/**
	 * Posts the "message" field to the user's wall.
	 */
	@Override
	public void post(SocialObject post) {
		if (!isLogged()) {
			listenersManager.onNotLogged();
		} else {
			OAuthRequest request = new OAuthRequest(Verb.POST, GRAPH_URL + "me/feed");
			request.addBodyParameter("message", post.getFieldValueString("message"));
			request.addBodyParameter("access_token", accessToken);
			SocialObject result = null;
			try {
				// send() performs blocking network I/O on the calling thread.
				result = new SocialObject(request.send().getBody());
			} catch (OAuthException e) {
				// A failed send leaves result null, which is reported below as a connection
				// problem.
				e.printStackTrace();
			}
			if (result == null) {
				listenersManager.onPostFail(new SocialError(ERROR_INTERNET_CONNECTION_PROBLEM,
						"Can't connect to facebook."));
			} else if (result.hasError(ERRORS_ARRAY)) {
				// Graph errors usually come as an object with a message; otherwise the plain
				// "error" string is used.
				Bundle error = result.getFieldValueBundle("error");
				listenersManager.onPostFail(new SocialError(ERROR_POST,
						error != null ? error.getString("message") : result.getFieldValueString("error")));
			} else {
				listenersManager.onPostSuccess();
			}
		}
	}

	/**
	 * Likes the Graph object with the given id; a failed call or an error reply is thrown.
	 */
	public void like(String id) throws IOException {
		if (!isLogged()) {
			listenersManager.onNotLogged();
			return;
		}
		// The id goes into the path as given, with no encoding.
		OAuthRequest request = new OAuthRequest(Verb.POST, GRAPH_URL + id + "/likes");
		request.addBodyParameter("access_token", accessToken);
		Response response;
		try {
			response = request.send();
		} catch (OAuthException e) {
			throw new IOException(e.getMessage(), e);
		}
		if (!response.isSuccessful()) {
			// A reply with a non-success status throws, with the reply body as the message.
			throw new IOException(response.getBody());
		}
	}

	@Override
	public void processResult(int requestCode, int resultCode, Intent data) {}

	@Override
	public void loadUserData(String socialName, String[] data) {
		listenersManager.onLoadUserDataFail(notOffered(ERROR_LOAD_USER_DATA));
	}

	@Override
	public void directMessage(SocialObject dMessage) {
		listenersManager.onDirectMessageFail(notOffered(ERROR_DIRECT_MESSAGE));
	}

	@Override
	public void deleteMessage(String id) {
		listenersManager.onDeleteMessageError(notOffered(ERROR_DELETE_DIRECT_MESSAGE));
	}

	@Override
	public void directMessagesHistoryOut(SocialObject request) {
		listenersManager.onGetHistoryFail(notOffered(ERROR_GET_HISTORY));
	}

	@Override
	public void directMessagesHistoryIn(SocialObject request) {
		listenersManager.onGetHistoryFail(notOffered(ERROR_GET_HISTORY));
	}

	@Override
	public void showDirectMessage(String id) {
		listenersManager.onShowDirectMessageFail(notOffered(ERROR_SHOW_DIRECT_MESSAGE));
	}

	@Override
	public void showUserLine(SocialObject request) {
		listenersManager.onGetHomeLineFail(notOffered(ERROR_USER_LINE));
	}

	@Override
	public void showHomeLine(SocialObject request) {
		// Reported through the same callback and type as showUserLine.
		listenersManager.onGetHomeLineFail(notOffered(ERROR_USER_LINE));
	}

	@Override
	public void showMentions(SocialObject request) {
		listenersManager.onGetMentionsFail(notOffered(ERROR_MENTIONS));
	}

	@Override
	public void showFriends(SocialObject request) {
		listenersManager.onGetFriendsFail(notOffered(ERROR_FRIENDS));
	}

	@Override
	public void showFollowers(SocialObject request) {
		listenersManager.onGetFollowersFail(notOffered(ERROR_FOLLOWERS));
	}

	@Override
	public void showFriendshipsIncoming(SocialObject request) {
		listenersManager.onGetIncomingFail(notOffered(ERROR_FRIENDSHIPS_INCOMING));
	}

	@Override
	public void showFriendshipsOutgoing(SocialObject request) {
		listenersManager.onGetOutgoingFail(notOffered(ERROR_FRIENDSHIPS_OUTGOING));
	}

	/**
	 * One shared description for every call that is not offered.
	 */
	private SocialError notOffered(int type) {
		return new SocialError(type, "Facebook does not offer this call.");
	}
}
