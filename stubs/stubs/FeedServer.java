/*
 * Stand-in for the app's outside feed server (the host behind string resource baseFeedUrl).
 * Serves the files of a local folder of sample feeds over HTTP on 127.0.0.1: GET <path> returns the file at
 * that path (query string ignored) with Last-Modified, honouring If-Modified-Since with 304.
 * POST answers the app's login and request-password posts (form-urlencoded) from a users file:
 * lines "username:password" and "email:<address>"; reply body "1" (known) or "0". Without a users file
 * a POST is served like a GET.
 * A request that a file can't answer (a search, a post to a feed) goes to the Handler registered for its path, which does
 * the work on the folder's data and what was posted before.
 * Run alone: java stubs.FeedServer <folder> [port] [usersFile]
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedServer {
    private final File folder;
    private final File usersFile;
    private final Map<String, Handler> handlers = new HashMap<>();
    private HttpServer server;

    /** Answers the requests of one path: params are the query's and the url-encoded form's fields, body the raw body.
     *  Returns false to serve the path as a file. */
    public interface Handler {
        boolean handle(HttpExchange ex, Map<String, String> params, byte[] body) throws IOException;
    }

    public FeedServer(File folder, File usersFile) {
        this.folder = folder.getAbsoluteFile();
        this.usersFile = usersFile;
        // the feeds that do more than serve a file register their handlers here
        new SignInServer(this);
        on("/v1/directory.json", new DirectoryHandler(this));
        on("/v1/tipline_report.json", new TipLineHandler(this));
        on("/v1/events.json", new CalendarEventsHandler(this));
        on("/v1/bulletins.json", new BulletinsHandler(this));
        new GroupChatServer(this);
        on("/v1/submodules.json", new SubModuleConfigHandler(this));
        on("/v1/contact", new ContactFormHandler(this));
        new SmartCardSite(this);
        on("/v1/athletics_categories.json", new AthleticsFeedHandler(this));
        on("/v1/athletics_schedule.json", new AthleticsFeedHandler(this));
    }

    /** Registers the handler of a request path, e.g. "/v1/search.json". */
    public FeedServer on(String path, Handler handler) {
        handlers.put(path, handler);
        return this;
    }

    public File folder() {
        return folder;
    }

    public FeedServer(File folder) {
        this(folder, null);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                Handler handler = handlers.get(ex.getRequestURI().getPath());
                byte[] body = handler == null ? null : ex.getRequestBody().readAllBytes();
                if (handler != null && handler.handle(ex, params(ex, body), body)) {
                    System.err.println("FeedServer: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " (handled)");
                } else if ("POST".equalsIgnoreCase(ex.getRequestMethod()) && usersFile != null && handler == null) {
                    post(ex);
                } else {
                    get(ex);
                }
            } catch (Exception e) {
                System.err.println("FeedServer: " + e);
                send(ex, 500, "text/plain", new byte[0]);
            } finally {
                ex.close();
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void get(HttpExchange ex) throws IOException {
        File f = new File(folder, ex.getRequestURI().getPath()).getCanonicalFile();
        System.err.println("FeedServer: " + ex.getRequestMethod() + " " + ex.getRequestURI());
        if (!f.isFile() || !f.getPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long modified = f.lastModified() / 1000;
        ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                .format(ZonedDateTime.ofInstant(Instant.ofEpochSecond(modified), ZoneOffset.UTC)));
        String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null) {
            try {
                if (modified <= ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond()) {
                    ex.sendResponseHeaders(304, -1);
                    return;
                }
            } catch (RuntimeException ignored) {
                // unparsable date: send the file
            }
        }
        String name = f.getName().toLowerCase();
        String ext = name.substring(name.lastIndexOf('.') + 1);
        String type = Map.of("json", "application/json", "xml", "text/xml", "zip", "application/zip", "png", "image/png", "pdf", "application/pdf")
                .getOrDefault(ext, "application/octet-stream");
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    /** The query's fields, then those of a url-encoded body. */
    private static Map<String, String> params(HttpExchange ex, byte[] body) {
        Map<String, String> p = new HashMap<>();
        decode(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (body != null && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
            decode(new String(body, StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void decode(String form, Map<String, String> p) {
        for (String pair : form == null ? new String[0] : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private void post(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        String user = p.getOrDefault("username", p.getOrDefault("uname", p.get("email")));
        String pass = p.getOrDefault("password", p.get("pass"));
        List<String> lines = Files.readAllLines(usersFile.toPath());
        boolean ok;
        if (user != null && pass != null) {
            ok = lines.contains(user + ":" + pass);
        } else {
            ok = p.get("email") != null && lines.contains("email:" + p.get("email"));
        }
        System.err.println("FeedServer: POST " + ex.getRequestURI() + " " + p.keySet() + " -> " + (ok ? 1 : 0));
        send(ex, 200, "text/plain", (ok ? "1" : "0").getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** The folder's JSON file at path (e.g. "v1/directory.json") as an object, null when there is no such file. */
    public JsonObject json(String path) throws IOException {
        File file = new File(folder, path);
        return file.isFile() ? JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject() : null;
    }

    /** Answers 200 with the JSON. */
    public static void sendJson(HttpExchange ex, JsonElement json) throws IOException {
        send(ex, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The text of a JSON object's field, "" when it has none. */
    public static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    public static void main(String[] args) throws IOException {
        FeedServer s = new FeedServer(new File(args[0]), args.length > 2 ? new File(args[2]) : null);
        s.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("FeedServer on " + s.url() + " serving " + s.folder);
    }
}
