package unnamed;

/**
 * State of a JL audio codec run: a normal stop or an error.
 */
public interface CodecStateCallback {
    void onStop(String reason);

    void onError(int code, String msg);
}
