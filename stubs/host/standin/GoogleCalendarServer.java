/*
 * Stand-in for the Google Calendar API (the events list of one calendar) and the OAuth token
 * exchange of a service account, over HTTP on 127.0.0.1. The calendar and its events come from a
 * data file, read on every request; its dates are written relative to its "DatesRelativeTo" day,
 * which the server moves to today. A token is issued for a JWT signed with the key of the app's
 * p12 asset by one of the file's "ServiceAccounts", and the events list answers only that token.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleCalendarServer {

    /** The port the app's settings (R.string.google_calendar_root_url, google_calendar_token_url) name. */
    public static final int PORT = 8083;

    private static final String EVENTS_PATH = "/calendar/v3/calendars/";
    private static final String SCOPE = "https://www.googleapis.com/auth/calendar.readonly";

    private final HttpServer server;
    private final File dataFile;
    private final PublicKey serviceAccountKey;
    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();

    public GoogleCalendarServer(File dataFile, File p12Key) throws Exception {
        this.dataFile = dataFile;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(p12Key)) {
            keyStore.load(in, "notasecret".toCharArray());
        }
        serviceAccountKey = keyStore.getCertificate("privatekey").getPublicKey();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/token", exchange -> answer(exchange, token(exchange)));
        server.createContext(EVENTS_PATH, exchange -> answer(exchange, events(exchange)));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, Object[] statusAndBody) throws IOException {
        byte[] body = statusAndBody[1].toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders((Integer) statusAndBody[0], body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }

    private static Object[] error(int code, String message) {
        return new Object[]{code, "{\"error\":{\"code\":" + code + ",\"message\":" + JSONObject.quote(message) + "}}"};
    }

    /** The JWT-bearer grant: a signed, unexpired assertion by a known account for the calendar scope. */
    private Object[] token(HttpExchange exchange) throws IOException {
        try {
            String assertion = FormData.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("assertion");
            String[] jwt = assertion.split("\\.");
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(serviceAccountKey);
            signature.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8));
            boolean known = false;
            JSONArray accounts = read().getJSONArray("ServiceAccounts");
            for (int i = 0; i < accounts.length(); i++) {
                known |= accounts.getString(i).equals(claims.getString("iss"));
            }
            // Only the signature, issuer, scope and expiry are checked. Google's token endpoint
            // also requires the aud claim to name the token URL.
            if (!signature.verify(Base64.getUrlDecoder().decode(jwt[2])) || !known
                    || !claims.getString("scope").contains(SCOPE) || claims.getLong("exp") * 1000 < System.currentTimeMillis()) {
                return new Object[]{400, "{\"error\":\"invalid_grant\"}"};
            }
            String accessToken = UUID.randomUUID().toString();
            // A token stays accepted until the server stops, even though the answer says it
            // expires in 3600 seconds. Google stops accepting its tokens once that time has
            // passed.
            issuedTokens.add(accessToken);
            return new Object[]{200, new JSONObject().put("access_token", accessToken).put("token_type", "Bearer").put("expires_in", 3600)};
        } catch (Exception e) {
            return new Object[]{400, "{\"error\":\"invalid_request\"}"};
        }
    }

    private JSONObject read() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    /** events.list: timeMin, timeMax, timeZone, showDeleted, orderBy=startTime, maxAttendees. */
    private Object[] events(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !issuedTokens.contains(authorization.replace("Bearer ", ""))) {
            return error(401, "Invalid Credentials");
        }
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = FormData.decode(exchange.getRequestURI().getRawQuery());
        try {
            JSONObject calendar = read();
            if (!path.equals(EVENTS_PATH + calendar.getString("CalendarId") + "/events")) {
                return error(404, "Not Found");
            }
            ZoneId zone = ZoneId.of(params.getOrDefault("timeZone", calendar.getString("timeZone")));
            long days = ChronoUnit.DAYS.between(LocalDate.parse(calendar.getString("DatesRelativeTo")), LocalDate.now(zone));
            OffsetDateTime timeMin = params.containsKey("timeMin") ? OffsetDateTime.parse(params.get("timeMin")) : OffsetDateTime.MIN;
            OffsetDateTime timeMax = params.containsKey("timeMax") ? OffsetDateTime.parse(params.get("timeMax")) : OffsetDateTime.MAX;
            int maxAttendees = Integer.parseInt(params.getOrDefault("maxAttendees", "100"));

            List<JSONObject> items = new ArrayList<>();
            JSONArray all = calendar.getJSONArray("items");
            for (int i = 0; i < all.length(); i++) {
                JSONObject event = all.getJSONObject(i);
                for (String key : new String[]{"created", "updated"}) {
                    event.put(key, shift(event.getString(key), days, zone));
                }
                for (String key : new String[]{"start", "end"}) {
                    event.getJSONObject(key).put("dateTime", shift(event.getJSONObject(key).getString("dateTime"), days, zone));
                }
                if (event.optString("status").equals("cancelled") && !"true".equals(params.get("showDeleted"))) {
                    continue;
                }
                if (OffsetDateTime.parse(event.getJSONObject("end").getString("dateTime")).isAfter(timeMin)
                        && OffsetDateTime.parse(event.getJSONObject("start").getString("dateTime")).isBefore(timeMax)) {
                    JSONArray attendees = event.optJSONArray("attendees");
                    // Extra attendees are dropped without notice. Google's events list also sets
                    // attendeesOmitted on such an event.
                    while (attendees != null && attendees.length() > maxAttendees) {
                        attendees.remove(attendees.length() - 1);
                    }
                    items.add(event);
                }
            }
            // Ordering by startTime is accepted here whether or not singleEvents is set. Google
            // answers 400 unless singleEvents is true.
            if ("startTime".equals(params.get("orderBy"))) {
                items.sort((a, b) -> OffsetDateTime.parse(a.optJSONObject("start").optString("dateTime"))
                        .compareTo(OffsetDateTime.parse(b.optJSONObject("start").optString("dateTime"))));
            }
            // All matching events come in one answer, with no nextPageToken. Google pages the
            // list, 250 events at a time by default.
            return new Object[]{200, new JSONObject()
                    .put("kind", "calendar#events")
                    .put("summary", calendar.getString("summary"))
                    .put("updated", OffsetDateTime.now(zone).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
                    .put("timeZone", zone.getId())
                    .put("accessRole", "reader")
                    .put("defaultReminders", calendar.getJSONArray("defaultReminders"))
                    .put("items", new JSONArray(items))};
        } catch (DateTimeException | IllegalArgumentException e) {
            return error(400, "Bad Request");
        } catch (JSONException e) {
            return error(500, "Backend Error");
        }
    }

    /** The same wall-clock time the given number of days later, written in the zone asked for. */
    private static String shift(String dateTime, long days, ZoneId zone) {
        OffsetDateTime moved = OffsetDateTime.parse(dateTime).atZoneSameInstant(zone).plusDays(days).toOffsetDateTime();
        return moved.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }
}
