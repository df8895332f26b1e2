/*
 * Titled note with content and a keyId; Account writes each one into its ex array through this
 * toJson, with title under nm and content under ct.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class Note extends JsonModel {

    private int id;
    private String title;
    private String content;
    private int keyId;

    /**
     * Title and content start empty, so toJson writes them as empty strings; a null stored by a
     * setter would make put drop that key.
     */
    public Note() {
        super();
        this.title = "";
        this.content = "";
    }

    public final String getContent() {
        return this.content;
    }

    public final int getKeyId() {
        return this.keyId;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setContent(String param) {
        this.content = param;
    }

    public final void setId(int param) {
        this.id = param;
    }

    public final void setKeyId(int param) {
        this.keyId = param;
    }

    public final void setTitle(String param) {
        this.title = param;
    }

    /**
     * Only id, title and content are written; keyId is left out of the JSON.
     */
    public final JSONObject toJson() {
        JSONObject object = new JSONObject();

        // A JSONException is printed and swallowed, and the object comes back with the keys
        // written so far.
        try {
            object.put("id", this.id);
            object.put("nm", this.title);
            object.put("ct", this.content);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }
}
