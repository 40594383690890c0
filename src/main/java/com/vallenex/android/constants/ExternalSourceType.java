/*
 * Maps source-type strings to constants, and back through getType, where parse treats null as
 * BACKOFFICE and any unmatched string as UNKNOWN.
 */
package com.vallenex.android.constants;

public enum ExternalSourceType {
	BACKOFFICE("BACKOFFICE"),
	LOCAL_RECORDING("PERSONAL_RECORDING"),
	NETWORK_RECORDING("PERSONAL_RECORDING"),
	TRANSCODED_CONTENT("TRANSCODED"),
	UNKNOWN("UNKNOWN")
	;
	private String type;

	private ExternalSourceType(String _type) {
		type = _type;
	}

	public String getType() {
		return type;
	}

	public static ExternalSourceType parse(String type) {
		if (type != null) {
			// LOCAL_RECORDING and NETWORK_RECORDING share "PERSONAL_RECORDING", so parse returns
			// LOCAL_RECORDING, the earlier constant, for that string.
			for (ExternalSourceType v : values()) {
				if (v.type.equals(type))
					return v;
			}
		} else {
			return BACKOFFICE;
		}
		return UNKNOWN;
	}
}
