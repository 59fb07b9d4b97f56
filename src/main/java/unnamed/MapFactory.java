package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a small mutable map from key/value pairs, kept in the order given.
 */
public final class MapFactory {

    private MapFactory() {
    }

    public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2) {
        Map<K, V> map = new LinkedHashMap<>();
        map.put(k1, v1);
        map.put(k2, v2);
        return map;
    }
}
