/*
 * Runs HttpRequestTask against the stub server and local loopback servers, and checks the status
 * and body pair its callback delivers. request passes the form fields and string parameters (URL,
 * method and, in one case, a further value), then pumps the main looper until the callback has
 * stored a result. Failures that produce no HTTP status come back as code 999 with the error text
 * in the body.
 */
package app.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.MainLooper;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTaskTest {

    /**
     * The AtomicReference gives the callback a holder to fill, and gives the waiting loop a
     * non-null result to watch for.
     */
    private static Pair<Integer, String> request(ArrayList<Pair<String, String>> form, String... params) throws Exception {
        AtomicReference<Pair<Integer, String>> result = new AtomicReference<>();
        new HttpRequestTask(form, result::set).execute(params);
        MainLooper.idleUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void getReadsTheBody() throws Exception {
        Pair<Integer, String> result = request(new ArrayList<>(), "https://status.example/chk", "GET");
        assertEquals(200, (int) result.first);
        assertEquals("OK", result.second);
    }

    @Test
    public void postSendsTheFormFields() throws Exception {
        ArrayList<Pair<String, String>> form = new ArrayList<>();
        form.add(new Pair<>("log", "line 1 & é"));
        // The same list is read again after the request, so the check relies on it growing as the
        // stub server records log posts.
        List<String> logs = StubServer.logs();
        int before = logs.size();

        Pair<Integer, String> result = request(form, "https://logs.example/padhelper/upload_log", "POST");

        assertEquals(200, (int) result.first);
        assertEquals(before + 1, logs.size());
        // The ampersand and the accented letter must arrive intact, which holds only if the task
        // encodes the form value; a raw & would split the field.
        assertEquals("line 1 & é", logs.get(before));
    }

    @Test
    public void aCertificateForAnotherNameIsRefused() throws Exception {
        // solver.example is served over http only: its name is not in the https certificate.
        Pair<Integer, String> result = request(new ArrayList<>(), "https://solver.example/engine/solve", "GET");
        // 999 is the task's code for a request that threw, here on the certificate check.
        assertEquals(999, (int) result.first);
        assertTrue(result.second, result.second.contains("hostname wrong"));
    }

    @Test
    public void anAnswerWithoutBodyKeepsItsStatusCode() throws Exception {
        // Port 0 lets the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 tells the JDK server to send no body at all.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            Pair<Integer, String> result = request(new ArrayList<>(), "http://127.0.0.1:" + server.getAddress().getPort() + "/", "GET");
            assertEquals(204, (int) result.first);
            // A missing body is reported as an empty string, not null, and the 204 status is kept.
            assertEquals("", result.second);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aPostToAServerThatNeverAnswersEndsAtTheReadTimeout() throws Exception {
        ArrayList<Pair<String, String>> form = new ArrayList<>();
        form.add(new Pair<>("log", "line"));
        // The thread accepts the connection and holds it silent for 8 s, so the POST can only end
        // through the task's read timeout.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread accept = new Thread(() -> {
                try (Socket silent = server.accept()) {
                    Thread.sleep(8000);
                } catch (Exception ignored) {
                }
            });
            accept.start();
            Pair<Integer, String> result = request(form, "http://127.0.0.1:" + server.getLocalPort() + "/", "POST", "200");
            assertEquals(999, (int) result.first);
            assertTrue(result.second, result.second.contains("SocketTimeoutException"));
            // Interrupting ends the sleep so the accepted socket closes before the server socket
            // does.
            accept.interrupt();
        }
    }
}
