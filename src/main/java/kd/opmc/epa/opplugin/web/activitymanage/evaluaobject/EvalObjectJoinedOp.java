/*
 * Clears the start and end cycle of assess objects when evaluation objects join an activity. It
 * does this only when the activity's scheme and execute scheme have the same top cycle type. Both
 * scheme ids come from the first entity's activity. The assess objects are found by that scheme id
 * and by the perf files of all entities, then saved in a single call. Joining is checked
 * beforehand by EvalObjectJoinedValidator.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.ExecuteSchemeApplicationService;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessObjectEntityService;
import kd.opmc.epa.opplugin.web.activitymanage.evaluaobject.validate.EvalObjectJoinedValidator;

public class EvalObjectJoinedOp extends HRDataBaseOp {
	private static final AssessObjectApplicationService ASSESS_OBJECT_APPLICATION_SERVICE = AssessObjectApplicationService.getInstance();
	private static final AssessObjectEntityService ASSESS_OBJECT = AssessObjectEntityService.getInstance();
	private static final ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = ExecuteSchemeApplicationService.getInstance();
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        args.getFieldKeys().add("person");
        args.getFieldKeys().add("perffile");
        args.getFieldKeys().add("activity");
        
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        //增加活动的校验
        args.addValidator(new EvalObjectJoinedValidator());
    }

    @Override
    /**
     * 加入活动时，若方案与执行方案的顶层周期类型一致，
     * 清空评估对象的开始和结束周期
     */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    	// This work runs at the start of the transaction, whereas the exit operation unlocks
    	// cycles at its end.
    	super.beginOperationTransaction(e);
    	DynamicObject[] dataEntities = e.getDataEntities();
    	// Only dataEntities[0] is read, so every entity in the batch is handled under the scheme
    	// of that one activity.
    	long schemeId=dataEntities[0].getLong("activity.scheme.id");
		long executeSchemeId=dataEntities[0].getLong("activity.executescheme.id");
		boolean sameTopCycleType = EXECUTE_SCHEME_APPLICATION_SERVICE.isSameTopCycleType(schemeId, executeSchemeId);
		// 顶层周期类型不一致时不处理
		if(!sameTopCycleType){
			return;
		}
    	// Collects each entity's perf file id in order. For example, entities with perf files 11,
    	// 12 and 11 give [11, 12, 11], with the duplicate kept.
    	List<Long> perfFileList = Arrays.stream(dataEntities)
    			.map(dynObj -> dynObj.getLong("perffile.id"))
    			.collect(Collectors.toList());
    	DynamicObject[] assessObjects = ASSESS_OBJECT.queryListBySchemeIdAndPerfiles(schemeId, perfFileList);
    	// When no assess object matches, nothing is saved.
    	if(assessObjects!=null && assessObjects.length>0) {
			for(DynamicObject assessObject : assessObjects) {
				assessObject.set("startcycle", "");
				assessObject.set("endcycle", "");
			}
			ASSESS_OBJECT_APPLICATION_SERVICE.save(assessObjects);
		}
    }
}
