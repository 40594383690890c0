/*
 * Holds a channel record for the remote scheduler and passes it between Android components as a
 * Parcelable. Getters are public and setters package-private, so only this package fills it in.
 * Two channels count as equal when their numeric id and channelType match, and hashCode uses the
 * same pair, so instances behave consistently as HashMap keys or HashSet members.
 */
package com.vallenex.android.remotescheduler;

import android.os.Parcel;
import android.os.Parcelable;

public class RecChannel implements Parcelable{

    private String name;
    private int number;
    private int id;
    private String callSign;
    private boolean dVREnabled;
    private String hLSUrl;
    private String channelType;
    private String stationType;
    private long startTime;
    private long endTime;

    public RecChannel(){
    }
    /**
     * Reads fields in the order writeToParcel writes them. Id comes before number, unlike the
     * field declarations, and both methods must keep that order.
     */
    public RecChannel(Parcel in) {

        this.name = in.readString();
        this.id = in.readInt();
        this.number = in.readInt();
        this.callSign = in.readString();
        // The DVR flag travels as one byte, and any nonzero byte reads back as true.
        this.dVREnabled = (in.readByte()!=0);
        this.hLSUrl = in.readString();
        this.channelType = in.readString();
        this.stationType = in.readString();
        this.startTime = in.readLong();
        this.endTime = in.readLong();

    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    void setId(int id) {
        this.id = id;
    }

    public int getNumber() {
        return number;
    }

    void setNumber(int number) {
        this.number = number;
    }

    public String getCallSign() {
        return callSign;
    }

    void setCallSign(String callSign) {
        this.callSign = callSign;
    }

    public boolean isdVREnabled() {
        return dVREnabled;
    }

    void setdVREnabled(boolean dVREnabled) {
        this.dVREnabled = dVREnabled;
    }

    public String gethLSUrl() {
        return hLSUrl;
    }

    void sethLSUrl(String hLSUrl) {
        this.hLSUrl = hLSUrl;
    }

    public String getChannelType() {
        return channelType;
    }

    void setChannelType(String channelType) {
        this.channelType = channelType;
    }

    public String getStationType() {
        return stationType;
    }

    void setStationType(String stationType) {
        this.stationType = stationType;
    }

    public long getStartTime() {
        return startTime;
    }

    void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.name);
        dest.writeInt(this.id);
        dest.writeInt(this.number);
        dest.writeString(this.callSign);
        dest.writeByte((byte) (dVREnabled ? 1 : 0));
        dest.writeString(this.hLSUrl);
        dest.writeString(this.channelType);
        dest.writeString(this.stationType);
        dest.writeLong(this.startTime);
        dest.writeLong(this.endTime);


    }

        public static final Creator<RecChannel> CREATOR = new Creator<RecChannel>() {
            @Override
            public RecChannel createFromParcel(Parcel source) {
                return new RecChannel(source);
            }

            @Override
            public RecChannel[] newArray(int size) {
                return new RecChannel[size];
            }
        };

        @Override
        public boolean equals(Object object) {
            // Compares only id and channelType and ignores name, number, call sign and times. For
            // example, two channels with id 7 and the same type are equal even with different
            // names. The receiver's channelType must be non-null because equals is called on it.
            return (object instanceof RecChannel) && (this.id == ((RecChannel)object).id) && this.channelType.equals(((RecChannel)object).channelType);
        }

        @Override
        public int hashCode() {
            // Sums the channelType hash and the id, so channels equal under equals always hash
            // alike. Unequal ones may still collide, such as an id differing by exactly the
            // difference of two type hashes.
            return channelType.hashCode() + id;
        }
 }
