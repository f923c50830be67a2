/*
 * Stand-in for the Google Maps web services the map page calls (not Google's service): answers, over
 * HTTP on 127.0.0.1, the Geocoding API (geocode/json?address=) and the Places API nearby search
 * (place/nearbysearch/json?location=&radius=&types=) from a data file, read on every request: its
 * "geocode" results are found by address (the asked address, as words, begins the result's
 * formatted_address), its "places" by type (any of the asked types) and distance from the location
 * (within the radius, in metres). Answers come in one page.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A plain socket server rather than com.sun.net.httpserver: the app sends the place types joined by a
 * bare '|' (types=cafe|bank), as the Places API takes them, and com.sun.net.httpserver refuses such a
 * request line.
 */
public class GoogleMapsServer {

    /** The port the app's setting R.string.google_maps_api_url names. */
    public static final int PORT = 8084;

    private final ServerSocket serverSocket;
    private final File dataFile;

    public GoogleMapsServer(File dataFile) throws IOException {
        this.dataFile = dataFile;
        serverSocket = new ServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread handler = new Thread(() -> serve(socket));
                    handler.setDaemon(true);
                    handler.start();
                } catch (IOException e) {
                    // Closed by stop().
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One GET per connection: "GET /path?query HTTP/1.1", headers, then the JSON answer. */
    private void serve(Socket socket) {
        try (Socket connection = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            String[] requestLine = in.readLine().split(" ");
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                // Headers are not needed.
            }
            String[] target = requestLine[1].split("\\?", 2);
            Map<String, String> params = FormData.decode(target.length > 1 ? target[1] : null);
            JSONObject body;
            int status = 200;
            if (target[0].equals("/maps/api/geocode/json")) {
                body = geocode(params);
            } else if (target[0].equals("/maps/api/place/nearbysearch/json")) {
                body = nearbySearch(params);
            } else {
                status = 404;
                body = new JSONObject();
            }
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            OutputStream out = connection.getOutputStream();
            out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: application/json; charset=UTF-8\r\n"
                    + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // The connection ends without an answer, as a failed request.
        }
    }

    private JSONObject read() throws IOException {
        try {
            return new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static JSONObject results(JSONArray results, String emptyStatus) {
        try {
            return new JSONObject().put("results", results).put("status", results.length() > 0 ? "OK" : emptyStatus);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lower-case words, without punctuation. */
    private static String words(String text) {
        return text.toLowerCase().replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    private JSONObject geocode(Map<String, String> params) throws IOException {
        String address = words(params.getOrDefault("address", ""));
        if (address.isEmpty()) {
            return results(new JSONArray(), "INVALID_REQUEST");
        }
        JSONArray found = new JSONArray();
        JSONArray known = read().optJSONArray("geocode");
        for (int i = 0; i < known.length(); i++) {
            JSONObject result = known.optJSONObject(i);
            String formatted = words(result.optString("formatted_address"));
            if (formatted.equals(address) || formatted.startsWith(address + " ")) {
                found.put(result);
            }
        }
        return results(found, "ZERO_RESULTS");
    }

    private JSONObject nearbySearch(Map<String, String> params) throws IOException {
        String[] location = params.getOrDefault("location", "").split(",");
        if (location.length != 2 || !params.containsKey("radius")) {
            return results(new JSONArray(), "INVALID_REQUEST");
        }
        double lat = Double.parseDouble(location[0]);
        double lng = Double.parseDouble(location[1]);
        double radius = Double.parseDouble(params.get("radius"));
        List<String> types = Arrays.asList(params.getOrDefault("types", "").split("\\|"));
        JSONArray found = new JSONArray();
        JSONArray places = read().optJSONArray("places");
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.optJSONObject(i);
            JSONObject position = place.optJSONObject("geometry").optJSONObject("location");
            JSONArray placeTypes = place.optJSONArray("types");
            boolean typeMatches = false;
            for (int t = 0; t < placeTypes.length(); t++) {
                typeMatches |= types.contains(placeTypes.optString(t));
            }
            if (typeMatches && distance(lat, lng, position.optDouble("lat"), position.optDouble("lng")) <= radius) {
                found.put(place);
            }
        }
        return results(found, "ZERO_RESULTS");
    }

    /** Great-circle distance in metres. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
