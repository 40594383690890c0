/*
 * A root node for the recordings list, with the title and URI fixed to "RECORDINGS_ROOT", a sort
 * category that starts at TITLE, and a searchable flag that starts false and can be changed only
 * from within the package.
 */
package com.vallenex.android.remotescheduler;

import com.vallenex.android.ItvRootObject;
import com.vallenex.android.constants.ItvObjectType;

public class ItvRecordingsRoot extends ItvRootObject {
    public enum SortCategories {
        TITLE, DATE, CHANNEL, DEVICE
    }

    private boolean searchable = false;
    private SortCategories sortType = SortCategories.TITLE;

    public ItvRecordingsRoot(ItvObjectType type) {
        super(type);
        // The title must be assigned before setUri, which reuses it as the URI.
        this.title = "RECORDINGS_ROOT";
        setUri(title);
    }

    public SortCategories getSortType() {
        return sortType;
    }

    public void setSortType(SortCategories newSort) {
        this.sortType = newSort;
    }

    @Override
    public boolean isSearchable() {
        return searchable;
    }

    void setSearchable(boolean value) {
        searchable = value;
    }

    @Override
    public String toString() {
        return "ItvRecordingsRoot [searchable=" + searchable + ", sortType=" + sortType + "]";
    }

}
