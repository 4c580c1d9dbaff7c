/*
 * Part of the platform stand-in: the resource texts. A text is returned as given, with its
 * arguments filled in where it has placeholders ({0} style, else %s style).
 */
package kd.bos.dataentity.resource;

import java.util.IllegalFormatException;
import java.util.Locale;

public class ResManager {

    public static String loadKDString(String text, String key, String bundle, Object... args) {
        if (args == null || args.length == 0 || text == null) {
            return text;
        }
        if (text.contains("{0}")) {
            String result = text;
            for (int i = 0; i < args.length; i++) {
                result = result.replace("{" + i + "}", String.valueOf(args[i]));
            }
            return result;
        }
        try {
            return String.format(Locale.ROOT, text, args);
        } catch (IllegalFormatException e) {
            return text;
        }
    }
}
