/*
 * Reads and versions sub-workflow records kept under the history version model. The query methods
 * filter pbs_workflow by id, boid, publish status or data status. hisVersionChange checks every
 * passed master record and builds the new version objects in memory first. If any record fails, it
 * returns a failure before anything is written. Only when save is true does it store the demoted
 * old versions, then the new versions, then the masters with sourcevid pointing at their new
 * version. That order matters because the new ids exist only after their save.
 */
package kd.opmc.pbs.business.application.service.workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * 子流程（pbs_workflow）应用服务。流程按历史版本保存：主数据 id 与 boid 相同、无 hisversion，
 * sourcevid 指向与之同步的版本；历史版本 id 不同于 boid，带 hisversion，最新的 iscurrentversion 为 true。
 */
public class WorkFlowApplicationService {
    private static final WorkFlowApplicationService INSTANCE = new WorkFlowApplicationService();
    private static final HRBaseServiceHelper WORKFLOW_HELPER = new HRBaseServiceHelper("pbs_workflow");
    /** 已发布 */
    private static final String PUBLISHED = "10";
    /** 变更中的主数据：暂存版本，或生成草稿后的 "-3" */
    private static final List<String> CHANGING_STATUS = Arrays.asList(EnumHisDataVersionStatus.TEMP.getStatus(), "-3");
    /**
     * Response code used by fail; success uses EnumResponseCode.SUCCESS instead.
     */
    private static final String FAIL_CODE = "500";

    public static WorkFlowApplicationService getInstance() {
        return INSTANCE;
    }

    /** 给定 id 中已发布的流程 */
    public DynamicObject[] getPublishFlows(List<Long> flowIds) {
        return WORKFLOW_HELPER.query("", new QFilter[]{new QFilter("id", "in", flowIds), new QFilter("publishstatus", "=", PUBLISHED)});
    }

    /** 按 id 取流程 */
    public DynamicObject[] getWorkflows(List<Long> flowIds) {
        return WORKFLOW_HELPER.query("", new QFilter[]{new QFilter("id", "in", flowIds)});
    }

    /** 按版本 id 取历史版本 */
    public DynamicObject[] getWorkflowsByVids(List<Long> versionIds) {
        // Version ids are ordinary pbs_workflow ids, so this is the same lookup as getWorkflows.
        return getWorkflows(versionIds);
    }

    /** 这些流程的全部数据：主数据与各历史版本 */
    public DynamicObject[] getAllWorkflows(List<Long> boids) {
        // By the class's versioning rule, the master row's id equals its boid, so it is returned
        // together with its versions.
        return WORKFLOW_HELPER.query("", new QFilter[]{new QFilter("boid", "in", boids)});
    }

    /** 给定 id 中正处于变更中的主数据 */
    public DynamicObject[] getCurrentTempWorkflows(List<Long> flowIds) {
        return WORKFLOW_HELPER.query("", new QFilter[]{new QFilter("id", "in", flowIds), new QFilter("datastatus", "in", CHANGING_STATUS)});
    }

    public void save(DynamicObjectCollection workflows) {
        WORKFLOW_HELPER.save(workflows.toArray(new DynamicObject[0]));
    }

    /**
     * 以主数据当前内容生成新历史版本（生效日期取其 bsed），新版本成为当前版本，主数据 sourcevid 指向它。
     * 返回的新数据含主数据与新版本。非主数据、或生效日期早于当前版本时失败，不写入任何数据。
     */
    public HisResponse<VersionChangeRespData> hisVersionChange(DynamicObject[] flows, String entityNumber, boolean save) {
        // The helper is built from entityNumber, not from WORKFLOW_HELPER, so versions are read
        // and written in the entity the caller names.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        List<DynamicObject> oldVersions = new ArrayList<>();
        List<DynamicObject> newVersions = new ArrayList<>();
        for (DynamicObject flow : flows) {
            long boid = flow.getLong("boid");
            // A row counts as a master only when its boid is set, equals its own id and exists in
            // storage. Any other row fails the whole call, and the versions already prepared for
            // earlier flows are discarded.
            if (boid == 0L || boid != flow.getLong("id") || helper.queryOne(boid) == null) {
                return fail(ResManager.loadKDString("{0}不是流程的当前数据，不能生成历史版本。", "WorkFlowApplicationService_0",
                        "opmc-epa-business", flow.getString("number")));
            }
            Date bsed = flow.getDate("bsed");
            // All history versions of this flow, without the master itself.
            DynamicObject[] versions = helper.query("", new QFilter[]{new QFilter("boid", "=", boid), new QFilter("id", "!=", boid)});
            // Highest version number seen so far. It stays 0 when the flow has no versions, which
            // gives V001.
            int last = 0;
            for (DynamicObject version : versions) {
                if (version.getBoolean("iscurrentversion")) {
                    Date currentBsed = version.getDate("bsed");
                    // A null new date always fails once a current version exists. Otherwise only a
                    // strictly later current date fails, so an equal date passes.
                    if (bsed == null || currentBsed != null && currentBsed.after(bsed)) {
                        return fail(ResManager.loadKDString("{0}的新版本生效日期早于当前版本的生效日期。", "WorkFlowApplicationService_1",
                                "opmc-epa-business", flow.getString("number")));
                    }
                    // The old current version is only flagged in memory here and is written in the
                    // save step, so an early return leaves storage unchanged.
                    version.set("iscurrentversion", false);
                    oldVersions.add(version);
                }
                String no = version.getString("hisversion");
                // The digits are pulled out of hisversion, and the leading "0" keeps an empty
                // result parseable. V007 gives 7, and a value with no digits gives 0.
                last = Math.max(last, no == null ? 0 : Integer.parseInt("0" + no.replaceAll("\\D", "")));
            }
            DynamicObject newVersion = helper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(flow, newVersion, Collections.singleton("id"), true);
            // id is skipped in the copy and then forced to 0, so the new version does not carry
            // the master's id.
            newVersion.set("id", 0L);
            newVersion.set("boid", boid);
            // The next number after the highest, padded to three digits. With V001 and V002
            // present, the new version is V003.
            newVersion.set("hisversion", String.format("V%03d", last + 1));
            newVersion.set("iscurrentversion", true);
            // sourcevid still holds the master's earlier value here. It is updated only after the
            // new versions are saved.
            newVersion.set("sourcevid", flow.getLong("sourcevid"));
            newVersions.add(newVersion);
        }
        // With save false, nothing is stored, the new versions have no saved id and the masters
        // keep their old sourcevid.
        if (save) {
            helper.save(oldVersions.toArray(new DynamicObject[0]));
            helper.save(newVersions.toArray(new DynamicObject[0]));
            // newVersions holds one entry per flow in the same order, so index i links each master
            // to its own new version.
            for (int i = 0; i < flows.length; i++) {
                flows[i].set("sourcevid", newVersions.get(i).getLong("id"));
            }
            helper.save(flows);
        }
        // The response lists the masters first, followed by their new versions.
        List<DynamicObject> changed = new ArrayList<>(Arrays.asList(flows));
        changed.addAll(newVersions);
        VersionChangeRespData data = new VersionChangeRespData();
        data.setNewDynamicObjects(changed.toArray(new DynamicObject[0]));
        return new HisResponse<>(EnumResponseCode.SUCCESS.getCode(), "", data);
    }

    /**
     * A failure carries code 500, the message and empty response data.
     */
    private static HisResponse<VersionChangeRespData> fail(String message) {
        return new HisResponse<>(FAIL_CODE, message, new VersionChangeRespData());
    }
}
