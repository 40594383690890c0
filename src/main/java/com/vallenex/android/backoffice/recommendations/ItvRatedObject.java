/*
 * Adds a star rating, and a flag saying whether the source had ratings, to ItvCommonObject. Values
 * come either from JSON through ItvJSONParser or from a Parcel. The parcel constructor reads the
 * double and then the byte in the same order that writeToParcel writes them after the superclass
 * fields.
 */
package com.vallenex.android.backoffice.recommendations;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.constants.ItvObjectType;

import org.json.JSONObject;

public class ItvRatedObject extends ItvCommonObject {

    private double rating = 0.0;
    private boolean rated = false;
    
    public ItvRatedObject(Parcel src) {
        super(src);
        rating = src.readDouble();
        // Any non-zero byte reads as true; writeToParcel writes 1 or 0.
        rated = src.readByte() != 0;
    }
    
    public ItvRatedObject() {
        super();
    }

    public ItvRatedObject(ItvObjectType type) {
        super();
        this.type = type;
    }

    public ItvRatedObject(ItvJSONParser<?> parser, JSONObject object) {
        super(parser, object);
        // The flag only records that the "relatedRatings" key exists; the value comes from its
        // nested "stars" field.
        rated = object.has("relatedRatings");
        rating = parser.getDouble(object, "relatedRatings", "stars");

    }

    public double getRating() {
        return rating;
    }
    
    public boolean isRated() {
        return rated;
    }
    
    public static final Parcelable.Creator<ItvRatedObject> CREATOR = new Parcelable.Creator<ItvRatedObject>() {
        public ItvRatedObject createFromParcel(Parcel in) {
            return new ItvRatedObject(in);
        }

        public ItvRatedObject[] newArray(int size) {
            return new ItvRatedObject[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int arg1) {
        // Superclass fields must come first, because the parcel constructor calls super(src)
        // before reading rating and rated.
        super.writeToParcel(dest, arg1);
        dest.writeDouble(rating);
        dest.writeByte((byte) (rated ? 1 : 0));
    }

    @Override
    public String toString() {
        return "ItvRatedObject [rating=" + rating + ", rated="
                + rated + "]";
    }
}
