/*
 * Prepends the object scope's number to the number of each assessment group that is being saved
 * for the first time.
 */
package kd.opmc.epa.opplugin.web.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.scheme.ObjectScopeApplicationService;

/**
 * 考核组保存，新增时编码前加上对象范围编码
 *
 */
public class AssessGroupSaveOp extends HRDataBaseOp{
    private static final ObjectScopeApplicationService OBJECT_SCOPE_APPLICATION_SERVICE = ObjectScopeApplicationService.getInstance();

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        super.beforeExecuteOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        for(DynamicObject dataEntity:dataEntities){
            // The objectscope field must be filled; a null scope throws NullPointerException here,
            // even for groups that are already saved.
            Long scopeId=dataEntity.getDynamicObject("objectscope").getLong("id");
            DynamicObject objectScope=OBJECT_SCOPE_APPLICATION_SERVICE.queryOne(scopeId);
            String number=dataEntity.getString("number");
            // An id of 0 marks a group that is not stored yet; for example, scope number "S01" and
            // group number "G1" give "S01G1". A group that already exists keeps its number.
            if(0L==dataEntity.getLong("id")){
                dataEntity.set("number",objectScope.getString("number")+number);
            }

        }
    }
}
