/*
 * Part of the platform stand-in: the internationalisation service.
 */
package kd.bos.inte.api;

import java.util.List;

public interface IInteService {

    List<EnabledLang> getEnabledLang();
}
