package unnamed;

/**
 * One report to one callback; MusicPlayer applies it to each registered callback.
 */
public interface ResultAction {
    void apply(MusicCallback callback);
}
