/* Stand-in for the platform's class of this name: copies a row with its entries. */
package kd.bos.dataentity.entity;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    /** The stand-in's rows hold only stored properties, so onlyDbProperty changes nothing. */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    /** A copy of the row; with clearPrimaryKeyValue the copy and its entry rows have id 0, so a save adds them. */
    public Object clone(DynamicObject source) {
        DynamicObject copy = DynamicObject.fromRaw(source.getDataEntityType(), source.toRaw());
        if (clearPrimaryKeyValue) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject row) {
        row.set("id", 0L);
        for (String name : row.propertyNames()) {
            if (row.peek(name) instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) row.peek(name)).forEach(CloneUtils::clearIds);
            }
        }
    }
}
