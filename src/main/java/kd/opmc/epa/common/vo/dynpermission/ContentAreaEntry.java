/*
 * Carries one content area of a node page in a dynamic permission configuration, with its order
 * and its display and modify flags, as a plain bean of getters and setters.
 */
package kd.opmc.epa.common.vo.dynpermission;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态权限：节点页面上的一个内容区域及其显示、修改权限
 */
public class ContentAreaEntry {
    private String areapageInsname;
    /**
     * areapageInsId and areapageId are primitives, so they default to 0. seq and the two Boolean
     * flags are wrappers and stay null until set.
     */
    private long areapageInsId;
    private long areapageId;
    private Integer seq;
    private Boolean areaModify;
    private Boolean areaDisplay;
    private String areaDisplaySetting;
    private String areaUpdateSetting;
    /** 区域内字段的权限 */
    private List<Object> fieldEntries = new ArrayList<>();

    public String getAreapageInsname() {
        return areapageInsname;
    }

    public void setAreapageInsname(String areapageInsname) {
        this.areapageInsname = areapageInsname;
    }

    public long getAreapageInsId() {
        return areapageInsId;
    }

    public void setAreapageInsId(long areapageInsId) {
        this.areapageInsId = areapageInsId;
    }

    public long getAreapageId() {
        return areapageId;
    }

    public void setAreapageId(long areapageId) {
        this.areapageId = areapageId;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public Boolean getAreaModify() {
        return areaModify;
    }

    public void setAreaModify(Boolean areaModify) {
        this.areaModify = areaModify;
    }

    public Boolean getAreaDisplay() {
        return areaDisplay;
    }

    public void setAreaDisplay(Boolean areaDisplay) {
        this.areaDisplay = areaDisplay;
    }

    public String getAreaDisplaySetting() {
        return areaDisplaySetting;
    }

    public void setAreaDisplaySetting(String areaDisplaySetting) {
        this.areaDisplaySetting = areaDisplaySetting;
    }

    public String getAreaUpdateSetting() {
        return areaUpdateSetting;
    }

    public void setAreaUpdateSetting(String areaUpdateSetting) {
        this.areaUpdateSetting = areaUpdateSetting;
    }

    /**
     * Returns the live list, so callers can add field entries to it directly.
     */
    public List<Object> getFieldEntries() {
        return fieldEntries;
    }

    /**
     * Stores the given list itself. Passing null replaces the empty default, and getFieldEntries
     * then returns null.
     */
    public void setFieldEntries(List<Object> fieldEntries) {
        this.fieldEntries = fieldEntries;
    }
}
