/*
 * Gets and sets a separate Playable used as this asset's trailer.
 */
package com.vallenex.android.interfaces;

public interface VodAsset {

    Playable getTrailerPlayable();

    void setTrailerPlayable(Playable trailerPlayable);

}
