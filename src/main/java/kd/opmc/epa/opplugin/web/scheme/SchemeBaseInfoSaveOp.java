/*
 * Copies each scheme's creating org into its org and use org before the save. After the save
 * transaction, it creates a default object scope for any saved scheme that has none.
 */
package kd.opmc.epa.opplugin.web.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.scheme.ObjectScopeApplicationService;

/**
 * 考核方案基本信息保存后，无对象范围时生成默认对象范围
 *
 */
public class SchemeBaseInfoSaveOp extends HRDataBaseOp{
    private static final ObjectScopeApplicationService SCOPE_APPLICATION_SERVICE =new ObjectScopeApplicationService();

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        for(DynamicObject dataEntity:dataEntities){
            // Both org fields follow createorg, so whatever they held before is replaced.
            dataEntity.set("org",dataEntity.get("createorg"));
            dataEntity.set("useorg",dataEntity.get("createorg"));
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        // Every saved scheme without an object scope gets a default one.
        for(DynamicObject dataEntity:args.getDataEntities()){
            Long schemeId= dataEntity.getLong("id");
            // The id is read after the save, so a new scheme already has its stored id here; a
            // count of 0 means the scheme has no object scope.
            int count = SCOPE_APPLICATION_SERVICE.queryCountBySchemeId(schemeId);
            if(count==0){
                SCOPE_APPLICATION_SERVICE.generateDefaultData(schemeId);
            }
        }
    }
}
