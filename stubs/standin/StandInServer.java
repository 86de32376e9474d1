/*
 * None of the real services is contacted: only the host and path pairs in handle's switch are
 * answered, and any other pair gets a JSON 404, even on a host whose real server has more paths.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app calls, run in-process by the tests and the start class
 * (stubs/hosts points their names at 127.0.0.1; the JVM trusts stubs/standin.p12):
 * <ul>
 * <li>http://wtapi.appvendor.example/api.php?param=... : the app's proxy. param is the Base64
 * (URL-safe) form of "version=1&type=N&app_id=...&request=URL"; type 1 gives the IP lookup's API
 * key, 2 and 5 a forecast for the request's coordinates (5: at the request's time), 4 geocoding
 * (reverse for latlng=, forward for address=) from a small table of cities.</li>
 * <li>https://ipfind.co/me?auth=KEY : the IP lookup; refuses keys the proxy did not give, else
 * the location of the caller's address.</li>
 * <li>http://gsp1.apple.com/pep/gcc : the country code of the caller's address.</li>
 * <li>http://linkapp.appvendor.example/moreapp.php?app_id=... : the "more apps" store link.</li>
 * </ul>
 * Every answer is computed from the request. {@link #start()} binds 127.0.0.1:80 and :443 once;
 * a port already taken (by another test JVM's stand-in) counts as running.
 */
public final class StandInServer {
    private static final char[] PASSWORD = "standin".toCharArray();
    private static final String KEY_SALT = "standin-ipfind:";
    private static boolean started;

    public static synchronized void start() {
        if (started) return;
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "standin");
            thread.setDaemon(true);
            return thread;
        });
        try {
            try {
                HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
                http.createContext("/", StandInServer::handle);
                http.setExecutor(executor);
                http.start();
            } catch (BindException alreadyRunning) {
                // Another JVM's stand-in answers on this port.
            }
            try {
                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                https.createContext("/", StandInServer::handle);
                https.setExecutor(executor);
                https.start();
            } catch (BindException alreadyRunning) {
                // Another JVM's stand-in answers on this port.
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-in servers did not start", e);
        }
        started = true;
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/standin.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            InetAddress caller = exchange.getRemoteAddress().getAddress();
            switch (host + path) {
                case "wtapi.appvendor.example/api.php":
                    proxy(exchange, query.get("param"));
                    break;
                case "ipfind.co/me":
                    ipFind(exchange, query.get("auth"), caller);
                    break;
                case "gsp1.apple.com/pep/gcc":
                    Places.City city = Places.forCaller(caller);
                    if (city == null) send(exchange, 404, "text/plain", "");
                    else send(exchange, 200, "text/plain", city.countryCode);
                    break;
                case "linkapp.appvendor.example/moreapp.php":
                    String appId = query.get("app_id");
                    if (appId == null || appId.isEmpty()) {
                        sendJson(exchange, 400, error("app_id is missing"));
                    } else {
                        JsonObject json = new JsonObject();
                        json.addProperty("moreapp", "https://play.google.com/store/apps/details?id=" + appId);
                        sendJson(exchange, 200, json);
                    }
                    break;
                default:
                    sendJson(exchange, 404, error("no such resource: " + host + path));
            }
        } catch (RuntimeException e) {
            sendJson(exchange, 400, error(String.valueOf(e.getMessage())));
        }
    }

    private static void proxy(HttpExchange exchange, String param) throws IOException {
        if (param == null || param.isEmpty()) {
            sendJson(exchange, 400, error("param is missing"));
            return;
        }
        String decoded = new String(Base64.getUrlDecoder().decode(param), StandardCharsets.UTF_8);
        // The request URL carries its own '&', so it is everything after "request=".
        int at = decoded.indexOf("request=");
        Map<String, String> head = parseQuery(at < 0 ? decoded : decoded.substring(0, at));
        String request = at < 0 ? "" : decoded.substring(at + "request=".length());
        String type = String.valueOf(head.get("type"));
        switch (type) {
            case "1":
                String appId = head.get("app_id");
                if (appId == null || appId.isEmpty()) {
                    sendJson(exchange, 400, error("app_id is missing"));
                } else {
                    send(exchange, 200, "text/plain", apiKeyFor(appId));
                }
                break;
            case "2":
            case "5":
                // .../forecast/KEY/lat,lng or .../forecast/KEY/lat,lng,time
                String[] parts = request.substring(request.lastIndexOf('/') + 1).split(",");
                if (parts.length < 2 || ("5".equals(type) && parts.length < 3)) {
                    sendJson(exchange, 400, error("coordinates are missing"));
                    return;
                }
                long time = System.currentTimeMillis() / 1000;
                if ("5".equals(type)) {
                    // Only a number is read, in seconds or in milliseconds (which are divided
                    // down); a date-time string, which the real forecast service also accepts,
                    // fails in parseLong and gets a 400 from handle's catch.
                    time = Long.parseLong(parts[2].trim());
                    if (time > 100_000_000_000L) time /= 1000; // given in milliseconds
                }
                sendJson(exchange, 200, Forecast.build(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), time));
                break;
            case "4":
                Map<String, String> geo = parseQuery(request.indexOf('?') < 0 ? "" : request.substring(request.indexOf('?') + 1));
                sendJson(exchange, 200, geocode(geo.get("latlng"), geo.get("address")));
                break;
            default:
                sendJson(exchange, 400, error("unknown type " + type));
        }
    }

    private static JsonObject geocode(String latlng, String address) {
        JsonObject json = new JsonObject();
        JsonArray results = new JsonArray();
        if (latlng != null) {
            String[] ll = latlng.split(",");
            // A reverse lookup yields exactly one result, the nearest table city, whereas the real
            // geocoding service returns several results, from the street address up to the
            // country.
            results.add(place(Places.nearest(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]))));
        } else if (address != null) {
            List<Places.City> found = Places.search(address);
            for (Places.City city : found) {
                results.add(place(city));
            }
        } else {
            json.addProperty("status", "INVALID_REQUEST");
            json.add("results", results);
            return json;
        }
        json.addProperty("status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
        json.add("results", results);
        return json;
    }

    /**
     * Each result carries only locality, first-level region and country components, a formatted
     * address and a location; the real geocoding result also has fields such as place_id, types
     * and a viewport.
     */
    private static JsonObject place(Places.City city) {
        JsonArray components = new JsonArray();
        components.add(component(city.name, city.name, "locality", "political"));
        components.add(component(city.region, city.region, "administrative_area_level_1", "political"));
        components.add(component(city.country, city.countryCode, "country", "political"));
        JsonObject location = new JsonObject();
        location.addProperty("lat", city.lat);
        location.addProperty("lng", city.lng);
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        JsonObject result = new JsonObject();
        result.addProperty("formatted_address", city.formattedAddress());
        result.add("address_components", components);
        result.add("geometry", geometry);
        return result;
    }

    private static JsonObject component(String longName, String shortName, String... types) {
        JsonObject component = new JsonObject();
        component.addProperty("long_name", longName);
        component.addProperty("short_name", shortName);
        JsonArray array = new JsonArray();
        for (String type : types) array.add(type);
        component.add("types", array);
        return component;
    }

    private static void ipFind(HttpExchange exchange, String auth, InetAddress caller) throws IOException {
        if (auth == null || auth.length() != 24 || !auth.substring(16).equals(hash(KEY_SALT + auth.substring(0, 16)).substring(0, 8))) {
            sendJson(exchange, 401, error("invalid auth key"));
            return;
        }
        Places.City city = Places.forCaller(caller);
        if (city == null) {
            sendJson(exchange, 404, error("no location for " + caller.getHostAddress()));
            return;
        }
        JsonObject json = new JsonObject();
        json.addProperty("country_code", city.countryCode);
        json.addProperty("city", city.name);
        json.addProperty("country", city.country);
        json.addProperty("latitude", city.lat);
        json.addProperty("longitude", city.lng);
        sendJson(exchange, 200, json);
    }

    /** A key per app: 16 hex digits and an 8-digit check the IP lookup verifies. */
    private static String apiKeyFor(String appId) {
        String base = hash(KEY_SALT + appId).substring(0, 16);
        return base + hash(KEY_SALT + base).substring(0, 8);
    }

    private static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return map;
    }

    private static JsonObject error(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("error", message);
        return json;
    }

    private static void sendJson(HttpExchange exchange, int code, JsonObject json) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", json.toString());
    }

    private static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private StandInServer() {
    }
}
