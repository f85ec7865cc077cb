/*
 * Stand-in: replaces the marketplace API server (plus the analytics collector and the RATAS
 * targeting service) for runs and tests. One loopback HTTP server: the API under /v1/, the
 * collector at /sac, the targeting answer at /ratas and pictures at /images/.
 * Run alone from the project root:
 *   javac -d /tmp/stubserver-classes -cp gson-2.8.5.jar stubs/server/stubserver/*.java
 *   java -cp /tmp/stubserver-classes:gson-2.8.5.jar stubserver.MarketplaceServer 8080
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The replacement server, bound to 127.0.0.1. Data comes from seed.json (System property
 * {@code stubserver.seed}, default {@code stubs/server/seed.json}) and lives in memory.
 * <ul>
 * <li>{@code /v1/...}: the marketplace API, the app's BASE_URL being {@code http://127.0.0.1:PORT/v1/}.</li>
 * <li>{@code POST /sac}: analytics collector, keeps and logs JSON bodies; {@code GET /sac} lists them.</li>
 * <li>{@code GET /ratas/...}: targeting answer {@code {"adkv":{"kvcat":"100,200"}}}, the main
 * categories that have items on sale; {@code GET /ratas/requests} lists the requests seen (path,
 * query, Cookie, User-Agent).</li>
 * <li>{@code GET /images/{id}/{thumbnail|medium|original}}: pictures.</li>
 * </ul>
 */
public final class MarketplaceServer {

    private static final String LOG_TAG = "MarketplaceServer";
    private static final String PROPERTY_BASE_URL = "huutonet.base.url";

    private final HttpServer server;
    private final ExecutorService executor;
    private final Store store;
    private final List<JsonElement> collected = new ArrayList<JsonElement>();
    private final List<Object> ratasRequests = new ArrayList<Object>();

    private MarketplaceServer(int port) throws IOException {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        store = Store.load();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, LOG_TAG);
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        server.createContext(Api.PREFIX, new Api(store, "http://127.0.0.1:" + getPort()));
        server.createContext("/sac", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleCollector(exchange);
            }
        });
        server.createContext("/ratas", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleRatas(exchange);
            }
        });
        server.createContext("/images/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleImage(exchange);
            }
        });
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Http.sendError(exchange, new Http.ApiError(404, "Not found."));
                exchange.close();
            }
        });
    }

    /**
     * Starts a server on 127.0.0.1:port (0 picks a free port). Its threads are daemons, so they do
     * not keep a test JVM alive.
     */
    public static MarketplaceServer start(int port) {
        try {
            final MarketplaceServer instance = new MarketplaceServer(port);
            // The dispatcher thread inherits daemon status from the thread that starts the server.
            Thread starter = new Thread(new Runnable() {
                @Override
                public void run() {
                    instance.server.start();
                }
            }, LOG_TAG + "-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            System.out.println(LOG_TAG + ": listening on http://127.0.0.1:" + instance.getPort() + "/");
            return instance;
        } catch (IOException e) {
            throw new IllegalStateException("stub server failed to start: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while starting the stub server", e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Starts one server per JVM and points the app's settings at it through System properties
     * (huutonet.base.url, sac.url, ratas.url). System properties are the guard because
     * Robolectric loads this class in several class loaders. Returns the API base URL.
     */
    public static String startOnceForJvm() {
        synchronized (System.getProperties()) {
            String existing = System.getProperty(PROPERTY_BASE_URL);
            if (existing != null && !existing.isEmpty()) {
                return existing;
            }
            MarketplaceServer instance = start(0);
            String origin = "http://127.0.0.1:" + instance.getPort();
            System.setProperty("sac.url", origin + "/sac");
            System.setProperty("ratas.url", origin + "/ratas");
            System.setProperty(PROPERTY_BASE_URL, origin + Api.PREFIX);
            return origin + Api.PREFIX;
        }
    }

    /** Runs the server alone: port from args[0] (default 8080); prints the base URL. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        final MarketplaceServer instance = start(port);
        System.out.println("http://127.0.0.1:" + instance.getPort() + Api.PREFIX);
        final CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                instance.stop();
                stopped.countDown();
            }
        }));
        stopped.await();
    }

    private void handleCollector(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod().toUpperCase();
            if ("POST".equals(method)) {
                String body = new String(Http.readBody(exchange), StandardCharsets.UTF_8);
                JsonElement element;
                try {
                    element = new JsonParser().parse(body);
                } catch (RuntimeException e) {
                    element = new JsonPrimitive(body);
                }
                synchronized (collected) {
                    collected.add(element);
                }
                System.out.println(LOG_TAG + ": sac " + (body.length() > 300 ? body.substring(0, 300) + "…" : body));
                Http.sendJson(exchange, 200, Http.obj("status", "ok"));
            } else if ("GET".equals(method)) {
                synchronized (collected) {
                    Http.sendJson(exchange, 200, collected);
                }
            } else {
                Http.sendError(exchange, new Http.ApiError(405, "Method not allowed."));
            }
        } finally {
            exchange.close();
        }
    }

    private void handleRatas(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.replaceAll("/+$", "").equals("/ratas/requests")) {
                synchronized (ratasRequests) {
                    Http.sendJson(exchange, 200, ratasRequests);
                }
                return;
            }
            synchronized (ratasRequests) {
                ratasRequests.add(Http.obj("path", path, "query", exchange.getRequestURI().getRawQuery(),
                        "cookie", exchange.getRequestHeaders().getFirst("Cookie"),
                        "userAgent", exchange.getRequestHeaders().getFirst("User-Agent")));
            }
            Http.sendJson(exchange, 200, Http.obj("adkv", targeting()));
        } finally {
            exchange.close();
        }
    }

    /**
     * The targeting key-values from the store: kvcat, the ids of the main categories that have
     * items on sale, ascending and comma-joined; no key-values when nothing is on sale.
     */
    private Map<String, Object> targeting() {
        TreeSet<Integer> mainCategories = new TreeSet<Integer>();
        synchronized (store) {
            for (Store.Item item : store.items.values()) {
                Store.Category category = store.categoryById.get(item.categoryId);
                while (category != null && category.parent != null) {
                    category = category.parent;
                }
                if (category != null && store.isOnSale(item)) {
                    mainCategories.add(category.id);
                }
            }
        }
        StringBuilder ids = new StringBuilder();
        for (Integer id : mainCategories) {
            ids.append(ids.length() > 0 ? "," : "").append(id);
        }
        return mainCategories.isEmpty() ? Http.obj() : Http.obj("kvcat", ids.toString());
    }

    private void handleImage(HttpExchange exchange) throws IOException {
        try {
            String[] parts = exchange.getRequestURI().getPath().replaceAll("/+$", "").split("/");
            Store.Image image = null;
            int variant = -1;
            if (parts.length == 4) {
                synchronized (store) {
                    image = store.images.get(Http.toInt(parts[2], -1));
                }
                variant = Store.variantIndex(parts[3]);
            }
            if (image == null || variant < 0) {
                Http.sendError(exchange, new Http.ApiError(404, "Image not found."));
                return;
            }
            byte[] bytes = image.variants[variant];
            String type = bytes.length > 0 && (bytes[0] & 0xff) == 0x89 ? "image/png" : "image/jpeg";
            Http.send(exchange, 200, type, bytes);
        } finally {
            exchange.close();
        }
    }
}
