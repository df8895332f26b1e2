/*
 * Singleton holding the master table's column names in creation order; getColumns returns one
 * shared array each call.
 */
package app.dao;

public final class MasterColumns {
    public static final MasterColumns INSTANCE = new MasterColumns();

    private static final String[] columns = {"id", "seed", "master", "level"};

    private MasterColumns() {
    }

    public final String[] getColumns() {
        return columns;
    }
}
