// Stand-in for Fast Android Networking's ANError (not served by any registry): a failed request; errorCode is the
// HTTP status (0 for IO failures and unparsable bodies), errorBody the body text when there was one.
package com.androidnetworking.error;

public class ANError extends Exception {
    private final int errorCode;
    private final String errorBody;

    public ANError(int errorCode, String errorBody, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.errorBody = errorBody;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }
}
