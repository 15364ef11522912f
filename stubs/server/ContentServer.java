/*
 * Stand-in for the venue content server (the real service can't be had). JDK only.
 * Serves the sample venue in data/ on 127.0.0.1: apps, maps, pages, placemarks, events, flights, tags,
 * search and the organisation's sign-in (one account, tokens kept in memory), images (the files in
 * data/images, Sam's animated photo among them, else a solid PNG per name). "$HOST" in the data
 * becomes this server's own http://127.0.0.1:PORT. Start: java stubs/server/ContentServer.java 8080
 * Tests: ContentServer.start(0, new File("stubs/server/data")).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

public class ContentServer {

    private final HttpServer http;
    private final File dataDir;
    /** app id -> {"app": app document, "pages": [..], "placemarks": [..], "events": [..]} */
    private final Map<String, Map<String, Object>> venues = new LinkedHashMap<>();
    private final List<Object> accounts;
    private final Map<String, Object> accessTokens = new HashMap<>();
    private final Map<String, Object> refreshTokens = new HashMap<>();

    private ContentServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        File[] files = new File(dataDir, "apps").listFiles();
        Arrays.sort(files);
        for (File file : files) {
            Map<String, Object> venue = map(parse(read(file)));
            venues.put(str(map(map(venue.get("app")).get("properties")).get("id")), venue);
        }
        accounts = list(parse(read(new File(dataDir, "accounts.json"))));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static ContentServer start(int port, File dataDir) throws IOException {
        return new ContentServer(port, dataDir);
    }

    public static void main(String[] args) throws IOException {
        String source = System.getProperty("jdk.launcher.sourcefile", "stubs/server/ContentServer.java");
        File data = new File(new File(source).getAbsoluteFile().getParentFile(), "data");
        ContentServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, data);
        System.out.println("Content stand-in on " + server.getBaseUri());
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUri() {
        return origin() + "/api/";
    }

    public void stop() {
        http.stop(0);
    }

    private String origin() {
        return "http://127.0.0.1:" + getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            List<String> path = new ArrayList<>(Arrays.asList(ex.getRequestURI().getPath().substring(1).split("/", -1)));
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            String root = path.remove(0);
            Object answer = null;
            if (root.equals("api") && !path.isEmpty()) {
                answer = api(path, query);
            } else if (root.equals("org") && path.size() == 1) {
                answer = org(ex, path.get(0));
            } else if (root.equals("images") && path.size() == 1 && new File(dataDir, "images/" + path.get(0)).isFile()) {
                send(ex, 200, "image/gif", Files.readAllBytes(new File(dataDir, "images/" + path.get(0)).toPath()));
                return;
            } else if (root.equals("images") && path.size() == 1) {
                send(ex, 200, "image/png", png(path.get(0).hashCode()));
                return;
            } else if (root.equals("web") && path.size() == 1 && new File(dataDir, "web/" + path.get(0)).isFile()) {
                send(ex, 200, "text/html", host(read(new File(dataDir, "web/" + path.get(0)))).getBytes("UTF-8"));
                return;
            }
            if (answer instanceof Integer) {
                send(ex, (Integer) answer, "application/json", "{\"error\":\"unauthorized\"}".getBytes("UTF-8"));
            } else if (answer instanceof String) {
                send(ex, 200, "text/html", ((String) answer).getBytes("UTF-8"));
            } else if (answer == null) {
                send(ex, 404, "application/json", "{\"error\":\"not found\"}".getBytes("UTF-8"));
            } else {
                send(ex, 200, "application/json", host(json(answer)).getBytes("UTF-8"));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "application/json", ("{\"error\":" + json(String.valueOf(e)) + "}").getBytes("UTF-8"));
        }
    }

    /** The content API; null answers 404. */
    private Object api(List<String> path, Map<String, String> query) {
        if (path.size() == 3 && path.get(0).equals("organizations") && path.get(2).equals("apps")) {
            return results(nearby(path.get(1), Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lng"))));
        }
        if (!path.get(0).equals("apps")) {
            return null;
        }
        if (path.size() == 1) {
            for (Map<String, Object> venue : venues.values()) {
                if (str(properties(venue).get("domain")).equals(query.get("domain"))) {
                    return venue.get("app");
                }
            }
            return null;
        }
        Map<String, Object> venue = venues.get(path.get(1));
        if (venue == null || path.size() > 4) {
            return null;
        }
        if (path.size() == 2) {
            return venue.get("app");
        }
        String kind = path.get(2);
        List<Object> items = kind.equals("maps") ? list(map(venue.get("app")).get("maps"))
                : list(venue.get(kind.equals("flights") ? "events" : kind));
        if (path.size() == 4) {
            for (Object item : items) {
                if (map(item).get("id").equals(path.get(3))) {
                    return item;
                }
            }
            return null;
        }
        if (kind.equals("search")) {
            return results(search(venue, query.get("q").toLowerCase()));
        }
        Set<String> ids = new HashSet<>(Arrays.asList(query.containsKey("ids") ? query.get("ids").split(",") : new String[0]));
        Set<String> types = facilityTypes(venue, query.get("category"));
        List<Object> found = new ArrayList<>();
        for (Object item : items) {
            Map<String, Object> m = map(item);
            if (query.isEmpty() || ids.contains(str(m.get("id")))
                    || types.contains(str(m.get("type")).toLowerCase())
                    || str(m.get("map_id")).equals(query.get("map"))
                    || str(m.get("placemark_id")).equals(query.get("placemark"))
                    || (kind.equals("flights") && str(m.get("custom_2")).equalsIgnoreCase(query.get("type")))) {
                found.add(item);
            }
        }
        return results(found);
    }

    /** The organisation's sign-in stand-in; an Integer answers that HTTP status. */
    private Object org(HttpExchange ex, String what) throws IOException {
        if (what.equals("login")) {
            Map<String, String> form = form(read(ex.getRequestBody()));
            Object account = null;
            String refresh = form.get("refresh_token");
            if ("password".equals(form.get("grant_type"))) {
                for (Object a : accounts) {
                    if (map(a).get("username").equals(form.get("username")) && map(a).get("password").equals(form.get("password"))) {
                        account = a;
                        refresh = UUID.randomUUID().toString();
                        refreshTokens.put(refresh, a);
                    }
                }
            } else if ("refresh_token".equals(form.get("grant_type"))) {
                account = refreshTokens.get(refresh);
            }
            if (account == null) {
                return 401;
            }
            String access = UUID.randomUUID().toString();
            accessTokens.put(access, account);
            Map<String, Object> tokens = new LinkedHashMap<>();
            tokens.put("access_token", access);
            tokens.put("refresh_token", refresh);
            tokens.put("expires_in", 3600);
            return tokens;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        Map<String, Object> account = accessTokens.containsKey(token) ? map(accessTokens.get(token)) : null;
        if (account == null) {
            return 401;
        }
        List<Object> messages = list(account.get("messages"));
        Map<String, Object> answer = new LinkedHashMap<>();
        switch (what) {
            case "logout":
                accessTokens.remove(token);
                return answer;
            case "userinfo":
                answer.put("name", account.get("name"));
                answer.put("image", account.get("image"));
                return answer;
            case "inbox_count":
                answer.put("count", messages.size());
                return answer;
            case "inbox":
                StringBuilder html = new StringBuilder("<html><body><h1>Messages</h1><ul>");
                for (Object message : messages) {
                    html.append("<li>").append(message).append("</li>");
                }
                return html.append("</ul></body></html>").toString();
            default:
                return null;
        }
    }

    /** The app properties of an organisation, each with its distance in metres from lat/lng, nearest first. */
    private List<Object> nearby(String orgId, double lat, double lng) {
        List<Object> apps = new ArrayList<>();
        for (Map<String, Object> venue : venues.values()) {
            Map<String, Object> properties = new LinkedHashMap<>(properties(venue));
            if (orgId.equals(properties.get("org_id"))) {
                double lat2 = ((Number) properties.get("latitude")).doubleValue();
                double lng2 = ((Number) properties.get("longitude")).doubleValue();
                double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat) / 2), 2) + Math.cos(Math.toRadians(lat))
                        * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng) / 2), 2);
                properties.put("distance", 2 * 6371000 * Math.asin(Math.sqrt(a)));
                apps.add(properties);
            }
        }
        Collections.sort(apps, (x, y) -> Double.compare((Double) map(x).get("distance"), (Double) map(y).get("distance")));
        return apps;
    }

    /**
     * Link JSON for the pages, placemarks and events whose name contains the text. Facility
     * placemarks of one type that match more than once collapse into one link grouped by type.
     */
    private List<Object> search(Map<String, Object> venue, String text) {
        List<Object> hits = new ArrayList<>();
        Map<String, Map<String, Object>> facilities = new HashMap<>();
        for (Object f : facilityList(venue)) {
            facilities.put(str(map(f).get("type")).toLowerCase(), map(f));
        }
        Map<String, List<Map<String, Object>>> byType = new LinkedHashMap<>();
        for (String kind : new String[] {"page", "placemark", "event"}) {
            for (Object item : list(venue.get(kind + "s"))) {
                Map<String, Object> m = map(item);
                if (!str(m.get("name")).toLowerCase().contains(text)) {
                    continue;
                }
                Map<String, Object> link = new LinkedHashMap<>();
                link.put("kind", kind);
                link.put("id", m.get("id"));
                link.put("name", m.get("name"));
                for (String key : new String[] {"type", "requires_login", "dtstart", "dtend", "allday"}) {
                    if (m.containsKey(key)) {
                        link.put(key, m.get(key));
                    }
                }
                if (!kind.equals("event")) {
                    link.put("url", kind + "/" + m.get("id"));
                }
                String type = str(m.get("type")).toLowerCase();
                if (kind.equals("placemark") && facilities.containsKey(type)) {
                    link.put("is_facility", true);
                    if (!byType.containsKey(type)) {
                        byType.put(type, new ArrayList<Map<String, Object>>());
                    }
                    byType.get(type).add(link);
                }
                hits.add(link);
            }
        }
        for (Map.Entry<String, List<Map<String, Object>>> group : byType.entrySet()) {
            if (group.getValue().size() > 1) {
                int at = hits.indexOf(group.getValue().get(0));
                hits.removeAll(group.getValue());
                Map<String, Object> link = new LinkedHashMap<>();
                link.put("kind", "placemark");
                link.put("name", facilities.get(group.getKey()).get("name"));
                link.put("type", group.getKey());
                link.put("is_facility", true);
                link.put("grouped_by", "type");
                hits.add(at, link);
            }
        }
        return hits;
    }

    private static List<Object> facilityList(Map<String, Object> venue) {
        List<Object> all = new ArrayList<>();
        Object facilities = map(venue.get("app")).get("facilities");
        if (facilities != null) {
            for (Object category : map(facilities).values()) {
                all.addAll(list(category));
            }
        }
        return all;
    }

    /** The facility types (lower case) of a facility category. */
    private static Set<String> facilityTypes(Map<String, Object> venue, String category) {
        Set<String> types = new HashSet<>();
        for (Object f : facilityList(venue)) {
            if (map(f).get("category").equals(category)) {
                types.add(str(map(f).get("type")).toLowerCase());
            }
        }
        return types;
    }

    private static Map<String, Object> properties(Map<String, Object> venue) {
        return map(map(venue.get("app")).get("properties"));
    }

    private static Map<String, Object> results(List<Object> list) {
        return Collections.<String, Object>singletonMap("results", list);
    }

    private String host(String text) {
        return text.replace("$HOST", origin());
    }

    /** A solid 8x8 PNG whose colour follows the seed. */
    private static byte[] png(int seed) throws IOException {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64; i++) {
            image.setRGB(i % 8, i / 8, seed & 0xFFFFFF);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type.startsWith("image") ? type : type + "; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return values;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return o == null ? new ArrayList<Object>() : (List<Object>) o;
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    // A small JSON reader and writer: objects are LinkedHashMaps, arrays ArrayLists.

    static Object parse(String s) {
        return parse(s, new int[1]);
    }

    private static Object parse(String s, int[] at) {
        while (" \t\r\n,:".indexOf(s.charAt(at[0])) >= 0) {
            at[0]++;
        }
        char c = s.charAt(at[0]);
        if (c == '{' || c == '[') {
            at[0]++;
            Map<String, Object> object = new LinkedHashMap<>();
            List<Object> array = new ArrayList<>();
            while (true) {
                while (" \t\r\n,:".indexOf(s.charAt(at[0])) >= 0) {
                    at[0]++;
                }
                if (s.charAt(at[0]) == '}' || s.charAt(at[0]) == ']') {
                    at[0]++;
                    return c == '{' ? object : array;
                }
                if (c == '{') {
                    object.put((String) parse(s, at), parse(s, at));
                } else {
                    array.add(parse(s, at));
                }
            }
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            while ((c = s.charAt(++at[0])) != '"') {
                if (c == '\\') {
                    c = s.charAt(++at[0]);
                    if (c == 'u') {
                        b.append((char) Integer.parseInt(s.substring(at[0] + 1, at[0] + 5), 16));
                        at[0] += 4;
                    } else {
                        b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c);
                    }
                } else {
                    b.append(c);
                }
            }
            at[0]++;
            return b.toString();
        }
        int start = at[0];
        while (at[0] < s.length() && " \t\r\n,:}]".indexOf(s.charAt(at[0])) < 0) {
            at[0]++;
        }
        String token = s.substring(start, at[0]);
        if (token.equals("true") || token.equals("false")) {
            return Boolean.valueOf(token);
        }
        if (token.equals("null")) {
            return null;
        }
        return token.matches("-?\\d+") ? (Object) Long.valueOf(token) : (Object) Double.valueOf(token);
    }

    static String json(Object o) {
        StringBuilder b = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                b.append(b.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return b.length() == 0 ? "{}" : b.append('}').toString();
        }
        if (o instanceof List) {
            for (Object item : (List<?>) o) {
                b.append(b.length() == 0 ? "[" : ",").append(json(item));
            }
            return b.length() == 0 ? "[]" : b.append(']').toString();
        }
        if (!(o instanceof String)) {
            return String.valueOf(o);
        }
        b.append('"');
        for (char c : ((String) o).toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }
}
