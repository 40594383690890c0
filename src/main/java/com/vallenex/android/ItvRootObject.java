package com.vallenex.android;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.RootAccessInfo;

import org.json.JSONObject;

/**
 * <p/>
 * Object subclass for all root objects (e.g. Live TV or VOD)
 *
 */
public class ItvRootObject extends ItvCommonObject implements RootAccessInfo {

    /**
     * object associated with retrieving bulk info for oobjects (for example bulk program guide)
     */
    private String itemBulk = "";
    /**
     * Empty rather than null by default, so objects built without JSON still return non-null
     * strings.
     */
    private String listBulk = "";
    private String search = "";
    /*
    * show if this object is searchable or not
    */
    private boolean searchable = false;

    public ItvRootObject() {
    }

    public ItvRootObject(ItvObjectType type) {
        super(type);
    }

    public ItvRootObject(ItvJSONParser<?> parser, JSONObject itvObject) {
        super(parser, itvObject);

        itemBulk = parser.getString(itvObject, "itemBulk");
        listBulk = parser.getString(itvObject, "listBulk");
        // searchable is true whenever the JSON has a "search" key, even if its value is empty, so
        // it must be read from the raw object rather than from the parsed string.
        searchable = itvObject.has("search");
        search = parser.getString(itvObject, "search");
    }

    @Override
    public String getItemBulk() {
        return itemBulk;
    }

    @Override
    public String getListBulk() {
        return listBulk;
    }

    @Override
    public String getSearch() {
        return search;
    }

    @Override
    public boolean isSearchable() {
        return searchable;
    }

    @Override
    public String toString() {
        return "ItvRootObject [itemBulk=" + itemBulk + ", listBulk=" + listBulk
                + ", search=" + search + ", searchable=" + searchable + "]";
    }

}
