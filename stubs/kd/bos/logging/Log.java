/* Stand-in for the platform's logger: writes to standard error; "{}" takes the next argument. */
package kd.bos.logging;

/**
 * Prints level, logger name and message to standard error; {} beyond the supplied arguments stay
 * as written.
 */
public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        write("INFO", message);
    }

    public void info(String format, Object... args) {
        write("INFO", format(format, args));
    }

    public void error(String message) {
        write("ERROR", message);
    }

    public void error(String format, Object... args) {
        write("ERROR", format(format, args));
    }

    public void error(Throwable t) {
        write("ERROR", t.toString());
        t.printStackTrace();
    }

    private void write(String level, String message) {
        System.err.println(level + " " + name + " - " + message);
    }

    private static String format(String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int argIndex = 0;
        for (int at = format.indexOf("{}"); at >= 0 && argIndex < args.length; at = format.indexOf("{}", from)) {
            sb.append(format, from, at).append(args[argIndex++]);
            from = at + 2;
        }
        return sb.append(format.substring(from)).toString();
    }
}
