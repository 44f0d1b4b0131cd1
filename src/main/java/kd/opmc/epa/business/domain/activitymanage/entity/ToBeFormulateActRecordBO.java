/*
 * Immutable holder for the two flags; both are set once in the constructor and only read
 * afterwards.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

/**
 * 考核对象的待制定活动记录：是否已启动指标制定流程、是否已统一派发
 */
public class ToBeFormulateActRecordBO {
    private final boolean process;
    private final boolean distri;

    public ToBeFormulateActRecordBO(boolean process, boolean distri) {
        this.process = process;
        this.distri = distri;
    }

    public boolean isProcess() {
        return process;
    }

    public boolean isDistri() {
        return distri;
    }
}
