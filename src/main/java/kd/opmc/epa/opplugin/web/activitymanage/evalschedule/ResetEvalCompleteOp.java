/*
 * Resets completed evaluations for a chosen node of an activity and reports, for each evaluation
 * object, why it could not be reset. Before the validator is registered, the activity id and node
 * index are read from the operation options and the activity's time plan entries are loaded; the
 * validator closure captures both. Inside validation, a reset utility checks the qualifying
 * objects first. Objects it flags are removed, the remaining ids are reset through the service,
 * and the messages from both steps are attached to the matching rows.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.utils.ResetEvalUtil;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

public class ResetEvalCompleteOp extends HRDataBaseOp {

  /**
   * Two singleton services: one resets evaluation objects, the other loads the activity together
   * with its time plan.
   */
  private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
  private static final AssessActivityEntityService ACTIVITY_ENTITY_SERVICE = AssessActivityEntityService.getInstance();

  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    e.getFieldKeys().add("person");
    e.getFieldKeys().add("assessnode");
    e.getFieldKeys().add("nodestatus");
    e.getFieldKeys().add("assessstaus");
    e.getFieldKeys().add("nodeindex");
  }

  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    // Both options default to "0"; activity must parse as a long and nodeindex as an int,
    // otherwise parsing throws NumberFormatException before any validator is added.
    String activityId = getOption().getVariableValue("activity", "0");
    int nodeIndex = Integer.parseInt(getOption().getVariableValue("nodeindex", "0"));

    // The activity is loaded once per operation, and the number of its time plan entries decides
    // which node index counts as the last one.
    DynamicObject activity = ACTIVITY_ENTITY_SERVICE.queryActivityPAssessNode(Long.parseLong(activityId));
    DynamicObjectCollection timePlanEntry = activity.getDynamicObjectCollection("timeplanentry");

    e.addValidator(new AbstractValidator() {
      @Override
      public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> objIds = Arrays.stream(dataEntities).filter(dataEntity -> {
          DynamicObject objDy = dataEntity.getDataEntity();
          // An object qualifies when its node status is evaluated, its nodeindex equals the chosen
          // index and its node id matches the one held by the EVALUATED enum constant.
          boolean evaled = AssessNodeStatusEnum.EVALUATED.getStatus().equals(objDy.getString("nodestatus"))
              && nodeIndex == objDy.getInt("nodeindex")
              && AssessNodeStatusEnum.EVALUATED.getNodeId().equals(objDy.getLong("assessnode.id"));
          // the last node of the time plan counts once the whole assessment is completed
          boolean complete = nodeIndex == timePlanEntry.size()
              && AssessStausEnum.COMPLETED.getStatus().equals(objDy.getString("assessstaus"));
          // With three time plan entries and nodeindex 3, an object whose assessstaus is completed
          // qualifies even if its node status is not evaluated; with nodeindex 2, only the first
          // condition can apply.
          return evaled || complete;
        }).map(dataEntity -> dataEntity.getDataEntity().getLong("id")).collect(Collectors.toList());
        // Returns a reason for each id whose completed evaluation may not be reset; those ids are
        // removed so that the service resets only the rest.
        Map<Long, String> checkResult = ResetEvalUtil.checkEvalCompletedReset(objIds, false);
        objIds.removeIf(checkResult::containsKey);
        Map<Long, String> resultMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.resetEval(objIds);
        for (ExtendedDataEntity dataEntity : dataEntities) {
          Long billPkId = (Long)dataEntity.getBillPkId();
          DynamicObject obj = dataEntity.getDataEntity();
          // Branch order matters: objIds no longer holds ids rejected by the check, so the check
          // branch must come before the not-contained branch, or rejected objects would get the
          // generic message instead of their reason.
          if (resultMap.containsKey(billPkId)) {
            String message = resultMap.get(billPkId);
            this.addErrorMessage(dataEntity, message);
          } else if (checkResult.containsKey(billPkId)) {
            String message = checkResult.get(billPkId);
            this.addErrorMessage(dataEntity,
                ResManager.loadKDString("评估对象-{0}（{1}）：{2}",
                    "ResetEvalCompleteOp_0", "opmc-epa-opplugin", obj.getString("person.name"), obj.getString("person.number"), message));
          } else if (!objIds.contains(billPkId)) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("评估对象-{0}（{1}）：已不在绩效评估-已完成。",
                "ResetEvalCompleteOp_1", "opmc-epa-opplugin",  obj.getString("person.name"), obj.getString("person.number")));
          }
        }
      }
    });
  }
}
