/*
 * Exposes the single source kind this item came from.
 */
package com.vallenex.android.interfaces;

public interface SourcedItem {

    MultipleAvailableSources.Source getSource();

}
