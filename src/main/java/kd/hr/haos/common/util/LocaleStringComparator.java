/*
 * Works with the languages that multi-language texts are kept in.
 */
package kd.hr.haos.common.util;

import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.service.ServiceFactory;

/**
 * 多语言文本工具
 */
public class LocaleStringComparator {

    /**
     * 启用的语言
     */
    public List<EnabledLang> getEnabledLangList() {
        return ServiceFactory.getService(IInteService.class).getEnabledLang();
    }
}
