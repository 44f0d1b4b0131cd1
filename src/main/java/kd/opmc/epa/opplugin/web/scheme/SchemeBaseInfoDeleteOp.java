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
        // Only epa_executescheme is passed as the entity to check; the listed scope, group,
        // activity, manager and object entities are passed as ignored.
        args.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                Set<String> ignoreRefEntityIds = Arrays.stream(new String[]{"epa_objectscope","epa_assessgroup","epa_activity","epa_assignmanager","epa_assessobject"}).collect(Collectors.toSet());
                Set<String> checkRefEntityIds = Arrays.stream(new String[]{"epa_executescheme"}).collect(Collectors.toSet());
                Object[] paramIds = Arrays.stream(dataEntities).map((dataEntity) -> {
                    return (Long) dataEntity.getBillPkId();
                }).toArray();
                // The entity type comes from the first record, so all records in one call must
                // share it.
                BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntities[0].getDataEntity().getDataEntityType();
                Map<Object, BaseDataCheckRefrenceResult> refResultMap = BaseDataRefrenceHelper.checkRefrenced(basedataEntityType, paramIds, ignoreRefEntityIds, checkRefEntityIds, null);

                ArrayList<Long> deleteIdList = new ArrayList<>(10);
                ExtendedDataEntity[] entities = dataEntities;
                int length = dataEntities.length;
                for (int i = 0; i < length; ++i) {
                    ExtendedDataEntity dataEntity = entities[i];
                    BaseDataCheckRefrenceResult refResult = refResultMap.get(dataEntity.getBillPkId());
                    // A referenced scheme gets an error; every other one has its scheme info
                    // deleted right here, during validation, before the delete itself runs.
                    if (refResult != null && refResult.isRefence()) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("已创建考核周期执行计划，不可删除。", "SchemeBaseInfoDeleteOp_0", "opmc-epa-opplugin", new Object[0]));
                    } else {
                        deleteIdList.add((Long) dataEntity.getBillPkId());
                    }
                }

                // Skips the service call when every scheme is referenced.
                if (!ObjectUtils.isEmpty(deleteIdList)) {
                    SchemeBaseInfoDeleteOp.APP_SERVICE.deleteSchemeInfoById(deleteIdList);
                }

            }
        });
    }
}
