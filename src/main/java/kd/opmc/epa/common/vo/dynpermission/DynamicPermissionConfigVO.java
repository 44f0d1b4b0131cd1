/*
 * Groups the objects that one dynamic permission configuration belongs to: the execution scheme,
 * the workflow and the assessment form. It also holds the content areas of each node page.
 */
package kd.opmc.epa.common.vo.dynpermission;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 动态权限配置：所属的执行方案、绩效流程、考核表，及各节点的内容区域
 */
public class DynamicPermissionConfigVO {
    /**
     * A wrapper Long, so it is null until set.
     */
    private Long permissionId;
    private DynamicObject excuteScheme;
    private DynamicObject perfWorkflow;
    private DynamicObject assessForm;
    /** 节点id -> 该节点页面的内容区域 */
    private Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = new HashMap<>();

    public Long getPermissionId() {
        return permissionId;
    }

    public void setPermissionId(Long permissionId) {
        this.permissionId = permissionId;
    }

    public DynamicObject getExcuteScheme() {
        return excuteScheme;
    }

    public void setExcuteScheme(DynamicObject excuteScheme) {
        this.excuteScheme = excuteScheme;
    }

    public DynamicObject getPerfWorkflow() {
        return perfWorkflow;
    }

    public void setPerfWorkflow(DynamicObject perfWorkflow) {
        this.perfWorkflow = perfWorkflow;
    }

    public DynamicObject getAssessForm() {
        return assessForm;
    }

    public void setAssessForm(DynamicObject assessForm) {
        this.assessForm = assessForm;
    }

    /**
     * Returns the map itself, which callers fill per node id. For a node with no entry, get
     * returns null rather than an empty list.
     */
    public Map<Long, List<ContentAreaEntry>> getContentAreaEntriesMap() {
        return contentAreaEntriesMap;
    }

    /**
     * Setting the map to null makes getContentAreaEntriesMap return null instead of the empty
     * default.
     */
    public void setContentAreaEntriesMap(Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap) {
        this.contentAreaEntriesMap = contentAreaEntriesMap;
    }
}
