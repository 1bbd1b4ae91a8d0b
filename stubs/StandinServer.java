/*
 * StandinServer: a stand-in for the retired bookmark web service and its sign-in page, for the
 * app's tests and the start example. Plain JDK 17, no dependencies. It serves over HTTPS what the
 * app's callers use, for the hosts www.google.com and accounts.google.com pointed at this machine
 * (see ../shared/STANDIN.md):
 *
 *   GET  /accounts/ServiceLogin?continue=U   sign-in form (fields account, password, continue)
 *   POST /accounts/ServiceLogin              right password: sets the one cookie "session" and
 *                                            redirects to U; wrong: the form again
 *   /bookmarks/... without a valid session   302 to the sign-in form, continuing to the request
 *   GET  /bookmarks/?output=xml[&num=N]      <bookmarks><bookmark> with title, url, timestamp, id,
 *                                            <labels><label>, newest first
 *   GET  /bookmarks/?output=rss[&num=N]      RSS with the session's <smh:signature>; items with
 *                                            link, smh:bkmk_id, smh:bkmk_annotation (only for a
 *                                            note), newest first
 *   GET  /bookmarks/                         HTML page whose label:^none link is the unlabeled name
 *   POST /bookmarks/mark  sig,bkmk,title,annotation,labels  adds, or updates the bookmark with the
 *                                            URL bkmk; it becomes the newest; the body is its id
 *   POST /bookmarks/mark  sig,dlq            deletes the bookmark with id dlq; the body is the
 *                                            number deleted
 *   POST /bookmarks/mark?op=upload_selection sig, delimiter, and per i = 1, 2, ... while bm_i is
 *                                            given: url_i, ttl_i, lbl_i, not_i, ts_i (seconds);
 *                                            each added or updated by URL
 *   GET  /bookmarks/bookmarks.html           Netscape bookmark file: an H3 per label (bookmarks
 *                                            without one under "Unlabeled"), A HREF ADD_DATE, DD note
 * A sig other than the session's gets 403. Labels are sent comma-separated (the upload's
 * delimiter field names its separator). Timestamps are microseconds since the epoch in the XML
 * and seconds in ADD_DATE and ts_i. The sort parameter is accepted; every list is newest first.
 *
 * Bookmarks are kept in memory per account, seeded from a tab-separated UTF-8 file given at
 * start. Blank lines and lines starting with '#' are skipped; the other lines are
 *   account<TAB>NAME<TAB>PASSWORD
 *   bookmark<TAB>URL<TAB>TITLE<TAB>LABELS<TAB>NOTE<TAB>ADD_DATE
 * where a bookmark belongs to the account line above it, LABELS is comma-separated (may be empty)
 * and ADD_DATE is in seconds since the epoch.
 *
 * Alone:  java [-Dstub.ip=ADDRESS] stubs/StandinServer.java PORT KEYSTORE.p12 STOREPASS [SEED.tsv]
 * Tests:  StandinServer.start(port, keystore, password, seed) ... stop(); addAccount,
 *         addBookmark, bookmarks(account) and expireSessions() (every session then refused).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandinServer {
    static final String SESSION_COOKIE = "session";
    static final String UNLABELED = "Unlabeled";

    /** A stored bookmark; timestamp in microseconds since the epoch. */
    public record Bookmark(String id, String url, String title, List<String> labels, String note, long timestamp) {
    }

    private record Session(String account, String signature) {
    }

    private static final class Account {
        final String password;
        final Map<String, Bookmark> byUrl = new LinkedHashMap<>();

        Account(String password) {
            this.password = password;
        }
    }

    private final HttpsServer server;
    private final ExecutorService executor;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1;
    private long lastStamp = 0;

    private StandinServer(HttpsServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /**
     * Serves HTTPS on the address in the system property stub.ip (default: loopback) at port (0 picks
     * a free one) with the key in the PKCS12 keystore, after loading the seed file (null for none).
     */
    public static StandinServer start(int port, File keystore, String password, File seed)
            throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(address(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "standin-server");
            thread.setDaemon(true);
            return thread;
        });
        https.setExecutor(executor);

        StandinServer standin = new StandinServer(https, executor);
        if (seed != null) standin.loadSeed(seed);
        https.createContext("/", standin::handle);
        https.start();
        return standin;
    }

    private static InetAddress address() throws IOException {
        String ip = System.getProperty("stub.ip");
        return ip == null || ip.isEmpty() ? InetAddress.getLoopbackAddress() : InetAddress.getByName(ip);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized void addAccount(String name, String password) {
        accounts.put(name, new Account(password));
    }

    /** Adds or replaces the account's bookmark with this URL; labels comma-separated. */
    public synchronized Bookmark addBookmark(String account, String url, String title, String labels,
                                             String note, long addDateSeconds) {
        return put(accounts.get(account), url, title, splitLabels(labels, ","), note, addDateSeconds * 1_000_000L);
    }

    /** The account's bookmarks, newest first. */
    public synchronized List<Bookmark> bookmarks(String account) {
        return newestFirst(accounts.get(account), 0);
    }

    /** Ends every session: later requests with their cookies are sent to the sign-in page. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    private void loadSeed(File seed) throws IOException {
        List<String> lines = Files.readAllLines(seed.toPath(), StandardCharsets.UTF_8);
        String account = null;
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n);
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] fields = line.split("\t", -1);
            if (fields[0].equals("account") && fields.length == 3) {
                account = fields[1];
                addAccount(account, fields[2]);
            } else if (fields[0].equals("bookmark") && fields.length == 6 && account != null) {
                addBookmark(account, fields[1], fields[2], fields[3], fields[4], Long.parseLong(fields[5].trim()));
            } else {
                throw new IOException(seed + ":" + (n + 1) + ": not an account or bookmark line");
            }
        }
    }

    // ---- store ----

    private Bookmark put(Account account, String url, String title, List<String> labels, String note, long timestamp) {
        Bookmark old = account.byUrl.remove(url);
        String id = old != null ? old.id() : String.valueOf(nextId++);
        Bookmark bookmark = new Bookmark(id, url, title, labels, note, timestamp);
        account.byUrl.put(url, bookmark);
        return bookmark;
    }

    /** Microseconds now, always later than the last one given, so a new mark is the newest. */
    private long now() {
        Instant instant = Instant.now();
        long micros = instant.getEpochSecond() * 1_000_000L + instant.getNano() / 1000;
        lastStamp = Math.max(micros, lastStamp + 1);
        return lastStamp;
    }

    private static List<String> splitLabels(String labels, String delimiter) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (labels != null) {
            for (String label : labels.split(Pattern.quote(delimiter))) {
                if (!label.isBlank()) result.add(label.trim());
            }
        }
        return new ArrayList<>(result);
    }

    private static List<Bookmark> newestFirst(Account account, int num) {
        List<Bookmark> list = new ArrayList<>(account.byUrl.values());
        list.sort(Comparator.comparingLong(Bookmark::timestamp)
                .thenComparingLong(b -> Long.parseLong(b.id())).reversed());
        return num > 0 && num < list.size() ? new ArrayList<>(list.subList(0, num)) : list;
    }

    private Session session(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : header.split(";")) {
                String[] nameValue = pair.trim().split("=", 2);
                if (nameValue.length == 2 && nameValue[0].equals(SESSION_COOKIE)) {
                    Session session = sessions.get(nameValue[1]);
                    if (session != null) return session;
                }
            }
        }
        return null;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = params(exchange);
            synchronized (this) {
                if (path.equals("/accounts/ServiceLogin")) {
                    signIn(exchange, params);
                } else if (path.startsWith("/bookmarks/")) {
                    Session session = session(exchange);
                    if (session == null) {
                        redirect(exchange, signInUrl(host(exchange), "https://" + host(exchange) + exchange.getRequestURI()));
                    } else {
                        bookmarks(exchange, path, params, session);
                    }
                } else {
                    send(exchange, 404, "text/plain", "not found");
                }
            }
        } finally {
            exchange.close();
        }
    }

    private void signIn(HttpExchange exchange, Map<String, String> params) throws IOException {
        String next = params.getOrDefault("continue", "https://" + host(exchange) + "/bookmarks/");
        if (exchange.getRequestMethod().equals("POST")) {
            Account account = accounts.get(params.getOrDefault("account", ""));
            if (account != null && account.password.equals(params.get("password"))) {
                String token = token();
                sessions.put(token, new Session(params.get("account"), token()));
                exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/; Secure");
                redirect(exchange, next);
                return;
            }
            send(exchange, 200, "text/html", signInForm(next, "<p>Wrong account or password.</p>"));
        } else {
            send(exchange, 200, "text/html", signInForm(next, ""));
        }
    }

    private void bookmarks(HttpExchange exchange, String path, Map<String, String> params, Session session)
            throws IOException {
        Account account = accounts.get(session.account());
        boolean post = exchange.getRequestMethod().equals("POST");
        if (path.equals("/bookmarks/") && !post) {
            String output = params.getOrDefault("output", "");
            int num = params.containsKey("num") ? Integer.parseInt(params.get("num")) : 0;
            if (output.equals("xml")) {
                send(exchange, 200, "text/xml", xml(newestFirst(account, num)));
            } else if (output.equals("rss")) {
                send(exchange, 200, "application/rss+xml", rss(newestFirst(account, num), session, host(exchange)));
            } else {
                send(exchange, 200, "text/html", page(account, session));
            }
        } else if (path.equals("/bookmarks/bookmarks.html") && !post) {
            send(exchange, 200, "text/html", netscape(account));
        } else if (path.equals("/bookmarks/mark") && post) {
            if (!session.signature().equals(params.get("sig"))) {
                send(exchange, 403, "text/plain", "bad signature");
            } else if ("upload_selection".equals(params.get("op"))) {
                String delimiter = params.getOrDefault("delimiter", ",");
                int count = 0;
                for (int i = 1; params.containsKey("bm_" + i); i++, count++) {
                    String seconds = params.getOrDefault("ts_" + i, "");
                    long timestamp = seconds.matches("\\d+") ? Long.parseLong(seconds) * 1_000_000L : now();
                    put(account, params.get("url_" + i), params.getOrDefault("ttl_" + i, ""),
                            splitLabels(params.get("lbl_" + i), delimiter), params.getOrDefault("not_" + i, ""), timestamp);
                }
                send(exchange, 200, "text/plain", String.valueOf(count));
            } else if (params.containsKey("bkmk")) {
                Bookmark bookmark = put(account, params.get("bkmk"), params.getOrDefault("title", ""),
                        splitLabels(params.get("labels"), ","), params.getOrDefault("annotation", ""), now());
                send(exchange, 200, "text/plain", bookmark.id());
            } else if (params.containsKey("dlq")) {
                boolean deleted = account.byUrl.values().removeIf(b -> b.id().equals(params.get("dlq")));
                send(exchange, 200, "text/plain", deleted ? "1" : "0");
            } else {
                send(exchange, 400, "text/plain", "neither bkmk nor dlq");
            }
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    private static String xml(List<Bookmark> list) {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><bookmarks>");
        for (Bookmark b : list) {
            out.append("<bookmark><title>").append(escape(b.title())).append("</title><url>").append(escape(b.url()))
                    .append("</url><timestamp>").append(b.timestamp()).append("</timestamp><id>").append(b.id())
                    .append("</id><labels>");
            for (String label : b.labels()) out.append("<label>").append(escape(label)).append("</label>");
            out.append("</labels></bookmark>");
        }
        return out.append("</bookmarks>").toString();
    }

    private static String rss(List<Bookmark> list, Session session, String host) {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<rss version=\"2.0\" xmlns:smh=\"urn:x-standin:bookmarks\">\n<channel>\n")
                .append("<title>Bookmarks</title>\n<link>https://").append(escape(host)).append("/bookmarks/</link>\n")
                .append("<description>Bookmarks of ").append(escape(session.account())).append("</description>\n")
                .append("<smh:signature>").append(session.signature()).append("</smh:signature>\n");
        for (Bookmark b : list) {
            out.append("<item><title>").append(escape(b.title())).append("</title><link>").append(escape(b.url()))
                    .append("</link><pubDate>")
                    .append(DateTimeFormatter.RFC_1123_DATE_TIME.format(
                            Instant.ofEpochSecond(b.timestamp() / 1_000_000L).atOffset(ZoneOffset.UTC)))
                    .append("</pubDate><smh:bkmk_id>").append(b.id()).append("</smh:bkmk_id>");
            // An empty annotation element would give the app's note reader no text node.
            if (!b.note().isEmpty()) {
                out.append("<smh:bkmk_annotation>").append(escape(b.note())).append("</smh:bkmk_annotation>");
            }
            out.append("</item>\n");
        }
        return out.append("</channel>\n</rss>\n").toString();
    }

    private static String page(Account account, Session session) {
        TreeMap<String, Integer> counts = new TreeMap<>();
        int unlabeled = 0;
        for (Bookmark b : account.byUrl.values()) {
            if (b.labels().isEmpty()) unlabeled++;
            for (String label : b.labels()) counts.merge(label, 1, Integer::sum);
        }
        StringBuilder out = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">")
                .append("<title>Bookmarks</title></head><body>\n<p>Signed in as ")
                .append(escape(session.account())).append("</p>\n<ul>\n")
                .append("<li><a href=\"/bookmarks/lookup?q=label:%5Enone&amp;sort=title\" class=\"label\">")
                .append(UNLABELED).append("</a> (").append(unlabeled).append(")</li>\n");
        counts.forEach((label, count) ->
                out.append("<li>").append(escape(label)).append(" (").append(count).append(")</li>\n"));
        return out.append("</ul>\n</body></html>\n").toString();
    }

    /** The app's reader takes HREF as it stands and each text up to the line's end or the next '<'. */
    private static String netscape(Account account) {
        TreeMap<String, List<Bookmark>> folders = new TreeMap<>();
        List<Bookmark> unlabeled = new ArrayList<>();
        for (Bookmark b : newestFirst(account, 0)) {
            if (b.labels().isEmpty()) unlabeled.add(b);
            for (String label : b.labels()) folders.computeIfAbsent(label, k -> new ArrayList<>()).add(b);
        }
        if (!unlabeled.isEmpty()) folders.put(UNLABELED, unlabeled);

        StringBuilder out = new StringBuilder("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n")
                .append("<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n")
                .append("<TITLE>Bookmarks</TITLE>\n<H1>Bookmarks</H1>\n<DL><p>\n");
        folders.forEach((label, list) -> {
            out.append("<DT><H3 ADD_DATE=\"").append(list.get(0).timestamp() / 1_000_000L).append("\">")
                    .append(escape(label)).append("</H3>\n<DL><p>\n");
            for (Bookmark b : list) {
                String title = b.title().isBlank() ? b.url() : b.title();
                out.append("<DT><A HREF=\"").append(b.url().replace("\"", "%22")).append("\" ADD_DATE=\"")
                        .append(b.timestamp() / 1_000_000L).append("\">").append(escape(oneLine(title))).append("</A>\n");
                if (!b.note().isBlank()) out.append("<DD>").append(escape(oneLine(b.note()))).append("\n");
            }
            out.append("</DL><p>\n");
        });
        return out.append("</DL><p>\n").toString();
    }

    private static String signInForm(String next, String message) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Sign in</title></head><body>\n"
                + "<h1>Sign in</h1>\n" + message + "\n"
                + "<form method=\"post\" action=\"/accounts/ServiceLogin\">\n"
                + "<input type=\"hidden\" name=\"continue\" value=\"" + escape(next) + "\">\n"
                + "<p><label>Account <input name=\"account\"></label></p>\n"
                + "<p><label>Password <input type=\"password\" name=\"password\"></label></p>\n"
                + "<p><input type=\"submit\" value=\"Sign in\"></p>\n</form>\n</body></html>\n";
    }

    private static String signInUrl(String host, String next) {
        return "https://" + host + "/accounts/ServiceLogin?continue=" + URLEncoder.encode(next, StandardCharsets.UTF_8);
    }

    private static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host != null ? host : "www.google.com";
    }

    /** Query parameters, then the form-encoded body's. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        decodeInto(params, exchange.getRequestURI().getRawQuery());
        try (InputStream in = exchange.getRequestBody()) {
            decodeInto(params, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void decodeInto(Map<String, String> params, String encoded) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length == 2 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().add("Location", location);
        send(exchange, 302, "text/plain", "");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static String oneLine(String text) {
        return text.replaceAll("[\r\n]+", " ");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: java stubs/StandinServer.java PORT KEYSTORE.p12 STOREPASS [SEED.tsv]");
            System.exit(2);
        }
        StandinServer standin = start(Integer.parseInt(args[0]), new File(args[1]), args[2],
                args.length > 3 ? new File(args[3]) : null);
        System.out.println("stand-in bookmark server on https://" + address().getHostAddress() + ":" + standin.port() + "/");
    }
}
