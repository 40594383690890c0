/*
 * A numbered season that exposes its episodes as numbered items.
 */
package com.vallenex.android.interfaces;

public interface TvSeason extends NumberedItem {

    NumberedItem[] getEpisodes();
}
