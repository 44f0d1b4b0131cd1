/*
 * Interview status codes; JOINED carries "10", read through getStatus.
 */
package kd.opmc.epa.business.domain.interview.enums;

/**
 * 面谈对象的面谈状态（字段 interstatus）：已加入面谈、待设置面谈人（待面谈）
 */
public enum InterStatusEnum {
    JOINED("10");

    private final String status;

    InterStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
