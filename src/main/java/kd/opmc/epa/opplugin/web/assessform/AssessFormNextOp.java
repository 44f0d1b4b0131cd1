/*
 * Before the assessment form moves to its next step, runs the same minimum and maximum score limit
 * check that is used on save.
 */
package kd.opmc.epa.opplugin.web.assessform;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.assessform.validator.AssessFormArithmeticSumValidator;

/**
 * 评估表下一步操作插件
 *
 */
public class AssessFormNextOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        /**
         * 参数校验：评估表限制最低分和最高分
         */
        e.addValidator(new AssessFormArithmeticSumValidator());
    }
}
