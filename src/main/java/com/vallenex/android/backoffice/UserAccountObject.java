/*
 * Holds a user's login name, account id, password and PIN on top of the fields of ItvCommonObject.
 * An account can be built empty, from JSON, or from a Parcel. The Parcel constructor reads the
 * strings in exactly the order writeToParcel writes them, after the superclass's own data, so the
 * two must change together.
 */
package com.vallenex.android.backoffice;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvJSONParser;

import org.json.JSONObject;

public class UserAccountObject extends ItvCommonObject {

    private String name;
    private String accountId;
    private String password;
    private String pin;

    /**
     * Android uses this to rebuild instances from parcels through the Parcel constructor.
     */
    public static final Parcelable.Creator<UserAccountObject> CREATOR = new Parcelable.Creator<UserAccountObject>() {
        @Override
        public UserAccountObject createFromParcel(Parcel in) {
            return new UserAccountObject(in);
        }

        @Override
        public UserAccountObject[] newArray(int size) {
            return new UserAccountObject[size];
        }
    };

    public UserAccountObject(Parcel in) {
        super(in);

        name = in.readString();
        accountId = in.readString();
        password = in.readString();
        pin = in.readString();
    }

    /**
     * Uses empty strings rather than null, so a default account's getters return "".
     */
    public UserAccountObject() {
        name = "";
        accountId = "";
        password = "";
        pin = "";

    }

    /**
     * The "login" key supplies the name.
     */
    public UserAccountObject(ItvJSONParser<?> parser, JSONObject jsonData) {
        super(parser, jsonData);
        name = parser.getString(jsonData, "login");
        accountId = parser.getString(jsonData, "accountId");
        password = parser.getString(jsonData, "password");
        pin = parser.getString(jsonData, "pin");
    }

    public String getName() {
        return name;
    }

    /**
     * Package-private, so only classes in this package can change the name or the account id.
     */
    void setName(String name) {
        this.name = name;
    }

    public String getAccountId() {
        return accountId;
    }

    void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getPassword() {
        return password;
    }

    public String getPIN() {
        return pin;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeString(accountId);
        dest.writeString(password);
        dest.writeString(pin);
    }
}
