/*
 * Part of the platform stand-in: gives the platform's services; the enabled languages come from the
 * run file, each named by its number.
 */
package kd.bos.service;

import java.util.stream.Collectors;

import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.stub.Settings;

public class ServiceFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == IInteService.class) {
            IInteService service = () -> Settings.languages.stream().map(lang -> new EnabledLang(lang, lang))
                    .collect(Collectors.toList());
            return (T) service;
        }
        throw new IllegalArgumentException("no stand-in service " + type.getName());
    }
}
