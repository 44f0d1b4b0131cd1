/* Stand-in for the platform's class of this name: the type of an entity or an entry row, built
 * from src/main/resources/metadata/<entity>.json. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private String table;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The table named in the metadata, or null. */
    public String getAlias() {
        return table;
    }

    public void setAlias(String table) {
        this.table = table;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection list = new DataEntityPropertyCollection();
        list.addAll(properties.values());
        return list;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    /** The row type of the named entry; an undeclared entry gets a plain one. */
    public DynamicObjectType entryTypeOf(String entry) {
        DynamicProperty p = properties.get(entry);
        if (p == null || p.getEntryType() == null) {
            p = new DynamicProperty(entry, null, null, new DynamicObjectType(entry), null);
            properties.put(entry, p);
        }
        return p.getEntryType();
    }
}
