package app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bundle entry that Account writes into its pkg array.
 */
public final class Bundle2 extends JsonModel {

    private String name;
    private int id;
    private int size;

    public Bundle2() {
        super();
        this.name = "";
    }

    public final int getSize() {
        return this.size;
    }

    public final String getName() {
        return this.name;
    }

    public final void setId(int param) {
        this.id = param;
    }

    public final void setSize(int param) {
        this.size = param;
    }

    public final void setName(String param) {
        this.name = param;
    }

    /**
     * Only id and name are written, so size never reaches the JSON output.
     */
    public final JSONObject toJson() {
        JSONObject object = new JSONObject();

        try {
            object.put("id", this.id);
            object.put("nm", this.name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }
}
