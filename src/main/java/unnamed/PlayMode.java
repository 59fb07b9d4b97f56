package unnamed;

/**
 * How playback goes on at completion: ALL_LOOP wraps around, SEQUENCE stops after the last track.
 */
public enum PlayMode {
    ALL_LOOP, SEQUENCE
}
