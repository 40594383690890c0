package com.vallenex.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.constants.ClassLoaders;

public class DataUpdate implements Parcelable {
	/** Request completed successfully and data is valid */
	public static final int OK = 1;
	/** Request failed to complete or was not sent at all */
	public static final int ERROR = 2;

	public final long requestCode;
	public final int responseCode;
	public final Parcelable data;
	public final ClassLoaders loader;
	
	/** Constructor */
	public DataUpdate(long id, int response, Parcelable data){
		this.requestCode = id;
		this.responseCode = response;
		// The loader is derived from data so the receiving side can rebuild data with the matching
		// class loader.
		this.loader = ClassLoaders.getForObject(data);
		this.data = data;
	}
	
	/** Component constructor */
	public DataUpdate(Parcel source){
		this.requestCode = source.readLong();
		this.responseCode = source.readInt();
		// The loader is stored by enum ordinal, with -1 for none; reordering ClassLoaders breaks
		// parcels already written.
		int pos = source.readInt();
		if(pos >= 0){
			loader = ClassLoaders.values()[pos];
		} else {
			loader = null;
		}
		if(loader != null){
			// When no loader was written, the data is not read, so reading must mirror
			// writeToParcel exactly.
			data = source.readParcelable(loader.loader);
		} else {
			data = null;
		}
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(requestCode);
		dest.writeInt(responseCode);
		if(loader != null){
			dest.writeInt(loader.ordinal());
		} else {
			dest.writeInt(-1);
		}
		// Written only when a loader is known, matching the reading constructor so anything
		// after it stays aligned.
		if(loader != null){
			dest.writeParcelable(data, flags);
		}
	}
	
	/** Parcelable creator */
	public static final Parcelable.Creator<DataUpdate> CREATOR = new Parcelable.Creator<DataUpdate>() {
		@Override
		public DataUpdate createFromParcel(Parcel source) {
			return new DataUpdate(source);
		}
		@Override
		public DataUpdate[] newArray(int size) {
			return new DataUpdate[size];
		}
	};

}
