package com.vallenex.android.interfaces;

/**
 * The object implementing this interface should have expiration date and time
 *
 */
public interface Expiring {
	/**
	 * @return The expiration date in milliseconds since epoch
	 */
	long getExpirationDate();
}
