/*
 * Named bundle record with an id and a keyId, written into an Account's pkg array by toJson.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class Bundle2 extends JsonModel {

    private String name;
    private int id;
    private int keyId;

    /**
     * The name starts empty while id and keyId default to 0.
     */
    public Bundle2() {
        super();
        this.name = "";
    }

    public final int getKeyId() {
        return this.keyId;
    }

    public final String getName() {
        return this.name;
    }

    public final void setId(int param) {
        this.id = param;
    }

    public final void setKeyId(int param) {
        this.keyId = param;
    }

    public final void setName(String param) {
        this.name = param;
    }

    /**
     * Only id and name are written, so keyId never reaches the JSON output.
     */
    public final JSONObject toJson() {
        JSONObject object = new JSONObject();

        // A failed put is printed, not rethrown, and the partly filled object is still returned.
        try {
            object.put("id", this.id);
            object.put("nm", this.name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }
}
