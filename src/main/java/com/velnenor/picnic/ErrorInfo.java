package com.velnenor.picnic;

/**
 * Describes why an operation of the cache failed: a type, a message and an optional cause.
 */
public class ErrorInfo {

    /**
     * The kinds of failure.
     */
    public enum ErrorTypes {
        AUTH_ERROR,
        BAD_PATH,
        DATABASE_ERROR,
        DATABASE_LOCKED_ERROR,
        HTTP_RESPONSE_ERROR,
        IO_ERROR,
        OPERATION_FAILED,
        OUTOFMEMORY,
        SHUTDOWN_PENDING,
        UNRECOGNIZED_PROTOCOL
    }

    private final ErrorTypes mErrorType;
    private final String mMessage;
    private final Throwable mThrowable;

    public ErrorInfo(ErrorTypes errorType) {
        this(errorType, null, null);
    }

    public ErrorInfo(ErrorTypes errorType, String message) {
        this(errorType, message, null);
    }

    public ErrorInfo(ErrorTypes errorType, String message, Throwable throwable) {
        mErrorType = errorType;
        // Without a message the type names the error, so an exception built from it says
        // something.
        mMessage = message != null ? message : String.valueOf(errorType);
        mThrowable = throwable;
    }

    public ErrorTypes getErrorType() {
        return mErrorType;
    }

    public String getMessage() {
        return mMessage;
    }

    public Throwable getThrowable() {
        return mThrowable;
    }

    @Override
    public String toString() {
        return mErrorType + ": " + mMessage;
    }
}
