package app.model;

/**
 * The master record: a seed, the master password encrypted with it, and a level. Seed and master
 * start empty, and this class has no toJson of its own.
 */
public final class Config extends JsonModel {

    private String seed;
    private String master;
    private int level;

    public Config() {
        super();
        this.seed = "";
        this.master = "";
    }

    /**
     * Accepts a value and does nothing with it.
     */
    public final void ignoreId(final int id) {
    }

    public final int getLevel() {
        return level;
    }

    public final String getMaster() {
        return this.master;
    }

    public final String getSeed() {
        return this.seed;
    }

    /**
     * The only method that changes level; ignoreId leaves the field as it is.
     */
    public final void setLevel(int param) {
        this.level = param;
    }

    public final void setMaster(String param) {
        this.master = param;
    }

    public final void setSeed(String param) {
        this.seed = param;
    }
}
