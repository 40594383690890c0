package com.vallenex.android.itvfusion.devices.shared.throwables;

/**
 * Thrown when a fragment is no longer attached to its activity.
 *
 */
public class FragmentDetachedException extends Exception {

	/**
	 * A fixed serial version keeps serialized instances compatible while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	public FragmentDetachedException(String message) {
		super(message);
	}
}
