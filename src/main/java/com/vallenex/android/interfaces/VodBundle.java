/*
 * Holds a list of content items together with one Playable; both can be replaced.
 */
package com.vallenex.android.interfaces;

import java.util.List;

public interface VodBundle {

    void setContents(List<CommonInfo> contents);

    List<CommonInfo> getContents();

    Playable getPlayable();

    void setPlayable(Playable playable);
}
