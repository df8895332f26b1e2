/*
 * Mutable account record that serializes itself to JSON under short keys. Every string field
 * starts empty and both lists start empty, so a new instance writes a complete object. toJson adds
 * one object per Note under ex and one per Bundle2 under pkg, using each element's own toJson. The
 * getters return the stored lists themselves, and the setters replace them.
 */
package app.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Account extends JsonModel {

    private int id;
    private int level;
    private int time;
    private int category;
    private String name;
    private String login;
    private String password;
    private String confirmPassword;
    private String url;
    private String note;
    private List<Bundle2> bundles;
    private List<Note> extras;
    private String hash;

    public Account() {
        super();
        this.name = "";
        this.login = "";
        this.password = "";
        this.confirmPassword = "";
        this.url = "";
        this.note = "";
        this.bundles = new ArrayList<>();
        this.extras = new ArrayList<>();
        this.hash = "";
    }

    public final JSONObject toJson() {
        JSONObject object = new JSONObject();

        // A JSONException from put is printed and swallowed, so the caller still gets the object
        // with the keys written before the failure.
        try {
            object.put("id", this.id);
            object.put("nm", this.name);
            object.put("act", this.login);
            object.put("psw", this.password);
            object.put("psw2", this.confirmPassword);
            object.put("url", this.url);
            object.put("nt", this.note);
            object.put("cgy", this.category);
            object.put("lv", this.level);
            object.put("hs", this.hash);
            object.put("tm", this.time);
            JSONArray extraArray = new JSONArray();
            // The array is attached before it is filled; the object keeps the array reference, so
            // the puts that follow still reach the output.
            object.put("ex", extraArray);
            // setExtras accepts null; iterator() on a null list throws NullPointerException, which
            // is not a JSONException and so leaves toJson.
            Iterator<Note> extraIterator = this.extras.iterator();

            while (extraIterator.hasNext()) {
                extraArray.put(extraIterator.next().toJson());
            }

            JSONArray bundleArray = new JSONArray();
            object.put("pkg", bundleArray);
            Iterator<Bundle2> bundleIterator = this.bundles.iterator();

            while (bundleIterator.hasNext()) {
                bundleArray.put(bundleIterator.next().toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

    public final String getLogin() {
        return this.login;
    }

    public final int getCategory() {
        return this.category;
    }

    /**
     * Returns the live list, so a caller's additions show up in the next toJson output.
     */
    public final List<Note> getExtras() {
        return this.extras;
    }

    public final String getHash() {
        return this.hash;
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

    public final String getNote() {
        return this.note;
    }

    public final List<Bundle2> getBundles() {
        return this.bundles;
    }

    public final String getPassword() {
        return this.password;
    }

    public final String getConfirmPassword() {
        return this.confirmPassword;
    }

    public final int getTime() {
        return this.time;
    }

    public final String getUrl() {
        return this.url;
    }

    public final void setLogin(String param) {
        this.login = param;
    }

    public final void setCategory(int param) {
        this.category = param;
    }

    public final void setExtras(List<Note> param) {
        this.extras = param;
    }

    public final void setHash(String param) {
        this.hash = param;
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

    public final void setNote(String param) {
        this.note = param;
    }

    public final void setBundles(List<Bundle2> param) {
        this.bundles = param;
    }

    public final void setPassword(String param) {
        this.password = param;
    }

    public final void setConfirmPassword(String param) {
        this.confirmPassword = param;
    }

    public final void setTime(int param) {
        this.time = param;
    }

    public final void setUrl(String param) {
        this.url = param;
    }
}
