/* Stand-in for the platform's class of this name: the type of an entity, with its bound operations. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    /** Operation key to {operation type, plug-in class names...}. */
    private final Map<String, List<String>> operations = new LinkedHashMap<>();
    private final Map<String, Object> config = new LinkedHashMap<>();

    public MainEntityType(String name) {
        super(name);
    }

    /** The operation's type followed by its plug-in class names, or null when none is bound. */
    public List<String> getOperation(String operationKey) {
        return operations.get(operationKey);
    }

    public void addOperation(String operationKey, List<String> typeAndPlugins) {
        operations.put(operationKey, typeAndPlugins);
    }

    /** The HR base-data settings given in the metadata ("config"). */
    public Map<String, Object> getConfig() {
        return config;
    }
}
