/*
 * Stand-in for the HR base platform's staff service response.
 */
package kd.hr.hbp.common.model.org.staff;

public class StaffResponse<T> {
    private boolean success;
    private String message;
    private T data;

    /** The data as the caller has it: saveStaffCase answers its String response with a result map. */
    @SuppressWarnings("unchecked")
    public static <T> StaffResponse<T> success(Object data) {
        StaffResponse<T> response = new StaffResponse<>();
        response.success = true;
        response.data = (T) data;
        return response;
    }

    public static <T> StaffResponse<T> error(String message) {
        StaffResponse<T> response = new StaffResponse<>();
        response.message = message;
        return response;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
