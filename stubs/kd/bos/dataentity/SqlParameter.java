/* Stand-in for the platform's class of this name: one bound parameter of a SQL statement. */
package kd.bos.dataentity;

public class SqlParameter {
    private final String name;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
