package top.anime6.app.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers that the app names and that can't be had here: the three domain-list
 * sources, the DNS-over-HTTPS resolver and the site's domains. One HTTPS server on 127.0.0.1:443,
 * reached through the JVM's hosts file ({@code -Djdk.net.hosts.file}) and trusted through
 * {@code -Djavax.net.ssl.trustStore}; its key is in {@code -Dstub.keystore}, made by the build.
 * It answers only from what a test or a run gives it: files, TXT records and which domains are up.
 */
public final class StubServer {

    private static StubServer instance;

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    private final Map<String, String> txt = new ConcurrentHashMap<>();
    private final Set<String> up = ConcurrentHashMap.newKeySet();

    /** Starts the stand-in once for this JVM and returns it emptied of what it was given. */
    public static synchronized StubServer start() throws Exception {
        if (instance == null) instance = new StubServer();
        instance.reset();
        return instance;
    }

    private StubServer() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public void reset() {
        files.clear();
        statuses.clear();
        txt.clear();
        up.clear();
    }

    /** Serves {@code body} at an https URL with status 200. */
    public void file(String url, byte[] body) {
        files.put(key(URI.create(url)), body);
    }

    /** Answers an https URL with a status and no body. */
    public void status(String url, int code) {
        statuses.put(key(URI.create(url)), code);
    }

    /** The TXT record that the DNS-over-HTTPS resolver gives for {@code name}. */
    public void txt(String name, String record) {
        txt.put(name, record);
    }

    /**
     * These hosts are up: they answer /robots.txt, and 404 for what they were not given. A host that
     * is neither up nor given a file or status is down.
     */
    public void up(String... domains) {
        up.addAll(Set.of(domains));
    }

    private static String key(URI uri) {
        return uri.getHost() + uri.getRawPath();
    }

    private void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        URI uri = ex.getRequestURI();
        String key = host + uri.getRawPath();
        if (files.containsKey(key)) {
            send(ex, 200, "application/octet-stream", files.get(key));
        } else if (statuses.containsKey(key)) {
            send(ex, statuses.get(key), null, null);
        } else if (host.equals("cloudflare-dns.com") && uri.getPath().equals("/dns-query")) {
            send(ex, 200, "application/dns-json", dnsJson(query(uri.getRawQuery())));
        } else if (up.contains(host)) {
            boolean robots = uri.getPath().equals("/robots.txt");
            send(ex, robots ? 200 : 404, "text/plain", robots ? "User-agent: *\n".getBytes(StandardCharsets.UTF_8) : null);
        } else {
            // A real host that is down fails at connect; here TCP and TLS still succeed and only
            // then the exchange closes, so the client sees the stream end with no response
            // instead.
            ex.close(); // a host that is down drops the connection without an answer
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** DNS JSON as resolvers give it: the asked name's TXT record, quoted, as type 16. */
    private byte[] dnsJson(Map<String, String> q) {
        String name = q.getOrDefault("name", "");
        String record = txt.get(name);
        boolean txtType = "TXT".equalsIgnoreCase(q.get("type")) || "16".equals(q.get("type"));
        // Every answer carries a fixed TTL of 300, unlike a real resolver, whose TTLs count down
        // from cache.
        String answer = record == null || !txtType ? ""
                : ",\"Answer\":[{\"name\":\"" + name + "\",\"type\":16,\"TTL\":300,\"data\":\"\\\"" + record + "\\\"\"}]";
        return ("{\"Status\":" + (record == null ? 3 : 0) + answer + "}").getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head || body == null ? -1 : body.length);
        if (!head && body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
