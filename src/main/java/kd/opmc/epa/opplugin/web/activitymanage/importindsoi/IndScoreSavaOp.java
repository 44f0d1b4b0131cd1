/*
 * Save-operation plugin for imported indicator scores. Before the save transaction it copies the
 * evaluated object's administrative organization and person IDs onto each record's own fields.
 * After the transaction it hands all saved records to the indicator score import service.
 */
package kd.opmc.epa.opplugin.web.activitymanage.importindsoi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.IndicatorScoreImportApplicationService;

/**
 * 导入指标分保存操作
 */
public class IndScoreSavaOp extends HRDataBaseOp {

    private static final IndicatorScoreImportApplicationService APP_SERVICE = IndicatorScoreImportApplicationService.getInstance();

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // This runs before the transaction, so the copied IDs are stored in the same save rather
        // than in a later update.
        for (DynamicObject dataEntity : dataEntities) {
            //被评估对象关联的行政组织
            dataEntity.set("affiliateadminorg", dataEntity.getLong("actevalobj.affiliateadminorg.id"));
            // 被评估人
            dataEntity.set("person", dataEntity.getLong("actevalobj.person.id"));
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        APP_SERVICE.processScoreOfIndicator(dataEntities);

    }
}
