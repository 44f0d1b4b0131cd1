/*
 * After the audit transaction completes, gathers the boid of each record whose status reads "C"
 * and hands that list to the domain service for the hrpi sync.
 */
package kd.opmc.epa.opplugin.web.perfresult;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.domain.perfresult.service.PerfResultDomainService;

/***
 * 审核操作插件
 */
public class PerfResultAuditOp extends HRDataBaseOp {

	private static final PerfResultDomainService PERF_RESULT_DOMAIN_SERVICE = PerfResultDomainService.getInstance();

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Status is loaded so the filter can read it once the transaction is done.
		e.getFieldKeys().add("status");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		// 审核通过的数据需要同步到hrpi附表
		List<Long> perfResultIds = Arrays.stream(dataEntities).filter(data -> StringUtils.equals("C", data.getString("status"))).map(perfResult -> perfResult.getLong("boid")).collect(Collectors.toList());
		// The list may be empty when no record has that status; it is passed on as built.
		PERF_RESULT_DOMAIN_SERVICE.synToHrpiAttachTable(perfResultIds);
	}
}
