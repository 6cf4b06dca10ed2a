/*
 * Runs a local HTTPS server whose single handler reads each request, picks a handler by its Host
 * header and writes back the Reply that handler computes. The handlers are the v4 API, the v5 auth
 * and API services, ticket-checked release downloads, generated covers, carousel JSON, the RSS
 * feeds and a ping counter. All of them share one BackendState, which holds the loaded data and
 * what earlier requests left behind: tickets, tokens, cached release archives and pings. start
 * must run before any request is served, and close stops the server and its worker pool. Any
 * exception thrown while routing becomes a 500 whose body is the exception's text.
 */
package com.evdarix.backend;

import static com.evdarix.backend.BackendState.str;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the publisher's backend (test only): one HTTPS server on 127.0.0.1 that answers, by Host header,
 * every outside call the app makes: the v4 JSON-RPC and REST services, v5 auth and API, the download CDN
 * (content.example, content-cap.example), cover images (static.covers.example, static.publisher.example), carousel
 * JSON, the RSS feeds (RssFeeds) and the stats pings (online.example). The test JVM reaches it through a hosts file
 * (-Djdk.net.hosts.file=stubs/server/hosts) and trusts its certificate (target/tls, made by keytool at build time)
 * through -Djavax.net.ssl.trustStore. Its TLS comes from a private Conscrypt provider: under Robolectric's Conscrypt
 * mode a SunJSSE server in the same JVM fails its first handshake.
 */
public final class KioskBackend implements AutoCloseable {

    /** A computed answer. */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        /**
         * Extra response headers, copied onto the response before Content-Type. A Content-Type
         * entry here is therefore replaced whenever contentType is not null.
         */
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        /**
         * Serializes value with the shared Gson instance as UTF-8 JSON. Error bodies from the v5
         * service are built this way too.
         */
        static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8", BackendState.GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Used with matches(), so the whole raw path must fit. For example,
     * /access/abc/download.complete gives ticket id abc.
     */
    private static final Pattern DOWNLOAD = Pattern.compile("/access/([^/]+)/download\\.complete");
    /**
     * Group 1 chooses between a title lookup and an issue lookup, group 2 is the mid, and group 3
     * is the size variant that staticContent turns into a width.
     */
    private static final Pattern COVER = Pattern.compile("/thumbnail/(title|issue)/([^/]+)/front/(catalog-cover|catalog-cover-large|catalog-cover-thumbnail)\\.jpeg");
    private static final Pattern CAROUSEL = Pattern.compile("/carousel/([^/]+)\\.json");

    private final HttpsServer server;
    private final ExecutorService threads;
    private final BackendState state;
    private final V4Api v4;
    private final V5Api v5;
    private final RssFeeds feeds;

    private KioskBackend(HttpsServer server, ExecutorService threads, BackendState state, RssFeeds feeds) {
        this.server = server;
        this.threads = threads;
        this.state = state;
        // V5Api gets this V4Api so that its login form checks credentials through the v4 code over
        // the same state.
        this.v4 = new V4Api(state);
        this.v5 = new V5Api(state, v4);
        this.feeds = feeds;
    }

    /**
     * Starts on 127.0.0.1:&lt;backend.port, default 443&gt; with the data of &lt;backend.data, default stubs/server/data&gt; and the
     * key pair of &lt;backend.keystore, default target/tls/server.p12&gt; (password backend.keystorePassword, default changeit).
     */
    public static KioskBackend start() throws Exception {
        // Integer.getInteger reads the backend.port system property and uses 443 when it is absent
        // or not a number.
        return start(Integer.getInteger("backend.port", 443), Paths.get(System.getProperty("backend.data", "stubs/server/data")));
    }

    public static KioskBackend start(int port, Path dataDir) throws Exception {
        // Headless AWT is switched on before any request is served, so image drawing in this JVM
        // needs no display.
        System.setProperty("java.awt.headless", "true");
        BackendState state = new BackendState(dataDir);
        // The same password unlocks the PKCS12 file and the private key inside it.
        char[] password = System.getProperty("backend.keystorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/tls/server.p12"))) {
            keys.load(in, password);
        }
        Provider provider = new org.conscrypt.OpenSSLProvider();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX", provider);
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", provider);
        // Only key managers are given, so the server presents its own certificate. The null trust
        // managers and null randomness leave the provider's defaults in place.
        tls.init(kmf.getKeyManagers(), null, null);
        // Binds the loopback address only, with a backlog of 50 pending connections.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // The cached pool grows a thread for each concurrent exchange and reuses idle ones. close
        // shuts it down.
        ExecutorService threads = Executors.newCachedThreadPool();
        server.setExecutor(threads);
        KioskBackend backend = new KioskBackend(server, threads, state, new RssFeeds(dataDir));
        // One context at "/" catches every path on every host; route does the rest of the
        // dispatching.
        server.createContext("/", backend::exchange);
        server.start();
        return backend;
    }

    /** What the data and earlier requests left, for tests to read (hits, pings, push registrations) or set (store receipts). */
    public BackendState state() {
        return state;
    }

    public int port() {
        // Reads the bound address, so a server started with port 0 reports the ephemeral port it
        // actually got.
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        // stop(0) does not wait for open exchanges, and shutdownNow then interrupts any worker
        // still running.
        server.stop(0);
        threads.shutdownNow();
    }

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            // A missing Host header becomes the string "null", which reaches the 404 Unknown host
            // branch. Only ":443" is stripped, so "content.example:443" routes like
            // "content.example", while "content.example:8443" matches no host.
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
            String method = ex.getRequestMethod();
            // The raw path is not percent-decoded, so the path patterns match the encoded text.
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            String body;
            // The body is read in full for every method, including GET and HEAD, and an empty body
            // gives "".
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            reply = route(host, method, path, query, ex.getRequestHeaders().getFirst("Authorization"), body);
        } catch (Exception e) {
            reply = Reply.text(500, String.valueOf(e));
        }
        reply.headers.forEach(ex.getResponseHeaders()::set);
        if (reply.contentType != null) ex.getResponseHeaders().set("Content-Type", reply.contentType);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        // For HEAD, 204 and 304 a length of -1 tells HttpExchange to send headers only.
        if (head || reply.status == 204 || reply.status == 304) {
            // HEAD announces the size of what GET would send
            if (head && reply.body.length > 0) ex.getResponseHeaders().set("Content-Length", String.valueOf(reply.body.length));
            ex.sendResponseHeaders(reply.status, -1);
        } else {
            // HttpExchange treats a length of 0 as a chunked body of unknown size, so an empty
            // body must be sent as -1.
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
        ex.close();
    }

    private Reply route(String host, String method, String path, String query, String authorization, String body) throws Exception {
        switch (host) {
            case "api.publisher.example":
            case "api.newsstand-legacy.example": {
                // Every request to the v4 hosts that is not a POST under /4.0/ gets a 404.
                if (!"POST".equals(method) || !path.startsWith("/4.0/")) return Reply.text(404, "Not found");
                // The rest of the path is passed on as is, so /4.0/x/y hands "x/y" and the raw
                // body to handle. Whatever it returns is sent as a 200 JSON answer, and anything
                // it throws becomes a 500 in exchange.
                return Reply.json(200, v4.handle(path.substring("/4.0/".length()), body));
            }
            case "auth.newsstand.example":
                return v5.auth(method, path, query, authorization, body);
            case "api.newsstand.example":
                return v5.api(method, path, authorization);
            case "content.example":
            case "content-cap.example":
                return download(method, path);
            case "static.covers.example":
            case "static.publisher.example":
                // /rss/ paths on either static host go to the feeds; all other paths there are
                // covers or carousels.
                if (path.startsWith("/rss/")) return feeds.answer(path);
                return staticContent(path);
            case "online.example":
                // Any method and any path on this host is recorded as a ping, and the answer is
                // always an empty 204.
                state.ping(path);
                return new Reply(204, null, new byte[0]);
            default:
                return Reply.text(404, "Unknown host " + host);
        }
    }

    /** HEAD and GET of a ticket's release; a valid ticket is known and unexpired, and GET counts the download. */
    private Reply download(String method, String path) throws IOException {
        Matcher m = DOWNLOAD.matcher(path);
        if (!m.matches()) return Reply.text(404, "Not found");
        // The ticket id comes straight from the path, with no decoding.
        BackendState.Ticket ticket = state.ticket(m.group(1));
        if (ticket == null) return Reply.text(404, "Unknown ticket");
        // expiresAt is in epoch milliseconds. A ticket whose expiry is exactly now still passes.
        if (ticket.expiresAt < System.currentTimeMillis()) return Reply.text(403, "Ticket expired");
        // The archive is built before the method is checked, so HEAD reports the same
        // Content-Length as the GET that follows. An issue that state.issue cannot find makes
        // release throw, which exchange turns into a 500.
        Reply reply = new Reply(200, "application/zip", release(state, state.issue(ticket.issueMid)));
        // A HEAD request leaves the ticket untouched, so probing the size does not count as a
        // download.
        if ("GET".equals(method)) state.useTicket(ticket);
        return reply;
    }

    /** Release archives are built once per issue: their size is announced in the catalog. */
    static byte[] release(BackendState state, BackendState.IssueRef ref) throws IOException {
        // The first call builds the archive with ContentFactory and stores it under the issue's
        // mid. Later calls, whether for the catalog size or for a download, return those same
        // bytes.
        byte[] content = state.releases.get(ref.mid());
        if (content == null) {
            content = ContentFactory.release(ref);
            state.releases.put(ref.mid(), content);
        }
        return content;
    }

    static long releaseSize(BackendState state, BackendState.IssueRef ref) {
        try {
            return release(state, ref).length;
        } catch (IOException e) {
            // Wraps the checked exception so the size can be asked for where an IOException cannot
            // be thrown.
            throw new IllegalStateException(e);
        }
    }

    /** Covers of titles and issues, and carousel JSON whose images are title covers. */
    private Reply staticContent(String path) throws Exception {
        Matcher cover = COVER.matcher(path);
        if (cover.matches()) {
            Map<String, Object> title;
            String subtitle = null;
            // A title cover looks the mid up in state.titles. An issue cover draws with its
            // title's color and title text and adds the issue's name as a subtitle.
            if ("title".equals(cover.group(1))) {
                title = BackendState.byMid(state.titles, "mid", cover.group(2));
            } else {
                BackendState.IssueRef ref = state.issue(cover.group(2));
                title = ref == null ? null : ref.title;
                subtitle = ref == null ? null : str(ref.issue, "name");
            }
            if (title == null) return Reply.text(404, "Unknown cover");
            // The variant sets the width, and the height is width * 4 / 3. For example,
            // catalog-cover-large gives 600 by 800, catalog-cover-thumbnail gives 150 by 200, and
            // catalog-cover gives 300 by 400.
            int width = cover.group(3).endsWith("large") ? 600 : cover.group(3).endsWith("thumbnail") ? 150 : 300;
            Reply reply = new Reply(200, "image/png", ContentFactory.cover(str(title, "color"), str(title, "title"), subtitle, width, width * 4 / 3));
            // The ETag is the quoted lowercase hex SHA-1 of the image bytes.
            reply.headers.put("ETag", "\"" + sha1(reply.body) + "\"");
            return reply;
        }
        Matcher carousel = CAROUSEL.matcher(path);
        if (carousel.matches()) {
            Map<String, Object> data = BackendState.byMid(state.carousels, "mid", carousel.group(1));
            if (data == null) return Reply.text(404, "Unknown carousel");
            List<Object> slides = new java.util.ArrayList<>();
            // Each slide keeps only its action and points its images back at this server's title
            // cover URLs. The small screen gets the 300-wide catalog-cover and the large screen
            // gets the 600-wide catalog-cover-large, with no foreground images.
            for (Map<String, Object> slide : BackendState.maps(data, "slides")) {
                String base = "https://static.covers.example/thumbnail/title/" + str(slide, "title_mid") + "/front/";
                Map<String, Object> small = new HashMap<>();
                small.put("background_url", base + "catalog-cover.jpeg");
                Map<String, Object> large = new HashMap<>();
                large.put("background_url", base + "catalog-cover-large.jpeg");
                Map<String, Object> images = new HashMap<>();
                images.put("small_screen", small);
                images.put("large_screen", large);
                Map<String, Object> s = new LinkedHashMap<>();
                s.put("action", str(slide, "action"));
                s.put("images", images);
                slides.add(s);
            }
            // The slides, in data order, are wrapped as {"slides": [...]}.
            return Reply.json(200, java.util.Collections.singletonMap("slides", slides));
        }
        return Reply.text(404, "Not found");
    }

    private static String sha1(byte[] bytes) throws Exception {
        StringBuilder b = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, so the 20-byte SHA-1 gives a
        // 40-character string.
        for (byte x : MessageDigest.getInstance("SHA-1").digest(bytes)) b.append(String.format("%02x", x));
        return b.toString();
    }
}
