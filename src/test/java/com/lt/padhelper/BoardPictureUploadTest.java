/*
 * Checks that, with PadUtils.debugEnabled set, BoardSolver.solve sends the board bitmap as a PNG
 * to the bitmap upload host on the stub server. Exactly one new upload must arrive.
 */
package com.lt.padhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.draw.PadUtils;
import stubserver.MainLooper;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BoardPictureUploadTest {

    @After
    public void debugOff() {
        PadUtils.debugEnabled = false;
    }

    private static boolean isPng(byte[] file) {
        // A PNG file opens with an 8-byte signature whose first four bytes are 0x89 followed by
        // "PNG".
        return file.length > 8 && file[0] == (byte) 0x89 && file[1] == 'P' && file[2] == 'N' && file[3] == 'G';
    }

    @Test
    public void theBoardPictureIsSentInDebugMode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BoardSolver solver = new BoardSolver("test", context.getResources().getDisplayMetrics(),
                new Handler(Looper.getMainLooper()), context);
        solver.setBitmap(Bitmap.createBitmap(120, 100, Bitmap.Config.ARGB_8888));
        List<byte[]> uploads = StubServer.uploads("bitmap-upload.example");
        // Earlier uploads stay recorded on the stub server, so only those past this count are
        // checked.
        int before = uploads.size();
        PadUtils.debugEnabled = true;

        solver.solve();
        // The wait ends at the first new upload; the assertion then requires that there is exactly
        // one.
        MainLooper.idleUntil(() -> StubServer.uploads("bitmap-upload.example").size() > before);

        uploads = StubServer.uploads("bitmap-upload.example");
        assertEquals(before + 1, uploads.size());
        assertTrue(isPng(uploads.get(before)));
    }
}
