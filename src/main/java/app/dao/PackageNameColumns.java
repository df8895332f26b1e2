/*
 * Singleton holding the package_name table's column names in creation order; getColumns returns
 * one shared array each call.
 */
package app.dao;

public final class PackageNameColumns {
    public static final PackageNameColumns INSTANCE = new PackageNameColumns();

    private static final String[] columns = {"id", "id_key", "name"};

    private PackageNameColumns() {
    }

    public final String[] getColumns() {
        return columns;
    }
}
