/*
 * Holds the credits of an item: lists of hosts, directors and actors, plus a preformatted cast
 * string and director string. Each setter stores the given reference as it is, and only the two
 * strings are read back through getters.
 */
package com.vallenex.android.interfaces.impl;

import com.vallenex.android.backoffice.ItvPersonObject;
import com.vallenex.android.interfaces.Credits;

import java.util.List;

public class CreditsImpl implements Credits {

    private List<ItvPersonObject> mHosts = null;
    private List<ItvPersonObject> mDirectors = null;

    private List<ItvPersonObject> mActors = null;
    /**
     * Both strings start empty rather than null, so getCast and getDirector return "" until a
     * setter runs.
     */
    private String mCast = "";
    private String mDirector = "";

    @Override
    public void setHosts(List<ItvPersonObject> hosts) {
        this.mHosts = hosts;
    }

    @Override
    public void setDirectors(List<ItvPersonObject> directors) {
        this.mDirectors = directors;
    }

    @Override
    public void setActors(List<ItvPersonObject> actors) {
        this.mActors = actors;
    }

    @Override
    public void setCastString(String cast) {
        mCast = cast;
    }

    @Override
    public void setDirectorString(String directors) {
        mDirector = directors;
    }

    @Override
    public String getDirector() {
        return mDirector;
    }

    @Override
    public String getCast() {
        return mCast;
    }
}
