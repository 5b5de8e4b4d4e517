// Stand-in for the User Messaging Platform (com.google.android.ump.FormError): why a consent update
// or form failed. The stand-in never fails, so it never makes one.
package com.google.android.ump;

public final class FormError {
    public @interface ErrorCode {
        int INTERNAL_ERROR = 1;
    }

    private final int errorCode;

    public FormError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
