/*
 * Checked exception that carries an integer error code, optionally wrapping a cause with no
 * message; the code defaults to 0.
 */
package org.chromium.base.library_loader;

public class ProcessInitException extends Exception {
    private int mErrorCode = 0;

    public ProcessInitException(int errorCode) {
        super();
        mErrorCode = errorCode;
    }

    public ProcessInitException(int errorCode, Throwable cause) {
        super(null, cause);    
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
