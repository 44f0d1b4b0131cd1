/* Stand-in for the platform's class of this name: a check the operation host runs on the rows
 * before the operation; the messages it adds go to the operation's result. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private OperateOption option = OperateOption.create();
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    public abstract void validate();

    /** Called by the operation host before validate(). */
    public void initialize(ExtendedDataEntity[] dataEntities, OperateOption option) {
        this.dataEntities = dataEntities;
        this.option = option;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.FatalError);
    }

    public void addMessage(ExtendedDataEntity entity, String message, ErrorLevel level) {
        errors.add(new OperateErrorInfo(entity.getBillPkId(), entity.getDataEntityIndex(), message, level));
    }

    /** The messages added so far. */
    public List<OperateErrorInfo> getErrors() {
        return errors;
    }
}
