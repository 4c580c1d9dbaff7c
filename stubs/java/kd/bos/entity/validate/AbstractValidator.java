/*
 * Part of the platform stand-in: the base of every validator. The platform hands it the rows, the
 * option, the op key and the entity, then calls initialize and validate; the messages it adds
 * reject their rows.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    protected ValidateContext validateContext;
    private OperateOption option;
    private String operateKey;
    private String entityKey;
    private final List<Object[]> errors = new ArrayList<>();

    public abstract void validate();

    public void initialize() {
    }

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public void setValidateContext(ValidateContext validateContext) {
        this.validateContext = validateContext;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public void setAddBillNoForContent(boolean addBillNoForContent) {
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(new Object[]{dataEntity, message, false});
    }

    protected void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(new Object[]{dataEntity, message, true});
    }

    /** The messages added, each as {row, message, fatal}. */
    public List<Object[]> getErrors() {
        return errors;
    }

    /** The rows that this validator has rejected. */
    public List<ExtendedDataEntity> getFalseDataEntities() {
        Set<ExtendedDataEntity> rows = new LinkedHashSet<>();
        errors.forEach(error -> rows.add((ExtendedDataEntity) error[0]));
        return new ArrayList<>(rows);
    }
}
