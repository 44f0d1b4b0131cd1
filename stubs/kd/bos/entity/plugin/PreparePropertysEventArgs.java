/* Stand-in for the platform's class of this name: the fields a plug-in asks to have loaded; the
 * stand-in loads whole rows. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
