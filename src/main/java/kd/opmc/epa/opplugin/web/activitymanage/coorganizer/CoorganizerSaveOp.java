/*
 * Saves a co-organizer evaluation; when one new entity lists several business lines, it splits
 * that entity into one entity per line. CoorganizerValidator runs first. Before the transaction,
 * the first non-empty business value stays on the submitted entity, and each further value goes
 * onto a clone that the application service saves. The instance flag isAddNew carries the
 * new-entity decision to the after-transaction hook, which then syncs attachments from the saved
 * entity. Existing entities and batches of more than one entity skip both steps.
 */
package kd.opmc.epa.opplugin.web.activitymanage.coorganizer;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.CoorganizerEntityService;
import kd.opmc.epa.opplugin.web.activitymanage.coorganizer.validate.CoorganizerValidator;

/**
 * 协组评价保存
 **/
public class CoorganizerSaveOp extends HRDataBaseOp {

    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE =
        ActEvalObjManageApplicationService.getInstance();

    private static final CoorganizerEntityService COORGANIZER_ENTITY_SERVICE =
        CoorganizerEntityService.getInstance();

    /**
     * 标记是否新增
     */
    private boolean isAddNew = false;

    /**
     * Adds CoorganizerValidator, which reports duplicate co-organizers as fatal errors on the
     * entity.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new CoorganizerValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] coorganizerDys = e.getDataEntities();
        // 单条更新
        if (coorganizerDys.length == 1) {
            DynamicObject coorganizerDyV = coorganizerDys[0];
            Long id = coorganizerDyV.getLong("id");
            // 新增才设置业务线，和附件
            if (id == 0) {
                // Set here so that afterExecuteOperationTransaction knows to sync attachments;
                // nothing in this class resets it to false.
                isAddNew = true;
                final String bussinessStr = coorganizerDyV.getString("business");
                // Example: "a,,b," splits to [a, "", b], and the filter drops the blank, giving
                // [a, b]; the entity keeps a and one clone gets b. At least one non-empty value is
                // required, because get(0) is read without a check.
                final String[] bussinessArr = bussinessStr.split(",");
                final List<String> bussinessList = Arrays.stream(bussinessArr)
                    .filter(bussiness -> !HRStringUtils.isEmpty(bussiness)).collect(Collectors.toList());
                coorganizerDyV.set("thisbusiness", bussinessList.get(0));
                DynamicObject[] coorganizers =
                    new DynamicObject[bussinessList.size() - 1];
                for (int i = 1; i < bussinessList.size(); i++) {
                    DynamicObject newObj =
                        (DynamicObject)new CloneUtils(false, true).clone(coorganizerDyV);
                    newObj.set("thisbusiness", bussinessList.get(i));
                    coorganizers[i - 1] = newObj;
                }
                // With only one line the service call is skipped, leaving the submitted entity to
                // be saved by the operation itself.
                if (bussinessList.size() > 1) {
                    ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.saveCoorganizer(coorganizers);
                }
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Only entities flagged as new in the before hook get attachment sync.
        if (!isAddNew){
            return;
        }
        DynamicObject[] coorganizerDys = e.getDataEntities();
        // 单条更新
        if (coorganizerDys.length == 1) {
            DynamicObject coorganizerDyV = coorganizerDys[0];
            // 同步附件
            ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.syncAttach(coorganizerDyV);
        }
    }
}
