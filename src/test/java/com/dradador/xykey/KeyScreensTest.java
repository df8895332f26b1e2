/*
 * Robolectric tests that drive the key screens as a user does and check what each one stores,
 * copies or shares. Keys are stored under the master password M through TestKeys, and unlock()
 * answers ActivityMain's pending unlock request with result 1 after setting the session key.
 * next() then follows each started intent into the next screen. Results are read back through
 * DatabaseAccess and CryptoUtil.decrypt, the clipboard, share intents and toasts. Every test that
 * reads main must call unlock() first, because that call is the only place main is set.
 */
package com.dradador.xykey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.dradador.xykey.TestKeys.row;
import static com.dradador.xykey.TestKeys.type;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.dao.DatabaseAccess;
import app.model.Account;
import app.model.Bundle2;
import app.model.Hero;
import app.model.Note;
import com.dradador.xykey.activity.ActivityKeyAdd;
import com.dradador.xykey.activity.ActivityKeyEdit;
import com.dradador.xykey.activity.ActivityKeySend;
import com.dradador.xykey.activity.ActivityKeyView;
import com.dradador.xykey.activity.ActivityMain;
import com.dradador.xykey.activity.ActivitySearch;
import com.dradador.xykey.play.R;
import com.dradador.xykey.tool.CryptoUtil;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The key screens, each reached from ActivityMain after unlocking, as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class KeyScreensTest {
    /**
     * Used both to encrypt the stored keys and as the session key, so the screens can decrypt what
     * the tests stored.
     */
    private static final String M = "master1";
    /**
     * Stays null until unlock() runs.
     */
    private ActivityMain main;

    private static DatabaseAccess db() {
        return TestKeys.app().getDbManager();
    }

    /** Starts ActivityMain and answers its unlock screen as ActivityMount does. */
    private void unlock() {
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // setup() has already run onCreate, and ActivityMain has queued its unlock screen for a
        // result, so that pending request is taken here to be answered.
        IntentForResult mount = shadowOf(main).getNextStartedActivityForResult();
        // The session key is set before the result is delivered, matching MountTest, where
        // ActivityMount sets it and then finishes with result 1.
        TestKeys.app().setSessionKey(M);
        shadowOf(main).receiveResult(mount.intent, 1, new Intent());
        // Drops any other started intents so that next() later reads only the intents started by
        // the test's own clicks.
        shadowOf(main).clearNextStartedActivities();
    }

    /** Starts the screen that the last click started, with the intent it was given. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the oldest unread started intent. Checking its class makes a wrong screen fail
        // here instead of at a later findViewById.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void confirm() {
        // Throws NullPointerException when no dialog has been shown, so every call also checks
        // that a dialog appeared.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
    }

    private static String clip() {
        ClipboardManager cm = (ClipboardManager) TestKeys.app().getSystemService(Context.CLIPBOARD_SERVICE);
        // Fails if nothing has been copied. It reads only the first clip item, as text.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Builds an unsaved Note whose title and content are both encrypted under master.
     */
    private static Note note(String master, String title, String content) {
        Note n = new Note();
        n.setTitle(CryptoUtil.encrypt(master, title));
        n.setContent(CryptoUtil.encrypt(master, content));
        return n;
    }

    /** "Mail" / "me" / "pw" with extras PIN 1234 and Q A and one package name, all under M. */
    private static Account storeMail() {
        // The key is stored first, so it has an id before its extras and its package bundle are
        // attached and written through updateKey.
        Account k = TestKeys.store(M, "Mail", "me", "pw", 0);
        Bundle2 b = new Bundle2();
        b.setName(CryptoUtil.encrypt(M, "com.mail"));
        k.setExtras(Arrays.asList(note(M, "PIN", "1234"), note(M, "Q", "A")));
        k.setBundles(Arrays.asList(b));
        db().updateKey(k);
        return k;
    }

    /** Checks the stored name, account, passwords, URL and note decrypt under master to these. */
    private static void assertStored(String master, Account k, String... want) {
        // Fixed order: name, login, password, confirm password, URL, note. Only the first
        // want.length fields are compared.
        String[] got = {k.getName(), k.getLogin(), k.getPassword(), k.getConfirmPassword(), k.getUrl(), k.getNote()};
        for (int i = 0; i < want.length; i++) {
            // An empty wanted value is compared with the raw stored value, without decrypting. For
            // example, "" in the fourth place checks that the confirm password is stored as an
            // empty string.
            assertEquals(want[i], want[i].isEmpty() ? got[i] : CryptoUtil.decrypt(master, got[i]));
        }
    }

    @Test
    public void keyAddStoresEveryFieldEncrypted() {
        unlock();
        // Gives category id 2 the name "Work".
        TestKeys.nameCategory(M, 2, "Work");
        for (Hero h : db().getCategories()) {
            if (h.getId() == 2 || h.getId() == 5) { // swaps positions 2 and 5
                // Since 7 - 2 = 5 and 7 - 5 = 2, category 2 ("Work") moves to position 5. The
                // picker below must therefore map its index to a category by position, not by id.
                h.setPosition(7 - h.getPosition());
                db().updateCategoryPosition(h);
            }
        }
        shadowOf(main).clickMenuItem(R.id.action_add);
        ActivityKeyAdd add = next(main, ActivityKeyAdd.class);
        add.findViewById(R.id.layoutSave).performClick();
        // Saving with no name gives a toast and opens no confirmation dialog. This is the first
        // dialog check in the test, so assertNull holds.
        assertEquals(add.getString(R.string.err_key_name_none), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // Each click adds an extra row. Rows 0 to 5 are the fields, row 6 is the category and
        // extras start at row 7, so the two new rows are 7 and 8.
        shadowOf(add).clickMenuItem(R.id.action_add);
        shadowOf(add).clickMenuItem(R.id.action_add);
        type(add, 7, R.id.titleText, "gone");
        type(add, 8, R.id.titleText, "PIN");
        type(add, 8, R.id.contentText, "1234");
        // Removing row 7 ("gone") moves the PIN row up. Only PIN should reach the database.
        row(add, 7).findViewById(R.id.extraButton).performClick();
        row(add, 6).findViewById(R.id.categoryButton).performClick();
        NumberPicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.pickerview);
        assertEquals("Work", picker.getDisplayedValues()[5]);
        // Simulates the user turning the picker to index 5, the position where "Work" now sits.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 0, 5);
        confirm();
        assertEquals("Category: Work", text(row(add, 6), R.id.titleText));
        String[] values = {"Mail", "me", "pw1", "pw2", "http://m", "memo"};
        for (int i = 0; i < values.length; i++) {
            // The password and confirm rows (2 and 3) use contentText. The other fields use
            // tv_content.
            type(add, i, i == 2 || i == 3 ? R.id.contentText : R.id.tv_content, values[i]);
        }
        shadowOf(add).setCurrentFocus(null); // no field has the focus when the button is tapped
        add.findViewById(R.id.layoutSave).performClick();
        confirm();

        // Result code 1 is what ActivityMain receives after a successful save.
        assertEquals(1, shadowOf(add).getResultCode());
        Account k = db().getAllKeys().get(0);
        assertStored(M, k, values);
        // Category 2 is stored, the id of "Work", not its picker index 5.
        assertEquals(2, k.getCategory());
        List<Note> extras = db().getExtrasByKeyId(k.getId());
        // The removed "gone" row left no extra behind.
        assertEquals(1, extras.size());
        assertEquals("PIN", CryptoUtil.decrypt(M, extras.get(0).getTitle()));
        assertEquals("1234", CryptoUtil.decrypt(M, extras.get(0).getContent()));
    }

    @Test
    public void keyViewCopiesSharesSendsAndDeletes() {
        Account k = storeMail();
        unlock();
        row(main, 0).performClick();
        ActivityKeyView view = next(main, ActivityKeyView.class);
        // In the view screen, row 0 is the name, 1 the account, 2 the password and 3 the first
        // extra.
        assertEquals("Name: ", text(row(view, 0), R.id.tv_keyName));
        assertEquals("Mail", text(row(view, 0), R.id.tv_keyContent));
        assertEquals("PIN: ", text(row(view, 3), R.id.tv_keyName));
        // The view screen hides its hide button, unlike the send screen.
        assertEquals(View.GONE, row(view, 0).findViewById(R.id.btn_keyHide).getVisibility());

        // A click copies the row's value and a long click shares it.
        row(view, 2).performClick();
        assertEquals("pw", clip());
        row(view, 1).performLongClick();
        Intent share = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("me", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(view).clickMenuItem(R.id.action_send);
        assertEquals(k.getId(), next(view, ActivityKeySend.class).getIntent().getIntExtra("keyID", -1));

        shadowOf(view).clickMenuItem(R.id.action_delete);
        // Delete waits for confirmation, so the key is still there until confirm().
        assertEquals(1, db().getAllKeys().size());
        confirm();
        assertTrue(db().getAllKeys().isEmpty());
        // Deleting the key also removes its extras and its package names.
        assertTrue(db().getExtrasByKeyId(k.getId()).isEmpty());
        assertTrue(db().getPackageNames(k.getId()).isEmpty());
        assertEquals(1, shadowOf(view).getResultCode());
        assertTrue(view.isFinishing());
    }

    @Test
    public void keySendGivesLabelledLinesAndHidesRowsFromTheListOnly() {
        Account k = storeMail();
        unlock();
        row(main, 0).performClick();
        ActivityKeyView view = next(main, ActivityKeyView.class);
        shadowOf(view).clickMenuItem(R.id.action_send);
        ActivityKeySend send = next(view, ActivityKeySend.class);

        send.findViewById(R.id.layoutCopy).performClick();
        // Each shown row becomes a "Label: value" line ending in a newline. The extras follow the
        // fixed fields.
        assertEquals("Name: Mail\nAccount: me\nPassword: pw\nPIN: 1234\nQ: A\n", clip());
        // Row 1 is the account. Hiding it drops the "Account: me" line from the shared text.
        row(send, 1).findViewById(R.id.btn_keyHide).performClick();
        send.findViewById(R.id.layoutSend).performClick();
        Intent share = shadowOf(send).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Name: Mail\nPassword: pw\nPIN: 1234\nQ: A\n", share.getStringExtra(Intent.EXTRA_TEXT));
        // Hiding only affects the sent text. The stored account is still "me".
        assertStored(M, db().getKeyById(k.getId()), "Mail", "me");
    }

    @Test
    public void keyEditSavesChangesDropsARowAndClearsPackages() {
        Account k = storeMail();
        unlock();
        // A long click on a list row opens the edit screen, where a plain click opens the view
        // screen.
        row(main, 0).performLongClick();
        ActivityKeyEdit edit = next(main, ActivityKeyEdit.class);
        assertEquals("Mail", text(row(edit, 0), R.id.tv_content));
        // Edit uses the add layout, so row 7 is the first extra (PIN).
        assertEquals("1234", text(row(edit, 7), R.id.contentText));

        type(edit, 0, R.id.tv_content, "Mail2");
        type(edit, 4, R.id.tv_content, "http://m");
        row(edit, 7).findViewById(R.id.extraButton).performClick();
        // Six fields, the category row and the remaining Q extra make 8 rows.
        assertEquals(8, ((RecyclerView) edit.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        shadowOf(edit).clickMenuItem(R.id.action_clear_package);
        edit.findViewById(R.id.layoutSave).performClick();
        confirm();

        assertEquals(1, shadowOf(edit).getResultCode());
        // The confirm password and note were never set, so they must be stored as empty strings.
        assertStored(M, db().getKeyById(k.getId()), "Mail2", "me", "pw", "", "http://m", "");
        List<Note> extras = db().getExtrasByKeyId(k.getId());
        assertEquals(1, extras.size());
        assertEquals("Q", CryptoUtil.decrypt(M, extras.get(0).getTitle()));
        assertTrue(db().getPackageNames(k.getId()).isEmpty());
    }

    @Test
    public void keyEditReEncryptsUnderTheTypedPasswordOnly() {
        Account k = storeMail();
        unlock();
        row(main, 0).performLongClick();
        ActivityKeyEdit edit = next(main, ActivityKeyEdit.class);
        shadowOf(edit).clickMenuItem(R.id.action_reencrypt);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText password = dialog.findViewById(R.id.edit_masterPassword);
        // Confirming an empty password sets an error on the field and keeps the dialog open. The
        // key still decrypts under M.
        confirm();
        assertEquals(edit.getString(R.string.err_master_password_none), password.getError().toString());
        assertTrue(dialog.isShowing());
        assertStored(M, db().getKeyById(k.getId()), "Mail");

        // The spaces around "other" are trimmed, since everything afterwards decrypts under
        // "other".
        password.setText(" other ");
        confirm();
        assertEquals(1, shadowOf(edit).getResultCode());
        // Re-encryption covers the fields, the extras and the package names, all under the typed
        // password instead of M.
        assertStored("other", db().getKeyById(k.getId()), "Mail", "me", "pw");
        assertEquals("1234", CryptoUtil.decrypt("other", db().getExtrasByKeyId(k.getId()).get(0).getContent()));
        assertEquals("com.mail", CryptoUtil.decrypt("other", db().getPackageNames(k.getId()).get(0).getName()));
    }

    /** Opened with no session key (the app restarted on this screen) or one that does not open the key, it changes nothing. */
    @Test
    public void keyEditRefusesWithoutOrWithWrongSessionKey() {
        Account k = storeMail();
        // Opened directly, without unlock(), so no session key has been set.
        Intent open = new Intent(TestKeys.app(), ActivityKeyEdit.class).putExtra("keyID", k.getId());
        ActivityKeyEdit edit = Robolectric.buildActivity(ActivityKeyEdit.class, open).setup().get();
        type(edit, 0, R.id.tv_content, "Mail2");
        edit.findViewById(R.id.layoutSave).performClick();
        confirm();
        // Saving without a session key is refused with a toast.
        assertEquals(edit.getString(R.string.err_master_password_must), ShadowToast.getTextOfLatestToast());

        TestKeys.app().setSessionKey("other");
        // With a session key that does not decrypt the key, the screen shows a toast and finishes
        // as soon as it opens.
        edit = Robolectric.buildActivity(ActivityKeyEdit.class, open).setup().get();
        assertEquals(edit.getString(R.string.toast_err_master_password), ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
        assertStored(M, db().getKeyById(k.getId()), "Mail", "me", "pw");
    }

    @Test
    public void searchNarrowsByNameAccountOrNoteInAnyCase() {
        TestKeys.store(M, "GitHub", "u1", "p1", 0);
        // "gIT" should match GitHub by name, this key by login "git@x" and Bank by its note
        // "GITLAB token". It should not match "Other", nor "Git elsewhere", which is encrypted
        // under "x" rather than M.
        Account mail = TestKeys.store(M, "Mail", "git@x", "p2", 0);
        Account bank = TestKeys.store(M, "Bank", "b", "p3", 0);
        bank.setNote(CryptoUtil.encrypt(M, "GITLAB token"));
        db().updateKey(bank);
        TestKeys.store(M, "Other", "o", "p4", 0);
        TestKeys.store("x", "Git elsewhere", "o", "p5", 0);
        unlock();
        shadowOf(main).clickMenuItem(R.id.action_search);
        ActivitySearch search = next(main, ActivitySearch.class);
        // The search screen receives the master password as an extra, since it has to decrypt the
        // keys to match them.
        assertEquals(M, search.getIntent().getStringExtra("master"));

        ((EditText) search.findViewById(R.id.editString)).setText("gIT");
        assertEquals(3, ((RecyclerView) search.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals("GitHub", text(row(search, 0), R.id.tvKeyName));
        ((EditText) search.findViewById(R.id.editString)).setText("   ");
        // A blank query keeps the previous three results instead of listing all four keys stored
        // under M.
        assertEquals(3, ((RecyclerView) search.findViewById(R.id.recyclerView)).getAdapter().getItemCount());

        // The results keep the stored order GitHub, Mail, Bank, so row 1 is Mail.
        row(search, 1).performClick();
        assertEquals(mail.getId(), next(search, ActivityKeyView.class).getIntent().getIntExtra("keyID", -1));
        row(search, 0).findViewById(R.id.btnMore).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.action_copy_password).performClick();
        // GitHub's password was stored as "p1".
        assertEquals("p1", clip());
        row(search, 2).performLongClick();
        assertEquals(bank.getId(), next(search, ActivityKeyEdit.class).getIntent().getIntExtra("keyID", -1));
    }
}
