/*
 * Builds an old on-disk database by hand at a chosen version number, then lets DatabaseAccess open
 * it so the app's helper runs its upgrade steps. The result is read back through the app's
 * accessors. One test starts from a version-6 layout with keys, categories and safe questions. The
 * other starts from a version-1 layout holding only a key table, checking that data is carried
 * across every step and that new columns and tables get defaults.
 */
package com.dradador.xykey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import app.dao.DatabaseAccess;
import app.model.Account;
import app.model.Hero;
import app.model.Quest;
import com.dradador.xykey.tool.CryptoUtil;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A database left by an older version of the app is opened through KeyDatabaseHelper and upgraded to 10. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {
    /**
     * The old schema is written under this file name, which DatabaseAccess is expected to open.
     */
    private static final String NAME = "com_example_xykey.db";

    /** Writes the given schema and rows at the given version, then opens it as the app does. */
    private static DatabaseAccess upgradeFrom(int version, String... sql) {
        Context context = RuntimeEnvironment.getApplication();
        // Deleting first keeps a file left by another test from being reused.
        context.deleteDatabase(NAME);
        // try-with-resources closes this handle before DatabaseAccess opens the same file.
        try (SQLiteDatabase old = context.openOrCreateDatabase(NAME, Context.MODE_PRIVATE, null)) {
            for (String statement : sql) {
                old.execSQL(statement);
            }
            // setVersion writes SQLite's user_version, which SQLiteOpenHelper compares with its
            // own version to decide whether to run onUpgrade.
            old.setVersion(version);
        }
        return new DatabaseAccess(context);
    }

    @Test
    public void version6KeepsKeysSafeQuestionsAndCategories() {
        DatabaseAccess db = upgradeFrom(6,
                "CREATE TABLE key ( key_id INTEGER PRIMARY KEY, name TEXT, account TEXT, password TEXT, password2 TEXT,"
                        + " url TEXT, note TEXT, category INTEGER, level INTEGER )",
                "CREATE TABLE category ( category_id INTEGER PRIMARY KEY, name TEXT, color TEXT )",
                "CREATE TABLE safe ( safe_id INTEGER PRIMARY KEY, question TEXT, result TEXT )",
                "INSERT INTO key VALUES (7, 'Mail', 'me', 'pw', 'pw2', 'url', 'note', 2, 1)",
                "INSERT INTO category VALUES (0, '', 'green'), (1, 'Work', 'red')",
                "INSERT INTO safe VALUES (3, 'Pet?', 'secret')");

        Account key = db.getKeyById(7);
        // The old text columns arrive unchanged, with password2 becoming the confirm password.
        assertEquals("Mail|me|pw|pw2|url|note|2", String.join("|", key.getName(), key.getLogin(), key.getPassword(),
                key.getConfirmPassword(), key.getUrl(), key.getNote(), String.valueOf(key.getCategory())));
        // The hash is md5 of the id followed by the name: "7" + "Mail" = "7Mail".
        assertEquals(CryptoUtil.md5("7Mail"), key.getHash());
        assertTrue(key.getTime() > 0);
        List<Hero> categories = db.getCategories();
        assertEquals(2, categories.size());
        Hero work = categories.get(1);
        // The category with id 1 keeps its name and colour and gets level 1 and position 1.
        assertEquals("1 Work red 1 1", work.getId() + " " + work.getName() + " " + work.getColor() + " "
                + work.getLevel() + " " + work.getPosition());
        Quest safe = db.getSafes().get(0);
        assertEquals("3 Pet? secret 1", safe.getId() + " " + safe.getQuestion() + " " + safe.getResult() + " " + safe.getLevel());
        // The upgrade adds empty extra and package tables and no master password.
        assertTrue(db.getExtrasByKeyId(7).isEmpty() && db.getPackageNames(7).isEmpty() && !db.hasMaster());
    }

    @Test
    public void version1KeepsItsKeysThroughEveryStepAndGetsTheTwelveCategories() {
        DatabaseAccess db = upgradeFrom(1,
                "CREATE TABLE key ( keyid INTEGER PRIMARY KEY, name TEXT, account TEXT, password TEXT, url TEXT,"
                        + " note TEXT, tag TEXT )",
                "INSERT INTO key VALUES (4, 'Mail\n', 'me', 'pw', 'mail.example', 'note', '3')");

        Account key = db.getKeyById(4);
        // The name comes back as "Mail" without the newline, the confirm password equals the
        // password, tag '3' becomes category 3, and the level is 0.
        assertEquals("Mail|me|pw|pw|mail.example|note|3|0", String.join("|", key.getName(), key.getLogin(),
                key.getPassword(), key.getConfirmPassword(), key.getUrl(), key.getNote(),
                String.valueOf(key.getCategory()), String.valueOf(key.getLevel())));
        List<Hero> categories = db.getCategories();
        // The upgrade creates twelve categories; the last has id 11, colour indigo and position
        // 11.
        assertEquals(12, categories.size());
        assertEquals("11 indigo 11", categories.get(11).getId() + " " + categories.get(11).getColor() + " "
                + categories.get(11).getPosition());
        assertTrue(db.getSafes().isEmpty());
    }
}
