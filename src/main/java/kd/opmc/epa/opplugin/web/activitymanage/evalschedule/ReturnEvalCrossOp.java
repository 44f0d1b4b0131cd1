/*
 * Returns selected indicators of flow tasks to their evaluators, but only for tasks whose
 * evaluation object is still being evaluated. Each row carries a task and an indicator. The
 * validator goes from task to flow role to evaluation object through the service, checks the
 * object's node and status, and flags rows that no longer qualify. Qualifying rows are grouped by
 * task and sent with the caller's reason, and any message the service returns for a task is
 * attached to every row of that task.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

public class ReturnEvalCrossOp extends HRDataBaseOp {

  private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    // rutask is read through rutask.id and rutask.flowrurole.id, and indicator is the id that is
    // collected for return.
    e.getFieldKeys().add("rutask");
    e.getFieldKeys().add("indicator");
  }

  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    e.addValidator(new AbstractValidator() {
      @Override
      public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> ruRoleIds = Arrays.stream(dataEntities).map(dataEntity ->
            dataEntity.getDataEntity().getLong("rutask.flowrurole.id")
        ).collect(Collectors.toList());
        // Maps each flow role id to its evaluation object id; objMap is built from those object
        // ids, so each row finds its object in two lookups.
        Map<Object, Long> roleToObjMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getEvalObjMap(ruRoleIds);
        Map<Long, DynamicObject> objMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryEvalObjById(new ArrayList<>(roleToObjMap.values()));
        List<DynamicObject> returnList = new ArrayList<>(10);
        for (ExtendedDataEntity dataEntity : dataEntities) {
          long ruRoleId = dataEntity.getDataEntity().getLong("rutask.flowrurole.id");
          Long objId = roleToObjMap.get(ruRoleId);
          DynamicObject objDy = objMap.get(objId);
          boolean isEval = NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(objDy.getLong("assessnode.id"))
              && AssessNodeStatusEnum.EVALUATING.getStatus().equals(objDy.getString("nodestatus"));
          // A row is eligible only when its object is at the evaluation-process node in evaluating
          // status; other rows are reported with the object's person and left out of the return.
          if (isEval) {
            returnList.add(dataEntity.getDataEntity());
          } else {
            this.addErrorMessage(dataEntity,
                ResManager.loadKDString("评估对象-{0}（{1}）：已不在评估中", "ReturnEvalCrossOp_0", "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number")));
          }
        }
        // indicators to return, grouped by their task
        Map<Long, List<Long>> taskToIndicatorMap = returnList.stream().collect(Collectors.groupingBy(dy -> dy.getLong("rutask.id"),
            Collectors.mapping(dy -> dy.getLong("indicator"), Collectors.toList())));
        // Rows (task 5, indicator 11), (task 5, indicator 12) and (task 7, indicator 11) reach the
        // service as {5: [11, 12], 7: [11]} with this reason, which is empty when the option is
        // absent.
        String reason = getOption().getVariableValue("reason", "");
        Map<Long, String> resultMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.returnEvalPersonCross(taskToIndicatorMap, reason);
        // Messages are keyed by task id, so each row looks up its rutask.id and every row of a
        // failed task gets the same message.
        if (resultMap.size() !=  0) {
          for (ExtendedDataEntity dataEntity : dataEntities) {
            String message = resultMap.get(dataEntity.getDataEntity().getLong("rutask.id"));
            if (StringUtils.isNotBlank(message)) {
              this.addErrorMessage(dataEntity, message);
            }
          }
        }
      }
    });
  }


}
