/*
 * Checks that BoardRecognizer uploads exactly the cells the model scores below full confidence,
 * and no others. It paints a 5x6 board whose red level encodes each cell's index, swaps in a fake
 * interpreter by reflection, runs recognition, then waits on the main looper for the stub server
 * to receive two new uploads. Each uploaded picture is decoded and its red level turned back into
 * a cell index.
 */
package app.draw;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.lt.padhelper.GridInformations;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.tensorflow.lite.Interpreter;

import stubserver.MainLooper;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardRecognizerSlipTest {

    @Test
    public void theOrbsReadWithLowConfidenceAreTheOnesSent() throws Exception {
        // A 5x6 board of 20 px cells; the red level of cell i is 8 * i.
        Bitmap board = Bitmap.createBitmap(120, 100, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 30; i++) {
            for (int x = 0; x < 20; x++) {
                for (int y = 0; y < 20; y++) {
                    board.setPixel(i % 6 * 20 + x, i / 6 * 20 + y, Color.rgb(8 * i, 0, 0));
                }
            }
        }
        GridInformations grid = new GridInformations(100, 120, 100, 0, 0, 20, 120, false, 5,
                120, 100, 0, 0, 20, 20, 20);
        BoardRecognizer recognizer = new BoardRecognizer(RuntimeEnvironment.getApplication());
        // The model is sure of every orb but the first and the 26th.
        Field interpreter = BoardRecognizer.class.getDeclaredField("interpreter");
        interpreter.setAccessible(true);
        // Only column 0 of each score row is filled, so every row's best entry is column 0, scored
        // 0.5 or 1.
        interpreter.set(recognizer, new Interpreter(null, null) {
            @Override
            public void run(Object input, Object output) {
                float[][] scores = (float[][]) output;
                for (int k = 0; k < scores.length; k++) {
                    scores[k][0] = k == 0 || k == 25 ? 0.5f : 1f;
                }
            }
        });
        // Uploads from earlier tests stay recorded on the stub server, so only those past this
        // count belong to this run.
        int before = StubServer.uploads("orb-upload.example").size();

        recognizer.recognize(board, grid);
        // Uploads happen off the calling thread, so the looper is pumped until both have arrived.
        MainLooper.idleUntil(() -> StubServer.uploads("orb-upload.example").size() >= before + 2);

        List<byte[]> uploads = StubServer.uploads("orb-upload.example");
        Set<Integer> sent = new HashSet<>();
        for (byte[] png : uploads.subList(before, uploads.size())) {
            // Red level divided by 8 gives back the cell index; cell 25 was painted red 200, and
            // 200 / 8 is 25.
            sent.add(Color.red(BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(24, 24)) / 8);
        }
        // Compared as sets, so upload order does not matter.
        assertEquals(new HashSet<>(java.util.Arrays.asList(0, 25)), sent);
    }
}
