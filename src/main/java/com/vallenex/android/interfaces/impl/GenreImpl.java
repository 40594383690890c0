/*
 * Stores one genre string, empty until setGenre is called, and returns it unchanged.
 */
package com.vallenex.android.interfaces.impl;

import com.vallenex.android.interfaces.Genre;

public class GenreImpl implements Genre {

    private String mGenre = "";

    @Override
    public void setGenre(String genre) {
        mGenre = genre;
    }

    @Override
    public String getGenre() {
        return mGenre;
    }
}
