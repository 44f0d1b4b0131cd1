/*
 * Stops the delete of assessment scheme base info that an execute scheme refers to, and deletes
 * the scheme info of the remaining schemes in the same transaction. A validator checks references
 * for all selected schemes in one platform call and adds an error for each referenced scheme. The
 * ids that reach the transaction are then passed to the scheme service.
 */
package kd.opmc.epa.opplugin.web.scheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;

/**
 * 考核方案基本信息删除前校验，未被引用的方案删除其方案信息
 *
 */
public class SchemeBaseInfoDeleteOp extends HRDataBaseOp {

    private static final AssessSchemeApplicationService APP_SERVICE = AssessSchemeApplicationService.getInstance();


    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // References from these entities do not block the delete.
                Set<String> ignoreRefEntityIds = Arrays.stream(new String[]{"epa_objectscope","epa_assessgroup","epa_activity","epa_assignmanager","epa_assessobject"}).collect(Collectors.toSet());
                // Only references from execute schemes are counted.
                Set<String> checkRefEntityIds = Arrays.stream(new String[]{"epa_executescheme"}).collect(Collectors.toSet());
                // Collects every selected primary key so the reference check runs once for the
                // whole batch.
                Object[] paramIds = Arrays.stream(dataEntities).map((dataEntity) -> {
                    return dataEntity.getBillPkId();
                }).toArray();
                // The entity type is taken from the first record, so all records are expected to
                // share it; an empty batch would throw here.
                BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntities[0].getDataEntity().getDataEntityType();
                // The result map is keyed by primary key; a key with no entry is treated below as
                // unreferenced.
                Map<Object, BaseDataCheckRefrenceResult> refResultMap = BaseDataRefrenceHelper.checkRefrenced(basedataEntityType, paramIds, ignoreRefEntityIds, checkRefEntityIds, null);

                int length = dataEntities.length;
                for (int i = 0; i < length; ++i) {
                    ExtendedDataEntity dataEntity = dataEntities[i];
                    BaseDataCheckRefrenceResult refResult = refResultMap.get(dataEntity.getBillPkId());
                    // A referenced scheme gets an error; the scheme info of every other one is
                    // deleted with it, in the delete's transaction.
                    if (refResult != null && refResult.isRefence()) {
                        // The error keeps this scheme out of the transaction; the message is
                        // loaded as a localized string under the key SchemeBaseInfoDeleteOp_0.
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("已创建考核周期执行计划，不可删除。", "SchemeBaseInfoDeleteOp_0", "opmc-epa-opplugin", new Object[0]));
                    }
                }

            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Only the schemes that passed every check reach the transaction.
        ArrayList<Long> deleteIdList = Arrays.stream(e.getDataEntities()).map(dataEntity -> (Long) dataEntity.getPkValue()).collect(Collectors.toCollection(ArrayList::new));
        // Skips the service call when no scheme is left.
        if (!ObjectUtils.isEmpty(deleteIdList)) {
            // Deletes the scheme info of all remaining schemes in one call, within the same
            // transaction as the base info delete.
            SchemeBaseInfoDeleteOp.APP_SERVICE.deleteSchemeInfoById(deleteIdList);
        }
    }
}
