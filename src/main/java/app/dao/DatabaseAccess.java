/*
 * Stores and reads account entries (name, login, passwords, url, note), their categories, the rows
 * of the safe table and a single master row in SQLite. Every public method opens the database
 * through the helper, does its work and closes the handle when its try-with-resources block ends,
 * so no connection is kept between calls. Extras and package names are child rows that point to a
 * key row through id_key. insertKey, upsertKey and updateKey write those child rows with the
 * private insertExtra and insertPackageName on the same open handle, and deleteKey removes them
 * along with their key. The two upsert methods merge incoming data by a natural key, hash for keys
 * and question text for the safe table, and keep whichever side has the larger time. Single-row
 * readers return a freshly built model with its default values when nothing matches, and list
 * readers return an empty list.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.model.Account;
import app.model.Bundle2;
import app.model.Config;
import app.model.Hero;
import app.model.Note;
import app.model.Quest;

import java.util.ArrayList;
import java.util.List;

public final class DatabaseAccess {
    /**
     * The one helper every method uses to open the database; resetTables also calls it to seed the
     * default categories into the rebuilt category table.
     */
    private final KeyDatabaseHelper helper;

    public DatabaseAccess(final Context context) {
        super();

        // The context goes straight to the helper and is not kept by this class.
        this.helper = new KeyDatabaseHelper(context);
    }

    public final String getCategoryColor(final int index) {
        // The handle is closed when this block ends, so each call pays for its own open and
        // nothing is held between calls.
        try (final SQLiteDatabase database = helper.getWritableDatabase()) {
            try (final Cursor cursor = database.query("category", CategoryColumns.INSTANCE.getColumns(), "id = ? ", new String[] { String.valueOf(index) }, null, null, null)) {
                // The loop returns on the first row, so it acts as an if. When several rows match,
                // only the first is used. When none match, control falls through to the default
                // below.
                while (cursor.moveToNext()) {
                    return cursor.getString(cursor.getColumnIndex("color"));
                }
            }
        }

        // Returned when no category row has this id. For example, getCategoryColor(99) gives
        // "green" when there is no row 99.
        return "green";
    }

    public final List<Hero> getCategories() {
        final List<Hero> heroes = new ArrayList<>();

        try (final SQLiteDatabase database = helper.getWritableDatabase()) {
            // Sorted by position ascending, so the list follows the order that
            // updateCategoryPosition and updateCategory write into the position column.
            try (final Cursor cursor = database.query("category", CategoryColumns.INSTANCE.getColumns(), null, null, null, null, "position asc")) {
                while (cursor.moveToNext()) {
                    final Hero hero = new Hero();
                    hero.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    hero.setName(cursor.getString(cursor.getColumnIndex("name")));
                    hero.setColor(cursor.getString(cursor.getColumnIndex("color")));
                    hero.setLevel(cursor.getInt(cursor.getColumnIndex("level")));
                    hero.setPosition(cursor.getInt(cursor.getColumnIndex("position")));
                    heroes.add(hero);
                }
            }
        }

        return heroes;
    }

    public final Hero getCategoryByPosition(final int index) {
        final Hero hero = new Hero();

        try (final SQLiteDatabase database = helper.getWritableDatabase()) {
            // If no row has this position, the Hero keeps its default field values. If several
            // rows do, each row read overwrites the fields, so the last one wins.
            try (final Cursor cursor = database.query("category", CategoryColumns.INSTANCE.getColumns(), "position = ? ", new String[] { String.valueOf(index) }, null, null, null)) {
                while (cursor.moveToNext()) {
                    hero.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    hero.setName(cursor.getString(cursor.getColumnIndex("name")));
                    hero.setColor(cursor.getString(cursor.getColumnIndex("color")));
                    hero.setLevel(cursor.getInt(cursor.getColumnIndex("level")));
                    hero.setPosition(cursor.getInt(cursor.getColumnIndex("position")));
                }
            }
        }

        return hero;
    }

    public final void updateCategoryPosition(final Hero hero) {
        try (final SQLiteDatabase database = helper.getWritableDatabase()) {
            // Only the position column is written, so name, color and level stay as stored. The
            // row is found by the Hero's id.
            final ContentValues values = new ContentValues();
            values.put("position", hero.getPosition());
            database.update("category", values, "id = ? ", new String[] { String.valueOf(hero.getId()) });
        }
    }

    public final void updateCategory(final Hero hero) {
        try (final SQLiteDatabase database = helper.getWritableDatabase()) {
            // All four editable columns are overwritten from the Hero. A Hero whose id has no row
            // changes nothing, because the update matches zero rows.
            final ContentValues values = new ContentValues();
            values.put("name", hero.getName());
            values.put("color", hero.getColor());
            values.put("level", hero.getLevel());
            values.put("position", hero.getPosition());
            database.update("category", values, "id = ? ", new String[] { String.valueOf(hero.getId()) });
        }
    }

    public final void resetTables() {
        try (final SQLiteDatabase database = helper.getWritableDatabase()) {
            // Every table is dropped and recreated, so all stored keys, extras, package names,
            // categories, safe rows and master rows are lost. IF EXISTS lets this also run on a
            // database where a table is absent.
            database.execSQL("DROP TABLE IF EXISTS key");
            database.execSQL("CREATE TABLE key  (\n" +
                    "                id  INTEGER PRIMARY KEY,\n" +
                    "                name  TEXT,\n" +
                    "                account  TEXT,\n" +
                    "                password  TEXT,\n" +
                    "                password2  TEXT,\n" +
                    "                url  TEXT,\n" +
                    "                note  TEXT,\n" +
                    "                category  INTEGER,\n" +
                    "                level  INTEGER,\n" +
                    "                hash  TEXT,\n" +
                    "                time  INTEGER);");

            database.execSQL("DROP TABLE IF EXISTS category");
            database.execSQL("CREATE TABLE category (\n" +
                    "                id  INTEGER PRIMARY KEY,\n" +
                    "                name  TEXT,\n" +
                    "                color  TEXT,\n" +
                    "                level  INTEGER,\n" +
                    "                position  INTEGER);");

            database.execSQL("DROP TABLE IF EXISTS safe");
            database.execSQL(" CREATE TABLE safe (\n" +
                    "                id INTEGER PRIMARY KEY,\n" +
                    "                question TEXT,\n" +
                    "                result TEXT,\n" +
                    "                level INTEGER,\n" +
                    "                time INTEGER );");

            database.execSQL("DROP TABLE IF EXISTS master");
            database.execSQL("CREATE TABLE master  (\n" +
                    "                id INTEGER PRIMARY KEY,\n" +
                    "                seed  TEXT,\n" +
                    "                master TEXT,\n" +
                    "                level INTEGER );");

            database.execSQL("DROP TABLE IF EXISTS extra");
            database.execSQL("CREATE TABLE extra (\n" +
                    "            id INTEGER PRIMARY KEY,\n" +
                    "            id_key INTEGER,\n" +
                    "            name TEXT,\n" +
                    "            content TEXT );");

            database.execSQL("DROP TABLE IF EXISTS package_name");
            database.execSQL("CREATE TABLE package_name (\n" +
                    "            id INTEGER PRIMARY KEY,\n" +
                    "            id_key INTEGER,\n" +
                    "            name TEXT );");

            // Runs on the same open handle after the category table is recreated, because the new
            // table starts empty.
            helper.insertDefaultCategories(database);
        }
    }

    /**
     * The id_key column is returned through setKeyId, mirroring how insertExtra stores it.
     */
    public final List<Note> getExtrasByKeyId(final int index) {
        final List<Note> notes = new ArrayList<>();

        try (final SQLiteDatabase database = helper.getWritableDatabase()) {
            // The query has no ORDER BY, so rows come back in whatever order SQLite gives. A key
            // with no extras yields an empty list.
            try (final Cursor cursor = database.query("extra", ExtraColumns.INSTANCE.getColumns(), "id_key = ? ", new String[] { String.valueOf(index) }, null, null, null)) {
                while (cursor.moveToNext()) {
                    final Note note = new Note();
                    note.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    note.setKeyId(cursor.getInt(cursor.getColumnIndex("id_key")));
                    note.setTitle(cursor.getString(cursor.getColumnIndex("name")));
                    note.setContent(cursor.getString(cursor.getColumnIndex("content")));

                    notes.add(note);
                }
            }
        }

        return notes;
    }

    /**
     * Inserts the key row first because the children need its row id. The id is written into the
     * caller's Notes and Bundles (setKeyId), so those objects are changed by this call.
     */
    public final void insertKey(final Account account) {
        try (final SQLiteDatabase database = helper.getWritableDatabase()) {
            // The row id is not in the values, so SQLite assigns a new one and any id already on
            // the Account is ignored.
            final ContentValues values = new ContentValues();
            values.put("name", account.getName());
            values.put("account", account.getLogin());
            values.put("password", account.getPassword());
            values.put("password2", account.getConfirmPassword());
            values.put("url", account.getUrl());
            values.put("note", account.getNote());
            values.put("category", account.getCategory());
            values.put("level", account.getLevel());
            values.put("hash", account.getHash());
            values.put("time", account.getTime());

            // insert returns the new row id as a long, which is narrowed to int here. It returns
            // -1 if the row could not be inserted, and that value would then be used as id_key
            // below.
            final int id = (int) database.insert("key", null, values);

            // The key row has to exist before this loop, because each extra is stored under its id
            // so that getExtrasByKeyId(id) finds it later.
            for (final Note note : account.getExtras()) {
                note.setKeyId(id);
                insertExtra(note, database);
            }

            for (final Bundle2 bundle : account.getBundles()) {
                bundle.setKeyId(id);
                insertPackageName(bundle, database);
            }
        }
    }

    public final void deleteKey(final Account model) {
        try (final SQLiteDatabase database = helper.getWritableDatabase()) {
            // The key row is removed first, then its extras and package names by id_key. The three
            // deletes run one after another with no transaction around them.
            database.delete("key", "id = ? ", new String[] { String.valueOf(model.getId()) });
            database.delete("extra", "id_key = ? ", new String[] { String.valueOf(model.getId()) });
            database.delete("package_name", "id_key = ? ", new String[] { String.valueOf(model.getId()) });
        }
    }

    public final Account getKeyById(final int index) {
        final Account model = new Account();

        try (final SQLiteDatabase database = helper.getWritableDatabase()) {
            // Only the key row is read. Extras and package names have to be loaded separately with
            // getExtrasByKeyId and getPackageNames.
            try (final Cursor cursor = database.query("key", KeyColumns.INSTANCE.getColumns(), "id = ? ", new String[] { String.valueOf(index) }, null, null, null)) {
                // If no row has this id, the Account keeps its default values and its id stays
                // unset, which lets a caller tell a miss from a hit.
                while (cursor.moveToNext()) {
                    model.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    model.setName(cursor.getString(cursor.getColumnIndex("name")));
                    model.setLogin(cursor.getString(cursor.getColumnIndex("account")));
                    model.setPassword(cursor.getString(cursor.getColumnIndex("password")));
                    model.setConfirmPassword(cursor.getString(cursor.getColumnIndex("password2")));
                    model.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                    model.setNote(cursor.getString(cursor.getColumnIndex("note")));
                    model.setCategory(cursor.getInt(cursor.getColumnIndex("category")));
                    model.setLevel(cursor.getInt(cursor.getColumnIndex("level")));
                    model.setHash(cursor.getString(cursor.getColumnIndex("hash")));
                    model.setTime(cursor.getInt(cursor.getColumnIndex("time")));
                }
            }
        }

        return model;
    }

    public final List<Account> getAllKeys() {
        final List<Account> models = new ArrayList<>();

        try (final SQLiteDatabase database = helper.getWritableDatabase()) {
            // There is no ORDER BY, so the order is whatever SQLite returns. As in getKeyById,
            // child rows are not loaded.
            try (final Cursor cursor = database.query("key", KeyColumns.INSTANCE.getColumns(), null, null, null, null, null)) {
                while (cursor.moveToNext()) {
                    final Account model = new Account();
                    model.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    model.setName(cursor.getString(cursor.getColumnIndex("name")));
                    model.setLogin(cursor.getString(cursor.getColumnIndex("account")));
                    model.setPassword(cursor.getString(cursor.getColumnIndex("password")));
                    model.setConfirmPassword(cursor.getString(cursor.getColumnIndex("password2")));
                    model.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                    model.setNote(cursor.getString(cursor.getColumnIndex("note")));
                    model.setCategory(cursor.getInt(cursor.getColumnIndex("category")));
                    model.setLevel(cursor.getInt(cursor.getColumnIndex("level")));
                    model.setHash(cursor.getString(cursor.getColumnIndex("hash")));
                    model.setTime(cursor.getInt(cursor.getColumnIndex("time")));

                    models.add(model);
                }
            }
        }

        return models;
    }

    public final List<Account> getKeysByCategory(final Hero model) {
        final List<Account> models = new ArrayList<>();

        try (final SQLiteDatabase database = helper.getWritableDatabase()) {
            // The key's category column is compared with the Hero's id, not its position, so
            // reordering categories does not affect this lookup.
            try (final Cursor cursor = database.query("key", KeyColumns.INSTANCE.getColumns(), "category = ? ", new String[] { String.valueOf(model.getId()) }, null, null, null)) {
                while (cursor.moveToNext()) {
                    final Account account = new Account();
                    account.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    account.setName(cursor.getString(cursor.getColumnIndex("name")));
                    account.setLogin(cursor.getString(cursor.getColumnIndex("account")));
                    account.setPassword(cursor.getString(cursor.getColumnIndex("password")));
                    account.setConfirmPassword(cursor.getString(cursor.getColumnIndex("password2")));
                    account.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                    account.setNote(cursor.getString(cursor.getColumnIndex("note")));
                    account.setCategory(cursor.getInt(cursor.getColumnIndex("category")));
                    account.setLevel(cursor.getInt(cursor.getColumnIndex("level")));
                    account.setHash(cursor.getString(cursor.getColumnIndex("hash")));
                    account.setTime(cursor.getInt(cursor.getColumnIndex("time")));

                    models.add(account);
                }
            }
        }

        return models;
    }

    public final void upsertKey(final Account account) {
        try (final SQLiteDatabase database = helper.getWritableDatabase()) {
            // Keys are matched by hash, not by id. An account coming from elsewhere, with ids of
            // its own, therefore merges onto the local row that has the same hash.
            try (final Cursor cursor = database.query("key", KeyColumns.INSTANCE.getColumns(), "hash = ? ", new String[] { account.getHash() }, null, null, null)) {
                if (cursor.getCount() > 0) {
                    // Only the first matching row is read. Any other rows that share this hash are
                    // left untouched.
                    cursor.moveToNext();
                    final int accountTime = cursor.getInt(cursor.getColumnIndex("time"));

                    // The strictly newer side wins. With a stored time of 100, an incoming time of
                    // 100 changes nothing, while 101 rewrites the row and replaces all of its
                    // children.
                    if (account.getTime() > accountTime) {
                        // hash is not written, because the row was found by it and keeps the same
                        // value.
                        final ContentValues values = new ContentValues();
                        values.put("name", account.getName());
                        values.put("account", account.getLogin());
                        values.put("password", account.getPassword());
                        values.put("password2", account.getConfirmPassword());
                        values.put("url", account.getUrl());
                        values.put("note", account.getNote());
                        values.put("category", account.getCategory());
                        values.put("level", account.getLevel());
                        values.put("time", account.getTime());

                        // The local row id is used, not the incoming account's id, so children are
                        // attached to the row that already exists here.
                        final int index = cursor.getInt(cursor.getColumnIndex("id"));
                        final String[] args = new String[] { String.valueOf(index) };
                        database.update("key", values, "id = ? ", args);

                        // The old extras are all deleted before the incoming ones are inserted, so
                        // the result mirrors the incoming list exactly.
                        database.delete("extra", "id_key = ? ", args);
                        for (final Note note : account.getExtras()) {
                            // Copies are inserted rather than the caller's Notes, so the incoming
                            // account's objects keep their own keyId values. insertKey and
                            // updateKey do not copy in this way.
                            final Note cloned = new Note();
                            cloned.setKeyId(index);
                            cloned.setTitle(note.getTitle());
                            cloned.setContent(note.getContent());
                            insertExtra(cloned, database);
                        }

                        // Package names are replaced the same way, by deleting every row for this
                        // key and then inserting the incoming list.
                        database.delete("package_name", "id_key = ? ", args);
                        for (final Bundle2 bundle : account.getBundles()) {
                            // The key's row id goes into setKeyId, because insertPackageName writes
                            // getKeyId() into id_key.
                            final Bundle2 cloned = new Bundle2();
                            cloned.setKeyId(index);
                            cloned.setName(bundle.getName());
                            insertPackageName(cloned, database);
                        }
                    }
                } else {
                    // No row has this hash, so a new key row is inserted, this time including the
                    // hash, and its children point to the new id.
                    final ContentValues values = new ContentValues();
                    values.put("name", account.getName());
                    values.put("account", account.getLogin());
                    values.put("password", account.getPassword());
                    values.put("password2", account.getConfirmPassword());
                    values.put("url", account.getUrl());
                    values.put("note", account.getNote());
                    values.put("category", account.getCategory());
                    values.put("level", account.getLevel());
                    values.put("hash", account.getHash());
                    values.put("time", account.getTime());

                    // As in insertKey, the new row id is cast to int and stored as id_key on the
                    // copied children.
                    final int index = (int) database.insert("key", null, values);
                    for (final Note note : account.getExtras()) {
                        final Note cloned = new Note();
                        cloned.setKeyId(index);
                        cloned.setTitle(note.getTitle());
                        cloned.setContent(note.getContent());
                        insertExtra(cloned, database);
                    }

                    for (final Bundle2 bundle : account.getBundles()) {
                        final Bundle2 cloned = new Bundle2();
                        cloned.setKeyId(index);
                        cloned.setName(bundle.getName());
                        insertPackageName(cloned, database);
                    }
                }
            }
        }
    }

    public final void updateKey(final Account account) {
        try (final SQLiteDatabase database = helper.getWritableDatabase()) {
            // The row is matched by the Account's id. hash is not among the written columns, so a
            // key keeps the hash stored with it.
            final ContentValues values = new ContentValues();
            values.put("name", account.getName());
            values.put("account", account.getLogin());
            values.put("password", account.getPassword());
            values.put("password2", account.getConfirmPassword());
            values.put("url", account.getUrl());
            values.put("note", account.getNote());
            values.put("category", account.getCategory());
            values.put("level", account.getLevel());
            values.put("time", account.getTime());

            database.update("key", values, "id = ? ", new String[] { String.valueOf(account.getId()) });
            // The old extras are deleted outside the try. If an insert below throws, the key can
            // be left with only some of its new extras.
            database.delete("extra", "id_key = ? ", new String[] { String.valueOf(account.getId()) });

            // Exceptions are printed and swallowed, so the caller is not told. The package_name
            // delete sits inside this block, so a failure while inserting extras leaves the old
            // package names in place.
            try {
                for (final Note note : account.getExtras()) {
                    // The caller's Notes are changed to carry this key's id, as insertKey does.
                    note.setKeyId(account.getId());
                    insertExtra(note, database);
                }

                database.delete("package_name", "id_key = ? ", new String[] { String.valueOf(account.getId()) });
                for (final Bundle2 bundle : account.getBundles()) {
                    bundle.setKeyId(account.getId());
                    insertPackageName(bundle, database);
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final void clearMasters() {
        try (final SQLiteDatabase database = helper.getWritableDatabase()) {
            // Each row the cursor reads is deleted by its id while the cursor over the same table
            // is still open.
            try (final Cursor cursor = database.query("master", MasterColumns.INSTANCE.getColumns(), null, null, null, null, null)) {
                while (cursor.moveToNext()) {
                    database.delete("master", "id = ? ", new String[] { String.valueOf(cursor.getInt(cursor.getColumnIndex("id"))) });
                }
            }
        }
    }

    /**
     * With no master row, a default Config is returned. With several, the values of the last row
     * read win. The id column is passed to ignoreId.
     */
    public final Config getMaster() {
        final Config model = new Config();

        try (final SQLiteDatabase database = helper.getWritableDatabase()) {
            try (final Cursor cursor = database.query("master", MasterColumns.INSTANCE.getColumns(), null, null, null, null, null)) {
                while (cursor.moveToNext()) {
                    // ignoreId receives the row id. Seed, master and level are then copied over
                    // any values taken from earlier rows.
                    model.ignoreId(cursor.getInt(cursor.getColumnIndex("id")));
                    model.setSeed(cursor.getString(cursor.getColumnIndex("seed")));
                    model.setMaster(cursor.getString(cursor.getColumnIndex("master")));
                    model.setLevel(cursor.getInt(cursor.getColumnIndex("level")));
                }
            }
        }

        return model;
    }

    public final boolean hasMaster() {
        try (final SQLiteDatabase database = helper.getWritableDatabase()) {
            try (final Cursor cursor = database.query("master", MasterColumns.INSTANCE.getColumns(), null, null, null, null, null)) {
                // True when at least one master row exists, whatever its contents.
                return cursor.getCount() > 0;
            }
        }
    }

    public final void replaceMaster(final Config model) {
        try (final SQLiteDatabase database = helper.getWritableDatabase()) {
            // The rows are cleared as in clearMasters before the single insert, so after a normal
            // run the table holds only the row built from this Config.
            try (final Cursor cursor = database.query("master", MasterColumns.INSTANCE.getColumns(), null, null, null, null, null)) {
                while (cursor.moveToNext()) {
                    database.delete("master", "id = ? ", new String[] { String.valueOf(cursor.getInt(cursor.getColumnIndex("id"))) });
                }
            }

            // id is left out, so SQLite assigns one. The Config's own id is never written.
            final ContentValues values = new ContentValues();
            values.put("seed", model.getSeed());
            values.put("master", model.getMaster());
            values.put("level", model.getLevel());

            database.insert("master", null, values);
        }
    }

    /**
     * The id_key column is returned through setKeyId, mirroring how insertPackageName stores it.
     */
    public final List<Bundle2> getPackageNames(final int keyId) {
        final List<Bundle2> models = new ArrayList<>();

        try (final SQLiteDatabase database = helper.getWritableDatabase()) {
            // A key with no package names yields an empty list, and there is no ORDER BY on the
            // query.
            try (final Cursor cursor = database.query("package_name", PackageNameColumns.INSTANCE.getColumns(), "id_key = ? ", new String[] { String.valueOf(keyId) }, null, null, null)) {
                while (cursor.moveToNext()) {
                    final Bundle2 model = new Bundle2();
                    model.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    model.setKeyId(cursor.getInt(cursor.getColumnIndex("id_key")));
                    model.setName(cursor.getString(cursor.getColumnIndex("name")));
                    models.add(model);
                }
            }
        }

        return models;
    }

    public final void insertSafe(final Quest model) {
        try (final SQLiteDatabase database = helper.getWritableDatabase()) {
            // Inserts without checking for an existing question. upsertSafe and containsSafe are
            // the methods that match on question text.
            final ContentValues values = new ContentValues();
            values.put("question", model.getQuestion());
            values.put("result", model.getResult());
            values.put("level", model.getLevel());
            values.put("time", model.getTime());

            database.insert("safe", null, values);
        }
    }

    public final void deleteSafe(final Quest model) {
        try (final SQLiteDatabase database = helper.getWritableDatabase()) {
            // Rows are removed by id only, so a Quest whose id has no row changes nothing.
            database.delete("safe", "id = ? ", new String[] { String.valueOf(model.getId()) });
        }
    }

    public final List<Quest> getSafes() {
        final List<Quest> models = new ArrayList<>();

        try (final SQLiteDatabase database = helper.getWritableDatabase()) {
            // There is no ORDER BY, so the list comes back in the order SQLite returns.
            try (final Cursor cursor = database.query("safe", SafeColumns.INSTANCE.getColumns(), null, null, null, null, null)) {
                while (cursor.moveToNext()) {
                    final Quest quest = new Quest();
                    quest.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    quest.setQuestion(cursor.getString(cursor.getColumnIndex("question")));
                    quest.setResult(cursor.getString(cursor.getColumnIndex("result")));
                    quest.setLevel(cursor.getInt(cursor.getColumnIndex("level")));
                    quest.setTime(cursor.getInt(cursor.getColumnIndex("time")));

                    models.add(quest);
                }
            }
        }

        return models;
    }

    public final boolean containsSafe(final Quest model) {
        try (final SQLiteDatabase database = helper.getWritableDatabase()) {
            // Only the exact question text is compared. The other fields of the Quest play no
            // part.
            try (final Cursor cursor = database.query("safe", SafeColumns.INSTANCE.getColumns(), "question = ? ", new String[] { model.getQuestion() }, null, null, null)) {
                return cursor.getCount() > 0;
            }
        }
    }

    public final void upsertSafe(final Quest model) {
        try (final SQLiteDatabase database = helper.getWritableDatabase()) {
            // Same rule as upsertKey, but keyed on question text. Only the first matching row is
            // compared, and it is overwritten only when the incoming time is strictly larger: with
            // 50 stored, 60 updates the row and 50 does nothing.
            try (final Cursor cursor = database.query("safe", SafeColumns.INSTANCE.getColumns(), "question = ? ", new String[] { model.getQuestion() }, null, null, null)) {
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    final int questionTime = cursor.getInt(cursor.getColumnIndex("time"));

                    if (model.getTime() > questionTime) {
                        final ContentValues values = new ContentValues();
                        values.put("question", model.getQuestion());
                        values.put("result", model.getResult());
                        values.put("level", model.getLevel());
                        values.put("time", model.getTime());

                        final int safeId = cursor.getInt(cursor.getColumnIndex("id"));
                        // The row read from the cursor is updated by its id, so any other rows
                        // with the same question stay as they are.
                        database.update("safe", values, "id = ? ", new String[] { String.valueOf(safeId) });
                    }
                } else {
                    // No row has this question, so a new one is inserted with all four fields.
                    final ContentValues values = new ContentValues();
                    values.put("question", model.getQuestion());
                    values.put("result", model.getResult());
                    values.put("level", model.getLevel());
                    values.put("time", model.getTime());

                    database.insert("safe", null, values);
                }
            }
        }
    }

    private void insertExtra(final Note model, final SQLiteDatabase database) {
        final ContentValues values = new ContentValues();
        // The caller's open handle is used rather than a new one, so these rows go through the
        // same connection as the key write. The Note's own id is not written, and SQLite assigns
        // one.
        values.put("id_key", model.getKeyId());
        values.put("name", model.getTitle());
        values.put("content", model.getContent());

        database.insert("extra", null, values);
    }

    /**
     * getKeyId() carries the owning key's row id and is stored as id_key. The Bundle's own id is
     * not written.
     */
    private void insertPackageName(final Bundle2 model, final SQLiteDatabase database) {
        final ContentValues values = new ContentValues();
        values.put("id_key", model.getKeyId());
        values.put("name", model.getName());
        database.insert("package_name", null, values);
    }
}
