/*
 * Creates and migrates the app's SQLite database through SQLiteOpenHelper, which calls onCreate
 * for a new database file and onUpgrade when the stored schema version is below the one given to
 * the constructor. onCreate builds the six tables in their current layout and seeds twelve default
 * categories through insertDefaultCategories. onUpgrade walks a chain of steps, each rewriting the
 * schema from one version to the next and bumping a local counter so the following step runs.
 * insertLegacyCategories seeds the category layout that exists only partway through that chain.
 * The column-name classes in this package list the same columns as the tables created here, so a
 * schema change needs matching edits there.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dradador.xykey.tool.CryptoUtil;

import java.util.Date;

/**
 * @Purpose： 数据库创建和版本升级
 */
public final class KeyDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Opens com_example_xykey.db with the default cursor factory at schema version 10; raising
     * that number makes the next open call onUpgrade with the stored version, while the upgrade
     * chain itself stops at 10.
     */
    public KeyDatabaseHelper(Context context) {
        super(context, "com_example_xykey.db", null, 10);
    }

    /**
     * Seeds twelve categories into the intermediate layout created by the version 4 step
     * (category_id, name, color, position, no level column); it is called only from that step,
     * because the current table uses id instead of category_id.
     */
    private final void insertLegacyCategories(SQLiteDatabase db) {
        // One ContentValues serves all twelve rows: each put replaces the earlier value under the
        // same key, so every insert sends all four columns with the latest values.
        ContentValues contentValues = new ContentValues();
        contentValues.put("category_id", 0);
        contentValues.put("name", "");
        contentValues.put("color", "green");
        // Position equals category_id for every legacy row, so when the version 7 step drops
        // position and the version 8 step refills it from id, these rows end up with the same
        // numbers.
        contentValues.put("position", 0);
        db.insert("category", null, contentValues);
        contentValues.put("category_id", 1);
        contentValues.put("name", "");
        contentValues.put("color", "blue");
        contentValues.put("position", 1);
        db.insert("category", null, contentValues);
        contentValues.put("category_id", 2);
        contentValues.put("name", "");
        contentValues.put("color", "purple");
        contentValues.put("position", 2);
        db.insert("category", null, contentValues);
        contentValues.put("category_id", 3);
        contentValues.put("name", "");
        contentValues.put("color", "red");
        contentValues.put("position", 3);
        db.insert("category", null, contentValues);
        contentValues.put("category_id", 4);
        contentValues.put("name", "");
        contentValues.put("color", "cyan");
        contentValues.put("position", 4);
        db.insert("category", null, contentValues);
        contentValues.put("category_id", 5);
        contentValues.put("name", "");
        contentValues.put("color", "yellow");
        contentValues.put("position", 5);
        db.insert("category", null, contentValues);
        contentValues.put("category_id", 6);
        contentValues.put("name", "");
        contentValues.put("color", "brown");
        contentValues.put("position", 6);
        db.insert("category", null, contentValues);
        contentValues.put("category_id", 7);
        contentValues.put("name", "");
        contentValues.put("color", "blue_gray");
        contentValues.put("position", 7);
        db.insert("category", null, contentValues);
        contentValues.put("category_id", 8);
        contentValues.put("name", "");
        contentValues.put("color", "pink");
        contentValues.put("position", 8);
        db.insert("category", null, contentValues);
        contentValues.put("category_id", 9);
        contentValues.put("name", "");
        contentValues.put("color", "black");
        contentValues.put("position", 9);
        db.insert("category", null, contentValues);
        contentValues.put("category_id", 10);
        contentValues.put("name", "");
        contentValues.put("color", "teal");
        contentValues.put("position", 10);
        db.insert("category", null, contentValues);
        contentValues.put("category_id", 11);
        contentValues.put("name", "");
        contentValues.put("color", "indigo");
        contentValues.put("position", 11);
        db.insert("category", null, contentValues);
    }

    /**
     * Seeds the twelve categories for the current layout, with ids 0 to 11, position equal to id
     * and level 1; onCreate calls it after the tables exist, including when onUpgrade's fallback
     * recreates everything. SQLiteDatabase.insert reports a constraint failure by returning -1
     * rather than throwing, so a call on a table that already holds these ids leaves those rows as
     * they were.
     */
    public final void insertDefaultCategories(SQLiteDatabase db) {
        // The same ContentValues is reused: each put overwrites the previous value for that
        // column, so each insert carries all five columns.
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", 0);
        contentValues.put("name", "");
        contentValues.put("color", "green");
        // Level 1 matches what the version 6 upgrade step writes into every existing category, so
        // new and upgraded databases start their categories at the same level.
        contentValues.put("level", 1);
        // Position equals id, the same rule the version 8 step uses when it backfills position.
        contentValues.put("position", 0);
        db.insert("category", null, contentValues);
        contentValues.put("id", 1);
        contentValues.put("name", "");
        contentValues.put("color", "blue");
        contentValues.put("level", 1);
        contentValues.put("position", 1);
        db.insert("category", null, contentValues);
        contentValues.put("id", 2);
        contentValues.put("name", "");
        contentValues.put("color", "purple");
        contentValues.put("level", 1);
        contentValues.put("position", 2);
        db.insert("category", null, contentValues);
        contentValues.put("id", 3);
        contentValues.put("name", "");
        contentValues.put("color", "red");
        contentValues.put("level", 1);
        contentValues.put("position", 3);
        db.insert("category", null, contentValues);
        contentValues.put("id", 4);
        contentValues.put("name", "");
        contentValues.put("color", "cyan");
        contentValues.put("level", 1);
        contentValues.put("position", 4);
        db.insert("category", null, contentValues);
        contentValues.put("id", 5);
        contentValues.put("name", "");
        contentValues.put("color", "yellow");
        contentValues.put("level", 1);
        contentValues.put("position", 5);
        db.insert("category", null, contentValues);
        contentValues.put("id", 6);
        contentValues.put("name", "");
        contentValues.put("color", "brown");
        contentValues.put("level", 1);
        contentValues.put("position", 6);
        db.insert("category", null, contentValues);
        contentValues.put("id", 7);
        contentValues.put("name", "");
        contentValues.put("color", "blue_gray");
        contentValues.put("level", 1);
        contentValues.put("position", 7);
        db.insert("category", null, contentValues);
        contentValues.put("id", 8);
        contentValues.put("name", "");
        contentValues.put("color", "pink");
        contentValues.put("level", 1);
        contentValues.put("position", 8);
        db.insert("category", null, contentValues);
        contentValues.put("id", 9);
        contentValues.put("name", "");
        contentValues.put("color", "black");
        contentValues.put("level", 1);
        contentValues.put("position", 9);
        db.insert("category", null, contentValues);
        contentValues.put("id", 10);
        contentValues.put("name", "");
        contentValues.put("color", "teal");
        contentValues.put("level", 1);
        contentValues.put("position", 10);
        db.insert("category", null, contentValues);
        contentValues.put("id", 11);
        contentValues.put("name", "");
        contentValues.put("color", "indigo");
        contentValues.put("level", 1);
        contentValues.put("position", 11);
        db.insert("category", null, contentValues);
    }

    /**
     * Builds the version 10 schema on a new database, then seeds the default categories. These
     * layouts must stay identical to what the onUpgrade chain produces, since an upgraded database
     * only comes through here when the fallback drops every table.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is an INTEGER PRIMARY KEY, which SQLite treats as the rowid; category is the integer
        // that the version 4 step took from the old color column, and the version 7 step fills
        // time with epoch seconds.
        db.execSQL("CREATE TABLE key  (\n                id  INTEGER PRIMARY KEY,\n                name  TEXT,\n                account  TEXT,\n                password  TEXT,\n                password2  TEXT,\n                url  TEXT,\n                note  TEXT,\n                category  INTEGER,\n                level  INTEGER,\n                hash  TEXT,\n                time  INTEGER);");
        // Same five columns as CategoryColumns and insertDefaultCategories, in the same order.
        db.execSQL("CREATE TABLE category (\n                id  INTEGER PRIMARY KEY,\n                name  TEXT,\n                color  TEXT,\n                level  INTEGER,\n                position  INTEGER);");
        db.execSQL(" CREATE TABLE safe (\n                id INTEGER PRIMARY KEY,\n                question TEXT,\n                result TEXT,\n                level INTEGER,\n                time INTEGER );");
        db.execSQL("CREATE TABLE master  (\n                id INTEGER PRIMARY KEY,\n                seed  TEXT,\n                master TEXT,\n                level INTEGER );");
        // extra and package_name both start empty and each carry an id_key INTEGER column next to
        // their own id, listed second in ExtraColumns and PackageNameColumns.
        db.execSQL("CREATE TABLE extra (\n            id INTEGER PRIMARY KEY,\n            id_key INTEGER,\n            name TEXT,\n            content TEXT );");
        db.execSQL("CREATE TABLE package_name (\n            id INTEGER PRIMARY KEY,\n            id_key INTEGER,\n            name TEXT );");
        // Seeding has to follow the CREATE statements because it inserts into category;
        // SQLiteOpenHelper runs onCreate inside a transaction, so a failure here undoes the whole
        // creation.
        insertDefaultCategories(db);
    }

    /**
     * Each if block handles one version and sets versionOld to the next, and because they are
     * separate ifs rather than else-if, one call cascades: a database at version 3 runs the blocks
     * for 3 through 9 in order and ends at 10. SQLiteOpenHelper wraps this call in a transaction,
     * so an exception in any step rolls back every step and leaves the stored version unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int versionNew) {
        // Migrate one version at a time; if the target is not reached, all tables are recreated
        int versionOld = oldVersion;
        // Version 1 to 2 adds level to key and backfills it, matching rows on their keyid column.
        if (1 == versionOld) {
            // Added as TEXT, so the backfill stores the string "0"; the version 2 step later
            // parses it to the integer 0.
            db.execSQL("ALTER TABLE key ADD COLUMN level TEXT");
            // try-with-resources closes the cursor even if an update inside the loop throws.
            try (Cursor cursor = db.rawQuery("SELECT * FROM key", null)) {
                while (cursor.moveToNext()) {
                    String keyId = cursor.getString(cursor.getColumnIndex("keyid"));
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("level", "0");
                    db.update("key", contentValues, "keyid=?", new String[]{keyId});
                }
            }
            versionOld = 2;
        }
        // Version 2 to 3 rebuilds key by rename, create, copy and drop, which lets it change names
        // and types: tag becomes an INTEGER color, level becomes INTEGER, and text fields lose
        // their newlines.
        if (2 == versionOld) {
            db.execSQL("ALTER TABLE key RENAME TO " + "key_temp_2");
            db.execSQL("CREATE TABLE key ( keyid  INTEGER PRIMARY KEY, name TEXT, account TEXT, password TEXT, url TEXT, note TEXT, color INTEGER, level INTEGER );");
            try (Cursor cursor = db.rawQuery("SELECT * FROM " + "key_temp_2", null)) {
                while (cursor.moveToNext()) {
                    ContentValues contentValues = new ContentValues();
                    // keyid and level were text, so they go through parseInt; a NULL cell makes
                    // getString return null and parseInt throw, and non-numeric text throws
                    // NumberFormatException, either one aborting the upgrade.
                    contentValues.put("keyid", Integer.valueOf(Integer.parseInt(cursor.getString(cursor.getColumnIndex("keyid")))));
                    // Newlines are removed from each text field, e.g. a note "line1\nline2" is
                    // stored as "line1line2"; replace is called on getString's result directly, so
                    // these cells need a non-null value.
                    contentValues.put("name", cursor.getString(cursor.getColumnIndex("name")).replace("\n", ""));
                    contentValues.put("account", cursor.getString(cursor.getColumnIndex("account")).replace("\n", ""));
                    contentValues.put("password", cursor.getString(cursor.getColumnIndex("password")).replace("\n", ""));
                    contentValues.put("url", cursor.getString(cursor.getColumnIndex("url")).replace("\n", ""));
                    contentValues.put("note", cursor.getString(cursor.getColumnIndex("note")).replace("\n", ""));
                    // The old tag text becomes the integer color, and level, written as "0" by the
                    // version 1 step, parses to 0.
                    contentValues.put("color", Integer.valueOf(Integer.parseInt(cursor.getString(cursor.getColumnIndex("tag")))));
                    contentValues.put("level", Integer.valueOf(Integer.parseInt(cursor.getString(cursor.getColumnIndex("level")))));
                    db.insert("key", null, contentValues);
                }
            }
            // The temporary copy is dropped only after every row has been inserted into the new
            // table.
            db.execSQL("DROP TABLE IF EXISTS " + "key_temp_2");
            versionOld = 3;
        }
        // Version 3 to 4 rebuilds key to add password2; columns typed INTEGER in the previous step
        // are now read with getInt instead of parsed from text.
        if (3 == versionOld) {
            db.execSQL("ALTER TABLE key RENAME TO " + "key_temp_3");
            db.execSQL("CREATE TABLE key ( keyid INTEGER PRIMARY KEY, name TEXT, account TEXT, password TEXT, password2 TEXT, url TEXT, note TEXT, color INTEGER, level INTEGER );");
            try (Cursor cursor = db.rawQuery("SELECT * FROM " + "key_temp_3", null)) {
                while (cursor.moveToNext()) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("keyid", Integer.valueOf(cursor.getInt(cursor.getColumnIndex("keyid"))));
                    contentValues.put("name", cursor.getString(cursor.getColumnIndex("name")));
                    contentValues.put("account", cursor.getString(cursor.getColumnIndex("account")));
                    contentValues.put("password", cursor.getString(cursor.getColumnIndex("password")));
                    // password2 starts as a copy of password, e.g. a row with password "abc" gets
                    // password2 "abc".
                    contentValues.put("password2", cursor.getString(cursor.getColumnIndex("password")));
                    contentValues.put("url", cursor.getString(cursor.getColumnIndex("url")));
                    contentValues.put("note", cursor.getString(cursor.getColumnIndex("note")));
                    contentValues.put("color", Integer.valueOf(cursor.getInt(cursor.getColumnIndex("color"))));
                    contentValues.put("level", Integer.valueOf(cursor.getInt(cursor.getColumnIndex("level"))));
                    db.insert("key", null, contentValues);
                }
            }
            db.execSQL("DROP TABLE IF EXISTS " + "key_temp_3");
            versionOld = 4;
        }
        // Version 4 to 5 renames keyid to key_id and color to category in key, then creates the
        // category table in its first layout and fills it with the twelve legacy rows.
        if (4 == versionOld) {
            db.execSQL("ALTER TABLE key RENAME TO " + "key_temp_4");
            db.execSQL("CREATE TABLE key ( key_id INTEGER PRIMARY KEY, name TEXT, account TEXT, password TEXT, password2 TEXT, url TEXT, note TEXT, category INTEGER, level INTEGER );");
            try (Cursor cursor = db.rawQuery("SELECT * FROM " + "key_temp_4", null)) {
                while (cursor.moveToNext()) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("key_id", Integer.valueOf(cursor.getInt(cursor.getColumnIndex("keyid"))));
                    contentValues.put("name", cursor.getString(cursor.getColumnIndex("name")));
                    contentValues.put("account", cursor.getString(cursor.getColumnIndex("account")));
                    contentValues.put("password", cursor.getString(cursor.getColumnIndex("password")));
                    contentValues.put("password2", cursor.getString(cursor.getColumnIndex("password2")));
                    contentValues.put("url", cursor.getString(cursor.getColumnIndex("url")));
                    contentValues.put("note", cursor.getString(cursor.getColumnIndex("note")));
                    // A key's old color number becomes its category value unchanged, so a key with
                    // color 3 gets category 3, the same number as the legacy category_id 3 seeded
                    // below.
                    contentValues.put("category", Integer.valueOf(cursor.getInt(cursor.getColumnIndex("color"))));
                    contentValues.put("level", Integer.valueOf(cursor.getInt(cursor.getColumnIndex("level"))));
                    db.insert("key", null, contentValues);
                }
            }
            db.execSQL("DROP TABLE IF EXISTS " + "key_temp_4");
            // Created with no preceding DROP, so this step requires that no category table exists
            // at version 4; its columns match what insertLegacyCategories writes.
            db.execSQL("CREATE TABLE category ( category_id INTEGER PRIMARY KEY, name TEXT, color TEXT, position INTEGER );");
            insertLegacyCategories(db);
            versionOld = 5;
        }
        // Version 5 to 6 only creates safe, keyed by safe_id and with no level or time yet.
        if (5 == versionOld) {
            db.execSQL("CREATE TABLE safe ( safe_id INTEGER PRIMARY KEY, question TEXT, result TEXT );");
            versionOld = 6;
        }
        // Version 6 to 7 adds level to category and safe, writes 1 into every existing row of
        // both, and creates master in its final layout.
        if (6 == versionOld) {
            // ADD COLUMN leaves the new column NULL in existing rows, so the loop writes 1 into
            // each; updating row by row by category_id ends the same as one UPDATE over the whole
            // table.
            db.execSQL("ALTER TABLE category ADD COLUMN level INTEGER");
            try (Cursor cursor = db.rawQuery("SELECT * FROM category", null)) {
                while (cursor.moveToNext()) {
                    String categoryId = cursor.getString(cursor.getColumnIndex("category_id"));
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("level", 1);
                    db.update("category", contentValues, "category_id = ?", new String[]{categoryId});
                }
            }
            // Same backfill for safe, matched on safe_id.
            db.execSQL("ALTER TABLE safe ADD COLUMN level INTEGER");
            try (Cursor cursor = db.rawQuery("SELECT * FROM safe", null)) {
                while (cursor.moveToNext()) {
                    String safeId = cursor.getString(cursor.getColumnIndex("safe_id"));
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("level", 1);
                    db.update("safe", contentValues, "safe_id = ?", new String[]{safeId});
                }
            }
            db.execSQL("CREATE TABLE master ( id INTEGER PRIMARY KEY, seed TEXT, master TEXT, level INTEGER );");
            versionOld = 7;
        }
        // Version 7 to 8 renames every primary key to id: key gains hash and time, category is
        // rebuilt without position, safe gains time, and the extra table is created.
        if (7 == versionOld) {
            db.execSQL("ALTER TABLE key RENAME TO " + "key_temp_5");
            db.execSQL("CREATE TABLE key ( id INTEGER PRIMARY KEY, name TEXT, account TEXT, password TEXT, password2 TEXT, url TEXT, note TEXT, category INTEGER, level INTEGER, hash TEXT, time INTEGER);");
            // Epoch seconds computed once and narrowed to int, so every migrated key and safe row
            // shares one timestamp; e.g. 123456789 ms becomes 123456.
            final int time = (int) (new Date().getTime() / 1000);
            try (Cursor cursor = db.rawQuery("SELECT * FROM " + "key_temp_5", null)) {
                while (cursor.moveToNext()) {
                    ContentValues contentValues = new ContentValues();
                    // The old key_id becomes id, so each row keeps its identity across the
                    // rebuild.
                    contentValues.put("id", Integer.valueOf(cursor.getInt(cursor.getColumnIndex("key_id"))));
                    contentValues.put("name", cursor.getString(cursor.getColumnIndex("name")));
                    contentValues.put("account", cursor.getString(cursor.getColumnIndex("account")));
                    contentValues.put("password", cursor.getString(cursor.getColumnIndex("password")));
                    contentValues.put("password2", cursor.getString(cursor.getColumnIndex("password2")));
                    contentValues.put("url", cursor.getString(cursor.getColumnIndex("url")));
                    contentValues.put("note", cursor.getString(cursor.getColumnIndex("note")));
                    contentValues.put("category", Integer.valueOf(cursor.getInt(cursor.getColumnIndex("category"))));
                    contentValues.put("level", Integer.valueOf(cursor.getInt(cursor.getColumnIndex("level"))));
                    // hash is CryptoUtil.md5 of the decimal key_id followed by the name, e.g.
                    // key_id 5 and name "mail" give md5("5mail"); a NULL name is appended as the
                    // text "null" by string concatenation.
                    contentValues.put("hash", CryptoUtil.md5(String.valueOf(cursor.getInt(cursor.getColumnIndex("key_id"))) + cursor.getString(cursor.getColumnIndex("name"))));
                    contentValues.put("time", Integer.valueOf(time));
                    db.insert("key", null, contentValues);
                }
            }
            db.execSQL("DROP TABLE IF EXISTS " + "key_temp_5");
            // category is rebuilt with id in place of category_id; the new table has no position
            // column, which the version 8 step adds back and sets from id.
            db.execSQL("ALTER TABLE category RENAME TO " + "category_temp_1");
            db.execSQL("CREATE TABLE category ( id INTEGER PRIMARY KEY, name TEXT, color TEXT, level INTEGER);");
            try (Cursor cursor = db.rawQuery("SELECT * FROM " + "category_temp_1", null)) {
                while (cursor.moveToNext()) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("id", Integer.valueOf(cursor.getInt(cursor.getColumnIndex("category_id"))));
                    contentValues.put("name", cursor.getString(cursor.getColumnIndex("name")));
                    contentValues.put("color", cursor.getString(cursor.getColumnIndex("color")));
                    contentValues.put("level", Integer.valueOf(cursor.getInt(cursor.getColumnIndex("level"))));
                    db.insert("category", null, contentValues);
                }
            }
            db.execSQL("DROP TABLE IF EXISTS " + "category_temp_1");
            // safe is rebuilt with id in place of safe_id and gets a time column.
            db.execSQL("ALTER TABLE safe RENAME TO " + "safe_temp_1");
            db.execSQL("CREATE TABLE safe ( id INTEGER PRIMARY KEY, question TEXT, result TEXT, level INTEGER, time INTEGER);");
            try (Cursor cursor = db.rawQuery("SELECT * FROM " + "safe_temp_1", null)) {
                while (cursor.moveToNext()) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("id", Integer.valueOf(cursor.getInt(cursor.getColumnIndex("safe_id"))));
                    contentValues.put("question", cursor.getString(cursor.getColumnIndex("question")));
                    contentValues.put("result", cursor.getString(cursor.getColumnIndex("result")));
                    contentValues.put("level", Integer.valueOf(cursor.getInt(cursor.getColumnIndex("level"))));
                    // Same value as the key rows, because time was computed once before both
                    // loops.
                    contentValues.put("time", Integer.valueOf(time));
                    db.insert("safe", null, contentValues);
                }
            }
            db.execSQL("DROP TABLE IF EXISTS " + "safe_temp_1");
            // extra starts empty, with the layout that ExtraColumns lists.
            db.execSQL("CREATE TABLE extra ( id INTEGER PRIMARY KEY, id_key INTEGER, name TEXT, content TEXT);");
            versionOld = 8;
        }
        // Version 8 to 9 adds position back to category and sets it to each row's id, e.g. the row
        // with id 7 gets position 7.
        if (8 == versionOld) {
            db.execSQL("ALTER TABLE category ADD COLUMN position INTEGER");
            try (Cursor cursor = db.rawQuery("SELECT * FROM category", null)) {
                while (cursor.moveToNext()) {
                    int categoryId = cursor.getInt(cursor.getColumnIndex("id"));
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("position", Integer.valueOf(categoryId));
                    // Concatenating with "" turns the int id into the String that whereArgs takes.
                    db.update("category", contentValues, "id = ?", new String[]{"" + categoryId});
                }
            }
            versionOld = 9;
        }
        // Version 9 to 10 creates the empty package_name table, after which the schema matches
        // onCreate's.
        if (9 == versionOld) {
            db.execSQL("CREATE TABLE package_name ( id INTEGER PRIMARY KEY, id_key INTEGER, name TEXT );");
            versionOld = 10;
        }
        // True when the chain did not end at versionNew, for example if the constructor's version
        // is raised to 11 without a matching step, or if oldVersion is outside 1 to 9; every table
        // is then dropped, erasing all stored rows.
        if (versionOld != versionNew) {
            db.execSQL("DROP TABLE IF EXISTS key");
            db.execSQL("DROP TABLE IF EXISTS category");
            db.execSQL("DROP TABLE IF EXISTS safe");
            db.execSQL("DROP TABLE IF EXISTS master");
            db.execSQL("DROP TABLE IF EXISTS extra");
            db.execSQL("DROP TABLE IF EXISTS package_name");
            // onCreate rebuilds the version 10 layout and reseeds the default categories, whatever
            // versionNew is.
            onCreate(db);
        }
    }
}
