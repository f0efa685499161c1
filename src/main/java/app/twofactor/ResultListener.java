package app.twofactor;

/**
 * Simple api for results.
 */
public interface ResultListener {
    /**
     * The meaning of the result codes is left to the implementers.
     */
    void onResult(int result, String message);
}
