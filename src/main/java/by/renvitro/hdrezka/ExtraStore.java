/*
 * Static key-to-object map shared across the process; an entry stays until it is overwritten or
 * the process ends.
 */
package by.renvitro.hdrezka;

import java.util.HashMap;

public class ExtraStore {
    private static final HashMap<String, Object> extras = new HashMap<>();

    static void putExtra(String key, Object value) {
        extras.put(key, value);
    }

    static Object getExtra(String key) {
        return extras.get(key);
    }
}
