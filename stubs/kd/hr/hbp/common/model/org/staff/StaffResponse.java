/*
 * Stand-in for the HR base platform's staff service response.
 */
package kd.hr.hbp.common.model.org.staff;

public class StaffResponse<T> {
    private boolean success;
    private String message;
    private T data;

    public static <T> StaffResponse<T> success(T data) {
        StaffResponse<T> response = new StaffResponse<>();
        response.success = true;
        response.data = data;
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
