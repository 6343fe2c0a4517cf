package com.velnenor.picnic;

/**
 * Picnic-specific exception. May be used when using SDK-operations.
 * <br/><br/>
 * In general operations are non-blocking, as such callbacks does
 * <i>not</i> throw any exception back to the callers thread.<br/>
 * For blocking operations (eg when doing
 * {@link com.velnenor.picnic.disklrucache.ImageCacheDomain} operations)
 * this kind of exception would be thrown to signal an inconsistent state
 * after calling a method.
 *
 */
public class PicnicException extends Exception {
    private static final long serialVersionUID = 1L;
    /**
     * Kept so callers can read the error type and not just the message.
     */
    private final ErrorInfo mError;

    /**
     * Constructs a new {@link PicnicException} with a given <code>ErrorInfo</code>
     *
     * @param error Error info object to associate with the exception.
     */
    public PicnicException(ErrorInfo error){
        // The error must not be null, since it is dereferenced here. Message and cause are both
        // taken from it.
        super(error.getMessage(), error.getThrowable());
        this.mError = error;
    }

    /**
     * Gets the ErrorInfo object associated with this PicnicException.
     *
     * @return The ErrorInfo object associated with this exception.
     */
    public ErrorInfo getError(){
        return mError;
    }

}
