package com.lt.padhelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PadSolverTest {

    @Test
    public void onlyTheOrbBeforeAnEIsEnhanced() {
        assertArrayEquals(new int[]{0, 128, 1}, PadSolver.parseBoard("RReB", 1, 3)[0]);
        assertArrayEquals(new int[]{0, 128, 1}, Arrays.copyOf(new PadSolver(null).parseGrid("RReB")[0], 3));
    }

    @Test
    public void speedTestSendsItsTypeToTheSolver() {
        final List<Integer> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what));
        new PadSolver(handler).solveAndReport("lambda");

        boolean sent = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            sent |= item.msg.startsWith("Request solving => ") && item.msg.endsWith("&ao=&type=lambda");
        }
        assertTrue(sent);
        assertTrue(messages.contains(101));
    }
}
