/* Stand-in for the platform's class of this name: the text is its own translation; arguments, when
 * given, are put in with MessageFormat. */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {
    public static String loadKDString(String text, String resourceKey, String project) {
        return text;
    }

    public static String loadKDString(String text, String resourceKey, String project, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
