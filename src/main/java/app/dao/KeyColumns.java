/*
 * Singleton holding the key table's eleven column names in creation order; getColumns returns one
 * shared array each call.
 */
package app.dao;

public final class KeyColumns {
    public static final KeyColumns INSTANCE = new KeyColumns();

    private static final String[] columns = {"id", "name", "account", "password", "password2", "url", "note", "category", "level", "hash", "time"};

    private KeyColumns() {
    }

    public final String[] getColumns() {
        return columns;
    }
}
