/* Stand-in for the platform's class of this name: a property from the entity metadata (a plain
 * field, a reference to another entity, or an entry with its own row type). */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String displayName;
    private final String refEntity;
    private final DynamicObjectType entryType;
    private final Map<String, String> items;

    public DynamicProperty(String name, String displayName, String refEntity, DynamicObjectType entryType,
            Map<String, String> items) {
        this.name = name;
        this.displayName = displayName;
        this.refEntity = refEntity;
        this.entryType = entryType;
        this.items = items;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? name : displayName);
    }

    /** The entity a reference points at, or null. */
    public String getRefEntity() {
        return refEntity;
    }

    /** The row type of an entry, or null. */
    public DynamicObjectType getEntryType() {
        return entryType;
    }

    /** Combo items: value to caption. */
    public Map<String, String> getItems() {
        return items;
    }
}
