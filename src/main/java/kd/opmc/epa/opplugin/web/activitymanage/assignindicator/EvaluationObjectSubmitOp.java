/*
 * Moves each submitted evaluation object of the seed-stage task to the target-formulated node. The
 * platform first calls onPreparePropertys to request the fields the later steps read and write,
 * then runs the validator added in onAddValidators, and only then reaches endOperationTransaction.
 * That last step stamps node, status and modifier on every entity in memory, saves them through
 * the application service and then updates the activity records for the same array. The static
 * service instance is shared by every invocation of the plugin.
 */
package kd.opmc.epa.opplugin.web.activitymanage.assignindicator;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.opplugin.web.activitymanage.assignindicator.validate.EvaluationObjectValidator;

/**
 * <p>EvaluationObjectSubmitOp</p>
 * <p>种子阶段任务 提交任务 提交通用插件</p>
 *
 */
public class EvaluationObjectSubmitOp extends HRDataBaseOp {

    private static final ActivityEvaluationObjectApplicationService APP_SERVICE = ActivityEvaluationObjectApplicationService.getInstance();

    /**
     * Requests the area entry, activity, group, node and audit fields so they are present on the
     * data entities that the validator and endOperationTransaction read or overwrite.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // 主体
        args.getFieldKeys().add("areaentry.areareg");
        args.getFieldKeys().add("areaentry.areains");
        args.getFieldKeys().add("areaentry.areaconf");
        // 考核活动
        args.getFieldKeys().add("activity");
        // 责任单位分组
        args.getFieldKeys().add("assgroup");

        args.getFieldKeys().add("assessnode");
        args.getFieldKeys().add("nodestatus");

        args.getFieldKeys().add("modifier");
        args.getFieldKeys().add("modifytime");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // Checks the whole batch before any write; a fatal message from this validator stops the
        // operation before endOperationTransaction runs.
        args.addValidator(new EvaluationObjectValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        long userId = RequestContext.get().getCurrUserId();
        // The entities are stamped with one timestamp and one user, so the whole batch shares the
        // same modify time.
        Date currentDate = new Date();
        // 赋值
        for (DynamicObject dataEntity : dataEntities) {
            // Node and status are both taken from TARGET_FORMULATED so the pair on the object
            // always matches.
            dataEntity.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId());
            dataEntity.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus());
            dataEntity.set("modifier", userId);
            dataEntity.set("modifytime", currentDate);
        }

        // 保存
        APP_SERVICE.save(dataEntities);

        // 更新活动-评估对象-记录
        APP_SERVICE.updateActivityRecordInfo(dataEntities);
    }
}
