package app.draw;

/**
 * Told of each finished step of a long check, e.g. each ping try of PadUtils.pingWithRetries.
 */
public interface ProgressCallback {
    void onProgress(int step);
}
