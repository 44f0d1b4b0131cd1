/*
 * Deletes the selected activity evaluation objects and re-creates them from their performance
 * files inside the operation transaction. The activity is read from the first entity. The matching
 * assessment objects are deleted from that activity's scheme, and the epa_actevalobj rows are
 * deleted. The performance files are then reloaded and turned into assessment-object entries
 * assigned to one group. Those entries are saved to the scheme, and new activity objects are
 * created from the saved assessment objects.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.pmd.business.application.service.PerffileApplicationService;

public class EvalObjExitedReAddOp extends HRDataBaseOp {

    private static final AssessObjectApplicationService ASSESS_OBJECT_APPLICATION_SERVICE = AssessObjectApplicationService.getInstance();

    private static final PerffileApplicationService PERF_FILE_APPLICATION_SERVICE = PerffileApplicationService.getInstance();

    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();

    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

    /**
     * This helper is bound to the activity evaluation object entity and deletes its rows by
     * primary key.
     */
    private static final HRBaseServiceHelper HELPER =
            new HRBaseServiceHelper("epa_actevalobj");

    private static final String PMDORG = "pmdorg";
    private static final String EMPPOSREL = "empposrel";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // These fields are loaded so that beginOperationTransaction can read the person, the
        // performance file id and the activity id of each selected object.
        args.getFieldKeys().add("person");
        args.getFieldKeys().add("perffile.id");
        args.getFieldKeys().add("activity.id");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // Without this guard, reading dataEntities[0] on an empty selection would throw.
        if(dataEntities.length==0){
            return;
        }
        //获取当前评估活动的id
        Long assessActivityPkId = dataEntities[0].getLong("activity.id");
        DynamicObject activityDynObj=ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(assessActivityPkId);

        // This performance file list drives both the scheme deletion and the later reload, so the
        // objects re-created are exactly the ones deleted.
        List<Long> perfileIds = Arrays.stream(dataEntities).map(data -> data.getLong("perffile.id")).collect(Collectors.toList());
        List<Long> ids = Arrays.stream(dataEntities).map(data -> data.getLong("id")).collect(Collectors.toList());
        //1.按绩效档案删除方案中的评估对象
        long schemeId = activityDynObj.getLong("scheme.id");
        ASSESS_OBJECT_APPLICATION_SERVICE.deleteAssessObjectByPerfFileIdList(schemeId, perfileIds);

        //2.删除当前评估活动对象
        HELPER.delete(ids.toArray(new Long[0]));
        //3.重新保存
        saveEvaluationObject(perfileIds,activityDynObj);

    }

    private void saveEvaluationObject(List<Long> perfileIds, DynamicObject activityDynObj) {
        //1.查询绩效档案信息
        String selectors="person,empposrel,employee,affiliateadminorg,startdate,enddate,pmdorg,bsed,bsled";
        DynamicObject[] assessObjectJoinInCol= PERF_FILE_APPLICATION_SERVICE.getPerffileListByIds(
                selectors,perfileIds);

        DynamicObjectCollection assessObjectJoinInList = new DynamicObjectCollection();
        // The array is copied into a DynamicObjectCollection because the entry builder takes a
        // collection.
        Arrays.stream(assessObjectJoinInCol).forEach(data-> assessObjectJoinInList.add(data));

        //2.保存人员信息到评估对象
        saveAssessObjectAndEvaluationObject(activityDynObj,assessObjectJoinInList);
    }

    private void saveAssessObjectAndEvaluationObject(DynamicObject curActivityDynObj,DynamicObjectCollection assessObjectJoinInList) {
        //得到方案id和执行评估方案的人员范围
        long schemeId = curActivityDynObj.getLong("scheme.id");
        // The assess scope of the executing scheme narrows which groups are queried for
        // assignment.
        long executeSchemeAssessScopeId = curActivityDynObj.getLong("executescheme.assessscope.id");

        //1.获取评估对象集合
        DynamicObjectCollection assessObjectEntryEntity = genAssessObjectEntryEntity(assessObjectJoinInList,
                schemeId,
                executeSchemeAssessScopeId);

        //2.保存评估对象
        DynamicObject[] assessObjectArr = ASSESS_OBJECT_APPLICATION_SERVICE.saveAssessObject(schemeId,
                assessObjectEntryEntity,curActivityDynObj);

        //保存评估活动对象
        ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.saveAssessObject(curActivityDynObj,assessObjectArr);
    }

    /**
     * 获取评估方案对象实体
     */
    private DynamicObjectCollection genAssessObjectEntryEntity(
            DynamicObjectCollection assessObjectJoinInList,
            long schemeId,
            long executeSchemeAssessScopeId) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("epa_assessobject_joinin");
        // This empty join-in object only serves as the owner of a correctly typed entry
        // collection. The object itself is not saved here.
        DynamicObject emptyJonInDynObj = new DynamicObject(dataEntityType);

        //获取分组，优先取默认分组，否则取第一个
        DynamicObject[] assessGroupArr = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryAssessGroupArr(schemeId, executeSchemeAssessScopeId);
        DynamicObject assessGroup = null;
        for (DynamicObject tempAssessGroup : assessGroupArr) {
            if (tempAssessGroup.getBoolean("isdefault")) {
                assessGroup = tempAssessGroup;
                break;
            }
        }
        if (assessGroup == null && !HRArrayUtils.isEmpty(assessGroupArr) && assessGroupArr.length > 0) {
            assessGroup = assessGroupArr[0];
        }
        //将人员信息换为评估对象的数据格式
        DynamicObjectCollection assessObjectEntryEntity = emptyJonInDynObj.getDynamicObjectCollection("assessobjectentryentity");
        for (DynamicObject perfFileDynObj : assessObjectJoinInList) {
            DynamicObject assessObjectDynObj = assessObjectEntryEntity.addNew();
            assessObjectDynObj.set("perffile", perfFileDynObj);
            // Without a group, both group and assessscope are set to 0L instead of a reference.
            assessObjectDynObj.set("group", assessGroup == null ? 0L : assessGroup.getLong("id"));
            assessObjectDynObj.set("assessscope", assessGroup == null ? 0L : assessGroup.getLong("objectscope.id"));
            assessObjectDynObj.set("person", perfFileDynObj.getDynamicObject("person"));
            // The performance file's empposrel value is stored under the entry's empposorgrel
            // field.
            assessObjectDynObj.set("empposorgrel", perfFileDynObj.getDynamicObject("empposrel"));
            assessObjectDynObj.set("employee", perfFileDynObj.getDynamicObject("employee"));
        }
        return assessObjectEntryEntity;
    }
}
