/*
 * Resets evaluation objects to the built-in summary rule through a validator that does the work
 * while validating. It keeps the objects that either have just finished the node named by the
 * prenode option or are in the summary node with a to-be-summarized or in-progress status. Their
 * ids are passed to resetDefaultRule. If the result's operation type is "0", per-object messages
 * are attached to their rows and every non-qualifying row gets a not-pending error. For any other
 * type, a single background-processing notice is attached to the first row.
 */
package kd.opmc.epa.opplugin.web.perfsum;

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
import kd.bos.entity.validate.ErrorLevel;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalErrorInfo;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalResultBo;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * @className: 重置内置汇总规则
 */
public class ResetSumRulelOp extends HRDataBaseOp {

    /**
     * Obtained once for the class and shared by all instances.
     */
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

    public ResetSumRulelOp() {
    }

    /**
     * person supplies the failure message, while assessnode, nodestatus and nodeindex supply both
     * qualification conditions.
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        e.getFieldKeys().add("person");
        e.getFieldKeys().add("assessnode");
        e.getFieldKeys().add("nodestatus");
        e.getFieldKeys().add("nodeindex");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {

                // prenode must hold a number, because it is parsed with Long.parseLong. The value
                // 0 is handled separately: it matches objects whose nodeindex is 0, whose
                // assessnode id is 0 and whose nodestatus is blank.
                String prenode = this.getOption().getVariableValue("prenode", "");
                final ExtendedDataEntity[] dataEntities = this.getDataEntities();

                // An object qualifies if condition 1 or condition 2 holds. With a non-zero
                // prenode, condition 1 needs nodeindex of at least 1, assessnode equal to prenode,
                // and nodestatus equal to the last status of that node.
                final List<Long> objIds = Arrays.stream(dataEntities).filter(dataEntity -> {
                    final DynamicObject objDy = dataEntity.getDataEntity();
                    // 条件1:上一节点完成
                    long preNodeId = Long.parseLong(prenode);
                    boolean preNodeFinished;
                    if (preNodeId == 0) {
                        preNodeFinished = objDy.getInt("nodeindex") == 0 && preNodeId == objDy.getLong("assessnode.id") && StringUtils.isBlank(objDy.getString("nodestatus"));
                    } else {
                        final String lastNodeStatus = AssessNodeStatusEnum.getLastNodeStatus(preNodeId).getStatus();
                        preNodeFinished = objDy.getInt("nodeindex") >= 1 && preNodeId == objDy.getLong("assessnode.id") && lastNodeStatus.equals(objDy.getString("nodestatus"));
                    }
                    // 条件2:待汇总或者结果MP中
                    final List<String> statusList = Arrays.asList(AssessNodeStatusEnum.TO_BE_MP.getStatus(), AssessNodeStatusEnum.MPING.getStatus());
                    final boolean toBeMpOrMping = NodeTabMapEnum.PERF_SUM.getNodeId().longValue() == objDy.getLong("assessnode.id") && statusList.contains(objDy.getString("nodestatus"));

                    return preNodeFinished || toBeMpOrMping;

                }).map(dataEntity -> dataEntity.getDataEntity().getLong("id")).collect(Collectors.toList());

                // The reset is called even when no object qualifies, in which case it receives an
                // empty id list.
                final PerfSumCalResultBo perfSumCalResultBo = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.resetDefaultRule(objIds);
                // 判断批量操作还是非批量操作
                final String operationType = perfSumCalResultBo.getOperationType();
                if ("0".equals(operationType)) {
                    final List<PerfSumCalErrorInfo> errorInfoList = perfSumCalResultBo.getErrorInfoList();
                    // 将错误提示转换为Map形式
                    final Map<Long, String> resultMap = errorInfoList.stream().collect(Collectors.toMap(PerfSumCalErrorInfo::getEvalObjId, PerfSumCalErrorInfo::getErrorMsg));

                    // 逐行校验
                    for (final ExtendedDataEntity dataEntity : dataEntities) {
                        // Recomputes the same two conditions as the filter so each row can be
                        // judged again. A qualifying row gets an error only when the reset
                        // reported a non-blank message for its id, which is looked up by
                        // getBillPkId.
                        final DynamicObject objDy = dataEntity.getDataEntity();
                        // 条件1:上一节点完成
                        long preNodeId = Long.parseLong(prenode);
                        boolean preNodeFinished;
                        if (preNodeId == 0) {
                            preNodeFinished = objDy.getInt("nodeindex") == 0 && preNodeId == objDy.getLong("assessnode.id") && StringUtils.isBlank(objDy.getString("nodestatus"));
                        } else {
                            final String lastNodeStatus = AssessNodeStatusEnum.getLastNodeStatus(preNodeId).getStatus();
                            preNodeFinished = objDy.getInt("nodeindex") >= 1 && preNodeId == objDy.getLong("assessnode.id") && lastNodeStatus.equals(objDy.getString("nodestatus"));
                        }
                        // 条件2:待汇总或者结果MP中
                        final List<String> statusList = Arrays.asList(AssessNodeStatusEnum.TO_BE_MP.getStatus(), AssessNodeStatusEnum.MPING.getStatus());
                        final boolean toBeMpOrMping = NodeTabMapEnum.PERF_SUM.getNodeId().longValue() == objDy.getLong("assessnode.id") && statusList.contains(objDy.getString("nodestatus"));
                        if (preNodeFinished || toBeMpOrMping) {
                            // 校验不通过，存在错误信息处理
                            if (!resultMap.isEmpty()) {
                                final String message = resultMap.get(dataEntity.getBillPkId());
                                if (StringUtils.isNotBlank(message)) {
                                    this.addErrorMessage(dataEntity, message);

                                }

                            }
                        } else {
                            // Rows that did not qualify were never sent to the reset, so they get
                            // this error whatever the reset returned. The person's name and number
                            // fill the placeholders.
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("评估对象-{0}（{1}）：已不在结果汇总-待汇总状态，操作失败。", "ResetSumRulelOp_0",
                                    "opmc-epa-opplugin", dataEntity.getDataEntity().getString("person.name"), dataEntity.getDataEntity().getString("person.number")));
                        }

                    }
                } else {
                    // Any operation type other than "0" adds no per-row errors. One message at
                    // Error level goes on dataEntities[0], so this branch relies on the batch
                    // holding at least one entity.
                    this.addMessage(dataEntities[0], ResManager.loadKDString("超过100条数据，后台异步处理任务中，请稍后查看结果。", "ResetSumRulelOp_1", "opmc-epa-opplugin"),
                            ErrorLevel.Error);
                }

            }
        });
    }

}
