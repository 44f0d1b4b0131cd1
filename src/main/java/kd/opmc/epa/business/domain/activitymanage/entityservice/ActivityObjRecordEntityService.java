/*
 * Entity service for the activity records of evaluation objects. It creates and saves single
 * records, and fetches the newest record of an object, either overall or for one node and node
 * status.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * 绩效活动记录（评估对象每次节点变更的记录）实体服务
 */
public class ActivityObjRecordEntityService {
    private static final ActivityObjRecordEntityService INSTANCE = new ActivityObjRecordEntityService();
    private static final HRBaseServiceHelper RECORD_HELPER = new HRBaseServiceHelper("epa_activityobjrecord");

    public static ActivityObjRecordEntityService getInstance() {
        return INSTANCE;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return RECORD_HELPER.generateEmptyDynamicObject();
    }

    public Object saveOne(DynamicObject record) {
        return RECORD_HELPER.saveOne(record);
    }

    /**
     * 评估对象在该节点、该状态下最近创建的一条记录，没有时为 null
     */
    public DynamicObject queryLastestRecord(String selectFields, long evalObjId, AssessNodeStatusEnum nodeStatus) {
        // The enum supplies both the node id and the status code, so one enum value pins the
        // search to a single node and status.
        QFilter filter = new QFilter("actevalobj", "=", evalObjId).and("assessnode", "=", nodeStatus.getNodeId())
                .and("nodestatus", "=", nodeStatus.getStatus());
        // Sorting by createtime and then by id, both descending, puts the newest record first. The
        // higher id breaks ties between records created at the same time. The whole matching set
        // is loaded and only the first record is used.
        DynamicObject[] records = RECORD_HELPER.query(selectFields, new QFilter[] {filter}, "createtime desc, id desc");
        return records.length == 0 ? null : records[0];
    }

    /**
     * 评估对象最近创建的一条记录，没有时为 null
     */
    public DynamicObject queryLastestRecord(String selectFields, long evalObjId) {
        DynamicObject[] records = RECORD_HELPER.query(selectFields, new QFilter[] {new QFilter("actevalobj", "=", evalObjId)}, "createtime desc, id desc");
        return records.length == 0 ? null : records[0];
    }
}
