/*
 * Holds the three user claims and converts them from and to JSON text; a user without an id is
 * never returned by fromJson.
 */
package cz.dornetix.login;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user, read from the OpenID userinfo claims sub, email and name. toJson writes the
 * same keys, so a stored user and a userinfo response are read alike.
 */
public class CNCUser {
    private String id;
    private String email;
    private String name;

    /**
     * Only fromJson creates users, and it returns only users that have an id.
     */
    private CNCUser() {
    }

    /**
     * Null for a null or unreadable text.
     */
    static CNCUser fromJson(String json) {
        if (json == null)
            return null;
        try {
            return fromJson(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Null when the JSON has no sub, as in an error response of userinfo.
     */
    static CNCUser fromJson(JSONObject json) {
        CNCUser user = new CNCUser();
        user.update(json);
        // Example: {"email":"x"} leaves id null and gives null; {"sub":"7"} gives a user whose
        // email and name are null.
        return user.id != null ? user : null;
    }

    /**
     * A claim missing from the JSON keeps its current value.
     */
    void update(JSONObject json) {
        id = Utils.getJsonStringOrDefault(json, "sub", id);
        email = Utils.getJsonStringOrDefault(json, "email", email);
        name = Utils.getJsonStringOrDefault(json, "name", name);
    }

    String toJson() {
        try {
            // org.json's put with a null value leaves the key out. A missing email or name is
            // therefore written as an absent key and read back as null.
            JSONObject json = new JSONObject();
            json.put("sub", id);
            json.put("email", email);
            json.put("name", name);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }
}
