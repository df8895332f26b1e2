package app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain data holder for a category. toJson writes every field under short keys (nm, cl, lv, psn), so
 * renaming a key changes the output format.
 */
public final class Hero extends JsonModel {

    private int id;
    private String name;
    private String color;
    private int level;
    private int position;

    /**
     * Name and color start as empty strings, so the getters return non-null values until a setter
     * stores null.
     */
    public Hero() {
        super();
        this.name = "";
        this.color = "";
    }

    public final String getColor() {
        return this.color;
    }

    public final int getId() {
        return this.id;
    }

    public final int getLevel() {
        return this.level;
    }

    public final String getName() {
        return this.name;
    }

    public final int getPosition() {
        return this.position;
    }

    public final void setColor(String param) {
        this.color = param;
    }

    public final void setId(int param) {
        this.id = param;
    }

    public final void setLevel(int param) {
        this.level = param;
    }

    public final void setName(String param) {
        this.name = param;
    }

    public final void setPosition(int param) {
        this.position = param;
    }

    public final JSONObject toJson() {
        JSONObject object = new JSONObject();

        try {
            object.put("id", this.id);
            object.put("nm", this.name);
            object.put("cl", this.color);
            object.put("lv", this.level);
            object.put("psn", this.position);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }
}
