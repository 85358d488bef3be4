// Stand-in for TensorFlow Lite's org.tensorflow.lite.Interpreter (the served library carries
// native code for Android devices only). It does not read the model: each cell of the RGB byte
// input gets the class of the orb colour nearest to its mean colour (score 1, the others 0); when
// no orb colour is near, that class gets only 0.5, a low-confidence reading.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class Interpreter {
    /** Class index of BoardRecognizer's codes R, B, G, L, D, H, J, P, M, O, and their colours. */
    private static final int[] CLASSES = {0, 2, 4, 6, 8, 10, 12, 13, 14, 15};
    private static final int[] COLORS = {0xFF4444, 0x0099CC, 0x99CC00, 0xFFD600, 0xAA66CC,
            0xFF69B4, 0x9E9E9E, 0x8E24AA, 0x4A148C, 0x424242};
    private static final double MAX_DISTANCE = 100;

    private boolean closed;

    public static class Options {
    }

    public Interpreter(ByteBuffer byteBuffer, Options options) {
    }

    public void resizeInput(int idx, int[] dims) {
    }

    /** input: a ByteBuffer of cells of R, G, B bytes, read from its start; output: float[cells][21]. */
    public void run(Object input, Object output) {
        if (closed) {
            throw new IllegalStateException("Internal error: The Interpreter has already been closed.");
        }
        ByteBuffer pixels = (ByteBuffer) input;
        float[][] scores = (float[][]) output;
        int cellBytes = pixels.capacity() / scores.length;
        for (int k = 0; k < scores.length; k++) {
            long[] sum = new long[3];
            for (int i = 0; i < cellBytes; i++) {
                sum[i % 3] += pixels.get(k * cellBytes + i) & 0xFF;
            }
            int best = 0;
            double bestDistance = Double.MAX_VALUE;
            for (int c = 0; c < COLORS.length; c++) {
                double d = 0;
                for (int ch = 0; ch < 3; ch++) {
                    double diff = sum[ch] * 3.0 / cellBytes - ((COLORS[c] >> (16 - 8 * ch)) & 0xFF);
                    d += diff * diff;
                }
                if (Math.sqrt(d) < bestDistance) {
                    bestDistance = Math.sqrt(d);
                    best = CLASSES[c];
                }
            }
            Arrays.fill(scores[k], 0f);
            scores[k][best] = bestDistance < MAX_DISTANCE ? 1f : 0.5f;
        }
    }

    public void close() {
        closed = true;
    }
}
