/*
 * Success-or-failure wrapper handed from background loads to observers. It holds a value on
 * success, or an exception and/or a message on failure. A reported flag lets the same error reach
 * the user only once, and getErrorMessage picks the most specific text available.
 */
package app.backup;

import android.content.Context;

import util.AppUtils;

public class Result<T>{
    public boolean success;
    public T value;
    public Exception exception;
    public String errorMessage;
    /**
     * Set by showErrorOnce; every constructor starts it false.
     */
    public boolean reported;

    public Result(boolean success){
        this.success = success;
        this.value = null;
        this.errorMessage = "";
        this.exception = null;
        this.reported = false;
    }

    public Result(boolean success, String errorMessage){
        this.success = success;
        this.value = null;
        this.errorMessage = errorMessage;
        this.exception = null;
        this.reported = false;
    }

    public Result(boolean success, String errorMessage, Exception ex){
        this.success = success;
        this.value = null;
        this.errorMessage = errorMessage;
        this.exception = ex;
        this.reported = false;
    }

    /**
     * A Boolean value is refused at runtime, so success flags must use the boolean constructors. A
     * null value passes the instanceof check and gives a success with a null value.
     */
    public Result(T value) {
        if (value instanceof Boolean) {
            throw new IllegalArgumentException("CgResult cannot be Boolean!");
        }
        this.success = true;
        this.value = value;
        this.errorMessage = "";
        this.exception = null;
        this.reported = false;
    }

    public Result(Exception ex) {
        this.success = false;
        this.value = null;
        this.errorMessage = "";
        this.exception = ex;
        this.reported = false;
    }

    /**
     * Sets reported before showing the message, so a second call with the same Result shows
     * nothing. res must not be null.
     */
    public static void showErrorOnce(Context context, Result res) {
        if(!res.reported) {
            res.reported = true;
            AppUtils.showMessage(context, res.getErrorMessage());
        }
    }

    /**
     * Order of preference: the Result's own errorMessage, then the exception's message, then its
     * cause's message, then exception.toString(), else an empty string. Example: Result(e), where
     * e has no message but its cause says "timeout", returns "timeout".
     */
    public final String getErrorMessage() {
        String msg = "";
        if ((this.errorMessage != null) && (!this.errorMessage.isEmpty())) {
            return this.errorMessage;
        }
        if (this.exception == null) return msg;
        if ((this.exception.getMessage() != null) && (!this.exception.getMessage().isEmpty())) {
            return this.exception.getMessage();
        }
        if ((this.exception.getCause() != null) &&
            this.exception.getCause().getMessage() != null &&
            !this.exception.getCause().getMessage().isEmpty()) {
            return this.exception.getCause().getMessage();
        }
        // toString calls message methods that subclasses may override; if that throws, the method
        // falls back to an empty string.
        try {
            if (!this.exception.toString().isEmpty()) {
                return this.exception.toString();
            }
        } catch (Exception e) {
            //we really don't care
        }
        return msg;
    }
}
