/*
 * Changes evaluators crosswise for the selected task rows, inside a validator so that a failed row
 * is blocked with an error. The new evaluator value comes from the "evaluaties" option. All rows
 * are passed in one call to modifyEvalPersonCross, which returns a result per row keyed by primary
 * key. A row whose result is unsuccessful gets the service's own error message.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

/**
 * @Description 目标进度-交叉修改评估人
 *
 */
public class ModifyEvalCrossOp extends HRDataBaseOp {
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("rutask");
        e.getFieldKeys().add("indicator");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        OperateOption option = this.getOption();
        // The option is read once, when validators are added, and captured by the validator; it
        // defaults to an empty string when not set.
        String evaluator = option.getVariableValue("evaluaties", "");
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                // Passes the row entities themselves, so the service reads "rutask" and
                // "indicator" from them.
                List<DynamicObject> modifyList = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
                Map<Long, AssignHandlerVO> resultMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.modifyEvalPersonCross(modifyList, evaluator);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // The result is found by the row's bill primary key, which means the service's
                    // map must contain an entry for every row.
                    AssignHandlerVO result = resultMap.get(dataEntity.getBillPkId());
                    if (!result.isSucess()) {
                        addErrorMessage(dataEntity, result.getErrorMessage());
                    }
                }
            }
        });
    }


}
