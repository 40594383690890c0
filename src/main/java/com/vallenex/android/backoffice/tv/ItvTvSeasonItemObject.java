/*
 * Lightweight season entry: reads only the season "number" on top of the common fields and
 * delegates number access and formatting to a NumberedItemImpl. ItvTvSeasonObject extends it with
 * credits and an episode list.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.NumberedItem;
import com.vallenex.android.interfaces.impl.NumberedItemImpl;

import org.json.JSONObject;

public class ItvTvSeasonItemObject extends ItvCommonObject implements NumberedItem {
    
    private final int mSeason;
    
    private final NumberedItemImpl _numberedItem;

    public ItvTvSeasonItemObject(ItvJSONParser<?> parser, JSONObject o) {
        super(parser, o);
        
        // The number is read once here; getNumber and getNumberAsString both go through
        // _numberedItem, so they stay consistent with each other.
        mSeason = parser.getInt(o, "number");
        _numberedItem = new NumberedItemImpl(mSeason);
    }
    
    @Override
    public int getNumber() {
        return _numberedItem.getNumber();
    }
    
    @Override
    public String getNumberAsString(String separator, int minSize) {
        return _numberedItem.getNumberAsString(separator, minSize);
    }
    
    /**
     * Seasons ask for browse images by default.
     */
    @Override
    public ImageUsage getDefaultImageUsage() {
      return ImageUsage.BROWSE;
    }
}
