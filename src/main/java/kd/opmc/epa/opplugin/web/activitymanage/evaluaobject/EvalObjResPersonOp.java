/*
 * Keeps the responsible persons of activity evaluation objects and their scheme assessment objects
 * in step after the operation transaction. For save, it copies each evaluation object's resperson
 * onto the scheme assessment object with the same performance file. For removeresperson, it clears
 * resperson on the evaluation objects and on the scheme assessment objects with the same person.
 * In both paths the activity and scheme come from the first entity. Any other operation key does
 * nothing.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessObjectEntityService;

public class EvalObjResPersonOp extends HRDataBaseOp {
	private static final AssessObjectEntityService ASSESS_OBJECT_ENTITY_SERVICE = AssessObjectEntityService.getInstance();
	
	private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = ActivityEvaluationObjectEntityService.getInstance();
	
	private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		List<Long> idList = Arrays.stream(e.getDataEntities()).map(dataDy -> dataDy.getLong("id")).collect(Collectors.toList());
		switch (e.getOperationKey()) {
			case "save":
				saveResPerson(e.getDataEntities());
				break;
			case "removeresperson":
				removeResPerson(idList);
				break;
			default:
				break;
		}
	}

	void saveResPerson(DynamicObject[] evaluationObjects) {
		DynamicObject curActivity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(evaluationObjects[0].getLong("activity.id"));
		// All assessment objects of the scheme are loaded and then matched in memory, not queried
		// per evaluation object.
		DynamicObject[] assessObjects = ASSESS_OBJECT_ENTITY_SERVICE.queryListBySchemeId("id,person.id,resperson,perfile.id", curActivity.getLong("scheme.id"));
		List<Long> idList = Arrays.stream(evaluationObjects).map(dataDy -> dataDy.getLong("id")).collect(Collectors.toList());
		// The objects are reloaded by id so that the resperson collection read below comes from
		// the stored records.
		evaluationObjects = ACTIVITY_EVALUATION_OBJECT_ENTITY.queryActEvalObjByIds(idList);
		
		Map<Long, DynamicObject> assessObjMap = new HashMap<>(assessObjects.length);
		List<DynamicObject> assessObjsToSave = new ArrayList<>();
		for(DynamicObject obj : assessObjects) {
			// The map is keyed by performance file id. If two assessment objects share one file,
			// the later one overwrites the earlier.
			assessObjMap.put(obj.getLong("perfile.id"), obj);
		}
		for(DynamicObject evaluationObject : evaluationObjects) {
			Long perfileId = evaluationObject.getLong("perffile.id");
			DynamicObject assessObj = assessObjMap.get(perfileId);
			if (assessObj != null) {
				// An empty resperson collection yields null, so the assessment object's
				// responsible persons are cleared. Otherwise they are replaced.
				DynamicObjectCollection personCollOfAssessobj = getResPersonColl(evaluationObject.getDynamicObjectCollection("resperson"), assessObj);
				assessObj.set("resperson", personCollOfAssessobj);
				assessObjsToSave.add(assessObj);
			}
		}
		if (assessObjsToSave.size() > 0) {
			ASSESS_OBJECT_ENTITY_SERVICE.save(assessObjsToSave.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 清空评估对象及对应评估方案对象的 resperson
	 * @param idList 评估对象id
	 */
	void removeResPerson(List<Long> idList) {
		// The evaluation objects are queried fresh with resperson, because both they and the
		// assessment objects are modified and saved here.
		DynamicObject[] evaluationObjects = ACTIVITY_EVALUATION_OBJECT_ENTITY.queryActivityEvaluationObjectById(
				"id,person.id,activity.id, resperson", idList);

		DynamicObject curActivity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(evaluationObjects[0].getLong("activity.id"));
		DynamicObject[] assessObjects = ASSESS_OBJECT_ENTITY_SERVICE.queryListBySchemeId("id,person.id,resperson", curActivity.getLong("scheme.id"));
		Map<Long, DynamicObject> assessObjMap = new HashMap<>(assessObjects.length);
		List<DynamicObject> assessObjsToSave = new ArrayList<>();
		for(DynamicObject obj : assessObjects) {
			// Unlike save, this path matches assessment objects by person id, not by performance
			// file id.
			assessObjMap.put(obj.getLong("person.id"), obj);
		}
		for(DynamicObject evaluationObject : evaluationObjects) {
			evaluationObject.set("resperson", null);
			Long personId = evaluationObject.getLong("person.id");
			DynamicObject assessObj = assessObjMap.get(personId);
			if (assessObj != null) {
				assessObj.set("resperson", null);
				assessObjsToSave.add(assessObj);
			}
		}
		// The evaluation objects are saved even when no assessment object matched.
		ACTIVITY_EVALUATION_OBJECT_ENTITY.save(evaluationObjects);
		if (assessObjsToSave.size() > 0) {
			ASSESS_OBJECT_ENTITY_SERVICE.save(assessObjsToSave.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 获取人员集合，人员为空时返回null
	 */
	private DynamicObjectCollection getResPersonColl(DynamicObjectCollection personCollection, DynamicObject assessObj) {
		// For an empty collection, null is returned before the assessment object's own collection
		// is touched.
		if (personCollection.size() == 0) return null;
		DynamicObjectCollection personColl = assessObj.getDynamicObjectCollection("resperson");
		// The assessment object's existing responsible persons are discarded first, so the result
		// mirrors the evaluation object's list.
		personColl.clear();
		for (DynamicObject person : personCollection) {
			// New rows are built with the target collection's type, and only fbasedataid is copied
			// from each source row.
			DynamicObject newPerson = new DynamicObject(personColl.getDynamicObjectType());
			newPerson.set("fbasedataid", person.get("fbasedataid"));
			personColl.add(newPerson);
		}
		return personColl;
	}
	
}
