/*
 * Stand-in for the store's servers (test and start support only, not app code). A small server on the JDK's
 * com.sun.net.httpserver that answers the routes the app's jobs call, computed from catalogue.json: catalogue,
 * account, playlists, media, images, and the outside hosts (iplookup, ping log, last.fm, biography, newsletter).
 * It listens on 127.0.0.1 at ports 80, 8024 and 443 (https with the PKCS12 key store named by the system
 * property javax.net.ssl.trustStore) and routes by path; the JVM's hosts file (-Djdk.net.hosts.file) points the
 * app's host names here. A signed request whose oauth_signature does not match (Account.signed) is answered 401.
 * Purchases answer unpaid unless a test calls setPaid(true).
 */
package uk.co.braratra.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StoreStandIn {

    private static StoreStandIn sInstance;

    private final List<HttpServer> mServers = new ArrayList<>();
    Catalogue mCatalogue = Catalogue.load();
    final Account mAccount = new Account(this);
    volatile boolean mPaid;

    private StoreStandIn() {
    }

    /** Starts every listener once; later calls return the running instance. */
    public static synchronized StoreStandIn start() {
        if (sInstance != null) return sInstance;
        StoreStandIn s = new StoreStandIn();
        try {
            s.listen(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50));
            s.listen(HttpServer.create(new InetSocketAddress("127.0.0.1", 8024), 50));
            String store = System.getProperty("javax.net.ssl.trustStore");
            if (store != null) {
                char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(store)) {
                    ks.load(in, pw);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
                kmf.init(ks, pw);
                SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
                ssl.init(kmf.getKeyManagers(), null, null);
                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                s.listen(https);
            }
        } catch (Exception e) {
            s.stop();
            throw new IllegalStateException("stand-in server could not start", e);
        }
        sInstance = s;
        return s;
    }

    private void listen(HttpServer server) {
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "store-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        mServers.add(server);
    }

    public synchronized void stop() {
        for (HttpServer s : mServers) s.stop(0);
        mServers.clear();
        synchronized (StoreStandIn.class) {
            if (sInstance == this) sInstance = null;
        }
    }

    /** Test control: purchases answer paid (and fill the buyer's locker) only after setPaid(true). */
    public void setPaid(boolean paid) {
        mPaid = paid;
    }

    /** Test control: back to the catalogue file's data, no tokens, baskets or playlists, unpaid. */
    public synchronized void reset() {
        mCatalogue = Catalogue.load();
        mAccount.clear();
        mPaid = false;
    }

    // ---- request and response ------------------------------------------------------------------------

    static final class Req {
        final HttpExchange ex;
        final String method, path, host, scheme;
        final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        /**
         * The parameters as sent (query, form body, OAuth header), still encoded, one value per name: the signature
         * check's input.
         */
        final Map<String, String> signed = new LinkedHashMap<>();
        String body = "";

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            scheme = ex instanceof com.sun.net.httpserver.HttpsExchange ? "https" : "http";
            parse(ex.getRequestURI().getRawQuery());
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) parse(body);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("OAuth ")) {
                for (String part : auth.substring(6).split(",")) {
                    int eq = part.indexOf('=');
                    if (eq <= 0) continue;
                    String name = part.substring(0, eq).trim(), value = part.substring(eq + 1).trim().replace("\"", "");
                    params.putIfAbsent(name, dec(value));
                    if (!name.equals("realm")) signed.putIfAbsent(name, value);
                }
            }
        }

        private void parse(String q) {
            if (q == null) return;
            for (String kv : q.split("&")) {
                int eq = kv.indexOf('=');
                if (eq <= 0) continue;
                params.putIfAbsent(dec(kv.substring(0, eq)), dec(kv.substring(eq + 1)));
                signed.putIfAbsent(kv.substring(0, eq), kv.substring(eq + 1));
            }
        }

        static String dec(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        String p(String name) {
            return params.get(name);
        }

        long id(String name) {
            try {
                return Long.parseLong(params.getOrDefault(name, "-1").trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        int num(String name, int def) {
            try {
                return Integer.parseInt(params.get(name));
            } catch (Exception e) {
                return def;
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }
    }

    static void send(Req q, int status, String type, byte[] body) throws IOException {
        q.ex.getResponseHeaders().set("Content-Type", type);
        q.ex.sendResponseHeaders(status, q.method.equals("HEAD") ? -1 : body.length);
        try (OutputStream out = q.ex.getResponseBody()) {
            if (!q.method.equals("HEAD")) out.write(body);
        }
    }

    static void text(Req q, int status, String type, String body) throws IOException {
        send(q, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void xml(Req q, String inner) throws IOException {
        text(q, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>"
                + "<response status=\"ok\" version=\"1.2\">" + inner + "</response>");
    }

    static void xmlError(Req q, int status, int code, String message) throws IOException {
        text(q, status, "application/xml", "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>"
                + "<response status=\"error\" version=\"1.2\"><error code=\"" + code + "\">"
                + Catalogue.el("errorMessage", message) + "</error></response>");
    }

    static void json(Req q, Object value) throws IOException {
        text(q, 200, "application/json", Json.write(value));
    }

    static String isoNow() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req q = new Req(ex);
            String path = q.path;
            if (q.p("oauth_signature") != null && !mAccount.signed(q)) {
                xmlError(q, 401, 2002, "oauth_signature does not match the request");
            } else if (!Media.handle(this, q)) {
                if (path.startsWith("/1.2/")) path = path.substring(4);
                if (!mAccount.handle(q, path) && !catalogue(q, path)) xmlError(q, 404, 2001, "No route for " + q.path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                byte[] b = ("stand-in error: " + e).getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(500, b.length);
                ex.getResponseBody().write(b);
            } catch (IOException ignored) {
                // headers were already sent
            }
        } finally {
            ex.close();
        }
    }

    // ---- catalogue -----------------------------------------------------------------------------------

    private static <T> List<T> page(List<T> all, Req q, StringBuilder head) {
        int pageSize = Math.max(1, q.num("pageSize", 10)), page = Math.max(1, q.num("page", 1));
        head.append(Catalogue.el("page", page)).append(Catalogue.el("pageSize", pageSize)).append(Catalogue.el("totalItems", all.size()));
        int from = Math.min(all.size(), (page - 1) * pageSize);
        return all.subList(from, Math.min(all.size(), from + pageSize));
    }

    private static <T> String list(String wrapper, List<T> all, Req q, Function<T, String> item) {
        StringBuilder b = new StringBuilder("<").append(wrapper).append('>');
        for (T t : page(all, q, b)) b.append(item.apply(t));
        return b.append("</").append(wrapper).append('>').toString();
    }

    private String tagsXml(List<String> ids, Req q) {
        Catalogue c = mCatalogue;
        return list("tags", ids, q, id -> "<tag id=\"" + id + "\">" + Catalogue.el("text", c.tags.get(id))
                + Catalogue.el("url", c.shareBase + "/tags/" + id) + "</tag>");
    }

    private List<Catalogue.Release> releasesBy(Catalogue.Artist a) {
        List<Catalogue.Release> l = new ArrayList<>();
        for (Catalogue.Release r : mCatalogue.releases.values()) if (r.artist == a) l.add(r);
        return l;
    }

    private boolean catalogue(Req q, String path) throws IOException {
        final Catalogue c = mCatalogue;
        Catalogue.Release release = c.releases.get(q.id("releaseid"));
        Catalogue.Artist artist = c.artists.get(q.id("artistid"));
        switch (path) {
            case "/status":
                xml(q, Catalogue.el("serverTime", isoNow()));
                return true;
            case "/country/resolve":
                xml(q, "<GeoIpLookup>" + Catalogue.el("ipAddress", q.p("ipaddress")) + Catalogue.el("countryCode", c.country) + "</GeoIpLookup>");
                return true;
            case "/release/chart":
                xml(q, chart(Catalogue.charted(c.releases.values(), r -> r.chart), q, "release",
                        r -> "<chartItem>" + Catalogue.el("position", r.chart) + Catalogue.el("change", "none") + c.releaseXml(r) + "</chartItem>"));
                return true;
            case "/track/chart":
                xml(q, chart(Catalogue.charted(c.tracks.values(), t -> t.chart), q, "track",
                        t -> "<chartItem>" + Catalogue.el("position", t.chart) + Catalogue.el("change", "none") + c.trackXml(t) + "</chartItem>"));
                return true;
            case "/artist/chart":
                xml(q, chart(Catalogue.charted(c.artists.values(), a -> a.chart), q, "artist",
                        a -> "<chartItem>" + Catalogue.el("position", a.chart) + Catalogue.el("change", "none") + c.artistXml(a) + "</chartItem>"));
                return true;
            case "/editorial/list": {
                List<Catalogue.Release> l = new ArrayList<>();
                for (Catalogue.Release r : c.releases.values()) if (r.lists.contains(q.p("key"))) l.add(r);
                xml(q, "<list id=\"" + Catalogue.esc(q.p("key")) + "\">" + Catalogue.el("key", q.p("key"))
                        + list("listItems", l, q, r -> "<listItem id=\"" + r.id + "\">" + c.releaseXml(r) + "</listItem>") + "</list>");
                return true;
            }
            case "/release/bydate": {
                String from = digits(q.p("fromDate"), "00000000"), to = digits(q.p("toDate"), "99999999");
                List<Catalogue.Release> l = new ArrayList<>();
                for (Catalogue.Release r : c.releases.values()) {
                    String d = digits(r.releaseDate, "");
                    if (d.compareTo(from) >= 0 && d.compareTo(to) <= 0) l.add(r);
                }
                xml(q, list("releases", l, q, c::releaseXml));
                return true;
            }
            case "/release/recommend": {
                List<Catalogue.Release> l = new ArrayList<>();
                for (Catalogue.Release r : c.releases.values()) {
                    if (release != null && r != release && r.tags.stream().anyMatch(release.tags::contains)) l.add(r);
                }
                xml(q, list("recommendations", l, q, r -> "<recommendedItem>" + c.releaseXml(r) + "</recommendedItem>"));
                return true;
            }
            case "/release/search":
            case "/artist/search":
            case "/track/search": {
                String term = q.p("q");
                List<String> hits = new ArrayList<>();
                if (path.startsWith("/release")) {
                    for (Catalogue.Release r : c.releases.values())
                        if (Catalogue.matches(r.title, term) || Catalogue.matches(r.artist.name, term)) hits.add("release\u0000" + c.releaseXml(r));
                } else if (path.startsWith("/artist")) {
                    for (Catalogue.Artist a : c.artists.values()) if (Catalogue.matches(a.name, term)) hits.add("artist\u0000" + c.artistXml(a));
                } else {
                    for (Catalogue.Track t : c.tracks.values())
                        if (Catalogue.matches(t.title, term) || Catalogue.matches(t.release.artist.name, term)
                                || Catalogue.matches(t.release.title, term)) hits.add("track\u0000" + c.trackXml(t));
                }
                xml(q, list("searchResults", hits, q, h -> "<searchResult>" + Catalogue.el("score", "1.0")
                        + Catalogue.el("type", h.substring(0, h.indexOf(0))) + h.substring(h.indexOf(0) + 1) + "</searchResult>"));
                return true;
            }
            case "/release/details":
                if (release == null) xmlError(q, 200, 2001, "Release not found");
                else xml(q, c.releaseXml(release));
                return true;
            case "/release/details/batch": {
                StringBuilder b = new StringBuilder("<releases>");
                for (String id : String.valueOf(q.p("releaseids")).split(",")) {
                    Catalogue.Release r = c.releases.get(parseId(id));
                    if (r != null) b.append(c.releaseXml(r));
                }
                xml(q, b.append("</releases>").toString());
                return true;
            }
            case "/release/tracks":
                if (release == null) xmlError(q, 200, 2001, "Release not found");
                else xml(q, list("tracks", release.tracks, withPageSize(q, 200), c::trackXml));
                return true;
            case "/release/tags":
                if (release == null) xmlError(q, 200, 2001, "Release not found");
                else xml(q, tagsXml(release.tags, q));
                return true;
            case "/release/editorial":
                if (release == null) xmlError(q, 200, 2001, "Release not found");
                else xml(q, "<editorial>" + (release.reviewText == null ? "" : "<review>" + Catalogue.el("author", release.reviewAuthor)
                        + Catalogue.el("text", release.reviewText) + "</review>") + "</editorial>");
                return true;
            case "/artist/details":
                if (artist == null) xmlError(q, 200, 2001, "Artist not found");
                else xml(q, c.artistXml(artist));
                return true;
            case "/artist/releases": {
                List<Catalogue.Release> l = new ArrayList<>();
                for (Catalogue.Release r : releasesBy(artist)) if (q.p("type") == null || q.p("type").equalsIgnoreCase(r.type)) l.add(r);
                xml(q, list("releases", l, q, c::releaseXml));
                return true;
            }
            case "/artist/toptracks": {
                List<Catalogue.Track> l = new ArrayList<>();
                for (Catalogue.Release r : releasesBy(artist)) l.addAll(r.tracks);
                l.sort((a, b) -> Integer.compare(a.chart == null ? 999 : a.chart, b.chart == null ? 999 : b.chart));
                xml(q, list("tracks", l, q, c::trackXml));
                return true;
            }
            case "/artist/tags":
                if (artist == null) xmlError(q, 200, 2001, "Artist not found");
                else xml(q, tagsXml(artist.tags, q));
                return true;
            case "/artist/similar": {
                List<Catalogue.Artist> l = new ArrayList<>();
                for (Catalogue.Artist a : c.artists.values())
                    if (artist != null && a != artist && a.tags.stream().anyMatch(artist.tags::contains)) l.add(a);
                xml(q, list("artists", l, q, c::artistXml));
                return true;
            }
            case "/tag": {
                List<String> ids = new ArrayList<>(c.tags.keySet());
                xml(q, list("tags", ids, q, id -> {
                    int count = 0;
                    for (Catalogue.Release r : c.releases.values()) if (r.tags.contains(id)) count++;
                    return "<tag id=\"" + id + "\">" + Catalogue.el("text", c.tags.get(id)) + Catalogue.el("count", count) + "</tag>";
                }));
                return true;
            }
            case "/artist/bytag/top":
            case "/release/bytag/top": {
                List<String> wanted = List.of(String.valueOf(q.p("tags")).split(","));
                List<String> items = new ArrayList<>();
                if (path.startsWith("/artist")) {
                    for (Catalogue.Artist a : c.artists.values()) if (a.tags.stream().anyMatch(wanted::contains)) items.add(c.artistXml(a));
                } else {
                    for (Catalogue.Release r : c.releases.values()) if (r.tags.stream().anyMatch(wanted::contains)) items.add(c.releaseXml(r));
                }
                xml(q, list("taggedResults", items, q, s -> "<taggedItem>" + s + "</taggedItem>"));
                return true;
            }
            default:
                return false;
        }
    }

    private static <T> String chart(List<T> items, Req q, String type, Function<T, String> item) {
        StringBuilder b = new StringBuilder("<chart>");
        List<T> page = page(items, q, b);
        b.append(Catalogue.el("type", type));
        for (T t : page) b.append(item.apply(t));
        return b.append("</chart>").toString();
    }

    private static Req withPageSize(Req q, int def) {
        q.params.putIfAbsent("pageSize", Integer.toString(def));
        return q;
    }

    private static String digits(String date, String def) {
        if (date == null) return def;
        String d = date.replaceAll("[^0-9]", "");
        return d.length() >= 8 ? d.substring(0, 8) : def;
    }

    static long parseId(String s) {
        try {
            return (long) Double.parseDouble(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }
}
