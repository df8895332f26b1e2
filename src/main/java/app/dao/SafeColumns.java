/*
 * Singleton holding the safe table's column names in creation order; getColumns returns one shared
 * array each call.
 */
package app.dao;

public final class SafeColumns {
    public static final SafeColumns INSTANCE = new SafeColumns();

    private static final String[] columns = {"id", "question", "result", "level", "time"};

    private SafeColumns() {
    }

    public final String[] getColumns() {
        return columns;
    }
}
