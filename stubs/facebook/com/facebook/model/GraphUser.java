/* Stand-in of the Facebook SDK's GraphUser (see com.facebook.Session): one account's fields. */
package com.facebook.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the account's fields in a JSON object; a missing id or name gives an empty string.
 */
public class GraphUser {

    private JSONObject mFields;

    public GraphUser(JSONObject fields) {
        mFields = fields;
    }

    public GraphUser(String id) {
        mFields = new JSONObject();
        try {
            mFields.put("id", id);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getId() {
        return mFields.optString("id");
    }

    public String getName() {
        return mFields.optString("name");
    }

    public Object getProperty(String name) {
        return mFields.opt(name);
    }
}
