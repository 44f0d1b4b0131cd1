/*
 * Collects the outcome of a flow validation or processing run.
 */
package kd.opmc.pbs.business.domain.workflow.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 流程校验/处理结果：code "1" 表示全部成功；validateMap 记录各行失败信息；ruProcIdMap 记录对象新的运行流程
 */
public class FlowValidateResultBo {
    public static final String SUCCESS = "1";
    public static final String FAIL = "0";
    /**
     * Starts as success. Adding entries to validateMap does not change the code, so callers must
     * set FAIL themselves.
     */
    private String code = SUCCESS;
    /**
     * Both maps are final and returned directly, so callers fill them through the getters.
     */
    private final Map<Long, String> validateMap = new LinkedHashMap<>();
    private final Map<Long, Long> ruProcIdMap = new LinkedHashMap<>();

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Map<Long, String> getValidateMap() {
        return validateMap;
    }

    public Map<Long, Long> getRuProcIdMap() {
        return ruProcIdMap;
    }
}
