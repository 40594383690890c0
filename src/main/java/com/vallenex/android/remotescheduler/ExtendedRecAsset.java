/*
 * A recording asset extended with the flags and child list that a UI needs to show recordings
 * grouped under a master entry, and made Parcelable so it can pass between Android components. The
 * Parcel constructor reads exactly what writeToParcel writes, in the same order, after the
 * superclass fields. The setters are package-private, so the grouping flags and children are set
 * from this package, while the UI reads them through the UIRecItem methods. Parental restriction
 * is checked live each time through ParentalControlManager.
 */
package com.vallenex.android.remotescheduler;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.interfaces.RecItem;
import com.vallenex.android.interfaces.UIRecItem;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;

public class ExtendedRecAsset extends RecAsset implements UIRecItem, Parcelable {

    private final static String TAG = ExtendedRecAsset.class.getSimpleName();
    private boolean masterTask;
    private boolean currentTask;
    private boolean forceSingle;
    /**
     * Null until setChildren or the Parcel constructor sets it; addChild and hasChildren need it
     * set first.
     */
    private ArrayList<UIRecItem> mChildren;

    public static final Parcelable.Creator<ExtendedRecAsset> CREATOR = new Parcelable.Creator<ExtendedRecAsset>() {
        @Override
        public ExtendedRecAsset createFromParcel(Parcel in) {
            return new ExtendedRecAsset(in);
        }

        @Override
        public ExtendedRecAsset[] newArray(int size) {
            return new ExtendedRecAsset[size];
        }
    };

    public ExtendedRecAsset() {
        super();
    }

    public ExtendedRecAsset(Parcel in) {
        super(in);
        
        // Each flag takes one byte, and any nonzero byte means true; these reads must keep the
        // order writeToParcel writes them in.
        this.masterTask = in.readByte() != 0;
        this.currentTask = in.readByte() != 0;
        this.forceSingle = in.readByte() != 0;
        // Rebuilds the child list, using the UIRecItem class loader to resolve the parcelled
        // element classes.
        mChildren = in.readArrayList(UIRecItem.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass's fields are written first, matching the Parcel constructor's super(in).
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (this.masterTask ? 1 : 0));
        dest.writeByte((byte) (this.currentTask ? 1 : 0));
        dest.writeByte((byte) (this.forceSingle ? 1 : 0));
        // Written last, so it must also be read last in the Parcel constructor.
        dest.writeList(mChildren);
    }

    void setMasterTask(boolean isMasterTask) {
        this.masterTask = isMasterTask;
    }
    
    void setCurrentTask(boolean isCurrentTask) {
    	this.currentTask = isCurrentTask;    	
    }
    
    void setForceSingle(boolean isForceSingle) {
    	this.forceSingle = isForceSingle;    	
    }

    @Override
    public boolean isMasterTask() {
        return this.masterTask;
    }
    
    @Override
    public boolean isCurrentTask() {
    	return this.currentTask;
    }
    
    @Override
    public boolean isForcedToSingle() {
    	return this.forceSingle;    	
    }

    @Override
    public void addChild(UIRecItem child) {
        mChildren.add(child);
    }

    /**
     * Keeps the caller's list object itself, so later changes the caller makes to it show here,
     * and addChild changes the caller's list too.
     */
    void setChildren(ArrayList<UIRecItem> children) {
        mChildren = children;
    }
    
    @Override
	public boolean hasChildren() {
    	return mChildren.size() > 0;
	}

    @Override
    public ArrayList<UIRecItem> getRecChildren() {
        return mChildren;
    }

	@Override
	public boolean isMasterFor(RecItem item) {
		// A match needs an equal title and channel id; a null title on this asset throws
		// NullPointerException.
		return super.getTitle().equals(item.getTitle()) && super.getChannelId() == item.getChannelId();
	}

	@Override
	public boolean isRestricted() {
		boolean isRestrictedContent;
		try {
			// Restricted when parental control does not allow this asset; if the manager can't be
			// instantiated, the asset counts as restricted and the error is logged.
			isRestrictedContent = !ItvFusionApp.getInstance(ParentalControlManager.class).getPermissions(this).isAllowed();
		} catch (InstantiationException e) {
			isRestrictedContent = true;
			ItvLog.e(TAG, e.toString());
		}
		return isRestrictedContent;
	}
	
	@Override
    public String toString() {
        return super.toString() + " ExtendedRecAsset [masterTask=" + masterTask + ", currentTask=" + currentTask + ", forceSingle=" + forceSingle + ", mChildren=" + mChildren + "]";
    }

}
