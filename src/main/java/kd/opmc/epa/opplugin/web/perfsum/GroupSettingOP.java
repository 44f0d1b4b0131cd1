/*
 * Assigns evaluation objects to the group passed as the mpgroup option, then recomputes their
 * performance summaries. After EvalObjStatusValidator runs, the transaction reads the group from
 * epa_mpgroup and copies its rule id into each object's mprealrule. It also sets mpgroup to the
 * group id and clears mprule. The objects are saved to epa_actevalobj, and their ids go to
 * batchCalPerfSumData with SET_GROUP.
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
 * @Description 分组设置插件
 */
public class GroupSettingOP extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(GroupSettingOP.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new EvalObjStatusValidator());
    }

    PerfSumCalDomainService perfSumCalDomainService = PerfSumCalDomainService.getInstance();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // 添加校验需要的字段
        args.getFieldKeys().add("mpgroup");
        args.getFieldKeys().add("mprsource");
        args.getFieldKeys().add("mprealrule");
        args.getFieldKeys().add("assessnode");
        args.getFieldKeys().add("perffile");
        args.getFieldKeys().add("assessstaus");
        args.getFieldKeys().add("perffile");
        args.getFieldKeys().add("nodestatus");
        args.getFieldKeys().add("ismprmodify");
        args.getFieldKeys().add("mprule");
    }

    /**
     * 开启事务
     */
    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        //获取传入的评估对象
        final DynamicObject[] dataEntities = e.getDataEntities();
        //获取传入的分组id
        final String groupid=this.getOption().getVariableValue("mpgroup","88888888");//为分组设置默认值
        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_mpgroup");
        //获取分组的默认规则
        final DynamicObject dynamicObject=serviceHelper.queryOne(Long.valueOf(groupid));
        //判断是否存在分组id
        if ("88888888".equals(groupid)) {
            return;
        }
        if (dataEntities.length == 0) {
            return;
        }
        int length=dataEntities.length;
        ArrayList<Long> objids=new ArrayList<>();
        // 更新评估对象数据
        for (int i=0;i<length;i++) {
            DynamicObject obj=dataEntities[i];
            obj.set("mpgroup", Long.valueOf(groupid));
            // A group with no rule (id 0) leaves ismprmodify false and mprsource unchanged. A
            // group with a rule sets ismprmodify true and mprsource "3". For example, a group rule
            // of 0 gives mprealrule 0 and ismprmodify false.
            if (0L==dynamicObject.getLong("mprule.id")){
                obj.set("ismprmodify", false);
            }else {
                obj.set("ismprmodify", true);
                obj.set("mprsource","3");
            }
            obj.set("mprealrule",dynamicObject.get("mprule.id"));
            // mprule is cleared on every object, so after this step the applied rule is held only
            // in mprealrule.
            obj.set("mprule", 0L);
            // Unlike group removal, the id of every object is collected, whatever its previous
            // group.
            objids.add((Long) obj.getPkValue());
        }
        final HRBaseServiceHelper entityService = new HRBaseServiceHelper("epa_actevalobj");
        entityService.save(dataEntities);

        /*
        参与分组的结果维度排名有变化，重新计算绩效汇总
         */
        try{
            LOG.info("设置分组，重新计算开始。");
            // Recalculation errors are logged and not rethrown, so the operation does not fail on
            // them.
            perfSumCalDomainService.batchCalPerfSumData(objids,PerfSumTaskTypeEnum.SET_GROUP);
        }catch (Exception error){
            LOG.error("汇总计算报错：{}",error.getMessage());
        }
    }
}
