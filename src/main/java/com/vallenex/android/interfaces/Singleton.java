package com.vallenex.android.interfaces;

/**
 * An object of which only one instance lives at a time, registered in
 * {@link com.vallenex.android.ItvFusionApp} under the class {@link #hashClass()} returns.
 *
 */
public interface Singleton {
	/**
	 * @return the class under which this instance is registered
	 */
	Class<? extends Singleton> hashClass();

	/**
	 * Releases what the instance holds; called when it is replaced or released.
	 */
	void cleanup();
}
