/*
 * Builds a person from a JSON object, deriving a display name from whichever of "firstName" and
 * "lastName" are present and defaulting the id to -1 when it is missing.
 */
package com.vallenex.android.backoffice;

import org.json.JSONException;
import org.json.JSONObject;

public class ItvPersonObject {


    public final int id;
    public final String name;
    private final String firstName;
    private final String lastName;


    public ItvPersonObject(JSONObject jsonData) throws JSONException {
        if (jsonData == null) {
            throw new JSONException("Cannot construct ItvPersonObject from null JSON");
        }

        // names
        this.firstName = jsonData.optString("firstName", null);
        this.lastName = jsonData.optString("lastName", null);
        // First name "Ann" and last name "Lee" give "Ann Lee", and only "Lee" gives "Lee". Having
        // neither throws, so callers skip that entry.
        if (firstName != null && lastName != null) {
            this.name = firstName + " " + lastName;
        } else if (firstName != null) {
            this.name = firstName;
        } else if (lastName != null) {
            this.name = lastName;
        } else {
            throw new JSONException("Cannot have person without a name");
        }

        // id
        this.id = jsonData.optInt("id", -1);
    }

}
