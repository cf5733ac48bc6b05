// Stand-in for the two HTTP servers the app talks to, for tests:
//  - api.openweathermap.org: the OpenWeatherMap 2.5 API calls weatherlib 1.6.0 makes
//    (current weather, daily forecast, find by name, find by coordinates);
//  - themes.example.com: the app's theme server (/api/pkginfo, /api/category).
// It listens on 127.0.0.1 and makes itself the JVM's HTTP proxy, so the real host names
// reach it; proxied requests arrive as "GET http://host/path?query" and are dispatched on the path.
// Data: /stubs/weather-cities.json and /stubs/theme-server.json on the class path (stubs/data).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StandInServer {

    /** When true, every weather endpoint answers HTTP 500 with a non-JSON body. */
    public static volatile boolean failWeather;

    private static StandInServer running;

    private final HttpServer server;
    private final JSONArray cities;
    private final JSONObject themes;

    private StandInServer() throws IOException, JSONException {
        cities = new JSONObject(resource("/stubs/weather-cities.json")).getJSONArray("cities");
        themes = new JSONObject(resource("/stubs/theme-server.json"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Starts the server once and (again on every call) points the JVM's HTTP proxy at it. */
    public static synchronized StandInServer start() {
        if (running == null) {
            try {
                running = new StandInServer();
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(running.port()));
        System.clearProperty("http.nonProxyHosts");
        return running;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (Exception e) {
            send(ex, 500, "stand-in server error: " + e);
        }
    }

    private void route(HttpExchange ex) throws IOException, JSONException {
        URI uri = ex.getRequestURI();
        String path = uri.getPath();
        Map<String, String> q = query(uri.getRawQuery());
        if (path.startsWith("/data/2.5/") && failWeather) {
            send(ex, 500, "Internal Server Error");
        } else if (path.equals("/data/2.5/weather") || path.equals("/data/2.5/forecast/daily")) {
            JSONObject city = pickCity(q);
            if (city == null) {
                // Plain text: the library's parser then reports a weather error (its current-weather
                // parser fails outside its error handling on OpenWeatherMap's JSON 404 body).
                send(ex, 404, "city not found");
            } else if (path.endsWith("/weather")) {
                send(ex, 200, current(city, q.get("units")).toString());
            } else {
                send(ex, 200, forecast(city, q.get("units"), intParam(q, "cnt", 0)).toString());
            }
        } else if (path.equals("/data/2.5/find")) {
            send(ex, 200, find(q).toString());
        } else if (path.equals("/api/pkginfo")) {
            JSONObject all = themes.getJSONObject("pkginfo");
            JSONObject info = all.optJSONObject(String.valueOf(q.get("device_id")));
            if (info == null) {
                info = all.getJSONObject("default");
            }
            send(ex, 200, new JSONObject().put("status", 0).put("pkg", info.getString("pkg"))
                    .put("url", info.getString("url")).toString());
        } else if (path.equals("/api/category")) {
            JSONArray items = themes.getJSONObject("categories").optJSONArray(String.valueOf(q.get("id")));
            if (items == null) {
                send(ex, 404, "{\"status\":404,\"message\":\"unknown category\"}");
            } else {
                send(ex, 200, new JSONObject().put("status", 0).put("id", Integer.parseInt(q.get("id")))
                        .put("items", items).toString());
            }
        } else {
            send(ex, 404, "{\"status\":404,\"message\":\"not found\"}");
        }
    }

    /** The city named by id=, q= (name) or lat=/lon= (nearest); null when id= or q= matches none. */
    private JSONObject pickCity(Map<String, String> q) throws JSONException {
        String id = q.get("id");
        String name = q.get("q");
        if (id == null && name == null) {
            // With no id= or q=, lat= and lon= must both be present. Without them parseDouble
            // throws, and handle answers 500 with the exception text instead of an API error.
            return nearest(q).get(0);
        }
        for (int i = 0; i < cities.length(); i++) {
            JSONObject c = cities.getJSONObject(i);
            if (id != null ? c.optString("id").equals(id) : matches(c, name)) {
                return c;
            }
        }
        return null;
    }

    private JSONObject find(Map<String, String> q) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        if (q.containsKey("q")) {
            for (int i = 0; i < cities.length(); i++) {
                if (matches(cities.getJSONObject(i), q.get("q"))) {
                    found.add(cities.getJSONObject(i));
                }
            }
        } else {
            found = nearest(q);
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < Math.min(intParam(q, "cnt", found.size()), found.size()); i++) {
            list.put(current(found.get(i), q.get("units")));
        }
        return new JSONObject().put("message", q.containsKey("q") ? "like" : "accurate").put("cod", "200")
                .put("count", list.length()).put("list", list);
    }

    /** Case-insensitive prefix match on the name part of "name[,country]". */
    private static boolean matches(JSONObject city, String query) {
        // Only the name before the first comma is used, so a country code after it does not narrow
        // the search. The first city in the data whose name starts with that prefix wins, ignoring
        // case.
        String name = query.split(",")[0].trim().toLowerCase();
        return city.optString("name").toLowerCase().startsWith(name);
    }

    /** All cities, nearest to lat=/lon= first (equirectangular distance). */
    private List<JSONObject> nearest(Map<String, String> q) throws JSONException {
        double lat = Double.parseDouble(q.get("lat"));
        double lon = Double.parseDouble(q.get("lon"));
        List<JSONObject> all = new ArrayList<>();
        for (int i = 0; i < cities.length(); i++) {
            all.add(cities.getJSONObject(i));
        }
        all.sort(Comparator.comparingDouble(c -> {
            double x = Math.toRadians(c.optDouble("lon") - lon) * Math.cos(Math.toRadians((c.optDouble("lat") + lat) / 2));
            double y = Math.toRadians(c.optDouble("lat") - lat);
            return x * x + y * y;
        }));
        return all;
    }

    private static JSONObject current(JSONObject c, String units) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        // Sunrise and sunset are not real data here: solar noon is midnight UTC plus 12 hours,
        // moved 240 seconds (4 minutes) per degree of longitude, and the sun rises and sets
        // exactly 6 hours either side, so every day lasts 12 hours. For example, lon 15 gives noon
        // at 11:00 UTC, sunrise at 05:00 and sunset at 17:00.
        long noon = now - now % 86400 + 43200 - Math.round(c.getDouble("lon") * 240);
        return new JSONObject()
                .put("coord", coord(c))
                .put("weather", new JSONArray().put(weather(c.getJSONObject("condition"))))
                .put("base", "stations")
                .put("main", new JSONObject()
                        .put("temp", temp(c.getDouble("temp"), units))
                        .put("temp_min", temp(c.getDouble("tempMin"), units))
                        .put("temp_max", temp(c.getDouble("tempMax"), units))
                        .put("pressure", c.getInt("pressure"))
                        .put("humidity", c.getInt("humidity")))
                .put("wind", new JSONObject().put("speed", speed(c.getDouble("windSpeed"), units))
                        .put("deg", c.getInt("windDeg")))
                .put("clouds", new JSONObject().put("all", c.getInt("clouds")))
                .put("dt", now)
                .put("sys", new JSONObject().put("country", c.getString("country"))
                        .put("sunrise", noon - 6 * 3600).put("sunset", noon + 6 * 3600))
                .put("id", c.getLong("id"))
                .put("name", c.getString("name"))
                .put("cod", 200);
    }

    /** Daily forecast, cnt days (all the data has when cnt is absent or too large). */
    private static JSONObject forecast(JSONObject c, String units, int cnt) throws JSONException {
        JSONArray days = c.getJSONArray("forecast");
        int n = cnt > 0 ? Math.min(cnt, days.length()) : days.length();
        // Forecast days are stamped at noon UTC, starting today and stepping one day each,
        // whatever the city's longitude.
        long today = System.currentTimeMillis() / 1000 / 86400 * 86400 + 43200;
        JSONArray list = new JSONArray();
        for (int i = 0; i < n; i++) {
            JSONObject d = days.getJSONObject(i);
            list.put(new JSONObject()
                    .put("dt", today + i * 86400L)
                    .put("temp", new JSONObject()
                            .put("day", temp(d.getDouble("day"), units))
                            .put("min", temp(d.getDouble("min"), units))
                            .put("max", temp(d.getDouble("max"), units))
                            .put("night", temp(d.getDouble("min"), units))
                            .put("eve", temp(d.getDouble("day"), units))
                            .put("morn", temp(d.getDouble("min"), units)))
                    .put("pressure", c.getDouble("pressure"))
                    .put("humidity", c.getInt("humidity"))
                    .put("weather", new JSONArray().put(weather(d)))
                    .put("speed", speed(c.getDouble("windSpeed"), units))
                    .put("deg", c.getInt("windDeg"))
                    .put("clouds", c.getInt("clouds")));
        }
        JSONObject city = new JSONObject().put("id", c.getLong("id")).put("name", c.getString("name"))
                .put("coord", coord(c)).put("country", c.getString("country")).put("population", 0);
        return new JSONObject().put("city", city).put("cod", "200").put("message", 0).put("cnt", n).put("list", list);
    }

    private static JSONObject coord(JSONObject c) throws JSONException {
        return new JSONObject().put("lon", c.getDouble("lon")).put("lat", c.getDouble("lat"));
    }

    private static JSONObject weather(JSONObject w) throws JSONException {
        return new JSONObject().put("id", w.getInt("id")).put("main", w.getString("main"))
                .put("description", w.getString("description")).put("icon", w.getString("icon"));
    }

    /** Data is in Celsius: metric keeps it, imperial gives Fahrenheit, anything else Kelvin. */
    private static double temp(double celsius, String units) {
        if ("metric".equals(units)) {
            return celsius;
        }
        return Math.round(("imperial".equals(units) ? celsius * 9 / 5 + 32 : celsius + 273.15) * 100) / 100.0;
    }

    /** Data is in m/s; imperial gives miles per hour. */
    private static double speed(double metersPerSecond, String units) {
        return "imperial".equals(units) ? Math.round(metersPerSecond * 223.694) / 100.0 : metersPerSecond;
    }

    private static int intParam(Map<String, String> q, String name, int fallback) {
        return q.containsKey(name) ? Integer.parseInt(q.get(name)) : fallback;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type",
                body.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String resource(String name) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new FileNotFoundException(name + " is not on the class path");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
