/*
 * Reassigns the evaluator of flow tasks during the evaluation stage and reports, for each task
 * row, why it could not be reassigned. The validator reads the new evaluator from an operation
 * option and loads the evaluation object behind each task. It sends the service only rows whose
 * status is one of five adjustable codes and whose object sits at the evaluation-process node in
 * evaluating status, and the service performs the change. Rows with no returned result are checked
 * again to build a specific message, and returned results that failed add their own error text.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

public class ModifyEvalPersonOp extends HRDataBaseOp {

  /**
   * Singleton service used both to load evaluation objects and to carry out the reassignment.
   */
  private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();


  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    e.getFieldKeys().add("flowruproc");
    e.getFieldKeys().add("taskstatus");
    e.getFieldKeys().add("handler");
    e.getFieldKeys().add("flowrurole");
  }

  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    // The new evaluator comes from the caller under the option key evaluaties and is an empty
    // string when the option is absent.
    String evaluator = getOption().getVariableValue("evaluaties", "");

    e.addValidator(new AbstractValidator() {
      @Override
      public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Holds one object id per task row, in row order; several tasks can share an object, and
        // the ids go to the query as they are.
        List<Long> objIds = Arrays.stream(dataEntities).map(dataEntity ->
            dataEntity.getDataEntity().getLong("flowruproc.actevalobj")
        ).collect(Collectors.toList());
        Map<Long, DynamicObject> objMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryEvalObjById(objIds);
        // Keeps a row only when its status is one of the five adjustable codes and its object is
        // at the evaluation-process node in evaluating status; for example, a processing task
        // whose object has moved past evaluation is dropped.
        List<DynamicObject> taskDys = Arrays.stream(dataEntities).filter(dataEntity -> {
          String taskStatus = dataEntity.getDataEntity().getString("taskstatus");
          long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
          DynamicObject objDy = objMap.get(objId);
          boolean inEval = NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(objDy.getLong("assessnode.id"))
              && AssessNodeStatusEnum.EVALUATING.getStatus().equals(objDy.getString("nodestatus"));
          return (HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())
              || HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.BE_WAITTING.getCode())
              || HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.WAITING.getCode())
              || HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PROCESSING.getCode())
              || HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PENDING.getCode())) && inEval;
        }).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // The reassignment happens here, inside validation, and the service returns results keyed
        // by task primary key for the tasks it handled.
        Map<Long, AssignHandlerVO> resultMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.modifyEvalPerson(taskDys, evaluator);
        for (ExtendedDataEntity dataEntity : dataEntities) {
          AssignHandlerVO result = resultMap.get(dataEntity.getBillPkId());
          // A missing result means the row was filtered out above or the service returned nothing
          // for it; both conditions are tested again to say which check failed, and a row that
          // passes both but has no result gets no message.
          if (result == null) {
            long objId = dataEntity.getDataEntity().getLong("flowruproc.actevalobj");
            DynamicObject objDy = objMap.get(objId);
            String taskStatus = dataEntity.getDataEntity().getString("taskstatus");
            boolean inEval = NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(objDy.getLong("assessnode.id"))
                && AssessNodeStatusEnum.EVALUATING.getStatus().equals(objDy.getString("nodestatus"));
            if (inEval) {
              // Only a status outside the five adjustable codes is reported here; an object that
              // is no longer in evaluation takes the else branch whatever its status.
              if (!HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())
                  && !HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.BE_WAITTING.getCode())
                  && !HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.WAITING.getCode())
                  && !HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PROCESSING.getCode())
                  && !HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PENDING.getCode())) {
                // The message shows the display name of the taskstatus combo item on
                // epa_evalflowrutask, not the raw code.
                String taskStatusStr = EntityMetaDataUtils.getEntityComboFieldItemName("epa_evalflowrutask", "taskstatus", taskStatus);
                this.addErrorMessage(dataEntity, ResManager.loadKDString("评估对象-{0}（{1}）：评估人-{2}在当前节点的评估任务“{3}”，不可调整",
                    "ModifyEvalPersonOp_1", "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number"),
                    dataEntity.getDataEntity().getString("handler.name"), taskStatusStr));
              }
            } else {
              this.addErrorMessage(dataEntity, ResManager.loadKDString("评估对象-{0}（{1}）：已不在评估中，不可调整评估人",
                  "ModifyEvalPersonOp_0", "opmc-epa-opplugin", objDy.getString("person.name"), objDy.getString("person.number")));
            }
          } else {
            // A returned result that failed adds the service's own error text; successful results
            // add nothing.
            if (!result.isSucess()) {
              this.addErrorMessage(dataEntity, result.getErrorMessage());
            }
          }
        }
      }
    });
  }
}
