/*
 * Stand-in for the Twitter, Facebook Graph and YouTube upload servers, which can't be had here:
 * one small in-memory server on this machine (https on 443, http on 80) that does the work of the
 * calls the app makes. The test JVM's hosts file (stubs/social-server/hosts) points the services'
 * host names at it, and its trust store holds the certificate make-keystore.sh made.
 *
 * Twitter: OAuth 1.0a (request token, authorize page, access token), the API 1 calls TwitterApiUrls
 * lists and the API 1.1 status update and friendship create. Facebook: the OAuth dialog and Graph
 * me/feed and {id}/likes. YouTube: the resumable videos insert, which refuses a title over 100
 * characters as YouTube does. Tokens it issues are the ones it accepts; tweets, messages,
 * follows, wall posts, likes and videos are its state.
 */
package socialserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SocialServer {

	/** The Twitter account a browser signs in with at the authorize page. */
	public static final String SIGNED_IN_USER = "scout";
	/** The Facebook user the OAuth dialog signs in. */
	public static final String FACEBOOK_USER = "100001";
	/** The prefix of the tokens the Google sign-in stand-in hands out. */
	public static final String GOOGLE_TOKEN_PREFIX = "stand-in-token.";

	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static SocialServer instance;

	private final AtomicLong ids = new AtomicLong(1000);

	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, Token> requestTokens = new LinkedHashMap<String, Token>();
	private final Map<String, Token> accessTokens = new LinkedHashMap<String, Token>();
	private final List<Tweet> tweets = new ArrayList<Tweet>();
	private final List<Message> messages = new ArrayList<Message>();
	private final Set<String> follows = new LinkedHashSet<String>();
	private final Set<String> pendingFollows = new LinkedHashSet<String>();

	private final Map<String, String> facebookTokens = new LinkedHashMap<String, String>();
	private final List<WallPost> wallPosts = new ArrayList<WallPost>();
	private final Set<String> likes = new LinkedHashSet<String>();

	private final Map<String, Upload> uploads = new LinkedHashMap<String, Upload>();
	private final Map<String, Upload> videos = new LinkedHashMap<String, Upload>();

	/**
	 * Starts the server once for this JVM, on the keystore the build made, and gives it a fresh
	 * state.
	 */
	public static synchronized SocialServer start() throws Exception {
		if (instance == null) {
			SocialServer server = new SocialServer();
			server.listen(System.getProperty("javax.net.ssl.trustStore"),
					System.getProperty("javax.net.ssl.trustStorePassword"));
			instance = server;
		}
		instance.reset();
		return instance;
	}

	private void listen(String keystore, String password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			store.load(in, password.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);

		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		for (HttpServer server : new HttpServer[] { https, http }) {
			server.createContext("/", this::handle);
			server.setExecutor(Executors.newCachedThreadPool(runnable -> {
				Thread thread = new Thread(runnable, "social-server");
				thread.setDaemon(true);
				return thread;
			}));
			server.start();
		}
	}

	private synchronized void reset() {
		users.clear();
		requestTokens.clear();
		accessTokens.clear();
		tweets.clear();
		messages.clear();
		follows.clear();
		pendingFollows.clear();
		facebookTokens.clear();
		wallPosts.clear();
		likes.clear();
		uploads.clear();
		videos.clear();
		addUser(1, SIGNED_IN_USER, "Scout", false);
		addUser(2, "SKLZ", "SKLZ", false);
		addUser(3, "coach", "Coach", false);
		addUser(4, "keeper", "Keeper", true);
	}

	// ---------------------------------------------------------------- state the tests read and seed

	public synchronized List<Tweet> tweets() {
		return new ArrayList<Tweet>(tweets);
	}

	public synchronized List<Message> messages() {
		return new ArrayList<Message>(messages);
	}

	/** Whether the first user follows the second. */
	public synchronized boolean follows(String follower, String followed) {
		return follows.contains(follower + ">" + followed);
	}

	/** What a user does on the site itself: follows another, or asks to when the other is protected. */
	public synchronized void follow(String follower, String followed) {
		User target = users.get(followed);
		(target.isProtected ? pendingFollows : follows).add(follower + ">" + followed);
	}

	/** What a user does on the site itself: asks to follow another. */
	public synchronized void askToFollow(String follower, String followed) {
		pendingFollows.add(follower + ">" + followed);
	}

	/** What a user does on the site itself: writes a tweet. */
	public synchronized Tweet tweet(String screenName, String text) {
		Tweet tweet = new Tweet(ids.incrementAndGet(), users.get(screenName), text);
		tweets.add(tweet);
		return tweet;
	}

	/** What a user does on the site itself: sends a direct message. */
	public synchronized Message message(String from, String to, String text) {
		Message message = new Message(ids.incrementAndGet(), users.get(from), users.get(to), text);
		messages.add(message);
		return message;
	}

	public synchronized List<WallPost> wallPosts() {
		return new ArrayList<WallPost>(wallPosts);
	}

	public synchronized boolean liked(String user, String objectId) {
		return likes.contains(user + ">" + objectId);
	}

	/** A token as the OAuth dialog hands it to the user, for a session the app saved earlier. */
	public synchronized String facebookToken() {
		String token = "EAA" + ids.incrementAndGet();
		facebookTokens.put(token, FACEBOOK_USER);
		return token;
	}

	public synchronized Map<String, Upload> videos() {
		return new LinkedHashMap<String, Upload>(videos);
	}

	// ---------------------------------------------------------------- dispatch

	private void handle(HttpExchange exchange) throws IOException {
		Request request = new Request(exchange);
		Reply reply;
		try {
			synchronized (this) {
				reply = route(request);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = Reply.text(500, e.toString());
		}
		reply.send(exchange);
	}

	private Reply route(Request request) {
		String host = request.host;
		String path = request.path;
		if (host.equals("api.twitter.com") && path.startsWith("/oauth/")) {
			return twitterOAuth(request);
		} else if (host.equals("api.twitter.com") && path.startsWith("/1.1/")) {
			return twitterApi11(request);
		} else if ((host.equals("api.twitter.com") || host.equals("upload.twitter.com")) && path.startsWith("/1/")) {
			return twitterApi1(request);
		} else if (host.equals("www.facebook.com") && path.equals("/dialog/oauth")) {
			return facebookDialog(request);
		} else if (host.equals("graph.facebook.com")) {
			return graph(request);
		} else if (host.equals("www.googleapis.com") && path.startsWith("/upload/youtube/v3/videos")) {
			return youtubeUpload(request);
		}
		return Reply.text(404, "Not found: " + host + path);
	}

	// ---------------------------------------------------------------- Twitter OAuth 1.0a

	private Reply twitterOAuth(Request request) {
		Map<String, String> oauth = request.oauth();
		if (request.path.equals("/oauth/request_token") && request.method.equals("POST")) {
			String consumer = oauth.get("oauth_consumer_key");
			// Only the consumer key is checked here. Signatures, nonces, timestamps and token
			// secrets are never verified, while Twitter answers 401 to a request whose signature
			// does not match.
			if (consumer == null || consumer.isEmpty()) {
				return Reply.text(401, "Failed to validate oauth signature and token");
			}
			Token token = new Token("rt" + ids.incrementAndGet(), "rs" + ids.incrementAndGet(), consumer);
			String callback = oauth.containsKey("oauth_callback") ? oauth.get("oauth_callback")
					: request.param("oauth_callback");
			token.callback = callback == null ? "oob" : callback;
			requestTokens.put(token.token, token);
			return Reply.form("oauth_token", token.token, "oauth_token_secret", token.secret,
					"oauth_callback_confirmed", "true");
		} else if (request.path.equals("/oauth/authorize") || request.path.equals("/oauth/authenticate")) {
			Token token = requestTokens.get(request.param("oauth_token"));
			if (token == null) {
				return Reply.html(403, "<html><body><p>This page is no longer valid.</p></body></html>");
			}
			// The browser's user is signed in and allows the app.
			token.user = users.get(SIGNED_IN_USER);
			token.verifier = Long.toString(1000000 + ids.incrementAndGet());
			if ("oob".equals(token.callback)) {
				return Reply.html(200, "<html><body><p>Enter this PIN in the app: <code id=\"oauth_pin\">"
						+ token.verifier + "</code></p></body></html>");
			}
			String separator = token.callback.contains("?") ? "&" : "?";
			return Reply.redirect(token.callback + separator + "oauth_token=" + token.token + "&oauth_verifier="
					+ token.verifier);
		} else if (request.path.equals("/oauth/access_token") && request.method.equals("POST")) {
			Token requestToken = requestTokens.get(oauth.get("oauth_token"));
			String verifier = oauth.containsKey("oauth_verifier") ? oauth.get("oauth_verifier")
					: request.param("oauth_verifier");
			if (requestToken == null || requestToken.verifier == null || !requestToken.verifier.equals(verifier)) {
				return Reply.text(401, "Invalid request token or verifier");
			}
			requestTokens.remove(requestToken.token);
			Token access = new Token(requestToken.user.id + "-at" + ids.incrementAndGet(),
					"as" + ids.incrementAndGet(), requestToken.consumer);
			access.user = requestToken.user;
			accessTokens.put(access.token, access);
			return Reply.form("oauth_token", access.token, "oauth_token_secret", access.secret, "user_id",
					Long.toString(access.user.id), "screen_name", access.user.screenName);
		}
		return Reply.text(404, "Not found");
	}

	private User signedIn(Request request) {
		// Any request that carries a known access token counts as that user, whatever its
		// signature, while Twitter also requires a signature made with the token's secret.
		Token token = accessTokens.get(request.oauth().get("oauth_token"));
		return token == null ? null : token.user;
	}

	// ---------------------------------------------------------------- Twitter API 1

	private Reply twitterApi1(Request request) {
		String path = request.path;
		if (path.equals("/1/users/show.json")) {
			User user = findUser(request);
			return user == null ? error1(404, path, "Not found") : Reply.json(200, user.toJson());
		}
		User me = signedIn(request);
		if (me == null) {
			return error1(401, path, "Could not authenticate you.");
		}
		if (path.equals("/1/statuses/update.json") || path.equals("/1/statuses/update_with_media.json")) {
			boolean media = path.endsWith("update_with_media.json");
			Map<String, byte[]> parts = media ? request.multipart() : null;
			String text = media ? string(parts.get("status")) : request.param("status");
			return post(me, text, media ? parts.get("media") : null,
					media ? string(parts.get("lat")) : request.param("lat"),
					media ? string(parts.get("long")) : request.param("long"), path, false);
		} else if (path.equals("/1/account/end_session.json")) {
			accessTokens.remove(request.oauth().get("oauth_token"));
			return error1(200, path, "Logged out.");
		} else if (path.equals("/1/direct_messages/new.json")) {
			User to = findUser(request);
			String text = request.param("text");
			if (to == null) {
				return error1(403, path, "There was an error sending your message: recipient is missing.");
			} else if (text == null || text.isEmpty()) {
				return error1(403, path, "There was an error sending your message: text is missing.");
			} else if (!follows(to.screenName, me.screenName)) {
				return error1(403, path, "You cannot send messages to users who are not following you.");
			}
			return Reply.json(200, message(me.screenName, to.screenName, text).toJson());
		} else if (path.equals("/1/direct_messages.json") || path.equals("/1/direct_messages/sent.json")) {
			boolean sent = path.endsWith("sent.json");
			JSONArray list = new JSONArray();
			// Every matching message comes back in one reply, newest first, and count, since_id,
			// max_id and page are ignored; Twitter returns 20 by default and pages the rest.
			for (int i = messages.size() - 1; i >= 0; i--) {
				Message message = messages.get(i);
				if ((sent ? message.sender : message.recipient) == me) {
					list.put(message.toJson());
				}
			}
			return Reply.json(200, list);
		} else if (path.startsWith("/1/direct_messages/show/") || path.startsWith("/1/direct_messages/destroy/")) {
			Message message = messageOf(path, me);
			if (message == null) {
				return error1(404, path, "No direct message with that ID found.");
			}
			if (path.startsWith("/1/direct_messages/destroy/")) {
				messages.remove(message);
			}
			return Reply.json(200, message.toJson());
		} else if (path.equals("/1/statuses/home_timeline.json") || path.equals("/1/statuses/user_timeline.json")
				|| path.equals("/1/statuses/mentions.json")) {
			User named = findUser(request);
			User owner = path.endsWith("user_timeline.json") && named != null ? named : me;
			JSONArray line = new JSONArray();
			// As with direct messages, all matching tweets come back at once, and the paging
			// parameters are ignored.
			for (int i = tweets.size() - 1; i >= 0; i--) {
				Tweet tweet = tweets.get(i);
				boolean shown;
				if (path.endsWith("home_timeline.json")) {
					shown = tweet.user == me || follows(me.screenName, tweet.user.screenName);
				} else if (path.endsWith("user_timeline.json")) {
					shown = tweet.user == owner;
				} else {
					// A mention is matched as the literal, case-sensitive text @ plus the screen
					// name, while Twitter treats screen names without regard to case.
					shown = tweet.text.contains("@" + me.screenName);
				}
				if (shown) {
					line.put(tweet.toJson());
				}
			}
			return Reply.json(200, line);
		} else if (path.equals("/1/friends/ids.json") || path.equals("/1/followers/ids.json")) {
			User named = findUser(request);
			User owner = named != null ? named : me;
			boolean friends = path.startsWith("/1/friends/");
			return Reply.json(200, ids(follows, owner, friends));
		} else if (path.equals("/1/friendships/incoming.json") || path.equals("/1/friendships/outgoing.json")) {
			return Reply.json(200, ids(pendingFollows, me, path.endsWith("outgoing.json")));
		}
		return error1(404, path, "Sorry, that page does not exist");
	}

	private Reply post(User me, String text, byte[] media, String lat, String lng, String path, boolean api11) {
		if (text == null || text.isEmpty()) {
			return api11 ? error11(403, 170, "Missing required parameter: status.")
					: error1(403, path, "Status is missing.");
		}
		for (Tweet tweet : tweets) {
			if (tweet.user == me && tweet.text.equals(text)) {
				return api11 ? error11(403, 187, "Status is a duplicate.") : error1(403, path, "Status is a duplicate.");
			}
		}
		Tweet tweet = tweet(me.screenName, text);
		tweet.media = media;
		tweet.latitude = lat;
		tweet.longitude = lng;
		return Reply.json(200, tweet.toJson());
	}

	private Message messageOf(String path, User me) {
		String id = path.substring(path.lastIndexOf('/') + 1, path.length() - ".json".length());
		for (Message message : messages) {
			if (Long.toString(message.id).equals(id) && (message.sender == me || message.recipient == me)) {
				return message;
			}
		}
		return null;
	}

	/** The ids of those the owner follows (or who follow the owner), as a cursored list. */
	private JSONObject ids(Set<String> relation, User owner, boolean followedByOwner) {
		JSONArray ids = new JSONArray();
		for (String pair : relation) {
			String[] names = pair.split(">");
			if (names[followedByOwner ? 0 : 1].equals(owner.screenName)) {
				ids.put(users.get(names[followedByOwner ? 1 : 0]).id);
			}
		}
		// Every id comes back in a single page with both cursors at 0, while Twitter pages these
		// lists at most 5000 ids at a time.
		return object("ids", ids, "next_cursor", 0, "previous_cursor", 0);
	}

	private User findUser(Request request) {
		String screenName = request.param("screen_name");
		String userId = request.param("user_id");
		for (User user : users.values()) {
			if (user.screenName.equalsIgnoreCase(String.valueOf(screenName)) || Long.toString(user.id).equals(userId)) {
				return user;
			}
		}
		return null;
	}

	private static Reply error1(int status, String path, String message) {
		return Reply.json(status, object("request", path, "error", message));
	}

	// ---------------------------------------------------------------- Twitter API 1.1

	private Reply twitterApi11(Request request) {
		User me = signedIn(request);
		if (me == null) {
			return error11(401, 32, "Could not authenticate you.");
		}
		if (request.path.equals("/1.1/statuses/update.json")) {
			return post(me, request.param("status"), null, request.param("lat"), request.param("long"),
					request.path, true);
		} else if (request.path.equals("/1.1/friendships/create.json")) {
			User followed = findUser(request);
			if (followed == null) {
				return error11(404, 34, "Sorry, that page does not exist.");
			}
			follow(me.screenName, followed.screenName);
			return Reply.json(200, followed.toJson());
		}
		return error11(404, 34, "Sorry, that page does not exist.");
	}

	private static Reply error11(int status, int code, String message) {
		return Reply.json(status, object("errors", new JSONArray().put(object("message", message, "code", code))));
	}

	// ---------------------------------------------------------------- Facebook

	private Reply facebookDialog(Request request) {
		String redirect = request.param("redirect_uri");
		if (redirect == null) {
			return Reply.html(400, "<html><body>redirect_uri is missing</body></html>");
		}
		String clientId = request.param("client_id");
		if (clientId == null || clientId.isEmpty() || !"token".equals(request.param("response_type"))) {
			return Reply.redirect(redirect + "?error=invalid_request&error_description="
					+ encode("Invalid client_id or response_type."));
		}
		// The browser's user is signed in and allows the app.
		return Reply.redirect(redirect + "#access_token=" + facebookToken() + "&expires_in=5183999");
	}

	private Reply graph(Request request) {
		// The token is read only from the access_token parameter, and it never expires here,
		// whatever expires_in said. Graph also takes a token from the Authorization header and
		// rejects an expired one with code 190.
		String user = facebookTokens.get(request.param("access_token"));
		if (user == null) {
			return Reply.json(400, object("error",
					object("message", "Invalid OAuth access token.", "type", "OAuthException", "code", 190)));
		}
		String path = request.path.substring(1);
		if (path.equals("me/feed") && request.method.equals("POST")) {
			String message = request.param("message");
			if (message == null || message.isEmpty()) {
				return Reply.json(400, object("error",
						object("message", "(#100) Missing message or attachment", "type", "OAuthException", "code", 100)));
			}
			WallPost post = new WallPost(user + "_" + ids.incrementAndGet(), user, message);
			wallPosts.add(post);
			return Reply.json(200, object("id", post.id));
		} else if (path.endsWith("/likes") && request.method.equals("POST")) {
			// Any object id is accepted without a check that it exists, while Graph answers an
			// unknown id with an error.
			likes.add(user + ">" + path.substring(0, path.length() - "/likes".length()));
			return Reply.text(200, "true");
		}
		return Reply.json(404, object("error",
				object("message", "Unsupported request.", "type", "GraphMethodException", "code", 100)));
	}

	// ---------------------------------------------------------------- YouTube

	private Reply youtubeUpload(Request request) {
		String authorization = request.header("Authorization");
		String prefix = "Bearer " + GOOGLE_TOKEN_PREFIX;
		if (authorization == null || !authorization.startsWith(prefix) || authorization.length() == prefix.length()) {
			return Reply.json(401, object("error", object("code", 401, "message", "Login Required", "errors",
					new JSONArray().put(object("domain", "global", "reason", "required", "message", "Login Required")))));
		}
		String account = authorization.substring(prefix.length());
		if (request.method.equals("POST") && "resumable".equals(request.param("uploadType"))) {
			Upload upload = new Upload("up" + ids.incrementAndGet(), account, parse(string(request.body)),
					Long.parseLong(request.header("X-Upload-Content-Length")));
			// Only the length is checked here, though YouTube also refuses a title that holds
			// angle brackets.
			if (upload.metadata.optJSONObject("snippet").optString("title").length() > 100) {
				return Reply.json(400, object("error", object("code", 400, "message",
						"The request metadata specifies an invalid video title.", "errors",
						new JSONArray().put(object("domain", "youtube.video", "reason", "invalidTitle")))));
			}
			uploads.put(upload.id, upload);
			Reply reply = Reply.text(200, "");
			reply.headers.put("Location", "https://www.googleapis.com/upload/youtube/v3/videos?uploadType=resumable&upload_id="
					+ upload.id);
			return reply;
		} else if (request.method.equals("PUT")) {
			Upload upload = uploads.get(request.param("upload_id"));
			if (upload == null || !upload.account.equals(account)) {
				return Reply.json(404, object("error", object("code", 404, "message", "Upload not found")));
			}
			// Chunks are appended in the order they arrive, and Content-Range is never read, while
			// YouTube places each chunk by that header.
			upload.bytes.write(request.body, 0, request.body.length);
			if (upload.bytes.size() < upload.length) {
				Reply reply = Reply.text(308, "");
				reply.headers.put("Range", "bytes=0-" + (upload.bytes.size() - 1));
				return reply;
			}
			uploads.remove(upload.id);
			// The id is "yt" plus a base-36 counter, not YouTube's eleven-character video id.
			upload.id = "yt" + Long.toString(ids.incrementAndGet(), 36);
			videos.put(upload.id, upload);
			JSONObject video = object("kind", "youtube#video", "id", upload.id,
					"snippet", upload.metadata.optJSONObject("snippet"),
					"status", object("uploadStatus", "uploaded", "privacyStatus",
							upload.metadata.optJSONObject("status").optString("privacyStatus")),
					"statistics", object("viewCount", "0"));
			return Reply.json(200, video);
		}
		return Reply.json(400, object("error", object("code", 400, "message", "Bad request")));
	}

	// ---------------------------------------------------------------- model

	private void addUser(long id, String screenName, String name, boolean isProtected) {
		users.put(screenName, new User(id, screenName, name, isProtected));
	}

	public static final class User {
		public final long id;
		public final String screenName;
		final String name;
		final boolean isProtected;

		User(long id, String screenName, String name, boolean isProtected) {
			this.id = id;
			this.screenName = screenName;
			this.name = name;
			this.isProtected = isProtected;
		}

		JSONObject toJson() {
			// created_at is always the epoch, a fixed date, not the account's real creation time.
			return object("id", id, "id_str", Long.toString(id), "name", name, "screen_name", screenName,
					"protected", isProtected, "created_at", date(new Date(0)));
		}
	}

	public static final class Tweet {
		public final long id;
		public final User user;
		public final String text;
		public byte[] media;
		public String latitude;
		public String longitude;

		Tweet(long id, User user, String text) {
			this.id = id;
			this.user = user;
			this.text = text;
		}

		JSONObject toJson() {
			// created_at is the time of each rendering, so one tweet shows a new date on every
			// request, while Twitter keeps the posting time.
			JSONObject json = object("id", id, "id_str", Long.toString(id), "text", text, "created_at",
					date(new Date()), "user", user.toJson(), "source", "web", "truncated", false);
			if (media != null) {
				// The media_url is built from the tweet id, but this server has no route for that
				// address; the uploaded bytes stay only in media.
				put(json, "entities", object("media", new JSONArray().put(object("id", id, "type", "photo",
						"media_url", "https://pbs.twimg.com/media/" + id + ".jpg"))));
			}
			return json;
		}
	}

	public static final class Message {
		public final long id;
		public final User sender;
		public final User recipient;
		public final String text;

		Message(long id, User sender, User recipient, String text) {
			this.id = id;
			this.sender = sender;
			this.recipient = recipient;
			this.text = text;
		}

		JSONObject toJson() {
			// As with tweets, created_at is the time of rendering, not of sending.
			return object("id", id, "id_str", Long.toString(id), "text", text, "created_at", date(new Date()),
					"sender_id", sender.id, "sender_screen_name", sender.screenName, "sender", sender.toJson(),
					"recipient_id", recipient.id, "recipient_screen_name", recipient.screenName,
					"recipient", recipient.toJson());
		}
	}

	public static final class WallPost {
		public final String id;
		public final String user;
		public final String message;

		WallPost(String id, String user, String message) {
			this.id = id;
			this.user = user;
			this.message = message;
		}
	}

	public static final class Upload {
		public String id;
		public final String account;
		public final JSONObject metadata;
		final long length;
		public final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		Upload(String id, String account, JSONObject metadata, long length) {
			this.id = id;
			this.account = account;
			this.metadata = metadata;
			this.length = length;
		}
	}

	private static final class Token {
		final String token;
		final String secret;
		final String consumer;
		String callback;
		String verifier;
		User user;

		Token(String token, String secret, String consumer) {
			this.token = token;
			this.secret = secret;
			this.consumer = consumer;
		}
	}

	// ---------------------------------------------------------------- HTTP plumbing

	private static final class Request {
		final String method;
		final String host;
		final String path;
		final byte[] body;
		private final HttpExchange exchange;
		private final Map<String, String> params = new LinkedHashMap<String, String>();

		Request(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			method = exchange.getRequestMethod();
			String hostHeader = exchange.getRequestHeaders().getFirst("Host");
			host = hostHeader == null ? "" : hostHeader.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
			path = exchange.getRequestURI().getPath();
			boolean gzip = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"));
			try (InputStream in = gzip ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()) {
				body = in.readAllBytes();
			}
			parseForm(exchange.getRequestURI().getRawQuery());
			String type = header("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				parseForm(string(body));
			}
		}

		private void parseForm(String form) {
			if (form == null || form.isEmpty()) {
				return;
			}
			for (String pair : form.split("&")) {
				int equals = pair.indexOf('=');
				String name = decode(equals < 0 ? pair : pair.substring(0, equals));
				params.put(name, equals < 0 ? "" : decode(pair.substring(equals + 1)));
			}
		}

		String param(String name) {
			return params.get(name);
		}

		String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

		/** The oauth_* parameters of the Authorization header. */
		Map<String, String> oauth() {
			Map<String, String> oauth = new LinkedHashMap<String, String>();
			String authorization = header("Authorization");
			if (authorization != null && authorization.startsWith("OAuth ")) {
				Matcher matcher = OAUTH_PARAM.matcher(authorization);
				while (matcher.find()) {
					oauth.put(matcher.group(1), decode(matcher.group(2)));
				}
			}
			return oauth;
		}

		/** The parts of a multipart/form-data body, by name. */
		Map<String, byte[]> multipart() {
			Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
			Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(header("Content-Type")));
			if (!boundary.find()) {
				return parts;
			}
			String text = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : text.split("--" + Pattern.quote(boundary.group(1)))) {
				int headersEnd = part.indexOf("\r\n\r\n");
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
				if (headersEnd < 0 || !name.find() || name.start() > headersEnd) {
					continue;
				}
				String content = part.substring(headersEnd + 4, part.length() - 2);
				parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
			}
			return parts;
		}
	}

	private static final class Reply {
		final int status;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		Reply(int status, String type, String body) {
			this.status = status;
			this.body = body.getBytes(StandardCharsets.UTF_8);
			headers.put("Content-Type", type);
		}

		static Reply text(int status, String body) {
			return new Reply(status, "text/plain; charset=utf-8", body);
		}

		static Reply html(int status, String body) {
			return new Reply(status, "text/html; charset=utf-8", body);
		}

		static Reply json(int status, Object json) {
			return new Reply(status, "application/json; charset=utf-8", json.toString());
		}

		static Reply form(String... pairs) {
			StringBuilder form = new StringBuilder();
			for (int i = 0; i < pairs.length; i += 2) {
				form.append(i == 0 ? "" : "&").append(encode(pairs[i])).append('=').append(encode(pairs[i + 1]));
			}
			return new Reply(200, "application/x-www-form-urlencoded", form.toString());
		}

		static Reply redirect(String location) {
			Reply reply = html(302, "<html><body>Redirecting</body></html>");
			reply.headers.put("Location", location);
			return reply;
		}

		void send(HttpExchange exchange) throws IOException {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				exchange.getResponseHeaders().set(header.getKey(), header.getValue());
			}
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	static JSONObject object(Object... pairs) {
		JSONObject json = new JSONObject();
		for (int i = 0; i < pairs.length; i += 2) {
			put(json, (String) pairs[i], pairs[i + 1]);
		}
		return json;
	}

	private static JSONObject parse(String json) {
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static void put(JSONObject json, String name, Object value) {
		try {
			json.put(name, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static String date(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	private static String string(byte[] bytes) {
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static String decode(String value) {
		return URLDecoder.decode(value, StandardCharsets.UTF_8);
	}
}
