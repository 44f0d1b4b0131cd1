/*
 * Reads the display name of one combo-field item from cached entity metadata. The item's stored
 * value is returned unchanged when no name can be found for it.
 */
package kd.opmc.pbs.common.utils;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * 实体元数据工具
 */
public class EntityMetaDataUtils {
    /**
     * 下拉字段某一项的显示名称；找不到时返回项的值
     */
    public static String getEntityComboFieldItemName(String entityNumber, String fieldKey, String itemValue) {
        DynamicProperty property = EntityMetadataCache.getDataEntityType(entityNumber).getProperty(fieldKey);
        Map<String, String> items = property == null ? null : property.getItems();
        // Falls back to the raw value when the field, its item map or the key is missing. Example:
        // itemValue "3" absent from the items returns "3".
        return items == null || !items.containsKey(itemValue) ? itemValue : items.get(itemValue);
    }
}
