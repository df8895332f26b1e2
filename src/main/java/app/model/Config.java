package app.model;

/**
 * Holds a value, a label and flags. Value and label start empty, and this class has no toJson of
 * its own.
 */
public final class Config extends JsonModel {

    private String value;
    private String label;
    private int flags;

    public Config() {
        super();
        this.value = "";
        this.label = "";
    }

    /**
     * Accepts a value and does nothing with it.
     */
    public final void ignoreFlags(final int flags) {
    }

    public final int getFlags() {
        return flags;
    }

    public final String getLabel() {
        return this.label;
    }

    public final String getValue() {
        return this.value;
    }

    /**
     * The only method that changes flags; ignoreFlags leaves the field as it is.
     */
    public final void setFlags(int param) {
        this.flags = param;
    }

    public final void setLabel(String param) {
        this.label = param;
    }

    public final void setValue(String param) {
        this.value = param;
    }
}
