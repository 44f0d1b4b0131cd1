/*
 * Saves an assessment form after three validators check its score limits, its norm scores and its
 * level mapping. Inside the save transaction, it handles forms that use the weight calculation and
 * have consistentwitharea set to "1". For these, it loads the norm-area configs linked from
 * areaconfentry and rewrites their score system to the form's own, so the configs follow the form.
 */
package kd.opmc.epa.opplugin.web.assessform;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.opplugin.web.assessform.validator.AssessFormArithmeticSumValidator;
import kd.opmc.epa.opplugin.web.assessform.validator.SumModeNormalScoreValidator;
import kd.opmc.epa.opplugin.web.assessform.validator.SumPerfLevelAndScoreSystemValidator;

/**
 * 评估表保存操作插件
 *
 */
public class AssessFormSaveOp extends HRDataBaseOp {

    private static final AssessRuleApplicationService ASSESS_RULE_APPLICATION_SERVICE = AssessRuleApplicationService.getInstance();

    /**
     * Three independent checks are registered, so one form may be rejected by more than one of
     * them.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        /**
         * 参数校验：评估表限制最低分和最高分
         */
        e.addValidator(new AssessFormArithmeticSumValidator());

        /**
         * 参数校验：求和方式下的常模分
         */
        e.addValidator(new SumModeNormalScoreValidator());

        // 参数校验：总评等级需有评分分制对应关系
        e.addValidator(new SumPerfLevelAndScoreSystemValidator());

    }

    /**
     * Each form is handled on its own, with one query and one update call per weight-mode form.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            //与区域一致
            String consistentWithArea = dataEntity.getString("consistentwitharea");
            String scoreCalcWay = dataEntity.getString("scorecalcway");
            // Sum-mode forms and forms in other modes skip the sync entirely.
            if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                //找到评分系统ID
                long scoreSystemId = dataEntity.getLong("scoresystem.id");
                DynamicObjectCollection coll = dataEntity.getDynamicObjectCollection("areaconfentry");
                // Only entries registered to the norm indicator area count, each with its effective
                // config (a nonzero areaconfnew before areaconf). The set drops duplicate config ids.
                Set<Long> normalAreaConfIdSet = coll.stream().filter(dynObj -> AssessRuleConstants.NORM_INDCTR_AREA_PK.longValue() == dynObj.getLong("areareg.id")).map(dynObj -> dynObj.getLong("areaconfnew") == 0L ? dynObj.getLong("areaconf") : dynObj.getLong("areaconfnew")).collect(Collectors.toSet());
                // The query and the update below run for every weight-mode form, even when the
                // flag is not "1"; in that case the update gets an empty array.
                DynamicObject[] normalConfDynObjArr = ASSESS_RULE_APPLICATION_SERVICE.queryNormalConfigByIds(normalAreaConfIdSet);
                List<DynamicObject> needUpdateScoreSystemList = new ArrayList<>(10);
                for (DynamicObject normalConfDynObj : normalConfDynObjArr) {
                    long areaScoreSystemId = normalConfDynObj.getLong("scoresystem.id");
                    // Example: form score system 7, config score system 5 and flag "1" set the
                    // config to 7 and queue it; a config already on 7 is left alone.
                    if ("1".equals(consistentWithArea) && scoreSystemId != areaScoreSystemId) {
                        //修改ID
                        normalConfDynObj.set("scoresystem", scoreSystemId);
                        needUpdateScoreSystemList.add(normalConfDynObj);
                    }
                }
                ASSESS_RULE_APPLICATION_SERVICE.updateNormalConfigArr(needUpdateScoreSystemList.toArray(new DynamicObject[0]));
            }
        }
    }
}
