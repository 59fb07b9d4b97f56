package unnamed;

/**
 * Supplies the value that CheckMethodCallHandler answers to "check".
 */
public interface StatusProvider {
    Object check();
}
