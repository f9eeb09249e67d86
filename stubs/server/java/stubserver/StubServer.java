/*
 * Stand-in server (stubs/) for the app's web API (/v2/...) and its static content (/content/...),
 * listening on 127.0.0.1 only. start() binds it (one port per JVM, reused on a restart) and sets the
 * system property ebird.api.base to http://127.0.0.1:<port>, which makes the app send its requests
 * here; stop() ends it and clears the property. main() runs it alone:
 *   java -cp <classes> stubserver.StubServer [port]
 * Sign-in is HTTP Basic, checked against stubs/server/data/accounts.json.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a local HTTP server whose one root handler turns each exchange into a Req, then dispatches
 * it. The Req holds the method (an X-HTTP-Method-Override header replaces it), the decoded path
 * segments, the query map, the body bytes and, when an Authorization header is sent, the matching
 * account; a header that does not match fails the request with 401 before routing. Paths starting
 * with v2 lose that segment and are offered to RefApi, ChecklistApi and ProductApi in that order
 * until one returns a Res. Other paths go to static files, uploads, pack zips, generated images or
 * checklist pages. An HttpError becomes its status with a JSON errors body, and any other runtime
 * exception is printed and answered with 500. The server, executor, last port and shared Store are
 * static; start, stop and baseUrl hold the class lock, while removeChecklist locks the Store
 * itself. If binding a chosen non-zero port fails, start falls back to a free port.
 */
public final class StubServer {
    /** The system property that points the app at this server. */
    public static final String PROPERTY = "ebird.api.base";

    private static HttpServer server;
    private static ExecutorService executor;
    private static int lastPort;
    static Store store;

    private StubServer() {
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stub server listening on http://127.0.0.1:" + port);
        System.out.println(port);
    }

    /** Starts the server on the port of a previous start in this JVM, or on a free port. */
    public static synchronized int start() throws IOException {
        return start(lastPort);
    }

    /** Starts the server on the given port (0: a free one); returns the port. Running already: its port. */
    public static synchronized int start(int port) throws IOException {
        if (server != null) return server.getAddress().getPort();
        store = new Store(findRoot());
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        try {
            server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        } catch (IOException busy) {
            if (port == 0) throw busy;
            server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        }
        executor = Executors.newFixedThreadPool(4, task -> {
            Thread t = new Thread(task, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", StubServer::handle);
        server.start();
        lastPort = server.getAddress().getPort();
        System.setProperty(PROPERTY, baseUrl());
        return lastPort;
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        System.clearProperty(PROPERTY);
    }

    /** Takes a checklist off the server, as its owner deleting it on the web site would; returns it (null: none). */
    public static Map<String, Object> removeChecklist(String subId) {
        synchronized (store) {
            return store.checklists.remove(subId);
        }
    }

    /** Puts back a checklist that removeChecklist took off. */
    public static void restoreChecklist(Map<String, Object> checklist) {
        store.saveChecklist(checklist);
    }

    public static synchronized String baseUrl() {
        return "http://127.0.0.1:" + lastPort;
    }

    /** The project root: the system property stubserver.root, or the first parent of the working directory holding stubs/server/data. */
    private static Path findRoot() throws IOException {
        String given = System.getProperty("stubserver.root");
        if (given != null) return Paths.get(given);
        for (Path p = Paths.get("").toAbsolutePath(); p != null; p = p.getParent()) {
            if (Files.isDirectory(p.resolve("stubs/server/data"))) return p;
        }
        throw new IOException("stubs/server/data not found above " + Paths.get("").toAbsolutePath());
    }

    // ---- requests and responses

    /** An HTTP error with a JSON body. */
    static final class HttpError extends RuntimeException {
        final int status;
        final Object body;

        HttpError(int status, Object body) {
            super(String.valueOf(body));
            this.status = status;
            this.body = body;
        }

        HttpError(int status, String code, String title) {
            this(status, Json.map("errors", List.of(Json.map("status", String.valueOf(status), "code", code, "title", title))));
        }
    }

    static final class Res {
        final int status;
        final String type;
        final byte[] body;

        Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Res json(Object o) {
            return new Res(200, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
        }

        static Res text(int status, String type, String text) {
            return new Res(status, type, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    static final class Req {
        String method;
        String path;
        List<String> seg = new ArrayList<>();
        Map<String, String> q = new LinkedHashMap<>();
        byte[] body;
        String contentType;
        Map<String, Object> user;

        String q(String k) {
            String v = q.get(k);
            return v == null || v.isEmpty() ? null : v;
        }

        double qd(String k, double def) {
            try {
                return q(k) == null ? def : Double.parseDouble(q(k));
            } catch (NumberFormatException e) {
                throw new HttpError(400, "invalid_parameter", "Bad number for " + k + ": " + q(k));
            }
        }

        int qi(String k, int def) {
            return (int) qd(k, def);
        }

        String seg(int i) {
            return i < seg.size() ? seg.get(i) : null;
        }

        boolean is(String method, String... parts) {
            if (!this.method.equals(method) || seg.size() != parts.length) return false;
            for (int i = 0; i < parts.length; i++) if (!parts[i].equals("*") && !parts[i].equals(seg.get(i))) return false;
            return true;
        }

        Map<String, Object> user() {
            if (user == null) throw new HttpError(401, "unauthorized", "Sign-in required");
            return user;
        }

        String userName() {
            return (String) user().get("username");
        }

        Map<String, Object> jsonBody() {
            try {
                return Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
            } catch (RuntimeException e) {
                throw new HttpError(400, "invalid_json", "The request body is not a JSON object");
            }
        }
    }

    private static final Pattern STATIC = Pattern.compile("^/content/current/(prod|test)/[^/]+/lib/(.+)$");

    private static void handle(HttpExchange ex) throws IOException {
        Res res;
        try {
            res = dispatch(read(ex));
        } catch (HttpError e) {
            res = Res.json(e.body);
            res = new Res(e.status, res.type, res.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            res = Res.json(Json.map("errors", List.of(Json.map("status", "500", "title", String.valueOf(e)))));
            res = new Res(500, res.type, res.body);
        }
        boolean empty = res.status == 204 || res.body.length == 0;
        if (res.type != null) ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.status, empty ? -1 : res.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!empty && !ex.getRequestMethod().equals("HEAD")) out.write(res.body);
        }
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase();
        String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) r.method = override.toUpperCase();
        r.path = ex.getRequestURI().getRawPath();
        for (String s : r.path.split("/")) if (!s.isEmpty()) r.seg.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String kv : query.split("&")) {
                int eq = kv.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
                r.q.put(k, eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            r.body = b.toByteArray();
        }
        r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null) r.user = signIn(auth);
        return r;
    }

    /** Checks an "Authorization: Basic base64(user:password)" header against the accounts; 401 when wrong. */
    private static Map<String, Object> signIn(String header) {
        String user = null, password = null;
        if (header.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = pair.indexOf(':');
                if (colon > 0) {
                    user = pair.substring(0, colon);
                    password = pair.substring(colon + 1);
                }
            } catch (IllegalArgumentException notBase64) {
                // falls through to 401
            }
        }
        Map<String, Object> account = store.account(user);
        if (account == null || !account.get("password").equals(password)) {
            throw new HttpError(401, "invalid_credentials", "Wrong username or password");
        }
        return account;
    }

    private static Res dispatch(Req r) throws IOException {
        if (!r.seg.isEmpty() && r.seg.get(0).equals("v2")) {
            r.seg.remove(0);
            Res res = RefApi.route(r);
            if (res == null) res = ChecklistApi.route(r);
            if (res == null) res = ProductApi.route(r);
            if (res == null) throw new HttpError(404, "not_found", "No such endpoint: " + r.method + " " + r.path);
            return res;
        }
        Matcher m = STATIC.matcher(r.path);
        if (m.matches() && r.method.equals("GET")) return staticFile(m.group(2));
        if (r.is("POST", "media-upload", "*")) return ChecklistApi.upload(r);
        if (r.is("GET", "packs", "*")) return ProductApi.packZip(r);
        if (r.is("GET", "img", "*")) return image(r.seg(1));
        if (r.is("GET", "checklist", "*")) return ChecklistApi.page(r.seg(1));
        throw new HttpError(404, "not_found", "No such path: " + r.path);
    }

    /** The static content: the manifest, boundaries and boundary list from the data dir; centroids and survey metadata are the app's raw files. */
    private static Res staticFile(String rest) throws IOException {
        Path file;
        if (rest.equals("mobile/centroids/country_centroids.json")) {
            file = store.raw.resolve("country_centroid_filters_2024.json");
        } else if (rest.equals("mobile/sub_metadata.json")) {
            file = store.raw.resolve("survey_metadata.json");
        } else {
            file = store.data.resolve("static").resolve(rest).normalize();
            if (!file.startsWith(store.data.resolve("static"))) file = null;
        }
        if (file == null || !Files.isRegularFile(file)) throw new HttpError(404, "not_found", "No such file: " + rest);
        return new Res(200, rest.endsWith(".json") || rest.endsWith(".geojson") ? "application/json; charset=utf-8" : "application/octet-stream",
                Files.readAllBytes(file));
    }

    /** A project picture: a plain JPEG in a colour taken from the project id. */
    private static Res image(String name) throws IOException {
        Matcher m = Pattern.compile("project-(\\d+)\\.jpg").matcher(name);
        if (!m.matches()) throw new HttpError(404, "not_found", "No such image: " + name);
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        int rgb = (int) (Long.parseLong(m.group(1)) * 2654435761L) & 0xFFFFFF;
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, (x / 16 + y / 16) % 2 == 0 ? rgb : 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "jpg", out);
        return new Res(200, "image/jpeg", out.toByteArray());
    }
}
