/*
 * Checks five separate steps around the solver: reading a board string into orb codes, sending a
 * speed-test request, rebuilding a solution from its compact form, putting solutions into a
 * Bundle, and reading a remote reply that holds no solutions. The static parseBoard and the
 * instance parseGrid are run on the same string, so the two parsers must agree. The speed test is
 * judged from Timber lines that ShadowLog captures and from the message codes its Handler records.
 * The remote case points RemoteSolverTask at a loopback HttpServer through reflection and calls
 * doInBackground directly on the test thread.
 */
package com.lt.padhelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Pair;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class PadSolverTest {

    @Test
    public void onlyTheOrbBeforeAnEIsEnhanced() {
        // The e takes no cell of its own and changes only the orb just before it: in "RReB" the
        // first R reads 0, the second R reads 128 and B reads 1, so one row of three cells is 0,
        // 128, 1.
        assertArrayEquals(new int[]{0, 128, 1}, PadSolver.parseBoard("RReB", 1, 3)[0]);
        // parseGrid returns a wider row than the three cells, so copyOf trims it before comparing;
        // a null handler is enough because only parsing runs.
        assertArrayEquals(new int[]{0, 128, 1}, Arrays.copyOf(new PadSolver(null).parseGrid("RReB")[0], 3));
    }

    @Test
    public void speedTestSendsItsTypeToTheSolver() {
        final List<Integer> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what));
        // Without a planted tree, Timber writes nothing, and ShadowLog would have no request line
        // to find.
        Timber.plant(new Timber.DebugTree());
        new PadSolver(handler).solveAndReport("lambda");
        // Uprooting keeps this tree from logging in tests that run later in the same JVM.
        Timber.uprootAll();

        boolean sent = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The request must both start with the prefix and end with an empty ao followed by
            // type=lambda; any line that matches is enough.
            sent |= item.msg.startsWith("Request solving => ") && item.msg.endsWith("&ao=&type=lambda");
        }
        assertTrue(sent);
        assertTrue(messages.contains(101));
    }

    @Test
    public void aRebuiltSolutionKeepsItsCursors() {
        Solution.MiniSolution mini = new Solution.MiniSolution(1, 1, 1.0, new ArrayList<int[]>());
        // The third argument becomes initCursor and the fourth becomes cursor: {0, 0} and {0, 1}
        // come back in that order.
        Solution sol = new Solution.MaxiSolution(mini, new int[][]{{0, 1}}, new int[]{0, 0}, new int[]{0, 1},
                new ArrayList<>(Arrays.asList(0))).toSolution();
        assertArrayEquals(new int[]{0, 1}, sol.cursor);
        assertArrayEquals(new int[]{0, 0}, sol.initCursor);
    }

    /** Any identity hash, odd ones too, which once read as file descriptors. */
    private static Bundle bundleOfOddHashed(Supplier<Parcelable> make) {
        Parcelable value = make.get();
        // Each call of make gives a new object with its own hash, so the loop keeps drawing until
        // one hash is odd.
        while (value.hashCode() % 2 == 0) {
            value = make.get();
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("solutions", value);
        return bundle;
    }

    @Test
    public void solutionsInABundleCarryNoFileDescriptors() {
        // Neither the null list nor the empty list may make the Bundle report file descriptors.
        assertFalse(bundleOfOddHashed(() -> new Solution.MiniSolutions(null)).hasFileDescriptors());
        assertFalse(bundleOfOddHashed(() -> new Solution.MaxiSolutions(null, new ArrayList<Solution.MaxiSolution>()))
                .hasFileDescriptors());
    }

    @Test
    public void anAnswerWithoutSolutionsIsAnEmptyResult() throws Exception {
        // Port 0 lets the system pick a free loopback port; the handler answers every path with
        // the same short body.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            byte[] body = "w:0\n".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            RemoteSolverTask task = new RemoteSolverTask(false, null);
            // Setting the private serverUrl sends the task to this local server rather than to its
            // normal address.
            ReflectionHelpers.setField(task, "serverUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            // The task takes thirteen parameters, and all of them are left empty here.
            String[] params = new String[13];
            Arrays.fill(params, "");
            Pair<Integer, ArrayList<Solution>> result = task.doInBackground(params);
            assertEquals(200, (int) result.first);
            assertTrue(result.second.isEmpty());
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
    }
}
