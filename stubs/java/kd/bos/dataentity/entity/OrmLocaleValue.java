/*
 * Part of the platform stand-in: the value that a multi-language field of a row holds.
 */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    public String getItem(String langNumber) {
        return get(langNumber);
    }
}
