package app.backpressure;

public abstract class BufferConfig <T> {

    public static final int DEFAULT_MODE;

    /**
     * Read once at class load. Unset or non-numeric gives 128, and -5 gives 1.
     */
    static final int DEFAULT_BUFFER_SIZE;

    static {
        DEFAULT_MODE = 0;

        // Can be overridden with the "rx2.buffer-size" system property, never below 1
        DEFAULT_BUFFER_SIZE = Math.max(1, Integer.getInteger("rx2.buffer-size", 128));
    }
}
