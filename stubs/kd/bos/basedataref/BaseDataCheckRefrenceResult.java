/* Stand-in for the platform's class of this name: whether a base-data row is referenced. */
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {
    private final boolean refence;
    private final String refEntityKey;

    public BaseDataCheckRefrenceResult(boolean refence, String refEntityKey) {
        this.refence = refence;
        this.refEntityKey = refEntityKey;
    }

    public boolean isRefence() {
        return refence;
    }

    /** The entity that holds the first reference found, or null. */
    public String getRefEntityKey() {
        return refEntityKey;
    }
}
