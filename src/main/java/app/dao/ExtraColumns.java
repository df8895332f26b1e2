/*
 * Singleton holding the extra table's column names in creation order; getColumns hands every
 * caller the same array.
 */
package app.dao;

public final class ExtraColumns {
    public static final ExtraColumns INSTANCE = new ExtraColumns();

    private static final String[] columns = {"id", "id_key", "name", "content"};

    private ExtraColumns() {
    }

    public final String[] getColumns() {
        return columns;
    }
}
