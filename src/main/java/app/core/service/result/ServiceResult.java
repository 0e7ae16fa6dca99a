/*
 * Carries a service call's outcome: a success flag, a message and an optional payload, built in
 * one step by of.
 */
package app.core.service.result;

public class ServiceResult<T> {
    public boolean success;
    public String message;
    public T data;

    public static <T> ServiceResult<T> of(boolean success, String message, T data) {
        ServiceResult<T> result = new ServiceResult<>();
        result.success = success;
        result.message = message;
        result.data = data;
        return result;
    }
}
