/*
 * Removes evaluation objects from their group inside the operation transaction, after they pass
 * EvalObjStatusValidator. Each object with a non-null mpgroup gets its group and real rule zeroed,
 * ismprmodify cleared and mprsource set to "2", and its id is collected. All objects are then
 * saved to epa_actevalobj. The collected ids are handed to batchCalPerfSumData with CANCEL_GROUP
 * so their summaries are recomputed.
 */
package kd.opmc.epa.opplugin.web.perfsum;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumCalDomainService;
import kd.opmc.epa.common.enums.activitymanage.PerfSumTaskTypeEnum;
import kd.opmc.epa.opplugin.web.perfsum.validator.EvalObjStatusValidator;

/**
 * @className: 取消分组插件
 */
public class GroupRemoveOP extends HRDataBaseOp {

    PerfSumCalDomainService perfSumCalDomainService = PerfSumCalDomainService.getInstance();

    private static final Log LOG = LogFactory.getLog(GroupRemoveOP.class);
    public GroupRemoveOP(){}

    /**
     * mpgroup, mprealrule, ismprmodify and mprsource are loaded because the transaction writes
     * them.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // 添加校验需要的字段
        args.getFieldKeys().add("mpgroup");
        args.getFieldKeys().add("assessstaus");
        args.getFieldKeys().add("assessnode");
        args.getFieldKeys().add("perffile");
        args.getFieldKeys().add("nodestatus");
        args.getFieldKeys().add("ismprmodify");
        args.getFieldKeys().add("mprsource");
        args.getFieldKeys().add("mprealrule");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new EvalObjStatusValidator());
    }

    /**
     * 开启事务
     */
    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        //获取传入的评估对象
        final DynamicObject[] dataEntities = e.getDataEntities();

        if (dataEntities.length == 0) {
            return;
        }
        int length=dataEntities.length;
        ArrayList<Long> objids=new ArrayList<>();
        // 更新评估对象数据
        for (int i=0;i<length;i++) {
            DynamicObject obj=dataEntities[i];
            // Only objects whose mpgroup is not null are reset and sent for recalculation. The
            // whole array is still saved afterwards.
            if (obj.get("mpgroup")!=null){
                obj.set("mpgroup", 0L);
                obj.set("mprealrule",0L);
                obj.set("ismprmodify",false);
                obj.set("mprsource","2");
                objids.add((Long) obj.getPkValue());
            }

        }
        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_actevalobj");
        serviceHelper.save(dataEntities);

        /*
        参与分组的结果维度排名有变化，重新计算绩效汇总
         */
        try{
            LOG.info("取消分组，重新计算开始。");
            // A failure in the recalculation is caught and only logged, so it does not propagate
            // and the operation does not fail on it.
            perfSumCalDomainService.batchCalPerfSumData(objids, PerfSumTaskTypeEnum.CANCEL_GROUP);
        }catch (Exception error){
            LOG.error("汇总计算报错：{}",error.getMessage());
        }


    }

}
