/* Stand-in for the platform's class of this name: entity types read from the classpath folder
 * metadata/, one <entity>.json each (fields that are references or entries, captions, combo items,
 * table names, bound operations, HR base-data settings). An entity with no file has plain fields. */
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Builds each entity type from its JSON file once and keeps it in a map shared by all threads;
 * load picks the type class, fill adds fields and, recursively, entry types, and load then adds
 * operations and config.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        // A name without a file is cached too, as a type with no properties; a load that throws
        // caches nothing.
        return CACHE.computeIfAbsent(entityNumber, EntityMetadataCache::load);
    }

    /** The names of all entities that have a metadata file. */
    public static List<String> getEntityNames() {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> urls = EntityMetadataCache.class.getClassLoader().getResources("metadata");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    String[] files = new File(url.toURI()).list();
                    for (String f : files == null ? new String[0] : files) {
                        if (f.endsWith(".json")) {
                            names.add(f.substring(0, f.length() - 5));
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    Enumeration<JarEntry> entries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                    while (entries.hasMoreElements()) {
                        String n = entries.nextElement().getName();
                        if (n.startsWith("metadata/") && n.endsWith(".json")) {
                            names.add(n.substring(9, n.length() - 5));
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(names);
    }

    private static MainEntityType load(String name) {
        JSONObject meta;
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + name + ".json")) {
            meta = in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        MainEntityType type = meta.getBooleanValue("basedata") ? new BasedataEntityType(name) : new MainEntityType(name);
        fill(type, meta);
        JSONObject ops = meta.getJSONObject("operations");
        if (ops != null) {
            for (String key : ops.keySet()) {
                JSONObject op = ops.getJSONObject(key);
                List<String> typeAndPlugins = new ArrayList<>();
                typeAndPlugins.add(op.getString("type"));
                if (op.getJSONArray("plugins") != null) {
                    typeAndPlugins.addAll(op.getJSONArray("plugins").toJavaList(String.class));
                }
                type.addOperation(key, typeAndPlugins);
            }
        }
        if (meta.getJSONObject("config") != null) {
            type.getConfig().putAll(meta.getJSONObject("config"));
        }
        return type;
    }

    private static void fill(DynamicObjectType type, JSONObject meta) {
        type.setAlias(meta.getString("table"));
        JSONObject fields = meta.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                JSONObject f = fields.getJSONObject(key);
                Map<String, String> items = null;
                if (f.getJSONObject("items") != null) {
                    items = new LinkedHashMap<>();
                    for (Map.Entry<String, Object> e : f.getJSONObject("items").entrySet()) {
                        items.put(e.getKey(), String.valueOf(e.getValue()));
                    }
                }
                type.addProperty(new DynamicProperty(key, f.getString("name"), f.getString("ref"), null, items));
            }
        }
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                DynamicObjectType entryType = new DynamicObjectType(key);
                fill(entryType, entries.getJSONObject(key));
                type.addProperty(new DynamicProperty(key, entries.getJSONObject(key).getString("name"), null, entryType, null));
            }
        }
    }
}
