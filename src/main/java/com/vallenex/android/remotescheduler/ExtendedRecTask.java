/*
 * A recording task extended with master, current and force-single flags and a list of child items,
 * so a UI can group related recordings, and made Parcelable to cross Android component boundaries.
 * Its fields are parcelled after RecTask's own fields, and the Parcel constructor reads them back
 * in the same order. Package-private setters fill in the grouping, while the UIRecItem methods
 * expose it.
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

public class ExtendedRecTask extends RecTask implements UIRecItem, Parcelable {

	private final static String TAG = ExtendedRecTask.class.getSimpleName();
	private boolean masterTask;
	private boolean currentTask;
	private boolean forceSingle;
	/**
	 * Stays null after the no-argument constructor until setChildren runs; addChild and
	 * hasChildren rely on it being set.
	 */
	private ArrayList<UIRecItem> mChildren;

	public static final Parcelable.Creator<ExtendedRecTask> CREATOR = new Parcelable.Creator<ExtendedRecTask>() {
		@Override
		public ExtendedRecTask createFromParcel(Parcel in) {
			return new ExtendedRecTask(in);
		}

		@Override
		public ExtendedRecTask[] newArray(int size) {
			return new ExtendedRecTask[size];
		}
	};

	public ExtendedRecTask() {
		super();
	}

	public ExtendedRecTask(Parcel in) {
		super(in);
		
		// One byte per flag, nonzero read as true, in the same order as the writes in
		// writeToParcel.
		this.masterTask = in.readByte() != 0;
		this.currentTask = in.readByte() != 0;
		this.forceSingle = in.readByte() != 0;
		// The UIRecItem class loader is used to resolve the child classes while the list is
		// unparcelled.
		mChildren = in.readArrayList(UIRecItem.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		// 0 declares that the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The superclass's fields are written first, matching the order read through super(in).
		super.writeToParcel(dest, flags);
		dest.writeByte((byte) (this.masterTask ? 1 : 0));
		dest.writeByte((byte) (this.currentTask ? 1 : 0));
		dest.writeByte((byte) (this.forceSingle ? 1 : 0));
		// The list comes last, so the Parcel constructor reads it last.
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

	void setChildren(ArrayList<UIRecItem> children) {
		// Stores the given reference, not a copy, so this task and the caller share one list.
		mChildren = children;
	}

	@Override
	public ArrayList<UIRecItem> getRecChildren() {
		return mChildren;
	}

	@Override
	public boolean hasChildren() {
		return mChildren.size() > 0;
	}

	@Override
	public boolean isMasterFor(RecItem item) {
		// The same title and channel id make this task the master of the item; a null title here
		// throws NullPointerException.
		return super.getTitle().equals(item.getTitle()) && super.getChannelId() == item.getChannelId();
	}

	@Override
	public boolean isRestricted() {
		boolean isRestrictedContent;
		try {
			// Asks the parental control manager on each call; if it can't be instantiated, the
			// task is treated as restricted and the error is logged.
			isRestrictedContent = !ItvFusionApp.getInstance(ParentalControlManager.class).getPermissions(this).isAllowed();
		} catch (InstantiationException e) {
			isRestrictedContent = true;
			ItvLog.e(TAG, e.toString());
		}
		return isRestrictedContent;
	}
}
