/*
 * Before the save transaction, fills each historical performance result with a cycle type derived
 * from its period. When a performance file is chosen, it also copies that file's employee and
 * department employee. A separate validator checks required values first.
 */
package kd.opmc.epa.opplugin.web.perfresult;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.perfresult.PerfResultApplicationService;
import kd.opmc.epa.opplugin.web.perfresult.validator.HisPrefResultRequiredValidator;

public class HisPrefResultRequiredOp extends HRDataBaseOp {

	private static final PerfResultApplicationService PERF_RESULT_APPLICATION_SERVICE = PerfResultApplicationService.getInstance();

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		args.addValidator(new HisPrefResultRequiredValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dataEntity : dataEntities) {
			// 根据周期获取周期类型
			String period = dataEntity.getString("period");
			// The cycle type is looked up once per record from its period string.
			DynamicObject cycleType = PERF_RESULT_APPLICATION_SERVICE.getCycleTypeId(period);
			dataEntity.set("cycletype", cycleType);

			// 更新绩效档案和员工信息
			DynamicObject dynamicObject = dataEntity.getDynamicObject("perffilef7");
			// Without a chosen performance file, or when the lookup returns nothing, employee and
			// department employee keep their current values.
			if (dynamicObject != null) {
				long perfId = dynamicObject.getLong("id");
				DynamicObject[] perfList = PERF_RESULT_APPLICATION_SERVICE.getPerffileListByIds(Collections.singletonList(perfId));
				if (!ObjectUtils.isEmpty(perfList)) {
					dataEntity.set("employee", perfList[0].getDynamicObject("employee"));
					dataEntity.set("depemp", perfList[0].getDynamicObject("depemp"));
				}
			}
		}
	}
}
