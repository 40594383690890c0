/*
 * Adds a lookup of sourced program objects for the given source kinds.
 */
package com.vallenex.android.interfaces;

import com.vallenex.android.backoffice.tv.ItvSourcedProgramObject;

public interface MultipleSources extends MultipleAvailableSources {

    ItvSourcedProgramObject[] getSources(Source... sources);

}
