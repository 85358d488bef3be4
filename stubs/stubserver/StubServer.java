// Stands in for the app's web servers (news and changelog pages, status check, log and picture
// uploads, purchase verification, remote solver) on this machine, over http (80) and https (443).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One server for every host name the app calls; the JVM's -Djdk.net.hosts.file points them at
 * 127.0.0.1. The https key is server.p12 beside the trust store named by -Djavax.net.ssl.trustStore
 * (both made by build/stub-certs.sh), the pages are in www/ beside the hosts file.
 * Robolectric loads its own copy of this class: that copy starts and reads the one in the system
 * class loader, so the server and its kept data exist once per JVM.
 */
public final class StubServer {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Pattern PAGE = Pattern.compile(
            "raw\\.githubusercontent\\.com/example-owner/example-app/master/web/news/news[\\w-]*\\.html"
            + "|changelog\\.example/web/changelog/changelog[\\w-]*\\.html");

    static final Map<String, Map.Entry<Integer, String>> ANSWERS = shared("ANSWERS", new ConcurrentHashMap<>());
    static final List<String> LOGS = shared("LOGS", new CopyOnWriteArrayList<>());
    static final Map<String, List<byte[]>> UPLOADS = shared("UPLOADS", new ConcurrentHashMap<>());
    private static boolean started;

    private StubServer() {
    }

    public static void main(String[] args) throws Exception {
        start();
        new CountDownLatch(1).await();
    }

    /** Starts both servers once per JVM; its threads are daemons, so they end with the JVM. */
    public static synchronized void start() throws Exception {
        if (home() != StubServer.class) {
            home().getMethod("start").invoke(null);
            return;
        }
        if (started) {
            return;
        }
        Path trustStore = Paths.get(System.getProperty("javax.net.ssl.trustStore"));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(trustStore.resolveSibling("server.p12").toFile())) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Sets up the JDK's TLS tables now: once Robolectric has put Conscrypt first among the
        // security providers they can no longer be set up (Conscrypt lacks some EC curves). Started
        // after that, the context above is Conscrypt's own.
        ssl.createSSLEngine();

        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", StubServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
        }
        // The dispatcher threads take their daemon flag from the thread that starts them.
        Thread starter = new Thread(() -> {
            http.start();
            https.start();
        });
        starter.setDaemon(true);
        starter.start();
        starter.join();
        started = true;
    }

    /** Test-only: host + path (e.g. "status.example/chk") answers code and body until reset(). */
    public static void answer(String where, int code, String body) {
        ANSWERS.put(where, Map.entry(code, body));
    }

    public static void reset() {
        ANSWERS.clear();
    }

    /** The `log` fields posted to logs.example, oldest first. */
    public static List<String> logs() {
        return LOGS;
    }

    /** The files uploaded to the host (orb-upload.example, bitmap-upload.example), oldest first. */
    public static List<byte[]> uploads(String host) {
        return UPLOADS.getOrDefault(host, Collections.emptyList());
    }

    private static Class<?> home() {
        try {
            return Class.forName(StubServer.class.getName(), true, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            return StubServer.class;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T shared(String field, T fresh) {
        if (home() == StubServer.class) {
            return fresh;
        }
        try {
            java.lang.reflect.Field f = home().getDeclaredField(field);
            f.setAccessible(true);
            return (T) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String where = host + ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Map.Entry<Integer, String> fixed = ANSWERS.get(where);
            if (fixed != null) {
                reply(ex, fixed.getKey(), fixed.getValue());
                return;
            }
            switch (where) {
                case "status.example/chk":
                    reply(ex, 200, "OK");
                    break;
                case "logs.example/padhelper/upload_log":
                    LOGS.add(formField(new String(body, StandardCharsets.UTF_8), "log"));
                    reply(ex, 200, "OK");
                    break;
                case "orb-upload.example/upload/orb_bitmap":
                case "bitmap-upload.example/padhelper/bitmap":
                    byte[] file = bitmapPart(ex.getRequestHeaders().getFirst("Content-Type"), body);
                    if (file == null) {
                        reply(ex, 400, "no bitmap part");
                    } else {
                        UPLOADS.computeIfAbsent(host, h -> new CopyOnWriteArrayList<>()).add(file);
                        reply(ex, 200, "OK");
                    }
                    break;
                case "api.billing.example/sku/verify":
                    // A licence server that accepts no purchase: code 1 is the app's "rejected".
                    reply(ex, 200, "{\"error\":true,\"code\":1,\"message\":\"Purchase not recognised\"}");
                    break;
                case "solver.example/engine/solve":
                    solve(ex);
                    break;
                default:
                    Path page = Paths.get(System.getProperty("jdk.net.hosts.file"))
                            .resolveSibling("www").resolve(where.substring(where.lastIndexOf('/') + 1));
                    if (PAGE.matcher(where).matches() && Files.isRegularFile(page)) {
                        reply(ex, 200, new String(Files.readAllBytes(page), StandardCharsets.UTF_8));
                    } else {
                        reply(ex, 404, "Not Found");
                    }
            }
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static String formField(String form, String name) {
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) {
                return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** The bytes of the multipart part named "bitmap", or null. */
    private static byte[] bitmapPart(String contentType, byte[] body) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = "\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int name = text.indexOf("name=\"bitmap\"");
        int start = name < 0 ? -1 : text.indexOf("\r\n\r\n", name);
        int end = start < 0 ? -1 : text.indexOf(boundary, start + 4);
        return end < 0 ? null : Arrays.copyOfRange(body, start + 4, end);
    }

    // The remote solver: a beam search over the posted board (b), path length pl, optional start
    // grid sp ("B" marks a start cell). Answers "p:step/steps" lines, then "r:" with the best
    // routes in Solution.parse's format, joined by '#'.

    private static final String LETTERS = "RBGLDHJPMO";
    private static final int[] DR = {0, 1, 1, 1, 0, -1, -1, -1};
    private static final int[] DC = {1, 1, 0, -1, -1, -1, 0, 1};
    private static final int BEAM = 200;

    private static final class Route {
        int[][] grid;
        int r, c, r0, c0;
        String path = "";
        double weight;
        String matches = "";
    }

    private static void solve(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        if (!q.getOrDefault("pid", "").isEmpty()) {
            // A paid request carries a purchase, and no purchase is ever accepted here.
            reply(ex, 403, "t:purchase not accepted");
            return;
        }
        int[][] board = parseBoard(q.getOrDefault("b", ""));
        int steps;
        try {
            steps = Math.max(1, Math.min(40, Integer.parseInt(q.getOrDefault("pl", ""))));
        } catch (NumberFormatException e) {
            steps = 16;
        }
        if (board == null) {
            reply(ex, 400, "t:bad board");
            return;
        }
        int rows = board.length, cols = board[0].length;
        String sp = q.getOrDefault("sp", "");
        List<Route> beam = new ArrayList<>();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                if (board[r][c] != -3 && (sp.length() != rows * cols || sp.charAt(r * cols + c) == 'B')) {
                    Route start = new Route();
                    start.grid = board;
                    start.r = start.r0 = r;
                    start.c = start.c0 = c;
                    beam.add(start);
                }
            }
        }
        Comparator<Route> best = Comparator.<Route>comparingDouble(x -> -x.weight).thenComparingInt(x -> x.path.length());
        List<Route> found = new ArrayList<>();
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, 0);
        Writer out = new OutputStreamWriter(ex.getResponseBody(), StandardCharsets.UTF_8);
        for (int step = 1; step <= steps; step++) {
            List<Route> next = new ArrayList<>();
            for (Route from : beam) {
                for (int dir = 0; dir < 8; dir += 2) {
                    int r = from.r + DR[dir], c = from.c + DC[dir];
                    boolean back = !from.path.isEmpty() && from.path.charAt(from.path.length() - 1) - '0' == (dir + 4) % 8;
                    if (back || r < 0 || c < 0 || r >= rows || c >= cols || from.grid[r][c] == -3) {
                        continue;
                    }
                    next.add(move(from, dir, r, c));
                }
            }
            next.sort(best);
            beam = next.subList(0, Math.min(BEAM, next.size()));
            found.addAll(beam);
            out.write("p:" + step + "/" + steps + "\n");
            out.flush();
        }
        found.sort(best);
        StringBuilder answer = new StringBuilder("r:");
        for (int i = 0; i < Math.min(10, found.size()); i++) {
            Route s = found.get(i);
            StringBuilder grid = new StringBuilder();
            for (int[] row : s.grid) {
                grid.append(grid.length() == 0 ? "" : "%");
                for (int v : row) {
                    grid.append(v < 0 ? v : v % 128);
                }
            }
            answer.append(i == 0 ? "" : "#").append(grid).append('@').append(s.r).append('%').append(s.c)
                    .append('@').append(s.r0).append('%').append(s.c0).append('@').append(s.path)
                    .append("@1@").append(s.weight).append('@').append(s.matches);
        }
        out.write(answer + "\n");
        out.flush();
    }

    /** Letters R B G L D H J P M O are colours 0-9 (an "e" after one adds 128), x is empty (-1),
     *  z dead (-3), anything else 6; 20, 30 or 42 cells give 4x5, 5x6 or 6x7. */
    private static int[][] parseBoard(String b) {
        List<Integer> cells = new ArrayList<>();
        for (int i = 0; i < b.length(); i++) {
            char ch = b.charAt(i);
            if (ch == 'e' && !cells.isEmpty()) {
                cells.set(cells.size() - 1, cells.get(cells.size() - 1) + 128);
            } else {
                cells.add(ch == 'x' ? -1 : ch == 'z' ? -3 : LETTERS.indexOf(ch) < 0 ? 6 : LETTERS.indexOf(ch));
            }
        }
        int rows = cells.size() == 20 ? 4 : cells.size() == 30 ? 5 : cells.size() == 42 ? 6 : 0;
        if (rows == 0) {
            return null;
        }
        int[][] grid = new int[rows][rows + 1];
        for (int i = 0; i < cells.size(); i++) {
            grid[i / (rows + 1)][i % (rows + 1)] = cells.get(i);
        }
        return grid;
    }

    /** The route one step further (the held orb swaps with its neighbour), scored by clearing its
     *  board: each group of three or more scores 1 + (size - 3) / 4, cascades included. */
    private static Route move(Route from, int dir, int r, int c) {
        Route to = new Route();
        to.grid = new int[from.grid.length][];
        for (int i = 0; i < to.grid.length; i++) {
            to.grid[i] = from.grid[i].clone();
        }
        to.grid[from.r][from.c] = to.grid[r][c];
        to.grid[r][c] = from.grid[from.r][from.c];
        to.r = r;
        to.c = c;
        to.r0 = from.r0;
        to.c0 = from.c0;
        to.path = from.path + dir;
        int rows = to.grid.length, cols = to.grid[0].length;
        int[][] g = new int[rows][];
        for (int i = 0; i < rows; i++) {
            g[i] = to.grid[i].clone();
        }
        StringBuilder matches = new StringBuilder();
        while (true) {
            boolean[][] marked = new boolean[rows][cols];
            boolean any = false;
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    int v = g[i][j] % 128;
                    if (v >= 0 && j >= 2 && g[i][j - 1] % 128 == v && g[i][j - 2] % 128 == v) {
                        any = marked[i][j] = marked[i][j - 1] = marked[i][j - 2] = true;
                    }
                    if (v >= 0 && i >= 2 && g[i - 1][j] % 128 == v && g[i - 2][j] % 128 == v) {
                        any = marked[i][j] = marked[i - 1][j] = marked[i - 2][j] = true;
                    }
                }
            }
            if (!any) {
                break;
            }
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    if (marked[i][j]) {
                        int colour = g[i][j] % 128;
                        int[] sizeAndEnhanced = new int[2];
                        clearGroup(g, marked, i, j, colour, sizeAndEnhanced);
                        to.weight += 1 + (sizeAndEnhanced[0] - 3) * 0.25;
                        matches.append(matches.length() == 0 ? "" : "%").append(colour).append(';')
                                .append(sizeAndEnhanced[0]).append(";0;").append(sizeAndEnhanced[1]);
                    }
                }
            }
            for (int j = 0; j < cols; j++) {
                int write = rows - 1;
                for (int i = rows - 1; i >= 0; i--) {
                    if (g[i][j] != -1) {
                        g[write--][j] = g[i][j];
                    }
                }
                while (write >= 0) {
                    g[write--][j] = -1;
                }
            }
        }
        to.matches = matches.toString();
        return to;
    }

    private static void clearGroup(int[][] g, boolean[][] marked, int i, int j, int colour, int[] count) {
        if (i < 0 || j < 0 || i >= g.length || j >= g[0].length || !marked[i][j] || g[i][j] % 128 != colour) {
            return;
        }
        marked[i][j] = false;
        count[0]++;
        count[1] += g[i][j] >= 128 ? 1 : 0;
        g[i][j] = -1;
        clearGroup(g, marked, i + 1, j, colour, count);
        clearGroup(g, marked, i - 1, j, colour, count);
        clearGroup(g, marked, i, j + 1, colour, count);
        clearGroup(g, marked, i, j - 1, colour, count);
    }
}
