package com.vallenex.android.throwables;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Error returned by the back end.
 *
 */
public class EdgeCommError {
	/**
	 * Keys read from the back end's error JSON object.
	 */
	public static final String NAME = "name";
    public static final String RETURN_CODE = "code";
    public static final String MESSAGE = "message";
    public static final String MINERVA_ERROR = "MinervaError";
    public static final String ADDITIONAL_MESSAGE = "additionalMessage";
    
    public static final int TVID_SERVER_UNREACHABLE = 457;
    public static final int TVID_CUSTOMER_NOT_RECOGNIZED = 458;
    public static final int LOGIN_STATUS_MSG_PROVISION_PROBLEM = 1105;
    public static final int SUBSCRIBED_TO_ANOTHER_CUSTOMER = 1103;
    public static final int PURCHASE_LIMIT_EXCEEDED = 1304;
    public static final int MAX_DEVICES_REACHED = 1108;
    

    /**
     * Maps the back end's string code to a local int code; a string not listed here maps to null.
     */
    private static final java.util.HashMap<String, Integer> CODE_MAP = new java.util.HashMap<String, Integer>();
    static {
    	CODE_MAP.put("0002-1103", SUBSCRIBED_TO_ANOTHER_CUSTOMER);
    	CODE_MAP.put("0002-1108", MAX_DEVICES_REACHED);
    	CODE_MAP.put("0004-1107", MAX_DEVICES_REACHED);
    	CODE_MAP.put("0001-1304", PURCHASE_LIMIT_EXCEEDED);
    	CODE_MAP.put("0004-1105", LOGIN_STATUS_MSG_PROVISION_PROBLEM);
    	// A missing "code" field reaches the lookup as null and yields -1.
    	CODE_MAP.put(null, -1);
    	
    }
	
    
	/** ReturnCode, if there was an error. */
	private Integer returnCode = -1;

	/** Message of the error returned from server. */
	private String message = "";
	
	/** Name of error */
	private String name = "";
	
	private String additionalMessage = null;
	
	public EdgeCommError() { }
	
    public EdgeCommError(int code, String message) {
        this.returnCode = code;
        this.message = message;
    }
    
    /**
     * Starts from the no-argument defaults, so a null object leaves code -1 and empty message and
     * name.
     */
    public EdgeCommError(JSONObject mrvError)
    {
        this();
        if (mrvError != null)
        {
            // The code stays null if the string is not in CODE_MAP; getReturnCode turns that into
            // -1.
            this.returnCode = CODE_MAP.get(mrvError.optString(RETURN_CODE, null));
            this.message = mrvError.optString(EdgeCommError.MESSAGE);
            this.name = mrvError.optString(EdgeCommError.NAME);
            // Unlike message and name, this field stays null when absent rather than becoming
            // empty.
            this.additionalMessage = mrvError.optString(EdgeCommError.ADDITIONAL_MESSAGE, null);
        }
    }

	/**
	 * Gets the name of the EdgeCommError.
	 * 
	 * @return name of EdgeCommError
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the return code of the EdgeCommError.
	 * 
	 * @return error code, or -1 if unknown
	 */
	public int getReturnCode() {
		// returnCode can be null after a lookup miss in CODE_MAP, so it is never unboxed directly.
		if (returnCode != null) {
			return returnCode;
		}
		
		return -1;
	}

	/**
	 * Gets the message of the EdgeCommError.
	 * 
	 * @return error message
	 */
	public String getMessage() {
		return message;
	}
	
	public String getAdditionalInfo() {
	    return additionalMessage;
	}

	@Override
	public String toString() {
		return "Code: " + returnCode + " Message: " + message + " Name: " + name; 
	}
}
