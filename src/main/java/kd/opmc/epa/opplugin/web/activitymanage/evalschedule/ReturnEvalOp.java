/*
 * Rolls back the selected flow tasks in one batch just before the operation's transaction, and
 * cancels the operation when the rollback does not report success.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;

public class ReturnEvalOp extends HRDataBaseOp{

  private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

  @Override
  public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    String reason = getOption().getVariableValue("reason", "");
    DynamicObject[] dataEntities = e.getDataEntities();
    // The task ids come from the operation's own rows, and the caller's reason defaults to an
    // empty string.
    List<Long> taskIds = Arrays.stream(dataEntities).map(dy -> dy.getLong("id")).collect(Collectors.toList());
    FlowValidateResultBo resultBo = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.batchRollbackTasks(taskIds, reason);
    String code = resultBo.getCode();
    // "1" marks a successful rollback
    if (!HRStringUtils.equals(code, FlowValidateResultBo.SUCCESS)) {
      // Any code other than success cancels with the same fixed message, whatever the code was.
      e.setCancel(true);
      e.setCancelMessage(ResManager.loadKDString("退回失败，原因：评估对象已不在评估中。",
          "ReturnEvalOp_0", "opmc-epa-opplugin"));
    }
  }
}
