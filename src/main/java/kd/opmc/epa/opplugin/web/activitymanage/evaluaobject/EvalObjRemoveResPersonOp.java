/*
 * After the operation transaction, clears resperson on the assessment objects whose ids equal the
 * operated entities' ids, then saves them in one batch.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;

public class EvalObjRemoveResPersonOp extends HRDataBaseOp {
	private static final AssessObjectApplicationService ASSESS_OBJECT = AssessObjectApplicationService.getInstance();
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// The operated entities' own ids are used directly as assessment object ids in the query.
		List<Long> idList = Arrays.stream(e.getDataEntities()).map(dataDy -> dataDy.getLong("id")).collect(Collectors.toList());
		DynamicObject[] assessObjects = ASSESS_OBJECT.queryListByIds(idList);
		for(DynamicObject assessObject : assessObjects ) {
			assessObject.set("resperson", null);
		}
		ASSESS_OBJECT.save(assessObjects);
	}
}
