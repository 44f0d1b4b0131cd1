/*
 * Allows deleting evaluation objects only while their assessment progress is still the JOINED
 * status, judged from the stored records rather than the submitted copies. All primary keys are
 * loaded in one query, then each submitted record is matched to its stored row by key.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject.validate;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;

public class EvalObjectJoinedValidator extends AbstractValidator {

    private final static ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        Object[] pks = Arrays.stream(dataEntities).map(obj -> obj.getDataEntity().getPkValue()).toArray();
        DynamicObject[] datas = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryByPkValues(pks);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            //检查删除对象的考核进度是否为未开始
            DynamicObject object = Arrays.stream(datas).filter(obj -> obj.getPkValue().equals(dataEntity.getDataEntity().getPkValue())).findFirst().orElse(null);
            // A record whose row was not found gets no message and so passes.
            if(object == null){
                continue;
            }
            // Any other status, including null, produces the fatal error.
            if (!AssessStausEnum.JOINED.getStatus().equals(object.getString("assessstaus"))) {
                checkStatusValidateMessage(dataEntity);
            }
        }
    }

    /**
     * 评估对象校验提示配置
     * @param dataEntity
     */
    private void checkStatusValidateMessage(ExtendedDataEntity dataEntity) {

        addFatalErrorMessage(dataEntity,
                ResManager.loadKDString("{0}-{1}：考核进度为“未开始”的评估对象才可删除", "EvalObjectJoinedValidator_0", "opmc-epa-opplugin",
                        dataEntity.getDataEntity().getDynamicObject("person").getString("name"),
                        dataEntity.getDataEntity().getDynamicObject("person").getString("number")));
    }
}
