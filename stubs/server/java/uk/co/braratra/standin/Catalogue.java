/*
 * Stand-in for the store's servers (test and start support only, not app code): the catalogue and users read
 * from catalogue.json beside this class, with the XML fragments the app's parsers read (artist, release, track,
 * price, download packages and formats).
 */
package uk.co.braratra.standin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Catalogue {

    static final class Artist {
        long id;
        String name, sortName, bio;
        List<String> tags = new ArrayList<>();
        Integer chart;
    }

    static final class Release {
        long id, labelId;
        String title, version, type, releaseDate, label;
        Artist artist;
        double price;
        boolean hd;
        Integer chart;
        List<String> tags = new ArrayList<>(), lists = new ArrayList<>();
        String reviewAuthor, reviewText;
        final List<Track> tracks = new ArrayList<>();
    }

    static final class Track {
        long id;
        int number, duration;
        String title, version;
        double price;
        Integer chart;
        Release release;
    }

    static final class LockerItem {
        final Track track;
        final String purchaseDate;
        final long purchaseId;
        final boolean wholeRelease;

        LockerItem(Track track, String purchaseDate, long purchaseId, boolean wholeRelease) {
            this.track = track;
            this.purchaseDate = purchaseDate;
            this.purchaseId = purchaseId;
            this.wholeRelease = wholeRelease;
        }
    }

    static final class User {
        long id;
        String email, password;
        final List<LockerItem> locker = new ArrayList<>();
        final List<Map<String, Object>> cards = new ArrayList<>();
        Map<String, Object> wishlist = Json.obj("lastUpdated", "2025-01-01T00:00:00Z", "products", new ArrayList<>());
        /** When the user last accepted the terms and conditions (POST /user/terms/accept), and the reason sent. */
        String termsAccepted, termsReason;
    }

    String country, currency, symbol, coverBase, artistImageBase, shareBase;
    final Map<String, String> tags = new LinkedHashMap<>();
    final Map<Long, Artist> artists = new LinkedHashMap<>();
    final Map<Long, Release> releases = new LinkedHashMap<>();
    final Map<Long, Track> tracks = new LinkedHashMap<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Double> vouchers = new LinkedHashMap<>();
    /** The OAuth consumers the store knows: key to secret. */
    final Map<String, String> consumers = new LinkedHashMap<>();
    long nextId = 9000;

    @SuppressWarnings("unchecked")
    static Catalogue load() {
        try (InputStream in = Catalogue.class.getResourceAsStream("catalogue.json")) {
            if (in == null) throw new IllegalStateException("catalogue.json is not on the class path");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            Map<String, Object> d = (Map<String, Object>) Json.parse(out.toString(StandardCharsets.UTF_8));
            Catalogue c = new Catalogue();
            c.country = (String) d.get("country");
            c.currency = (String) d.get("currency");
            c.symbol = (String) d.get("currencySymbol");
            c.coverBase = (String) d.get("coverBase");
            c.artistImageBase = (String) d.get("artistImageBase");
            c.shareBase = (String) d.get("shareBase");
            for (Map<String, Object> t : (List<Map<String, Object>>) d.get("tags")) c.tags.put((String) t.get("id"), (String) t.get("text"));
            for (Map<String, Object> m : (List<Map<String, Object>>) d.get("artists")) {
                Artist a = new Artist();
                a.id = num(m, "id");
                a.name = (String) m.get("name");
                a.sortName = (String) m.get("sortName");
                a.bio = (String) m.get("bio");
                a.tags.addAll((List<String>) m.get("tags"));
                a.chart = m.get("chart") == null ? null : (int) num(m, "chart");
                c.artists.put(a.id, a);
            }
            for (Map<String, Object> m : (List<Map<String, Object>>) d.get("releases")) {
                Release r = new Release();
                r.id = num(m, "id");
                r.title = (String) m.get("title");
                r.version = (String) m.get("version");
                r.artist = c.artists.get(num(m, "artist"));
                r.type = (String) m.get("type");
                r.releaseDate = (String) m.get("releaseDate");
                r.label = (String) m.get("label");
                r.labelId = num(m, "labelId");
                r.price = ((Number) m.get("price")).doubleValue();
                r.hd = Boolean.TRUE.equals(m.get("hd"));
                r.chart = m.get("chart") == null ? null : (int) num(m, "chart");
                r.tags.addAll((List<String>) m.get("tags"));
                if (m.get("lists") != null) r.lists.addAll((List<String>) m.get("lists"));
                Map<String, Object> review = (Map<String, Object>) m.get("review");
                if (review != null) {
                    r.reviewAuthor = (String) review.get("author");
                    r.reviewText = (String) review.get("text");
                }
                c.releases.put(r.id, r);
            }
            for (Map<String, Object> m : (List<Map<String, Object>>) d.get("tracks")) {
                Track t = new Track();
                t.id = num(m, "id");
                t.release = c.releases.get(num(m, "release"));
                t.number = (int) num(m, "number");
                t.title = (String) m.get("title");
                t.version = (String) m.get("version");
                t.duration = (int) num(m, "duration");
                t.price = ((Number) m.get("price")).doubleValue();
                t.chart = m.get("chart") == null ? null : (int) num(m, "chart");
                t.release.tracks.add(t);
                c.tracks.put(t.id, t);
            }
            for (Map<String, Object> v : (List<Map<String, Object>>) d.get("vouchers")) {
                c.vouchers.put(((String) v.get("code")).toUpperCase(Locale.ROOT), ((Number) v.get("amount")).doubleValue());
            }
            c.consumers.putAll((Map<String, String>) d.get("consumers"));
            for (Map<String, Object> m : (List<Map<String, Object>>) d.get("users")) {
                User u = c.addUser(num(m, "id"), (String) m.get("email"), (String) m.get("password"));
                for (Map<String, Object> l : (List<Map<String, Object>>) m.get("locker")) {
                    Release r = c.releases.get(num(l, "release"));
                    long purchaseId = c.nextId++;
                    for (Track t : r.tracks) u.locker.add(new LockerItem(t, (String) l.get("purchaseDate"), purchaseId, true));
                }
                for (Map<String, Object> card : (List<Map<String, Object>>) m.get("cards")) u.cards.add(new LinkedHashMap<>(card));
            }
            return c;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long num(Map<String, Object> m, String k) {
        return ((Number) m.get(k)).longValue();
    }

    User addUser(long id, String email, String password) {
        User u = new User();
        u.id = id;
        u.email = email;
        u.password = password;
        users.put(email.toLowerCase(Locale.ROOT), u);
        return u;
    }

    User userById(long id) {
        for (User u : users.values()) if (u.id == id) return u;
        return null;
    }

    /** Items sorted by their chart position, uncharted items left out. */
    static <T> List<T> charted(Iterable<T> items, java.util.function.Function<T, Integer> pos) {
        List<T> l = new ArrayList<>();
        for (T t : items) if (pos.apply(t) != null) l.add(t);
        l.sort(Comparator.comparing(pos));
        return l;
    }

    static boolean matches(String text, String query) {
        return text != null && query != null && text.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT).trim());
    }

    // ---- XML fragments -------------------------------------------------------------------------------

    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String el(String name, Object value) {
        return value == null ? "" : "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
    }

    String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    String formatted(double v) {
        return symbol + money(v);
    }

    String coverUrl(Release r) {
        return coverBase + "/" + r.id + "_50.jpg";
    }

    String artistImageUrl(Artist a) {
        return artistImageBase + "/" + a.id + "_150.jpg";
    }

    String priceXml(double v) {
        return "<price><currency code=\"" + currency + "\">" + esc(symbol) + "</currency>" + el("value", money(v))
                + el("formattedPrice", formatted(v)) + el("rrp", money(v)) + el("formattedRrp", formatted(v))
                + "<onSale>false</onSale></price>";
    }

    static String formatXml(int id) {
        boolean flac = id != 17;
        return "<format id=\"" + id + "\">" + el("fileFormat", flac ? "FLAC" : "MP3") + el("bitRate", flac ? 1411 : 320)
                + "<drmFree>true</drmFree></format>";
    }

    /** Packages: standard (id 2, MP3 320) always; premium (id 9, FLAC 16-bit) for a release marked hd. */
    String downloadXml(Release r, double price) {
        StringBuilder b = new StringBuilder("<download>").append(el("releaseDate", r.releaseDate + "T00:00:00Z")).append("<packages>");
        b.append("<package id=\"2\"><description>Standard</description>").append(priceXml(price))
                .append("<formats>").append(formatXml(17)).append("</formats></package>");
        if (r.hd) {
            b.append("<package id=\"9\"><description>Premium</description>").append(priceXml(price * 1.5))
                    .append("<formats>").append(formatXml(45)).append("</formats></package>");
        }
        return b.append("</packages></download>").toString();
    }

    String artistXml(Artist a) {
        return "<artist id=\"" + a.id + "\">" + el("name", a.name) + el("appearsAs", a.name) + el("sortName", a.sortName)
                + el("image", artistImageUrl(a)) + el("url", shareBase + "/artist/" + a.id) + "</artist>";
    }

    String releaseXml(Release r) {
        int duration = 0;
        for (Track t : r.tracks) duration += t.duration;
        return "<release id=\"" + r.id + "\">" + el("title", r.title) + el("version", r.version == null ? "" : r.version)
                + el("type", r.type) + el("year", r.releaseDate.substring(0, 4)) + "<explicitContent>false</explicitContent>"
                + el("image", coverUrl(r)) + artistXml(r.artist)
                + "<label id=\"" + r.labelId + "\">" + el("name", r.label) + "</label>"
                + "<licensor id=\"" + r.labelId + "\">" + el("name", r.label) + "</licensor>"
                + el("url", shareBase + "/release/" + r.id) + el("releaseDate", r.releaseDate + "T00:00:00Z")
                + el("duration", duration) + el("trackCount", r.tracks.size())
                + priceXml(r.price) + "<formats>" + formatXml(17) + "</formats>" + downloadXml(r, r.price) + "</release>";
    }

    String trackXml(Track t) {
        return "<track id=\"" + t.id + "\">" + el("title", t.title) + el("version", t.version == null ? "" : t.version)
                + "<type>audio</type>" + artistXml(t.release.artist) + el("trackNumber", t.number) + el("duration", t.duration)
                + "<explicitContent>false</explicitContent>" + releaseXml(t.release) + "<discNumber>1</discNumber>"
                + el("url", shareBase + "/track/" + t.id) + priceXml(t.price) + "<formats>" + formatXml(17) + "</formats>"
                + downloadXml(t.release, t.price) + "</track>";
    }
}
