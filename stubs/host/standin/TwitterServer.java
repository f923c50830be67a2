/*
 * Stand-in for the Twitter API (not Twitter's service): answers, over HTTP on 127.0.0.1, the calls
 * twitter4j makes for the Twitter page - the OAuth 1.0a sign-in (request token, the authorization
 * page, access token), users/show and statuses/user_timeline with page/count paging - from the
 * files of a folder: apps.json (the registered apps: Name, ConsumerKey, ConsumerSecret,
 * CallbackURL) and timeline.json (users, and tweets newest first with the user_id of their author).
 * It checks consumer keys and tokens, not request signatures.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterServer {

    /** The port twitter4j's configuration (src/main/resources/twitter4j.properties) names. */
    public static final int PORT = 8081;

    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final HttpServer server;
    private final JSONArray apps;
    private final JSONArray users;
    private final JSONArray tweets;
    /** Request token: consumer key, callback, screen name of the user who allowed it, verifier. */
    private final Map<String, String[]> requestTokens = new ConcurrentHashMap<>();
    /** Access token: the user it was granted by. */
    private final Map<String, JSONObject> accessTokens = new ConcurrentHashMap<>();
    /** Every request as "METHOD path?query", in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public TwitterServer(File folder) throws IOException, JSONException {
        apps = new JSONArray(new String(Files.readAllBytes(new File(folder, "apps.json").toPath()), StandardCharsets.UTF_8));
        JSONObject timeline = new JSONObject(new String(Files.readAllBytes(new File(folder, "timeline.json").toPath()), StandardCharsets.UTF_8));
        users = timeline.getJSONArray("users");
        tweets = timeline.getJSONArray("tweets");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + (query == null ? "" : "?" + query));
            try {
                handle(exchange, exchange.getRequestURI().getPath(), FormData.decode(query));
            } catch (JSONException e) {
                send(exchange, 500, "text/plain", e.toString());
            }
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, String path, Map<String, String> query) throws IOException, JSONException {
        Map<String, String> oauth = new HashMap<>();
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("OAuth ")) {
            Matcher matcher = OAUTH_PARAM.matcher(authorization);
            while (matcher.find()) {
                oauth.put(matcher.group(1), URLDecoder.decode(matcher.group(2), "UTF-8"));
            }
        }
        Map<String, String> form = "POST".equals(exchange.getRequestMethod())
                ? FormData.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : query;
        for (Map.Entry<String, String> parameter : form.entrySet()) {
            if (parameter.getKey().startsWith("oauth_")) {
                oauth.putIfAbsent(parameter.getKey(), parameter.getValue());
            }
        }
        JSONObject app = find(apps, "ConsumerKey", oauth.get("oauth_consumer_key"));
        switch (path) {
            case "/oauth/request_token":
                if (app == null) {
                    send(exchange, 401, "text/plain", "Invalid consumer key");
                    return;
                }
                String callback = oauth.containsKey("oauth_callback") ? oauth.get("oauth_callback") : app.getString("CallbackURL");
                String requestToken = UUID.randomUUID().toString();
                requestTokens.put(requestToken, new String[]{app.getString("ConsumerKey"), callback, null, null});
                send(exchange, 200, "application/x-www-form-urlencoded", "oauth_token=" + requestToken
                        + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true");
                return;
            case "/oauth/authorize":
                authorize(exchange, form);
                return;
            case "/oauth/access_token":
                String[] granted = requestTokens.get(String.valueOf(oauth.get("oauth_token")));
                if (app == null || granted == null || !granted[0].equals(app.getString("ConsumerKey"))
                        || granted[3] == null || !granted[3].equals(oauth.get("oauth_verifier"))) {
                    send(exchange, 401, "text/plain", "Invalid request token or verifier");
                    return;
                }
                requestTokens.remove(oauth.get("oauth_token"));
                JSONObject user = find(users, "screen_name", granted[2]);
                String accessToken = user.getString("id_str") + "-" + UUID.randomUUID();
                accessTokens.put(accessToken, user);
                send(exchange, 200, "application/x-www-form-urlencoded", "oauth_token=" + accessToken
                        + "&oauth_token_secret=" + UUID.randomUUID() + "&user_id=" + user.getString("id_str")
                        + "&screen_name=" + user.getString("screen_name"));
                return;
        }
        // An access token is only checked to exist, not that it was granted to the calling app's
        // consumer key, whereas Twitter rejects a token used with another app's key.
        if (app == null || !accessTokens.containsKey(String.valueOf(oauth.get("oauth_token")))) {
            sendError(exchange, 401, 89, "Invalid or expired token.");
            return;
        }
        JSONObject user = query.containsKey("user_id") ? find(users, "id_str", query.get("user_id")) : find(users, "screen_name", query.get("screen_name"));
        if (user == null || !(path.equals("/1.1/users/show.json") || path.equals("/1.1/statuses/user_timeline.json"))) {
            sendError(exchange, 404, 34, "Sorry, that page does not exist.");
        } else if (path.equals("/1.1/users/show.json")) {
            send(exchange, 200, "application/json", user.toString());
        } else {
            int count = Math.min(200, query.containsKey("count") ? Integer.parseInt(query.get("count")) : 20);
            // Only page and count page the timeline, and since_id and max_id are ignored, though
            // Twitter's user_timeline honours them.
            int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
            JSONArray timeline = new JSONArray();
            int index = 0;
            for (int i = 0; i < tweets.length(); i++) {
                JSONObject tweet = tweets.getJSONObject(i);
                if (tweet.getLong("user_id") == user.getLong("id") && index++ >= (page - 1) * count && timeline.length() < count) {
                    JSONObject status = new JSONObject(tweet.toString());
                    status.remove("user_id");
                    if ("extended".equals(query.get("tweet_mode"))) {
                        status.put("full_text", status.remove("text"));
                    }
                    timeline.put(status.put("user", user));
                }
            }
            send(exchange, 200, "application/json", timeline.toString());
        }
    }

    /** The authorization page, and its form: Authorize app (as the named user) or Cancel. */
    private void authorize(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
        String token = form.get("oauth_token");
        String[] request = token == null ? null : requestTokens.get(token);
        if (request == null) {
            send(exchange, 404, "text/html", "<html><body><p>This page is no longer valid.</p></body></html>");
            return;
        }
        String callback = request[1] + (request[1].contains("?") ? "&" : "?");
        // Any listed screen name is accepted with no password, where Twitter's authorization page
        // makes the user sign in.
        JSONObject user = find(users, "screen_name", form.get("screen_name"));
        if (form.containsKey("cancel")) {
            requestTokens.remove(token);
            redirect(exchange, callback + "denied=" + token);
        } else if (form.containsKey("allow") && user != null) {
            request[2] = user.getString("screen_name");
            request[3] = UUID.randomUUID().toString();
            redirect(exchange, callback + "oauth_token=" + token + "&oauth_verifier=" + request[3]);
        } else {
            String name = find(apps, "ConsumerKey", request[0]).getString("Name");
            send(exchange, 200, "text/html", "<html><body><h1>Authorize " + name + " to use your account?</h1>"
                    + (form.containsKey("allow") ? "<p>Unknown account.</p>" : "")
                    + "<form method=\"post\" action=\"/oauth/authorize\">"
                    + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\">"
                    + "<input type=\"text\" name=\"screen_name\" placeholder=\"Username\">"
                    + "<input type=\"submit\" name=\"allow\" value=\"Authorize app\">"
                    + "<input type=\"submit\" name=\"cancel\" value=\"Cancel\"></form></body></html>");
        }
    }

    private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; value != null && i < array.length(); i++) {
            if (value.equalsIgnoreCase(array.getJSONObject(i).optString(key))) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    private static void sendError(HttpExchange exchange, int status, int code, String message) throws IOException, JSONException {
        send(exchange, status, "application/json", new JSONObject().put("errors",
                new JSONArray().put(new JSONObject().put("code", code).put("message", message))).toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
