/*
 * Round-trips the database through the drawer's backup and restore screens. backupText() reads the
 * text ActivityBackup displays, and restore() pastes text into ActivityRestore and presses import.
 * The tests then read rows back through the shared DatabaseAccess and decrypt them with MASTER.
 * storeWithExtra() writes a key with one extra, one package name and a safe question; its time
 * argument decides which copy wins a merge.
 */
package com.dradador.xykey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;
import app.dao.DatabaseAccess;
import app.model.Account;
import app.model.Bundle2;
import app.model.Hero;
import app.model.Note;
import app.model.Quest;
import com.dradador.xykey.activity.ActivityBackup;
import com.dradador.xykey.activity.ActivityRestore;
import com.dradador.xykey.play.R;
import com.dradador.xykey.tool.CryptoUtil;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Backup (the stored data, still encrypted) and restore (merged back in) as the drawer's screens do them. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    private static final String MASTER = "master1";
    /**
     * The application's own DatabaseAccess, the one the activities use, so rows written here are
     * what backup reads and what restore writes into.
     */
    private final DatabaseAccess db = TestKeys.app().getDbManager();

    private static String enc(String plain) {
        return CryptoUtil.encrypt(MASTER, plain);
    }

    private static String dec(String stored) {
        return TestKeys.decrypt(MASTER, stored);
    }

    private static String backupText() {
        ActivityBackup backup = Robolectric.buildActivity(ActivityBackup.class).setup().get();
        return backup.<TextView>findViewById(R.id.tv_json).getText().toString();
    }

    private static ActivityRestore restore(String text) {
        ActivityRestore restore = Robolectric.buildActivity(ActivityRestore.class).setup().get();
        restore.<EditText>findViewById(R.id.edit_jsonKey).setText(text);
        restore.findViewById(R.id.btn_import).performClick();
        return restore;
    }

    /** A key with one extra and one package name, stored as ActivityAutoSave stores it. */
    private void storeWithExtra(int time, String pin, String safeText) {
        Account key = new Account();
        key.setName(enc("Bank"));
        key.setLogin(enc("me"));
        key.setPassword(enc("pw" + time));
        key.setCategory(3);
        key.setLevel(1);
        key.setTime(time);
        // The hash is fixed at md5 of "Bank1000" whatever the time, so the older and newer copies
        // share it and restore treats them as the same key.
        key.setHash(CryptoUtil.md5("Bank1000"));
        Note extra = new Note();
        extra.setTitle(enc("PIN"));
        extra.setContent(enc(pin));
        key.getExtras().add(extra);
        Bundle2 pkg = new Bundle2();
        pkg.setName(enc("com.bank.app"));
        key.getBundles().add(pkg);
        db.insertKey(key);
        Quest quest = new Quest();
        quest.setQuestion("First pet");
        // The safe answer is encrypted with "rex" rather than MASTER, so the checks below decrypt
        // it with "rex" too.
        quest.setResult(CryptoUtil.encrypt("rex", safeText));
        quest.setLevel(1);
        quest.setTime(time);
        // Every copy uses the same question, so stored and restored safes collide.
        db.insertSafe(quest);
    }

    /**
     * Returns the one key whose decrypted name matches; a second match fails the assertNull, and
     * no match gives null.
     */
    private Account only(String name) {
        Account found = null;
        for (Account key : db.getAllKeys()) {
            if (dec(key.getName()).equals(name)) {
                assertNull(found);
                found = key;
            }
        }
        return found;
    }

    @Test
    public void backupThenClearThenRestoreBringsAllBack() {
        TestKeys.store(MASTER, "Mail", "me@mail", "mailpw", 0);
        storeWithExtra(1000, "1234", "PIN 4321");
        TestKeys.nameCategory(MASTER, 3, "Money");
        String text = backupText();

        // Emptying the tables first proves the rows checked below come from the restore, not from
        // leftovers.
        db.resetTables();
        assertTrue(db.getAllKeys().isEmpty() && db.getSafes().isEmpty());
        ActivityRestore restore = restore(text);
        assertEquals(restore.getString(R.string.toast_success_restore), ShadowToast.getTextOfLatestToast());
        // A successful import finishes the screen with result code 1.
        assertEquals(1, shadowOf(restore).getResultCode());
        assertTrue(restore.isFinishing());

        assertEquals(2, db.getAllKeys().size());
        assertEquals("mailpw", dec(only("Mail").getPassword()));
        Account bank = only("Bank");
        assertEquals("me", dec(bank.getLogin()));
        assertEquals(3, bank.getCategory());
        List<Note> extras = db.getExtrasByKeyId(bank.getId());
        assertEquals(1, extras.size());
        assertEquals("PIN", dec(extras.get(0).getTitle()));
        assertEquals("1234", dec(extras.get(0).getContent()));
        List<Bundle2> pkgs = db.getPackageNames(bank.getId());
        assertEquals(1, pkgs.size());
        assertEquals("com.bank.app", dec(pkgs.get(0).getName()));
        // Only category 3 was named, so only its decrypted name is checked.
        for (Hero hero : db.getCategories()) {
            if (hero.getId() == 3) {
                assertEquals("Money", dec(hero.getName()));
            }
        }
        assertEquals(1, db.getSafes().size());
        assertEquals("PIN 4321", CryptoUtil.decrypt("rex", db.getSafes().get(0).getResult()));
    }

    /** Merge by hash or question: an older backup keeps the stored rows, a newer one replaces them and their extras. */
    @Test
    public void restoreKeepsTheNewerOfBackupAndStored() {
        // The older copy has time 1000, PIN "old" and safe text "old text"; the newer has time
        // 2000 and the "new" values.
        storeWithExtra(1000, "old", "old text");
        String older = backupText();
        db.resetTables();
        storeWithExtra(2000, "new", "new text");
        String newer = backupText();

        // Restoring the older backup over newer rows leaves the stored password, extra and safe as
        // they were.
        restore(older);
        Account bank = only("Bank");
        assertEquals("pw2000", dec(bank.getPassword()));
        assertEquals("new", dec(db.getExtrasByKeyId(bank.getId()).get(0).getContent()));
        assertEquals("new text", CryptoUtil.decrypt("rex", db.getSafes().get(0).getResult()));

        db.resetTables();
        storeWithExtra(1000, "old", "old text");
        // Restoring the newer backup over older rows replaces them; the counts of one extra, one
        // package name and one safe show they were replaced, not appended.
        restore(newer);
        bank = only("Bank");
        assertEquals("pw2000", dec(bank.getPassword()));
        List<Note> extras = db.getExtrasByKeyId(bank.getId());
        assertEquals(1, extras.size());
        assertEquals("new", dec(extras.get(0).getContent()));
        assertEquals(1, db.getPackageNames(bank.getId()).size());
        assertEquals(1, db.getSafes().size());
        assertEquals("new text", CryptoUtil.decrypt("rex", db.getSafes().get(0).getResult()));
    }

    @Test
    public void textThatIsNotABackupIsRefused() {
        // What ActivityFormatExport shows: plain JSON, but not a backup.
        ActivityRestore restore = restore("{\"version\":1,\"key\":[]}");
        // Text that is not a backup only toasts; the screen stays open.
        assertEquals(restore.getString(R.string.toast_err_type), ShadowToast.getTextOfLatestToast());
        assertFalse(restore.isFinishing());
    }
}
