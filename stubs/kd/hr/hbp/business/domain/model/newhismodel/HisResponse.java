/* Stand-in for the platform's class of this name: the answer of a history-version call. */
package kd.hr.hbp.business.domain.model.newhismodel;

public class HisResponse<T> {
    private final String code;
    private final String message;
    private final T data;

    public HisResponse(String code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
