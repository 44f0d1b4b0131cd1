/*
 * Prepares performance results for saving: a validator checks required values, then before the
 * transaction each record is filled with values copied from related data. The scheme supplies the
 * cycle type, and the activity supplies year, assessment period and name. The person supplies the
 * number, and the performance file's position relation supplies organization, company, position
 * and job names. Each record costs one performance file lookup.
 */
package kd.opmc.epa.opplugin.web.perfresult;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.perfresult.PerfResultApplicationService;
import kd.opmc.epa.opplugin.web.perfresult.validator.PrefResultRequiredValidator;

/**
 * @Description 绩效结果保存校验
 **/
public class PrefResultRequiredOp extends HRDataBaseOp {

    private static final PerfResultApplicationService PERF_RESULT_APPLICATION_SERVICE = PerfResultApplicationService.getInstance();

    //加载校验和赋值所需字段
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        args.getFieldKeys().add("activity");
        args.getFieldKeys().add("score");
        args.getFieldKeys().add("perflevelf7");
        args.getFieldKeys().add("assesslevel");
        args.getFieldKeys().add("rankresultentity.rankdimension");
        args.getFieldKeys().add("rankresultentity.dimensionname");
        args.getFieldKeys().add("rankresultentity.ranking");
        args.getFieldKeys().add("rankresultentity.totalrankpeople");
        args.getFieldKeys().add("overallresultentity.roletype");
        args.getFieldKeys().add("overallresultentity.assessuser");
        args.getFieldKeys().add("overallresultentity.overall");
        args.getFieldKeys().add("schemef7");
        args.getFieldKeys().add("person");
        args.getFieldKeys().add("perffilef7");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new PrefResultRequiredValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // The base class handling runs before the copies are made.
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Scheme, activity, person and performance file are read without null checks, so each
        // record needs them set; the field list above loads them.
        for (DynamicObject dataEntity : dataEntities) {
            // 从绩效方案中获取周期类型
            long cycleTypeId = dataEntity.getDynamicObject("schemef7").getDynamicObject("cycletype").getLong("id");
            //从评估活动中获取年度和评估周期
            Object year = dataEntity.getDynamicObject("activity").get("year");
            String assessPeriod = dataEntity.getDynamicObject("activity").getString("period");
            //从评估活动中获取活动名称
            String activityName = dataEntity.getDynamicObject("activity").getString("name");
            //从人员中获取工号
            String personNumber = dataEntity.getDynamicObject("person").getString("number");
            // The cycle type is stored as its id rather than as the loaded object.
            dataEntity.set("cycletype", cycleTypeId);
            dataEntity.set("year", year);
            dataEntity.set("assessperiod", assessPeriod);
            // The period keeps everything after the first four characters of the assessment
            // period, so a six-character value such as 202304 stores 04.
            dataEntity.set("period", assessPeriod.substring(4));
            dataEntity.set("activityname", activityName);
            dataEntity.set("personNumber", personNumber);
            Long perfId = dataEntity.getDynamicObject("perffilef7").getLong("id");
            // The performance file is reloaded by id, and only the first returned row supplies the
            // position details.
            DynamicObject[] perfList = PERF_RESULT_APPLICATION_SERVICE.getPerffileListByIds(Collections.singletonList(perfId));
            //从绩效档案中获取任职信息
            DynamicObject empposrelObject = perfList[0].getDynamicObject("empposrel");
            // Names are read through dotted paths on the position relation: admin organization,
            // company, position and job.
            dataEntity.set("adminorgname",empposrelObject.getString("adminorg.name") );
            dataEntity.set("companyname", empposrelObject.getString("company.name"));
            dataEntity.set("positionName", empposrelObject.getString("position.name"));
            dataEntity.set("jobname", empposrelObject.getString("job.name"));
        }
    }
}
