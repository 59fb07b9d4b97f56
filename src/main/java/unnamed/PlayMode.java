package unnamed;

/**
 * How the next track is chosen: ALL_LOOP wraps around, SEQUENCE stops after the last at
 * completion, SINGLE_LOOP repeats the current track at completion, RANDOM picks any track.
 */
public enum PlayMode {
    ALL_LOOP, SEQUENCE, SINGLE_LOOP, RANDOM
}
