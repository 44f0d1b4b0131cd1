/*
 * Mutable result holder for a batch. It has an int code, a summary text and a two-level message
 * map; toString prints all three for logging or debugging.
 */
package kd.opmc.pbs.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 通用处理结果：code 1 表示全部成功；erroMsgMap 按对象、任务记录失败信息
 */
public class CommonResultBo {
    /**
     * 1 means everything succeeded. It stays 1 until setCode changes it.
     */
    private int code = 1;
    private String sumResult;
    /**
     * Created once and never replaced, so callers add to the map that getErroMsgMap returns.
     * LinkedHashMap keeps the messages in the order they were added.
     */
    private final Map<Long, Map<Long, String>> erroMsgMap = new LinkedHashMap<>();

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getSumResult() {
        return sumResult;
    }

    public void setSumResult(String sumResult) {
        this.sumResult = sumResult;
    }

    public Map<Long, Map<Long, String>> getErroMsgMap() {
        return erroMsgMap;
    }

    @Override
    public String toString() {
        return "CommonResultBo{code=" + code + ", sumResult=" + sumResult + ", erroMsgMap=" + erroMsgMap + "}";
    }
}
