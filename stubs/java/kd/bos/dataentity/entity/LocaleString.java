/*
 * Part of the platform stand-in: a multi-language text. Its value in the current language falls
 * back to the first non-empty text.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.stub.Settings;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {

    public LocaleString() {
    }

    /** A text in the current language. */
    public LocaleString(String value) {
        put(Settings.language, value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString value = new LocaleString();
        if (map != null) {
            value.putAll(map);
        }
        return value;
    }

    @Override
    public String getLocaleValue() {
        String value = get(Settings.language);
        if (value != null && !value.isEmpty()) {
            return value;
        }
        return values().stream().filter(v -> v != null && !v.isEmpty()).findFirst().orElse(value);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
