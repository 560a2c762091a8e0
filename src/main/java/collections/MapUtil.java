package collections;

import core.KeyValuePair;
import java.util.LinkedHashMap;

public final class MapUtil {

    private MapUtil() {
    }

    /** A map of the pairs, in their order. */
    public static LinkedHashMap mapOf(KeyValuePair[] pairs) {
        LinkedHashMap map = new LinkedHashMap(pairs.length * 2);
        for (KeyValuePair pair : pairs) {
            map.put(pair.key, pair.value);
        }
        return map;
    }
}
