/*
 * Part of the platform stand-in: a multi-language text, language number to text.
 */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    /** The text in the current language. */
    String getLocaleValue();
}
