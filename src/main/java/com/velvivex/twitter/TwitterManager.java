/*
 * Connects the app's SocialManager interface to Twitter through Scribe's OAuth 1 flow. login
 * either restores a stored token or opens a dialog where the user approves access in a WebView and
 * types a PIN. That PIN is exchanged for the access token. The oauth service and accessToken
 * fields are shared by every later call, so one of login or restoreSession must succeed before any
 * signed request is made. Each operation sends a request, parses the body into a SocialObject and
 * checks it for an errors array. The outcome goes to a listenersManager callback, not to a return
 * value.
 */
package com.velvivex.twitter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.velvivex.R;
import com.velvivex.SocialManager;
import com.velvivex.SocialObject;
import com.velvivex.SocialUtility;
import com.velvivex.exceptions.IllegalSocialParamException;
import com.velvivex.exceptions.SocialError;
import com.velvivex.twitter.constants.TwitterConstants;
import com.velvivex.twitter.constants.TwitterErrorConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Hashtable;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.TwitterApi;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public class TwitterManager extends SocialManager {
	private Dialog dialog;
	private OAuthService oauth;
	/**
	 * Set by the PIN exchange or by restoreSession and cleared by logout; isLogged and every
	 * signed request depend on it.
	 */
	private Token accessToken;
	/**
	 * Kept between login and the dialog's OK click, because the PIN exchange needs the same
	 * request token that built the authorization URL.
	 */
	private Token requestToken;
	private String pin;
	protected Hashtable<String, String> params;

	public TwitterManager(Hashtable<String, String> params) {
		super(params);
	}

	@Override
	public void acceptParams(Hashtable<String, String> params) {

		// The empty check comes first so a missing table gets its own message; on any failure the
		// params field is left as it was.
		if (params.isEmpty()) {
			throw new IllegalSocialParamException(
					"You not set api_key and api_secret.");
		} else if (!params.containsKey("api_key")) {
			throw new IllegalSocialParamException("api_key is missing");
		} else if (!params.containsKey("api_secret")) {
			throw new IllegalSocialParamException("api_secret is missing");
		} else
			this.params = params;
	}

	@Override
	public boolean isLogged() {
		// Both are required, because signing a request needs the service and the token together.
		return oauth != null && accessToken != null;
	}

	@Override
	public void login() {
		// restoreSession reports onSessionNotRestored before returning false, so a fresh login
		// fires that callback before the dialog opens.
		if (!restoreSession()) {
			oauth = new ServiceBuilder().provider(TwitterApi.class)
					.apiKey(params.get("api_key"))
					.apiSecret(params.get("api_secret")).build();
			// Network call to obtain an unauthorized request token; the token is stored so the
			// dialog's click handler can exchange it later.
			requestToken = oauth.getRequestToken();
			String authURL = oauth.getAuthorizationUrl(requestToken);
			Log.d("authURL", authURL);
			// login returns as soon as the dialog is shown; the outcome arrives later through
			// onLoginSuccess or onLoginFail.
			this.showDialogAndSetAccessToken(authURL);
		}
	}
	
	/**
	 * Any exception, including a failed send, is caught and yields null, which post reports as a
	 * connection problem.
	 */
	private SocialObject postWithMedia(SocialObject twitterPost){
		SocialObject result = null;
		MultipartEntity me = new MultipartEntity();
		try {
			String message = twitterPost.getFieldValueString("text");
			String lat = twitterPost.getFieldValueString(TwitterPost.LATITUDE);
			String lng = twitterPost.getFieldValueString(TwitterPost.LONGITUDE);
			String imageUrl = twitterPost.getFieldValueString("imageUrl");
			// If the path does not exist the media part is left out, but the request still goes to
			// the upload endpoint.
			File file = new File(imageUrl);
			
			if (!SocialUtility.isEmpty(message)) {
				me.addPart(TwitterPost.STATUS, new StringBody(message));
			}
			if (file.exists()) {
				me.addPart(TwitterPost.MEDIA, new FileBody(new File(imageUrl)));
			}
			// Coordinates are added only when both latitude and longitude are non-empty; one
			// without the other is dropped.
			if ((!SocialUtility.isEmpty(lng) && !SocialUtility.isEmpty(lat))) {
				me.addPart(TwitterPost.LONGITUDE,
						new StringBody(String.valueOf(lng)));
				me.addPart(TwitterPost.LATITUDE,
						new StringBody(String.valueOf(lat)));
			}
			// The whole multipart body, file included, is serialized into memory because the
			// Scribe request takes its payload as a byte array.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			me.writeTo(baos);
			TwitterMethod method = TwitterApiUrls.UPDATE_WITH_MEDIA;
			OAuthRequest request = new OAuthRequest(method.getMethodType(), method.getUrl());
			request.addPayload(baos.toByteArray());
			// The Content-Type header carries the multipart boundary that the entity used when
			// writing the parts, so it must come from the same entity.
			request.addHeader(me.getContentType().getName(), me.getContentType()
					.getValue());
            oauth.signRequest(accessToken, request);
            Response response = request.send();
            Log.d("postWithMedia", response.getBody());
            result = new SocialObject(response.getBody());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Exceptions thrown while sending are not caught here, so they propagate out of post instead
	 * of reaching onPostFail.
	 */
	private SocialObject postWithoutMedia(SocialObject twitterPost) {
		String message = twitterPost
				.getFieldValueString("text");
		String lat = twitterPost.getFieldValueString(TwitterPost.LATITUDE);
		String lng = twitterPost.getFieldValueString(TwitterPost.LONGITUDE);
		TwitterMethod method = TwitterApiUrls.UPDATE;
		OAuthRequest request = new OAuthRequest(method.getMethodType(), method.getUrl());
		if (!SocialUtility.isEmpty(message)) {
			request.addBodyParameter(TwitterPost.STATUS, message);
		}
		if ((!SocialUtility.isEmpty(lat) && !SocialUtility.isEmpty(lng))) {
			request.addBodyParameter(TwitterPost.LATITUDE,
					String.valueOf(lat));
			request.addBodyParameter(TwitterPost.LONGITUDE,
					String.valueOf(lng));
		}
		oauth.signRequest(accessToken, request);
		Response response = request.send();
		SocialObject result = new SocialObject(response.getBody());
		return result;
	}

	@Override
	public void post(SocialObject post) {
		if (!isLogged()) {
			listenersManager.onNotLogged();
		} else {
			SocialObject result;
			// The path is chosen by whether the imageUrl key is present, not by whether the file
			// exists.
			if (post.containsKey("imageUrl")){
				result = postWithMedia(post);
			}
			else {
				result = postWithoutMedia(post);
			}
			// null only comes from postWithMedia's catch block. A parsed response with an errors
			// array is mapped with type ERROR_POST.
			if (result==null||result.hasError(TwitterErrorConstants.ERRORS_ARRAY)){ 
				SocialError error;
				if (result == null){
					error = new SocialError(ERROR_INTERNET_CONNECTION_PROBLEM, "Can't connecct to twitter.");
				}
				else {
					error=socialObjectToSocialError(ERROR_POST,result);
				}
				listenersManager.onPostFail(error);
			}
			else {
				listenersManager.onPostSuccess();
			}
		}
	}

	@Override
	public void logout() {
		// The server session is ended only when a token exists; the local state below is cleared
		// in either case.
		if (accessToken!=null){
			TwitterMethod method = TwitterApiUrls.END_SESSION;
			OAuthRequest request = new OAuthRequest(method.getMethodType(), method.getUrl());
			oauth.signRequest(accessToken, request);
			Response r = request.send();
			Log.d("logout", r.getBody());
		}
		oauth = null;
		accessToken = null;
		// sessionStore is initialized before use, since logout can run before login ever touched
		// it, for example from the dialog's cancel listener.
		initSessionStore();
		boolean result = sessionStore.clear(TwitterConstants.sessionKeys);
		if (result) {
			listenersManager.onLogoutSuccess();
		} else {
			// A failure to clear stored session keys is reported through the login-failure
			// callback with a null error.
			listenersManager.onLoginFail(null);
		}
	}

	@Override
	public void processResult(int requestCode, int resultCode, Intent data) {}

	public void showDialogAndSetAccessToken(String url) {
		Log.d("listener is null", String.valueOf(listenersManager==null));
		// listenersManager must already be set, because its context is used to create the dialog.
		Context context = listenersManager.getContext();
		dialog = new Dialog(context);
		dialog.setContentView(R.layout.twitter_auth_dailog);
		dialog.setTitle("authorization");
		dialog.show();
		dialog.setCancelable(true);
		if (dialog.isShowing())
			listenersManager.onLoginDialogOpen();
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialogInterface) {
				// Cancelling runs logout, which clears tokens and stored keys and fires its own
				// logout callback before onLoginDialogCancel.
				logout();
				listenersManager.onLoginDialogCancel();
			}
		});

		WebView webView = (WebView) dialog
				.findViewById(R.id.twitter_web_view);
		webView.requestFocusFromTouch();
		// The WebView shows Twitter's authorization page, which displays the PIN the user copies
		// into the dialog's text field.
		webView.loadUrl(url);

		Button confirmButton = (Button) dialog.findViewById(R.id.twitter_OK);

		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// An empty PIN is still passed to getAccessToken. An exception there ends in
				// onLoginFail.
				pin = ((EditText) dialog
						.findViewById(R.id.twitter_pin))
						.getText().toString();
				Log.d("de pin", "entered");
				dialog.dismiss();
				if (pin != null) {
					Verifier verifier = new Verifier(
							pin);
					Log.d("verifier is null", String.valueOf((verifier == null)));
					try {
						// A network exchange of the stored request token plus PIN for the access
						// token; the stored session is saved only after this succeeds.
						accessToken = oauth
								.getAccessToken(requestToken, verifier);
						saveSessionIfNeeded();
						listenersManager.onLoginSuccess();
					} catch (Exception ex) {
						Log.d("access token", "exception");
						listenersManager.onLoginFail(new SocialError(ERROR_LOGIN,
										"can't login"));
					}
				} else {
					listenersManager.onLoginFail(new SocialError(ERROR_LOGIN,
									"can't login"));
				}

			}
		});
	}

	@Override
	public void loadUserData(String uid) {
		loadUserData(uid, null);
	}
	
	/*
	 * uid is either a numeric user id or a screen name
	 */
	@Override
	public void loadUserData(String uid, String[] fields) {
		// Unlike the other calls here, this request is sent without signRequest, so it does not
		// use the access token.
		TwitterMethod method = TwitterApiUrls.USER_SHOW;
		OAuthRequest request = new OAuthRequest(method.getMethodType(), method.getUrl());
		// For example, "12345" is sent as user_id and "jack" as screen_name; an empty uid counts
		// as numeric.
		if (isUID(uid)) {
			request.addQuerystringParameter("user_id",uid);
		} else {
			request.addQuerystringParameter("screen_name", uid);
		}
		Response response = request.send();
		Log.d("user_info", response.getBody());
		SocialObject result;
		// The fields filter affects only the object checked for errors; the success callback
		// receives a new object built from the full body without it.
		if (fields!=null&&fields.length>=1) {
			result = new SocialObject(response.getBody(),fields);
		}
		else {
			result = new SocialObject(response.getBody());
		}
		if (result.hasError(TwitterErrorConstants.ERRORS_ARRAY)) {
			listenersManager.onLoadUserDataFail(socialObjectToSocialError(ERROR_GET_USER_DATA,result));
		}
		else {
			listenersManager.onLoadUserDataComplete(new SocialObject(response.getBody()));
		}
	}

	/**
	 * Returns false at the first non-digit character, so "123a" stops at 'a'. An empty string
	 * returns true because the loop never runs, and a null uid throws NullPointerException.
	 */
	public boolean isUID(String uid) {
		boolean result = true;
		for (int i = 0; i < uid.length(); i++) {
			if (Character.isDigit(uid.charAt(i))) {
				result = true;
			} else {
				result = false;
				break;
			}
		}
		return result;
	}

	@Override
	public Bundle getSessionParameters() {
		Bundle params = new Bundle();
		params.putString("api_key", this.params.get("api_key"));
		params.putString("api_secret", this.params.get("api_secret"));
		// accessToken must be non-null here. These key names must match those read back in
		// restoreSession, including the spelling token_rawresponce.
		params.putString("token_rawresponce", accessToken.getRawResponse());
		params.putString("token_secret", accessToken.getSecret());
		params.putString("token_token", accessToken.getToken());
		return params;
	}

	@Override
	public boolean restoreSession() {
		initSessionStore();
		Bundle bundle = sessionStore
				.load(TwitterConstants.sessionKeys);
		// Any stored key with an empty value makes the session count as missing, and login falls
		// back to the dialog.
		if (!isNotEmptySessionParams(bundle)) {
			listenersManager.onSessionNotRestored();
			return false;
		} else {
			// Replaces the table set by acceptParams with a new one holding only the stored
			// api_key and api_secret.
			params = new Hashtable<String, String>();
			params.put("api_key", bundle.getString("api_key"));
			params.put("api_secret", bundle.getString("api_secret"));
			oauth = new ServiceBuilder().provider(TwitterApi.class)
					.apiKey(params.get("api_key"))
					.apiSecret(params.get("api_secret")).build();
			accessToken = new Token(bundle.getString("token_token"), 
					bundle.getString("token_secret"), 
					bundle.getString("token_rawresponce"));
			listenersManager.onSessionRestored();
			return true;
		}
	}
	
	/**
	 * Returns true for a bundle with no keys, since only keys whose value is empty cause a false
	 * result.
	 */
	public boolean isNotEmptySessionParams(Bundle bundle){
		for (String string : bundle.keySet()){
			if (SocialUtility.isEmpty(bundle.getString(string))){
				return false;
			}
		}
		return true;
	}
	/*
	 * The "error" field is either an object with "message" and "code"
	 * or a plain description string.
	 */
	
	public SocialError socialObjectToSocialError(int errorType, SocialObject socialObject){
		// Reads only the "error" field. For {"error":{"message":"x","code":34}} it gives message
		// "x" with code 34; for {"error":"Not found"} the description is "Not found"; with no
		// "error" key it is "".
		SocialError e;
		Bundle bundle = socialObject.getFieldsValues();
		if (bundle.get("error") instanceof Bundle){
			Bundle errBundle = socialObject.getFieldValueBundle("error");
			e = new SocialError(
					errorType,
					errBundle.getString("message"),
					errBundle.getInt("code"));
		}
		else {
			String description = "";
			if (bundle.containsKey("error"))
				description = bundle.getString("error");
			e = new SocialError(errorType, description);
		}
		return e;
	}

	@Override
	public void directMessage(SocialObject object) {
		// Text is required, plus a recipient given either as screen_name or as uid.
		if (object.hasValue("text")&&
				(object.hasValue("screen_name")||object.hasValue("uid"))){
			TwitterMethod method = TwitterApiUrls.DIRECT_MESSAGE;
			OAuthRequest request = new OAuthRequest(method.getMethodType(), method.getUrl());
			// When both are present, screen_name is sent and uid is ignored; uid is sent under the
			// API name user_id.
			if (object.hasValue("screen_name")){
				request.addBodyParameter("screen_name", object.getFieldValueString("screen_name"));
			}
			else if (object.hasValue("uid")){
				request.addBodyParameter("user_id", object.getFieldValueString("uid"));
			}
			request.addBodyParameter("text", object.getFieldValueString("text"));
			oauth.signRequest(accessToken, request);
			Response response = request.send();
			SocialObject so = new SocialObject(response.getBody());
			so.showStructInLog();
			if (so.hasError(TwitterErrorConstants.ERRORS_ARRAY)) {
				listenersManager.onDirectMessageFail(socialObjectToSocialError(ERROR_DIRECT_MESSAGE, so));
			} else {
				listenersManager.onDirectMessageSuccess(so);
			}
		}
		else {
			listenersManager.onDirectMessageFail(new SocialError(ERROR_DIRECT_MESSAGE,
										"Text, screen_name or UID is missing or not conteins value."));
		}
	}
	
	public void doDirectMessagesHistory(SocialObject object, TwitterMethod method){
		OAuthRequest request = new OAuthRequest(method.getMethodType(), method.getUrl());
		// Every field with a value is copied as a request parameter; object must be non-null,
		// unlike in doGETRequest.
		for (String key : object.getFieldsValues().keySet()){
			if (object.hasValue(key)){
				request.addBodyParameter(key, object.getFieldValueString(key));
			}
		}
		oauth.signRequest(accessToken, request);
		Response response = request.send();
		SocialObject so = new SocialObject(response.getBody());
		so.showStructInLog();
		if (so.hasError(TwitterErrorConstants.ERRORS_ARRAY)){
			listenersManager.onGetHistoryFail(socialObjectToSocialError(ERROR_GET_HISTORY,so));
		}
		else {
			listenersManager.onGetHistorySuccess(so);
		}
	}

	@Override
	public void directMessagesHistoryIn(SocialObject object) {
		TwitterMethod method = TwitterApiUrls.DIRECT_MESSAGES_IN;
		doDirectMessagesHistory(object, method);
	}

	@Override
	public void directMessagesHistoryOut(SocialObject object) {
		TwitterMethod method = TwitterApiUrls.DIRECT_MESSAGES_OUT;
		doDirectMessagesHistory(object, method);
	}
	
	private SocialObject doMessageOperation(String id, TwitterMethod method){
		// The id is placed into the URL's %s without validation beyond the callers' null check.
		OAuthRequest request = new OAuthRequest(method.getMethodType(), String.format(method.getUrl(), id));
		oauth.signRequest(accessToken, request);
		SocialObject result = new SocialObject(request.send().getBody());
		result.showStructInLog();
		return result;
	}

	@Override
	public void deleteMessage(String id) {
		if (id==null){
			listenersManager.onDeleteMessageError(
					new SocialError(ERROR_DELETE_DIRECT_MESSAGE,"invalid ID"));
		} else {
			TwitterMethod method = TwitterApiUrls.DIRECT_MESSAGES_DELETE;
			SocialObject so = doMessageOperation(id, method);
			if (so.hasError(TwitterErrorConstants.ERRORS_ARRAY)){
				listenersManager.onDeleteMessageError(
					socialObjectToSocialError(ERROR_DELETE_DIRECT_MESSAGE,so));
			} else {
				listenersManager.onDeleteMessageSuccess();
			}
		}
	}

	@Override
	public void showDirectMessage(String id) {
		if (id==null){
			listenersManager.onShowDirectMessageFail(
					new SocialError(ERROR_SHOW_DIRECT_MESSAGE,"invalid ID"));
		} else {
			TwitterMethod method = TwitterApiUrls.DIRECT_MESSAGE_SHOW;
			SocialObject so = doMessageOperation(id, method);
			if (so.hasError(TwitterErrorConstants.ERRORS_ARRAY)){
				listenersManager.onShowDirectMessageFail(
					socialObjectToSocialError(ERROR_SHOW_DIRECT_MESSAGE,so));
			} else {
				listenersManager.onShowDirectMessageSuccess(so);
			}
		}
	}
	
	/**
	 * Shared by the home and user timelines, so both report through the home-line callbacks with
	 * error type ERROR_USER_LINE.
	 */
	private void showLine(SocialObject object, TwitterMethod method){
		// The shared GET helper turns the caller's fields into query parameters before the result
		// is checked.
		SocialObject so = doGETRequest(method, object);
		if (so.hasError(TwitterErrorConstants.ERRORS_ARRAY)){
			listenersManager.onGetHomeLineFail(socialObjectToSocialError(ERROR_USER_LINE,so));
		}
		else {
			listenersManager.onGetHomeLineSuccess(so);
		}
	}

	@Override
	public void showHomeLine(SocialObject object) {
		TwitterMethod method = TwitterApiUrls.STATUSES_HOME_LINE;
		showLine(object,method);
	}

	@Override
	public void showUserLine(SocialObject object) {
		TwitterMethod method = TwitterApiUrls.STATUSES_USER_LINE;
		showLine(object,method);
	}

	@Override
	public void showMentions(SocialObject object) {
		TwitterMethod method = TwitterApiUrls.STATUSES_MENTIONS;
		SocialObject so = doGETRequest(method, object);
		so.showStructInLog();
		if (so.hasError(TwitterErrorConstants.ERRORS_ARRAY)) {
			listenersManager.onGetMentionsFail(socialObjectToSocialError(ERROR_MENTIONS,so));
		}
		else {
			listenersManager.onGetMentionsSuccess(so);
		}
	}
	
	private SocialObject doGETRequest(TwitterMethod method, SocialObject object){
		OAuthRequest request = new OAuthRequest(method.getMethodType(), method.getUrl());
		// A null object sends the request with no query parameters, and fields without a value are
		// skipped.
		if (object!=null){
			for (String key: object.getFieldsValues().keySet()){
				if (object.hasValue(key)){
					request.addQuerystringParameter(key, object.getFieldValueString(key));
				}
			}
		}
		oauth.signRequest(accessToken, request);
		// Signing must happen after every query parameter is added, because the OAuth signature
		// covers them.
		SocialObject result = new SocialObject(request.send().getBody());
		result.showStructInLog();
		return result;
	}

	@Override
	public void showFriends(SocialObject object) {
		TwitterMethod method = TwitterApiUrls.FRIENDS;
		SocialObject so = doGETRequest(method, object);
		// The friends, followers, incoming and outgoing calls each use this same pattern,
		// differing only in endpoint, error type and callback pair.
		if (so.hasError(TwitterErrorConstants.ERRORS_ARRAY)){
			listenersManager.onGetFriendsFail(socialObjectToSocialError(ERROR_FRIENDS,so));
		}
		else {
			listenersManager.onGetFriendsSuccess(so);
		}
	}

	@Override
	public void showFollowers(SocialObject object) {
		TwitterMethod method = TwitterApiUrls.FOLLOWERS;
		SocialObject so = doGETRequest(method, object);
		if (so.hasError(TwitterErrorConstants.ERRORS_ARRAY)){
			listenersManager.onGetFollowersFail(socialObjectToSocialError(ERROR_FOLLOWERS,so));
		}
		else {
			listenersManager.onGetFollowersSuccess(so);
		}
	}

	@Override
	public void showFriendshipsIncoming(SocialObject object) {
		TwitterMethod method = TwitterApiUrls.FRIENDS_INCOMING;
		SocialObject so = doGETRequest(method, object);
		if (so.hasError(TwitterErrorConstants.ERRORS_ARRAY)){
			listenersManager.onGetIncomingFail(socialObjectToSocialError(ERROR_FRIENDSHIPS_INCOMING,so));
		}
		else {
			listenersManager.onGetIncomingSuccess(so);
		}
	}

	@Override
	public void showFriendshipsOutgoing(SocialObject object) {
		TwitterMethod method = TwitterApiUrls.FRIENDS_OUTGOING;
		SocialObject so = doGETRequest(method, object);
		if (so.hasError(TwitterErrorConstants.ERRORS_ARRAY)){
			listenersManager.onGetOutgoingFail(socialObjectToSocialError(ERROR_FRIENDSHIPS_OUTGOING,so));
		}
		else {
			listenersManager.onGetOutgoingSuccess(so);
		}
	}

}
