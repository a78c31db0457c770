// Stand-in for the anime sites and the maker's backend: one web server on this machine that serves each host's pages from files.
package com.calbeno.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTP on 127.0.0.1:80 and HTTPS on 127.0.0.1:443. A request for HOST/PATH?QUERY is answered from the
 * first data dir holding HOST/PATH?QUERY#BODY, HOST/PATH?QUERY, HOST/PATH or HOST/PATH/index.html
 * (raw path, query and body as sent). A PUT keeps its body in memory; a GET of the same address returns it.
 */
public final class SiteServer {

    private static final List<File> DIRS = new CopyOnWriteArrayList<>();
    private static final Map<String, byte[]> STORE = new ConcurrentHashMap<>();
    private static boolean started;

    private SiteServer() {
    }

    /** Adds the data dirs and, on the first call, starts both servers on daemon threads. */
    public static synchronized void start(File... dataDirs) {
        for (File dir : dataDirs) {
            if (!DIRS.contains(dir.getAbsoluteFile())) DIRS.add(dir.getAbsoluteFile());
        }
        if (started) return;
        try {
            listen();
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
        started = true;
    }

    private static void listen() throws Exception {
        Executor executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        });
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", SiteServer::handle);
            server.setExecutor(executor);
        }
        // The servers' dispatcher threads take the daemon flag of the thread that starts them.
        Thread starter = new Thread(() -> {
            http.start();
            https.start();
        });
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    /** The body kept by a PUT to host + pathAndQuery, or null. */
    public static String stored(String host, String pathAndQuery) {
        byte[] body = STORE.get(host.toLowerCase(Locale.ROOT) + pathAndQuery);
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/keystore.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "localhost" : host.replaceFirst(":\\d*$", "").toLowerCase(Locale.ROOT);
        URI uri = exchange.getRequestURI();
        String path = uri.getRawPath();
        String key = uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String method = exchange.getRequestMethod();

        String name = key;
        byte[] out = "GET".equals(method) ? STORE.get(host + key) : null;
        if ("PUT".equals(method)) STORE.put(host + key, body);
        if (out == null) {
            File file = find(host, path, key, new String(body, StandardCharsets.UTF_8));
            if (file != null) {
                name = file.getName();
                out = Files.readAllBytes(file.toPath());
            } else if ("PUT".equals(method)) {
                out = body;
            }
        }
        if (out == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static File find(String host, String path, String key, String body) {
        String[] names = {body.isEmpty() ? null : key + "#" + body, key, path, path + "/index.html"};
        for (File dir : DIRS) {
            for (String name : names) {
                File file = name == null ? null : new File(new File(dir, host), name);
                if (file != null && file.isFile()) return file;
            }
        }
        return null;
    }

    private static String contentType(String name) {
        name = name.replaceFirst("[?#].*", "");
        if (name.endsWith(".html") || name.endsWith(".htm")) return "text/html; charset=utf-8";
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        return "text/plain; charset=utf-8";
    }
}
