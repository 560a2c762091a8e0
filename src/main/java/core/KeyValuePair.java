package core;

import java.io.Serializable;

/** Two values carried together, such as a map entry before the map is built. */
public final class KeyValuePair implements Serializable {
    public final Object key;
    public final Object value;

    public KeyValuePair(Object key, Object value) {
        this.key = key;
        this.value = value;
    }
}
