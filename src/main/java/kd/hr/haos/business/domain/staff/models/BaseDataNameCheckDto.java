/*
 * A stored basedata row found by its name in one language: id, number, default name, language and
 * the name in that language.
 */
package kd.hr.haos.business.domain.staff.models;

/**
 * 基础资料名称校验结果
 */
public class BaseDataNameCheckDto {

    private Long id;
    private String number;
    private String defaultname;
    private String localeid;
    private String name;

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setDefaultname(String defaultname) {
        this.defaultname = defaultname;
    }

    public void setLocaleid(String localeid) {
        this.localeid = localeid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
