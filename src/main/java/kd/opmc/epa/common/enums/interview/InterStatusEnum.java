/*
 * Maps interview status codes to display names. The names are loaded through ResManager when the
 * enum constants are created.
 */
package kd.opmc.epa.common.enums.interview;

import kd.bos.dataentity.resource.ResManager;

/**
 * 面谈状态（字段 interstatus）及其显示名称
 */
public enum InterStatusEnum {
    TO_BE_INTERVIEW("10", ResManager.loadKDString("待面谈", "InterStatusEnum_0", "opmc-epa-business")),
    INTERVIEWING("20", ResManager.loadKDString("面谈中", "InterStatusEnum_1", "opmc-epa-business")),
    INTERVIEWED("30", ResManager.loadKDString("已面谈", "InterStatusEnum_2", "opmc-epa-business")),
    TERMINATED("40", ResManager.loadKDString("已终止", "InterStatusEnum_3", "opmc-epa-business")),
    CONFIRMED("50", ResManager.loadKDString("已确认", "InterStatusEnum_4", "opmc-epa-business"));

    private final String status;
    private final String text;

    InterStatusEnum(String status, String text) {
        this.status = status;
        this.text = text;
    }

    public String getStatus() {
        return status;
    }

    /**
     * 状态的显示名称；未知的状态原样返回
     */
    public static String getText(String status) {
        // Linear scan by code. A null or unknown code, such as "60", comes back unchanged, so the
        // result is either a name or the input.
        for (InterStatusEnum value : values()) {
            if (value.status.equals(status)) {
                return value.text;
            }
        }
        return status;
    }
}
