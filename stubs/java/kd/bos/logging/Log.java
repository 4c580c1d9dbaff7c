/*
 * Part of the platform stand-in: a logger. Messages go nowhere unless -Dkd.log=true.
 */
package kd.bos.logging;

public class Log {

    private static final boolean ON = Boolean.getBoolean("kd.log");
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String format, Object... args) {
        if (ON) {
            String text = format;
            for (Object arg : args) {
                text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
            }
            System.err.println(name + ": " + text);
        }
    }

    public void error(String message, Throwable e) {
        if (ON) {
            System.err.println(name + ": " + message + ": " + e);
        }
    }
}
