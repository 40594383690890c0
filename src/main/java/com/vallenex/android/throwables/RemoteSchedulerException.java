/*
 * Reports a failed remote scheduling call either as a plain message or wrapped exception, or as a
 * Service value with an integer error code and optional payload. The message and wrapping
 * constructors leave service null, code 0 and data null.
 */
package com.vallenex.android.throwables;

public class RemoteSchedulerException extends Exception {

    private static final long serialVersionUID = 1L;
    public enum Service
    {
        LOGIN,
        LIST_DVR,
        LIST_TASKS,
        LIST_CHANNELS,
        CREATE_SCHEDULE,
        REMOVE_SCHEDULE,
    }
    
    private Service mService;
    private int mErrorCode;
    private Object mData;
    
    public RemoteSchedulerException(String message)
    {
        super(message);
    }
    
    public RemoteSchedulerException(Exception exception) 
    {
        super(exception);
    }
    
    public RemoteSchedulerException(Service service, int errorCode)
    {
        // The message joins service and code with a colon, e.g. LOGIN with 401 gives "LOGIN:401".
        super(service.name() + ":" + errorCode);
        this.mService = service;
        this.mErrorCode = errorCode;
        this.mData = null;
    }
    
    public RemoteSchedulerException(Service service, int errorCode, Object data)
    {
        this(service, errorCode);
        this.mData = data;
    }
    
    public Service getService() { return this.mService; }
    public int getErrorCode() { return this.mErrorCode; }
    public Object getData() { return this.mData; }
    
    @Override
    public String toString()
    {
        // The data is appended even when unset, which gives " DATA: null".
        return super.toString() + " DATA: " + mData;
    }

}
