/*
 * Clears the group of each incoming evaluation object inside the operation transaction, by setting
 * mpgroup to 0 and saving the objects back to epa_actevalobj. onPreparePropertys loads mpgroup so
 * it can be written, and no validators are added.
 */
package kd.opmc.epa.opplugin.web.perfsum;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * @className: 导入下期评估对象插件
 */
public class AddEvalObjOtherPeriodOP extends HRDataBaseOp {

    public AddEvalObjOtherPeriodOP() {
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // 添加操作需要的字段
        args.getFieldKeys().add("mpgroup");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
    }

    /**
     * 开启事务
     */
    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        //获取传入的评估对象
        final DynamicObject[] dataEntities = e.getDataEntities();

        // An empty batch returns before any save call is made.
        if (dataEntities.length == 0) {
            return;
        }

        // Every object is reset, whatever its current group.
        Arrays.stream(dataEntities).forEach(obj -> {
            obj.set("mpgroup", 0L);
        });

        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_actevalobj");
        serviceHelper.save(dataEntities);
    }

}
