/*
 * Stands in for the portal's backend: the portal server stand-in, one program on the JDK's HTTP
 * server. POST /api answers the app's signed requests (ApiHandler), GET /res/<path> serves the
 * files that the app downloads and streams (FileService), PUT /stat/<file> stores a statistics
 * upload. It listens on 127.0.0.1 at port 18080 unless an argument or -Dportal.port says another,
 * and reads data/ (the second argument or -Dportal.data). Tests start it in-process with
 * start(port, dataDir) and reach its state through the static methods below.
 */
package com.bravano.portalserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PortalServer {

    public static final int DEFAULT_PORT = 18080;

    private static HttpServer server;
    private static ExecutorService executor;
    private static PortalData data;
    private static ApiHandler api;
    private static FileService files;
    private static File statDir;
    private static int port;

    private PortalServer() {
    }

    public static void main(String[] args) throws IOException {
        int p = Integer.parseInt(args.length > 0 && !args[0].isEmpty() ? args[0]
                : System.getProperty("portal.port", String.valueOf(DEFAULT_PORT)));
        String dir = args.length > 1 ? args[1] : System.getProperty("portal.data", defaultDataDir());
        start(p, new File(dir));
        ApiHandler.log("listening on http://127.0.0.1:" + port + " with data from " + new File(dir).getAbsolutePath()
                + " (Ctrl-C stops it)");
    }

    private static String defaultDataDir() {
        File inRepo = new File("stubs/portal-server/data");
        return inRepo.isDirectory() ? inRepo.getPath() : "data";
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port) with the data in dataDir. */
    public static synchronized void start(int listenPort, File dataDir) throws IOException {
        if (server != null) {
            stop();
        }
        data = new PortalData(dataDir);
        api = new ApiHandler(data);
        files = new FileService(data);
        FileService.clearUploads();
        ApiHandler.LOG.clear();
        statDir = new File(System.getProperty("portal.statDir",
                new File(System.getProperty("java.io.tmpdir"), "portal-server-stat").getPath()));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", listenPort), 0);
        server.createContext("/", PortalServer::route);
        executor = Executors.newFixedThreadPool(8);
        server.setExecutor(executor);
        server.start();
        port = server.getAddress().getPort();
    }

    /** Stops the server; its state is dropped. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public static int port() {
        return port;
    }

    static FileService files() {
        return files;
    }

    // ------------------------------------------------------------------ hooks for tests

    /** The last verification code sent to the account (also written to the log), or null. */
    public static String verificationCode(String account) {
        synchronized (data) {
            Map<String, Object> sent = data.sentCodes.get(account);
            return sent == null ? null : Json.str(sent, "code");
        }
    }

    /** The order number of the latest order, or null. */
    public static String lastOrderNo() {
        synchronized (data) {
            String last = null;
            for (String orderNo : data.orders.keySet()) {
                last = orderNo;
            }
            return last;
        }
    }

    /** Marks an order paid: its pay result answers paid and the user's record shows it. */
    public static boolean markOrderPaid(String orderNo) {
        return api.markPaid(orderNo);
    }

    /**
     * Logs the account in on another device, as a second phone would after its 1216 and 72920: the
     * device that held the session gets 1215 on its next request. False for an unknown account.
     */
    public static boolean loginElsewhere(String account) {
        synchronized (data) {
            Map<String, Object> user = data.userByAccount(account);
            if (user == null) {
                return false;
            }
            user.put("device", "elsewhere-" + System.nanoTime());
            user.put("user_login_token", java.util.UUID.randomUUID().toString().replace("-", ""));
            user.remove("pending_token");
            ApiHandler.log("user " + user.get("user_id") + " logged in on another device (test call)");
            return true;
        }
    }

    /** Sets a book's update_time to now, so that the update list (72934) reports it. */
    public static void touchBook(int bookId) {
        synchronized (data) {
            Map<String, Object> book = data.book(bookId);
            if (book != null) {
                book.put("update_time", ApiHandler.now());
            }
        }
    }

    /**
     * Puts a book into a series, as the portal's editors would: the series' books (72903, 72906,
     * 72911) hold it from now on. False for an unknown series or book.
     */
    public static boolean addSeriesBook(int seriesId, int bookId) {
        synchronized (data) {
            Map<String, Object> series = data.seriesById(seriesId);
            if (series == null || data.book(bookId) == null) {
                return false;
            }
            Json.arr(series, "book_ids").add(bookId);
            return true;
        }
    }

    /**
     * Sets the app's type and page show type, as the device registration (72901) and the app info
     * (72925) answer them from now on (the data's are 3 and 0).
     */
    public static void setAppType(int appType, int pageShowType) {
        synchronized (data) {
            data.app().put("appType", appType);
            data.app().put("pageShowType", pageShowType);
            Map<String, Object> info = Json.obj(data.config, "app_info");
            info.put("app_type_id", appType);
            info.put("page_show_type", pageShowType);
        }
    }

    /** What the server logged since it started: each request it answered, in order. */
    public static List<String> log() {
        synchronized (ApiHandler.LOG) {
            return new ArrayList<>(ApiHandler.LOG);
        }
    }

    /** The statistics files uploaded so far, by name. */
    public static Map<String, byte[]> statFiles() {
        synchronized (data) {
            return new LinkedHashMap<>(data.statFiles);
        }
    }

    // ------------------------------------------------------------------ HTTP

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = "127.0.0.1:" + port;
        }
        return "http://" + host;
    }

    private static void route(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api")) {
                api(exchange);
            } else if (path.startsWith("/res/")) {
                files.serve(exchange, path.substring("/res/".length()));
            } else if (path.startsWith("/stat/")) {
                stat(exchange, path.substring("/stat/".length()));
            } else {
                send(exchange, 404, "text/plain", ApiHandler.utf8("not found"));
            }
        } catch (Throwable t) {
            ApiHandler.log("error on " + exchange.getRequestURI() + ": " + t);
            t.printStackTrace(System.out);
            try {
                send(exchange, 500, "text/plain", ApiHandler.utf8("server error: " + t));
            } catch (IOException | RuntimeException ignored) {
                exchange.close();
            }
        }
    }

    private static void api(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            send(exchange, 405, "text/plain", ApiHandler.utf8("method not allowed"));
            return;
        }
        byte[] body = FormData.readAll(exchange.getRequestBody());
        FormData form = FormData.parse(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        ApiHandler.Reply reply = api.handle(form, baseUrl(exchange));
        for (String header : new String[]{"X-UID", "X-TS", "X-APPID", "X-NO"}) {
            exchange.getResponseHeaders().set(header, form.get(header));
        }
        send(exchange, 200, reply.encrypted ? "text/plain; charset=utf-8" : "application/json; charset=utf-8",
                ApiHandler.utf8(reply.body));
    }

    private static void stat(HttpExchange exchange, String name) throws IOException {
        if (!exchange.getRequestMethod().equals("PUT")) {
            send(exchange, 405, "text/plain", ApiHandler.utf8("method not allowed"));
            return;
        }
        String fileName = new File(name).getName();
        if (fileName.isEmpty()) {
            send(exchange, 400, "text/plain", ApiHandler.utf8("no file name"));
            return;
        }
        byte[] body = FormData.readAll(exchange.getRequestBody());
        synchronized (data) {
            data.statFiles.put(fileName, body);
        }
        if (statDir.isDirectory() || statDir.mkdirs()) {
            Files.write(new File(statDir, fileName).toPath(), body);
        }
        ApiHandler.log("statistics file " + fileName + " stored (" + body.length + " bytes) in " + statDir);
        send(exchange, 201, "text/plain", ApiHandler.utf8("stored"));
    }
}
