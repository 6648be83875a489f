/*
 * Stand-in for the store's servers (test and start support only, not app code): media and outside hosts.
 * Track download, locker and catalogue stream and preview clip serve silent MP3 frames made here (Range
 * "bytes=N-" gives 206 with Content-Range); any image path, or any path on an image host, gets one plain PNG;
 * and the outside hosts the jobs call answer in their plainest working form: iplookup (the caller's address),
 * ping log, last.fm mobile session and scrobble, artist biographies, newsletter subscribe; the PayPal checkout
 * page returns to the app.
 */
package uk.co.braratra.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static uk.co.braratra.standin.StoreStandIn.send;
import static uk.co.braratra.standin.StoreStandIn.text;

final class Media {

    private static final Pattern IMAGE = Pattern.compile(".*\\.(jpe?g|png|gif)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern CLIP = Pattern.compile("/clip/(\\d+)");
    private static final Pattern ECHO_ID = Pattern.compile(".*:artist:(\\d+)$");
    private static final Set<String> SESSIONS = new HashSet<>();
    private static byte[] sPlaceholder;

    private Media() {
    }

    static boolean handle(StoreStandIn s, StoreStandIn.Req q) throws IOException {
        Catalogue c = s.mCatalogue;
        String path = q.path;
        Matcher clip = CLIP.matcher(path);
        if (clip.matches()) {
            Catalogue.Track t = c.tracks.get(Long.parseLong(clip.group(1)));
            if (t == null) text(q, 404, "text/plain", "no such track");
            else audio(q, Math.min(30, t.duration));
        } else if (path.equals("/media/user/downloadtrack") || path.equals("/stream/locker")) {
            Catalogue.Track t = c.tracks.get(q.id("trackId"));
            if (t == null) error(q, 2001, "Track not found");
            else if (!s.mAccount.owns(q.p("oauth_token"), t.id)) error(q, 2002, "Track is not in the locker of this user");
            else audio(q, t.duration);
        } else if (path.equals("/stream/catalogue")) {
            Catalogue.Track t = c.tracks.get(q.id("trackId"));
            if (t == null) error(q, 2001, "Track not found");
            else audio(q, t.duration);
        } else if (path.equals("/media/error")) {
            text(q, 404, "text/plain", "errorCode=" + q.p("errorCode"));
        } else if (IMAGE.matcher(path).matches() || q.host.startsWith("cdn.") || q.host.startsWith("artwork-cdn.")) {
            // Every image path gets this same PNG, sent as image/png even for a .jpg or .gif path,
            // where a real image host answers in the requested format.
            send(q, 200, "image/png", placeholder());
        } else if (path.equals("/iplookup/iplookup.php")) {
            text(q, 200, "text/plain", q.ex.getRemoteAddress().getAddress().getHostAddress());
        } else if (path.equals("/pinglog/pinglog")) {
            text(q, 200, "text/plain", "ok");
        } else if (path.equals("/2.0/lists/subscribe.php")) {
            @SuppressWarnings("unchecked") Map<String, Object> body = (Map<String, Object>) Json.parse(q.body);
            @SuppressWarnings("unchecked") Map<String, Object> email = (Map<String, Object>) body.get("email");
            String address = email == null ? null : (String) email.get("email");
            if (address == null || !address.contains("@")) {
                StoreStandIn.json(q, Json.obj("status", "error", "code", "-100", "name", "ValidationError", "error", "An email address must contain a single @"));
            } else {
                StoreStandIn.json(q, Json.obj("email", address, "euid", md5(address).substring(0, 10), "leid", "1"));
            }
        } else if (path.equals("/2.0/") || path.equals("/2.0")) {
            lastFm(q, c);
        } else if (path.equals("/api/v4/artist/biographies")) {
            biographies(q, c);
        } else if (path.equals("/paypal/checkout")) {
            // The checkout page redirects to the stored return URL at once, with none of the login
            // or approval step that PayPal shows.
            String back = s.mAccount.paypalReturn(q.p("token"));
            if (back == null) {
                text(q, 404, "text/html", "<html><body>Unknown checkout</body></html>");
            } else {
                q.ex.getResponseHeaders().set("Location", back);
                text(q, 302, "text/html", "<html><body><a href=\"" + Catalogue.esc(back) + "\">Continue</a></body></html>");
            }
        } else if (path.startsWith("/paypal/")) {
            text(q, 200, "text/html", "<html><body>Payment " + (path.endsWith("success") ? "approved" : "cancelled") + "</body></html>");
        } else {
            return false;
        }
        return true;
    }

    /** Media errors go the way the app reads them: a redirect to a URL that names the code, which then answers 404. */
    private static void error(StoreStandIn.Req q, int code, String message) throws IOException {
        q.ex.getResponseHeaders().set("Location", "/media/error?errorCode=" + code + "&errorMsg="
                + java.net.URLEncoder.encode(message, StandardCharsets.UTF_8));
        text(q, 302, "text/plain", "errorCode=" + code);
    }

    /** Silent MPEG-1 layer III frames, 128 kbit/s, 44.1 kHz, for the given seconds; honours Range bytes=N- and N-M. */
    private static void audio(StoreStandIn.Req q, int seconds) throws IOException {
        int frameLength = 417, frames = (int) Math.ceil(seconds * 44100.0 / 1152);
        byte[] all = new byte[frames * frameLength];
        for (int f = 0; f < frames; f++) {
            int o = f * frameLength;
            all[o] = (byte) 0xFF;
            all[o + 1] = (byte) 0xFB;
            all[o + 2] = (byte) 0x90;
            all[o + 3] = (byte) 0x64;
        }
        q.ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = q.header("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
        if (m == null || !m.matches()) {
            send(q, 200, "audio/mpeg", all);
            return;
        }
        long from = Long.parseLong(m.group(1));
        long to = m.group(2).isEmpty() ? all.length - 1 : Math.min(all.length - 1, Long.parseLong(m.group(2)));
        if (from >= all.length || from > to) {
            q.ex.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
            send(q, 416, "text/plain", new byte[0]);
            return;
        }
        q.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
        byte[] part = new byte[(int) (to - from + 1)];
        System.arraycopy(all, (int) from, part, 0, part.length);
        send(q, 206, "audio/mpeg", part);
    }

    private static synchronized byte[] placeholder() throws IOException {
        if (sPlaceholder == null) {
            BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0x9E9E9E));
            g.fillRect(0, 0, 100, 100);
            g.setColor(new Color(0xBDBDBD));
            g.fillOval(25, 25, 50, 50);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            sPlaceholder = out.toByteArray();
        }
        return sPlaceholder;
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** last.fm: the stand-in's last.fm accounts are the store users (user name = email); authToken = md5(user + md5(password)). */
    private static void lastFm(StoreStandIn.Req q, Catalogue c) throws IOException {
        String method = q.p("method");
        if ("auth.getMobileSession".equals(method)) {
            String user = q.p("username");
            Catalogue.User u = user == null ? null : c.users.get(user.toLowerCase(Locale.ROOT));
            if (u == null || !md5(user + md5(u.password)).equalsIgnoreCase(String.valueOf(q.p("authToken")))) {
                lfm(q, 403, "failed", "<error code=\"4\">Authentication Failed - You do not have permissions to access the service</error>");
                return;
            }
            String key = md5(user + System.nanoTime());
            synchronized (SESSIONS) {
                SESSIONS.add(key);
            }
            // subscriber is always 0 here, whatever the account, and the session key is valid only
            // while this process keeps it in SESSIONS.
            lfm(q, 200, "ok", "<session>" + Catalogue.el("name", user) + Catalogue.el("key", key) + "<subscriber>0</subscriber></session>");
        } else if ("track.scrobble".equals(method)) {
            boolean known;
            synchronized (SESSIONS) {
                known = SESSIONS.contains(q.p("sk"));
            }
            if (!known) {
                lfm(q, 403, "failed", "<error code=\"9\">Invalid session key - Please re-authenticate</error>");
                return;
            }
            List<String> items = new ArrayList<>();
            for (int i = 0; q.p("track[" + i + "]") != null; i++) {
                items.add("<scrobble>" + Catalogue.el("track", q.p("track[" + i + "]")) + Catalogue.el("artist", q.p("artist[" + i + "]"))
                        + Catalogue.el("album", q.p("album[" + i + "]")) + Catalogue.el("timestamp", q.p("timestamp[" + i + "]")) + "</scrobble>");
            }
            // Every scrobble is accepted and echoed unchanged with ignored="0". Real last.fm caps
            // a batch at 50 and can ignore or correct items, while this loop takes any count until
            // a track[i] index is missing.
            lfm(q, 200, "ok", "<scrobbles accepted=\"" + items.size() + "\" ignored=\"0\">" + String.join("", items) + "</scrobbles>");
        } else {
            lfm(q, 400, "failed", "<error code=\"3\">Invalid Method - No method with that name in this package</error>");
        }
    }

    /** last.fm answers a refused call with an HTTP error status (403 for authentication) and the error in the body. */
    private static void lfm(StoreStandIn.Req q, int code, String status, String inner) throws IOException {
        text(q, code, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><lfm status=\"" + status + "\">" + inner + "</lfm>");
    }

    private static void biographies(StoreStandIn.Req q, Catalogue c) throws IOException {
        String id = q.p("id") == null ? "" : q.p("id");
        Matcher m = ECHO_ID.matcher(id);
        Catalogue.Artist found = null;
        for (Catalogue.Artist a : c.artists.values()) {
            if (m.matches() ? a.id == Long.parseLong(m.group(1)) : a.name.equalsIgnoreCase(id)) found = a;
        }
        List<Object> bios = new ArrayList<>();
        if (found != null && found.bio != null) {
            bios.add(Json.obj("text", found.bio, "site", "stand-in", "url", c.shareBase + "/artist/" + found.id + "/biography",
                    "license", Json.obj("type", "cc-by-sa", "url", "http://creativecommons.org/licenses/by-sa/4.0/",
                            "attribution", "stand-in", "attributionUrl", c.shareBase, "version", "4.0")));
        }
        Map<String, Object> status = found == null ? Json.obj("version", "4.2", "code", 5, "message", "The Identifier specified does not exist: " + id)
                : Json.obj("version", "4.2", "code", 0, "message", "Success");
        StoreStandIn.json(q, Json.obj("response", Json.obj("status", status, "start", 0, "total", bios.size(), "biographies", bios)));
    }
}
