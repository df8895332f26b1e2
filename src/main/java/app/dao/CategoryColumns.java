/*
 * Singleton holding the category table's column names in the order KeyDatabaseHelper creates them;
 * getColumns returns one shared array.
 */
package app.dao;

public final class CategoryColumns {
    public static final CategoryColumns INSTANCE = new CategoryColumns();

    private static final String[] columns = {"id", "name", "color", "level", "position"};

    private CategoryColumns() {
    }

    public final String[] getColumns() {
        return columns;
    }
}
