/* Stand-in for the platform's cache of this name: one region, in memory, values expire. */
package kd.bos.cache;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {
    private final Map<String, Object[]> values = new ConcurrentHashMap<>();

    /** The value, or null when the key is null, absent or expired. */
    public Object get(String key) {
        if (key == null) {
            return null;
        }
        Object[] entry = values.get(key);
        if (entry == null || (Long) entry[1] < System.currentTimeMillis()) {
            values.remove(key);
            return null;
        }
        return entry[0];
    }

    public void put(String key, String value, int timeout, TimeUnit unit) {
        values.put(key, new Object[] {value, System.currentTimeMillis() + unit.toMillis(timeout)});
    }

    /** Puts a value that does not expire during the run (one read from the store file). */
    void keep(String key, String value) {
        values.put(key, new Object[] {value, Long.MAX_VALUE});
    }

    /** The values that have not expired. */
    Map<String, String> live() {
        Map<String, String> live = new TreeMap<>();
        values.keySet().forEach(key -> {
            Object value = get(key);
            if (value != null) {
                live.put(key, (String) value);
            }
        });
        return live;
    }
}
