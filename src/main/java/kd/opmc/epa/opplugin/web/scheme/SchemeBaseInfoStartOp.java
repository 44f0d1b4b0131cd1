/*
 * Starts assessment schemes: it sets each scheme's status to "10" and saves them through the
 * scheme service before the operation's transaction begins.
 */
package kd.opmc.epa.opplugin.web.scheme;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;

/**
 * 考核方案基本信息启动
 * 启动
 */
public class SchemeBaseInfoStartOp extends HRDataBaseOp {
    private static final AssessSchemeApplicationService ASSESS_SCHEME = AssessSchemeApplicationService.getInstance();


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // Loads schstatus so it is present on the records this operation changes.
        fieldKeys.add("schstatus");
    }
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();

        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("schstatus", "10");

        }
        // Saves the whole batch in one call after every status is set.
        ASSESS_SCHEME.save(dataEntities);
    }
}
