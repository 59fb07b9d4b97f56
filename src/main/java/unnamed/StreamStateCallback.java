package unnamed;

/**
 * State of a stream run. The codec also calls onStart() and onStreamData(byte[]) by name on the
 * implementing class.
 */
public interface StreamStateCallback extends CodecStateCallback {
}
