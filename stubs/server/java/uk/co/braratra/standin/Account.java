/*
 * Stand-in for the store's servers (test and start support only, not app code): the account side. OAuth
 * request token, authorise (checks the password), access token, and the check of each signed request's
 * oauth_signature; users and sign-up; the locker (XML, or JSON when asked by the Accept header); wishlist; cards;
 * basket, voucher, purchase and PayPal (unpaid unless the test set paid; a paid purchase fills the buyer's
 * locker); and the JSON playlists, kept per user.
 */
package uk.co.braratra.standin;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static uk.co.braratra.standin.Catalogue.el;
import static uk.co.braratra.standin.StoreStandIn.json;
import static uk.co.braratra.standin.StoreStandIn.xml;
import static uk.co.braratra.standin.StoreStandIn.xmlError;

final class Account {

    private static final class Token {
        final String secret;
        Catalogue.User user;

        Token(String secret) {
            this.secret = secret;
        }
    }

    private static final class BasketItem {
        long id;
        Catalogue.Release release;
        Catalogue.Track track;
        double price;
    }

    private static final class Basket {
        String id;
        final List<BasketItem> items = new ArrayList<>();
        double discount;
        boolean purchased;
    }

    private final StoreStandIn mServer;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Token> mRequestTokens = new HashMap<>();
    private final Map<String, Token> mAccessTokens = new HashMap<>();
    private final Map<String, Basket> mBaskets = new HashMap<>();
    private final Map<String, String> mPaypalReturns = new HashMap<>();
    private final Map<Long, Map<String, Object>> mPlaylists = new LinkedHashMap<>();
    private final Map<Long, Long> mPlaylistOwners = new HashMap<>();
    private long mNext = 1;

    Account(StoreStandIn server) {
        mServer = server;
    }

    synchronized void clear() {
        mRequestTokens.clear();
        mAccessTokens.clear();
        mBaskets.clear();
        mPaypalReturns.clear();
        mPlaylists.clear();
        mPlaylistOwners.clear();
    }

    private String random() {
        return Long.toHexString(mRandom.nextLong() & Long.MAX_VALUE);
    }

    /** The signed-in user of a call: the one its oauth_token (query, form or Authorization header) was issued to. */
    private Catalogue.User user(StoreStandIn.Req q) {
        Token t = q.p("oauth_token") == null ? null : mAccessTokens.get(q.p("oauth_token"));
        return t == null ? null : t.user;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    /** A parameter as sent, encoded as RFC 3986 asks; a '+' that stands for a space stays a '+', as the app signs it. */
    private static String normalized(String sent) {
        // This departs from RFC 5849, which reads a '+' in form data as a space and encodes it as
        // %20: a value sent as "a+b" stays "a+b" in this base string, where the RFC would give
        // "a%20b", so the two signatures differ.
        List<String> parts = new ArrayList<>();
        for (String part : sent.split("\\+", -1)) parts.add(enc(StoreStandIn.Req.dec(part)));
        return String.join("+", parts);
    }

    /**
     * Whether the request's oauth_signature is the OAuth 1.0 HMAC-SHA1 of its method, URL and sorted parameters, keyed
     * by its consumer's secret and, once a token was handed out, that token's secret.
     */
    synchronized boolean signed(StoreStandIn.Req q) throws GeneralSecurityException {
        String consumerSecret = mServer.mCatalogue.consumers.get(q.p("oauth_consumer_key"));
        if (consumerSecret == null) return false;
        Token t = q.p("oauth_token") == null ? null : mAccessTokens.getOrDefault(q.p("oauth_token"), mRequestTokens.get(q.p("oauth_token")));
        List<String[]> params = new ArrayList<>();
        for (Map.Entry<String, String> p : q.signed.entrySet()) {
            if (!p.getKey().equals("oauth_signature")) params.add(new String[] {normalized(p.getKey()), normalized(p.getValue())});
        }
        // sorted by name as the app sorts them: its purchase call puts tag_app before tag_ApplicationVersion
        params.sort(Comparator.<String[], String>comparing(p -> p[0], String.CASE_INSENSITIVE_ORDER).thenComparing(p -> p[0]).thenComparing(p -> p[1]));
        // The order above departs from RFC 5849, which sorts by byte value. Under byte order, 'A'
        // (0x41) is below 'a' (0x61), so tag_ApplicationVersion would come first. Case-insensitive
        // order puts the shorter tag_app first, since it is a prefix of tag_applicationversion.
        // The joined string, and so the signature, differ between the two orders.
        StringBuilder joined = new StringBuilder();
        for (String[] p : params) joined.append(joined.length() == 0 ? "" : "&").append(p[0]).append('=').append(p[1]);
        String base = q.method + "&" + enc(q.scheme + "://" + q.header("Host") + q.path) + "&" + enc(joined.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((enc(consumerSecret) + "&" + (t == null ? "" : enc(t.secret))).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))).equals(q.p("oauth_signature"));
    }

    private static String tokenXml(String wrapper, String token, String secret) {
        return "<" + wrapper + ">" + el("oauth_token", token) + el("oauth_token_secret", secret) + "</" + wrapper + ">";
    }

    synchronized boolean handle(StoreStandIn.Req q, String path) throws IOException {
        Catalogue c = mServer.mCatalogue;
        if (path.equals("/oauth/requesttoken")) {
            String token = "rt" + random(), secret = random();
            mRequestTokens.put(token, new Token(secret));
            xml(q, tokenXml("oauth_request_token", token, secret));
            return true;
        }
        if (path.equals("/oauth/requesttoken/authorise")) {
            Token t = mRequestTokens.get(q.p("token"));
            Catalogue.User u = q.p("username") == null ? null : c.users.get(q.p("username").toLowerCase(Locale.ROOT));
            if (t == null) xmlError(q, 401, 2002, "Request token is not valid");
            else if (u == null || !u.password.equals(q.p("password"))) xmlError(q, 401, 2002, "Email or password is incorrect");
            else {
                t.user = u;
                xml(q, "");
            }
            return true;
        }
        if (path.equals("/oauth/accesstoken")) {
            Token t = mRequestTokens.get(q.p("oauth_token"));
            if (t == null || t.user == null) {
                xmlError(q, 401, 2002, "Request token is not authorised");
            } else {
                mRequestTokens.remove(q.p("oauth_token"));
                String token = "at" + random();
                Token access = new Token(random());
                access.user = t.user;
                mAccessTokens.put(token, access);
                xml(q, tokenXml("oauth_access_token", token, access.secret));
            }
            return true;
        }
        if (path.equals("/users")) {
            Catalogue.User u = q.p("emailAddress") == null ? null : c.users.get(q.p("emailAddress").toLowerCase(Locale.ROOT));
            xml(q, "<users>" + (u == null ? "" : "<user id=\"" + u.id + "\">" + el("emailAddress", u.email) + "</user>") + "</users>");
            return true;
        }
        if (path.equals("/user/signup")) {
            signUp(q, c);
            return true;
        }
        if (path.equals("/basket/create")) {
            Basket b = new Basket();
            b.id = "b" + random();
            mBaskets.put(b.id, b);
            xml(q, basketXml(b, c));
            return true;
        }
        if (path.equals("/basket/addItem") || path.equals("/basket/addpriceditem")) {
            addItem(q, c);
            return true;
        }
        if (path.equals("/basket/applyvoucher")) {
            Basket b = mBaskets.get(q.p("basketId"));
            Double amount = q.p("vouchercode") == null ? null : c.vouchers.get(q.p("vouchercode").trim().toUpperCase(Locale.ROOT));
            if (b == null) xmlError(q, 200, 2001, "Basket not found");
            else if (amount == null) xmlError(q, 200, 7002, "Voucher code is not valid");
            else {
                b.discount = amount;
                xml(q, basketXml(b, c));
            }
            return true;
        }
        if (path.equals("/basket/paypalUrl")) {
            Basket b = mBaskets.get(q.p("basketId"));
            if (b == null) {
                xmlError(q, 200, 2001, "Basket not found");
            } else {
                String token = "EC-" + b.id;
                mPaypalReturns.put(token, q.p("successUrl"));
                xml(q, "<expressCheckout>" + el("url", "http://m.musicstore.example/paypal/checkout?token=" + token) + "</expressCheckout>");
            }
            return true;
        }
        if (path.equals("/basket/completePayPalPurchase") || path.equals("/user/purchase/basket")) {
            purchase(q, c);
            return true;
        }
        if (!path.startsWith("/user/") && !path.startsWith("/playlists") && !path.equals("/card")) return false;
        Catalogue.User u = user(q);
        if (u == null) {
            xmlError(q, 401, 2002, "A valid oauth_token of a signed-in user is needed");
            return true;
        }
        if (path.equals("/user/locker")) {
            locker(q, c, u);
        } else if (path.equals("/user/wishlist")) {
            if (q.method.equals("POST")) {
                @SuppressWarnings("unchecked") Map<String, Object> w = (Map<String, Object>) Json.parse(q.body);
                if (w.get("lastUpdated") == null) w.put("lastUpdated", StoreStandIn.isoNow());
                // the app sends "/Date(ms)/" and reads the store's answer as an ISO date
                java.util.regex.Matcher ms = java.util.regex.Pattern.compile("/Date\\((\\d+)\\)/").matcher(String.valueOf(w.get("lastUpdated")));
                if (ms.matches()) w.put("lastUpdated", java.time.Instant.ofEpochMilli(Long.parseLong(ms.group(1))).toString());
                u.wishlist = w;
            }
            json(q, u.wishlist);
        } else if (path.equals("/user/terms/accept") && q.method.equals("POST")) {
            u.termsAccepted = StoreStandIn.isoNow();
            u.termsReason = q.p("reason");
            xml(q, "");
        } else if (path.equals("/user/payment/card")) {
            xml(q, cardsXml(u));
        } else if (path.equals("/user/payment/card/select")) {
            boolean found = false;
            for (Map<String, Object> card : u.cards) {
                boolean is = ((Number) card.get("id")).longValue() == q.id("cardId");
                card.put("default", is);
                found |= is;
            }
            if (found) xml(q, cardsXml(u));
            else xmlError(q, 200, 2001, "Card not found");
        } else if (path.equals("/card") || path.equals("/user/payment/card/add")) {
            addCard(q, c, u);
        } else if (path.equals("/user/playlists") || path.startsWith("/playlists")) {
            playlists(q, c, u, path);
        } else {
            return false;
        }
        return true;
    }

    private void signUp(StoreStandIn.Req q, Catalogue c) throws IOException {
        String email = q.p("emailAddress"), password = q.p("password");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            xmlError(q, 200, 1001, "Email is not valid");
        } else if (password == null || password.length() < 6) {
            xmlError(q, 200, 1001, "Password is not valid: at least 6 characters are needed");
        } else if (c.users.containsKey(email.toLowerCase(Locale.ROOT))) {
            xmlError(q, 200, 2003, "User already exists");
        } else {
            Catalogue.User u = c.addUser(c.nextId++, email, password);
            xml(q, "<user id=\"" + u.id + "\">" + el("emailAddress", u.email) + "</user>");
        }
    }

    // ---- basket and purchase -------------------------------------------------------------------------

    private void addItem(StoreStandIn.Req q, Catalogue c) throws IOException {
        Basket b = mBaskets.get(q.p("basketId"));
        Catalogue.Release r = c.releases.get(q.id("releaseId"));
        Catalogue.Track t = q.p("trackId") == null || q.p("trackId").isEmpty() ? null : c.tracks.get(q.id("trackId"));
        if (b == null || r == null || (q.p("trackId") != null && !q.p("trackId").isEmpty() && (t == null || t.release != r))) {
            xmlError(q, 200, 2001, "Basket, release or track not found");
            return;
        }
        if (q.id("packageid") == 9 && !r.hd) {
            xmlError(q, 200, 2001, "Package not available");
            return;
        }
        for (BasketItem i : b.items) {
            if (i.release == r && i.track == t) { // a basket holds a product once: adding it again (a new setup of the basket) keeps one
                xml(q, basketXml(b, c));
                return;
            }
        }
        BasketItem item = new BasketItem();
        item.id = mNext++;
        item.release = r;
        item.track = t;
        item.price = (t != null ? t.price : r.price) * (q.id("packageid") == 9 ? 1.5 : 1);
        b.items.add(item);
        xml(q, basketXml(b, c));
    }

    private static String basketPrice(Catalogue c, double v) {
        return "<price>" + el("value", c.money(v)) + el("formattedPrice", c.formatted(v)) + el("currency", c.currency) + "</price>";
    }

    private static String amountDue(Catalogue c, double v) {
        return "<amountDue>" + el("amount", c.money(v)) + el("formattedAmount", c.formatted(v)) + el("currency", c.currency) + "</amountDue>";
    }

    private static String basketXml(Basket b, Catalogue c) {
        double total = 0;
        StringBuilder items = new StringBuilder();
        for (BasketItem i : b.items) {
            total += i.price;
            items.append("<basketItem id=\"").append(i.id).append("\">").append(el("releaseId", i.release.id))
                    .append(i.track == null ? "" : el("trackId", i.track.id))
                    .append(el("itemName", i.track == null ? i.release.title : i.track.title))
                    .append(basketPrice(c, i.price)).append(amountDue(c, i.price))
                    .append(el("type", i.track == null ? "release" : "track")).append(el("artistName", i.release.artist.name))
                    .append("</basketItem>");
        }
        return "<basket id=\"" + b.id + "\">" + el("itemCount", b.items.size()) + basketPrice(c, total)
                + amountDue(c, Math.max(0, total - b.discount)) + "<basketItems>" + items + "</basketItems></basket>";
    }

    private void purchase(StoreStandIn.Req q, Catalogue c) throws IOException {
        Basket b = mBaskets.get(q.p("basketId"));
        Catalogue.User u = user(q);
        if (u == null) {
            xmlError(q, 401, 2002, "A valid oauth_token of a signed-in user is needed");
        } else if (b == null || b.purchased || b.items.isEmpty()) {
            xmlError(q, 200, 2001, "Basket not found or empty");
        } else if (!mServer.mPaid) {
            xmlError(q, 200, 7003, "Payment was not taken: the basket is unpaid");
        } else {
            b.purchased = true;
            long purchaseId = c.nextId++;
            String now = StoreStandIn.isoNow();
            StringBuilder items = new StringBuilder();
            for (BasketItem i : b.items) {
                List<Catalogue.Track> bought = i.track == null ? i.release.tracks : List.of(i.track);
                for (Catalogue.Track t : bought) u.locker.add(new Catalogue.LockerItem(t, now, purchaseId, i.track == null));
                items.append("<item>").append(el("releaseId", i.release.id)).append(i.track == null ? "" : el("trackId", i.track.id)).append("</item>");
            }
            xml(q, "<purchase id=\"" + purchaseId + "\">" + el("purchaseDate", now) + "<purchaseItems>" + items + "</purchaseItems></purchase>");
        }
    }

    /** The page the PayPal checkout URL opens: it returns at once to the success URL the app gave. */
    synchronized String paypalReturn(String token) {
        String success = mPaypalReturns.get(token);
        return success == null ? null : success + (success.contains("?") ? "&" : "?") + "token=" + token + "&PayerID=PAYER" + mNext++;
    }

    // ---- cards ---------------------------------------------------------------------------------------

    private static String cardsXml(Catalogue.User u) {
        StringBuilder b = new StringBuilder("<cards>");
        for (Map<String, Object> card : u.cards) b.append(cardXml(card));
        return b.append("</cards>").toString();
    }

    private static String cardXml(Map<String, Object> card) {
        return "<card id=\"" + ((Number) card.get("id")).longValue() + "\">" + el("type", card.get("type")) + el("last4digits", card.get("last4digits"))
                + el("cardHolderName", card.get("cardHolderName")) + el("expiryDate", card.get("expiryDate")) + el("default", card.get("default")) + "</card>";
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    private void addCard(StoreStandIn.Req q, Catalogue c, Catalogue.User u) throws IOException {
        String number = q.p("cardNumber") == null ? "" : q.p("cardNumber").replaceAll("[\\s-]", "");
        String expiry = q.p("cardExpiryDate") == null ? "" : q.p("cardExpiryDate");
        String now = StoreStandIn.isoNow();
        if (!number.matches("\\d{12,19}") || !luhn(number)) {
            xmlError(q, 200, 1002, "cardNumber is not valid");
        } else if (!expiry.matches("\\d{6}") || expiry.compareTo(now.substring(0, 4) + now.substring(5, 7)) < 0) {
            xmlError(q, 200, 1002, "cardExpiryDate: the expiry date is not valid");
        } else {
            for (Map<String, Object> card : u.cards) card.put("default", false);
            Map<String, Object> card = Json.obj("id", (double) c.nextId++, "type", q.p("cardType"), "last4digits", number.substring(number.length() - 4),
                    "cardHolderName", q.p("cardHolderName"), "expiryDate", expiry, "default", true);
            u.cards.add(card);
            xml(q, cardXml(card));
        }
    }

    // ---- locker --------------------------------------------------------------------------------------

    private void locker(StoreStandIn.Req q, Catalogue c, Catalogue.User u) throws IOException {
        Map<Catalogue.Release, List<Catalogue.LockerItem>> byRelease = new LinkedHashMap<>();
        List<Catalogue.LockerItem> items = new ArrayList<>(u.locker);
        items.sort((a, b) -> b.purchaseDate.compareTo(a.purchaseDate));
        for (Catalogue.LockerItem i : items) {
            if (q.id("releaseId") > 0 && i.track.release.id != q.id("releaseId")) continue;
            if (q.id("trackId") > 0 && i.track.id != q.id("trackId")) continue;
            byRelease.computeIfAbsent(i.track.release, k -> new ArrayList<>()).add(i);
        }
        List<Catalogue.Release> releases = new ArrayList<>(byRelease.keySet());
        int pageSize = Math.max(1, q.num("pageSize", 10)), page = Math.max(1, q.num("page", 1));
        int from = Math.min(releases.size(), (page - 1) * pageSize);
        List<Catalogue.Release> shown = releases.subList(from, Math.min(releases.size(), from + pageSize));
        String accept = q.header("Accept");
        if (accept != null && accept.contains("json")) {
            List<Object> list = new ArrayList<>();
            for (Catalogue.Release r : shown) {
                List<Object> tracks = new ArrayList<>();
                for (Catalogue.LockerItem i : byRelease.get(r)) {
                    List<Object> urls = List.of(Json.obj("url", downloadUrl(i.track), "format",
                            Json.obj("id", 17, "bitRate", "320", "drmFree", true, "fileFormat", "MP3")));
                    tracks.add(Json.obj("remainingDownloads", 5, "completeAlbumPurchase", i.wholeRelease, "purchaseDate", i.purchaseDate,
                            "purchaseId", i.purchaseId, "track", Json.obj("id", i.track.id, "duration", i.track.duration, "title", i.track.title,
                                    "version", i.track.version == null ? "" : i.track.version, "trackNumber", i.track.number, "artist", artistJson(r.artist)),
                            "downloadUrls", Json.obj("downloadUrl", urls)));
                }
                list.add(Json.obj("available", true, "release", Json.obj("id", r.id, "title", r.title, "version", r.version == null ? "" : r.version,
                        "type", r.type, "image", c.coverUrl(r), "releaseDate", r.releaseDate + "T00:00:00Z", "artist", artistJson(r.artist)),
                        "lockerTracks", Json.obj("lockerTrack", tracks)));
            }
            json(q, Json.obj("status", "ok", "locker", Json.obj("lockerReleases",
                    Json.obj("totalItems", releases.size(), "pageSize", pageSize, "page", page, "lockerRelease", list))));
            return;
        }
        StringBuilder b = new StringBuilder("<lockerReleases>").append(el("page", page)).append(el("pageSize", pageSize))
                .append(el("totalItems", releases.size()));
        for (Catalogue.Release r : shown) {
            b.append("<lockerRelease>").append(c.releaseXml(r)).append("<available>true</available><lockerTracks>");
            for (Catalogue.LockerItem i : byRelease.get(r)) {
                Catalogue.Track t = i.track;
                b.append("<lockerTrack><track id=\"").append(t.id).append("\">").append(el("title", t.title))
                        .append(el("version", t.version == null ? "" : t.version)).append(c.artistXml(r.artist))
                        .append(el("trackNumber", t.number)).append(el("duration", t.duration))
                        .append(el("url", c.shareBase + "/track/" + t.id)).append("</track>")
                        .append(el("remainingDownloads", 5)).append(el("purchaseDate", i.purchaseDate))
                        .append("<downloadUrls><downloadUrl>").append(el("url", downloadUrl(t))).append(Catalogue.formatXml(17))
                        .append("</downloadUrl></downloadUrls></lockerTrack>");
            }
            b.append("</lockerTracks></lockerRelease>");
        }
        xml(q, b.append("</lockerReleases>").toString());
    }

    private static Map<String, Object> artistJson(Catalogue.Artist a) {
        return Json.obj("id", a.id, "name", a.name, "appearsAs", a.name);
    }

    private static String downloadUrl(Catalogue.Track t) {
        return "http://media-eu.musicstore.example/media/user/downloadtrack?releaseId=" + t.release.id + "&trackId=" + t.id + "&formatId=17";
    }

    /** Whether the user owns the track (the media routes serve locker streams and downloads only then). */
    synchronized boolean owns(String token, long trackId) {
        Token t = token == null ? null : mAccessTokens.get(token);
        if (t == null) return false;
        for (Catalogue.LockerItem i : t.user.locker) if (i.track.id == trackId) return true;
        return false;
    }

    // ---- playlists -----------------------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private void playlists(StoreStandIn.Req q, Catalogue c, Catalogue.User u, String path) throws IOException {
        String[] parts = path.substring(1).split("/");
        if (path.equals("/user/playlists") || (path.equals("/playlists") && q.method.equals("GET"))) {
            long owner = u.id;
            if (!path.equals("/user/playlists") && q.p("user") != null) owner = StoreStandIn.parseId(q.p("user").replace("id:", ""));
            List<Object> list = new ArrayList<>();
            for (Map.Entry<Long, Map<String, Object>> e : mPlaylists.entrySet()) {
                Map<String, Object> p = e.getValue();
                if (mPlaylistOwners.get(e.getKey()) != owner || (owner != u.id && !"Public".equalsIgnoreCase(String.valueOf(p.get("visibility"))))) continue;
                Map<String, Object> s = new LinkedHashMap<>(p);
                s.remove("tracks");
                s.put("trackCount", ((List<Object>) p.get("tracks")).size());
                list.add(s);
            }
            json(q, Json.obj("status", "ok", "playlists", Json.obj("totalItems", list.size(), "playlist", list)));
            return;
        }
        if (path.equals("/playlists") && q.method.equals("POST")) {
            Map<String, Object> body = (Map<String, Object>) Json.parse(q.body);
            long id = mNext++;
            Map<String, Object> p = Json.obj("id", Long.toString(id), "name", body.get("name"), "image", "",
                    "visibility", body.get("visibility") == null ? "Private" : body.get("visibility"), "lastUpdated", StoreStandIn.isoNow(),
                    "annotations", body.get("annotations") == null ? new LinkedHashMap<>() : body.get("annotations"), "tracks", new ArrayList<>());
            addTracks(p, (List<Object>) body.get("tracks"), c);
            mPlaylists.put(id, p);
            mPlaylistOwners.put(id, u.id);
            q.ex.getResponseHeaders().set("Location", q.scheme + "://" + q.ex.getRequestHeaders().getFirst("Host") + q.path + "/" + id);
            json(q, Json.obj("status", "ok", "playlist", p));
            return;
        }
        long id = StoreStandIn.parseId(parts[1]);
        Map<String, Object> p = mPlaylists.get(id);
        boolean mine = p != null && mPlaylistOwners.get(id) == u.id;
        if (p == null || (!mine && !(q.method.equals("GET") && "Public".equalsIgnoreCase(String.valueOf(p.get("visibility")))))) {
            if (q.method.equals("GET")) json(q, Json.obj("status", "error", "error", Json.obj("code", p == null ? 2001 : 2002)));
            else xmlError(q, 200, p == null ? 1002 : 2002, p == null ? "Playlist not found" : "Playlist belongs to another user");
            return;
        }
        List<Object> tracks = (List<Object>) p.get("tracks");
        if (parts.length == 2 && q.method.equals("GET")) {
            json(q, Json.obj("status", "ok", "playlist", p));
            return;
        }
        if (parts.length == 2 && q.method.equals("DELETE")) {
            mPlaylists.remove(id);
            mPlaylistOwners.remove(id);
        } else if (parts.length == 2 || (parts.length == 3 && parts[2].equals("details"))) {
            Map<String, Object> body = (Map<String, Object>) Json.parse(q.body);
            for (String k : new String[] {"name", "visibility", "annotations"}) if (body.containsKey(k)) p.put(k, body.get(k));
            if (parts.length == 2 && body.get("tracks") != null) {
                tracks.clear();
                addTracks(p, (List<Object>) body.get("tracks"), c);
            }
        } else if (parts.length == 3 && parts[2].equals("tracks") && q.method.equals("POST")) {
            addTracks(p, (List<Object>) Json.parse(q.body), c);
        } else if (parts.length >= 4 && parts[2].equals("tracks")) {
            Map<String, Object> track = null;
            for (Object o : tracks) if (parts[3].equals(String.valueOf(((Map<String, Object>) o).get("id")))) track = (Map<String, Object>) o;
            if (track == null) {
                xmlError(q, 200, 1002, "Playlist track not found");
                return;
            }
            tracks.remove(track);
            if (parts.length == 5 && parts[4].equals("move")) {
                String pos = String.valueOf(((Map<String, Object>) Json.parse(q.body)).get("pos"));
                int at = 0;
                for (int i = 0; i < tracks.size(); i++) if (pos.equals(String.valueOf(((Map<String, Object>) tracks.get(i)).get("id")))) at = i + 1;
                tracks.add(at, track);
            }
        } else {
            xmlError(q, 404, 2001, "No route for " + q.path);
            return;
        }
        p.put("lastUpdated", StoreStandIn.isoNow());
        // a JSON answer: the playlist jobs read any XML answer as an error document
        json(q, Json.obj("status", "ok"));
    }

    /** Appends tracks as sent, giving each a playlist track id; the playlist image is the first catalogue cover. */
    @SuppressWarnings("unchecked")
    private void addTracks(Map<String, Object> p, List<Object> sent, Catalogue c) {
        if (sent == null) return;
        List<Object> tracks = (List<Object>) p.get("tracks");
        for (Object o : sent) {
            Map<String, Object> t = new LinkedHashMap<>((Map<String, Object>) o);
            t.put("id", Long.toString(mNext++));
            Catalogue.Track known = t.get("trackId") == null || String.valueOf(t.get("source")).startsWith("android_local") ? null : c.tracks.get(StoreStandIn.parseId(String.valueOf(t.get("trackId"))));
            if (known != null) {
                t.putIfAbsent("image", c.coverUrl(known.release));
                if ("".equals(p.get("image"))) p.put("image", c.coverUrl(known.release));
            }
            tracks.add(t);
        }
    }
}
