/* Stand-in for the platform's class of this name: hands out one in-memory cache per region. The
 * regions stand in for the platform's shared cache server and are kept with the store file, in its
 * "_cache" section: {"<region>": {"<key>": "<string value>"}}. */
package kd.bos.cache;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }

    /** Replaces every region's content with the store file's "_cache" section. */
    @SuppressWarnings("unchecked")
    public void load(Map<String, Object> section) {
        regions.clear();
        section.forEach((region, values) -> ((Map<String, Object>) values)
                .forEach((key, value) -> getDistributeSessionlessCache(region).keep(key, String.valueOf(value))));
    }

    /** The live values of the regions that hold any, for the store file's "_cache" section. */
    public Map<String, Map<String, String>> contents() {
        Map<String, Map<String, String>> all = new TreeMap<>();
        regions.forEach((region, cache) -> {
            Map<String, String> values = cache.live();
            if (!values.isEmpty()) {
                all.put(region, values);
            }
        });
        return all;
    }
}
