package com.vallenex.android.interfaces;

import com.vallenex.android.multiscreen.ItvScreenDevice;

/**
 * Interface used to pass information about changes in device list to another class
 *
 */
public interface OnItvScreenChangeListener {
    /**
     * Called when devices list is updated
     * @param devices Updated list
     */
    void itvScreenListUpdated(ItvScreenDevice[] devices);

    /**
     * Called when device is removed from list
     * @param removed Device
     */
    void itvScreenRemoved(ItvScreenDevice removed);

    /**
     * Called when device is added to list
     * @param added Device
     */
    void itvScreenAdded(ItvScreenDevice added);
}
