/*
 * Resets the evaluation of objects that are still being evaluated and flags the rest. The
 * validator sends the service the ids of rows at the evaluation-process node in evaluating status,
 * then walks every row. Rows outside evaluation get a fixed message, and rows inside it get any
 * message the service returned for them.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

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

public class ResetEvalOp extends HRDataBaseOp {

  private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
  
  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    // person supplies the name and number for the message, while assessnode and nodestatus drive
    // the evaluating check.
    e.getFieldKeys().add("person");
    e.getFieldKeys().add("assessnode");
    e.getFieldKeys().add("nodestatus");
  }

  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    e.addValidator(new AbstractValidator() {
      @Override
      public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        List<Long> objIds = Arrays.stream(dataEntities).filter(dataEntity ->
          {
            DynamicObject objDy = dataEntity.getDataEntity();
            // The loop below repeats this test to decide which rows get the fixed message, so the
            // two tests must stay identical.
            return NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(objDy.getLong("assessnode.id"))
                && AssessNodeStatusEnum.EVALUATING.getStatus().equals(objDy.getString("nodestatus"));
          }).map(dataEntity -> dataEntity.getDataEntity().getLong("id")).collect(Collectors.toList());
        // The reset happens here, during validation, and the returned map carries error text that
        // is looked up below by each row's primary key.
        Map<Long, String> resultMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.resetEval(objIds);
        for (ExtendedDataEntity dataEntity : dataEntities) {
          DynamicObject objDy = dataEntity.getDataEntity();
          boolean inEval = NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(objDy.getLong("assessnode.id"))
                  && AssessNodeStatusEnum.EVALUATING.getStatus().equals(objDy.getString("nodestatus"));
          if (!inEval) {
            this.addErrorMessage(dataEntity,
                ResManager.loadKDString("评估对象-{0}（{1}）：已不在绩效评估中，不可重置。",
                    "ResetEvalOp_0", "opmc-epa-opplugin", dataEntity.getDataEntity().getString("person.name"), dataEntity.getDataEntity().getString("person.number")));
          } else if (!resultMap.isEmpty()) {
            String message = resultMap.get(dataEntity.getBillPkId());
            if (StringUtils.isNotBlank(message)) {
              this.addErrorMessage(dataEntity, message);
            }
          }
        }
      }
    });
  }
}
