/*
 * Question-and-answer record with a level, a time and an id. toJson writes question under qs,
 * result under rst, level under lv and time under tm.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class Quest extends JsonModel {

    private String question;
    private String result;
    private int level;
    private int time;
    private int id;

    /**
     * Question and result start empty and the int fields default to 0, so a new instance writes
     * empty strings and zeros.
     */
    public Quest() {
        super();
        this.question = "";
        this.result = "";
    }

    public final int getId() {
        return this.id;
    }

    public final int getLevel() {
        return this.level;
    }

    public final String getQuestion() {
        return this.question;
    }

    public final String getResult() {
        return this.result;
    }

    public final int getTime() {
        return this.time;
    }

    public final void setId(int param) {
        this.id = param;
    }

    public final void setLevel(int param) {
        this.level = param;
    }

    public final void setQuestion(String param) {
        this.question = param;
    }

    public final void setResult(String param) {
        this.result = param;
    }

    public final void setTime(int param) {
        this.time = param;
    }

    public final JSONObject toJson() {
        JSONObject object = new JSONObject();

        // A failing put is printed rather than rethrown, and the caller gets the partly built
        // object.
        try {
            object.put("id", this.id);
            object.put("qs", this.question);
            object.put("rst", this.result);
            object.put("lv", this.level);
            object.put("tm", this.time);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }
}
