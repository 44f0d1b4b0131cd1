/*
 * Sets the evaluator role on evaluation objects once SetEvaluatorRoleValidator has passed. After
 * the transaction it gathers the ids of the operated entities and reads a JSON array of ids from
 * the option variable "evaluaties". Both lists are handed unchanged to setEvaluatorByRoleRuId.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.opplugin.web.activitymanage.evaluaobject.validate.SetEvaluatorRoleValidator;

/**
 * @Description 设置评估人员角色
 */
public class SetEvaluatorRoleOp extends HRDataBaseOp {
    // 活动评估对象管理的应用服务
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService
            .getInstance();
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // 增加评估人员设置角色的校验
        args.addValidator(new SetEvaluatorRoleValidator());
    }
    
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // The ids keep the order of the data entities.
        List<Long> ids = Arrays.stream(dataEntities).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        String eval = this.getOption().getVariableValue("evaluaties");
        // The option value is parsed as a JSON array of longs. For example, "[5,7]" becomes [5,
        // 7].
        List<Long> evalList = JSONObject.parseArray(eval, Long.class);
        ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.setEvaluatorByRoleRuId(ids, evalList);
    }
}
