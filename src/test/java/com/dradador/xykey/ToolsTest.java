/*
 * Drives the password generator, clipboard copying, file sharing, the stored master password and
 * name sorting through their screens under Robolectric, checking both what the user sees and what
 * is stored. Tests set MASTER as the session key before opening screens that read keys, and store
 * fixtures through TestKeys encrypted under it. The local row helper idles the main looper before
 * reading a list row, so adapter updates the screen posted are bound first. Results between
 * screens are passed by hand: a test reads the next started intent, builds the target screen from
 * it and feeds the target's result back with receiveResult.
 */
package com.dradador.xykey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.dao.DatabaseAccess;
import app.model.Account;
import app.model.Config;
import com.dradador.xykey.activity.ActivityFingerprint;
import com.dradador.xykey.activity.ActivityFormatExport;
import com.dradador.xykey.activity.ActivityGenerate;
import com.dradador.xykey.activity.ActivityKeyAdd;
import com.dradador.xykey.activity.ActivityKeyView;
import com.dradador.xykey.activity.ActivityMain;
import com.dradador.xykey.play.R;
import com.dradador.xykey.tool.CryptoUtil;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The generator, copying, sharing a file, the stored master and pinyin sorting, run from their screens. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    /**
     * Used to encrypt fixtures and set as the session key, so the screens show those fixtures
     * decrypted.
     */
    private static final String MASTER = "master1";

    private static String text(int res) {
        return TestKeys.app().getString(res);
    }

    /**
     * Reads the text of the first clip item; it throws if nothing has been copied yet.
     */
    private static String clip() {
        ClipboardManager cm = (ClipboardManager) TestKeys.app().getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static View row(Activity screen, int position) {
        // Idling first binds any rows the screen posted, so a field that was just filled is read
        // fresh.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Which of digits, lowercase, symbols and uppercase the text holds, as the letters "dlsu". */
    private static String classes(String text) {
        String seen = "";
        // One regex per class, appended in d, l, s, u order: "aB3" gives dlu and "x!" gives ls.
        for (String[] k : new String[][] {{"d", "[0-9]"}, {"l", "[a-z]"}, {"s", "[^a-zA-Z0-9]"}, {"u", "[A-Z]"}}) {
            seen += Pattern.compile(k[1]).matcher(text).find() ? k[0] : "";
        }
        return seen;
    }

    @Test
    public void generatedPasswordFillsTheFieldThatAskedAndIsRemembered() {
        TestKeys.app().setSessionKey(MASTER);
        ActivityKeyAdd add = Robolectric.setupActivity(ActivityKeyAdd.class);
        // Row 3 of ActivityKeyAdd is a password row; its button asks ActivityGenerate for a
        // password with request code 2.
        row(add, 3).findViewById(R.id.passwordButton).performClick();
        IntentForResult asked = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(2, asked.requestCode);

        // Building from the asked intent keeps any extras that ActivityGenerate reads.
        ActivityGenerate gen = Robolectric.buildActivity(ActivityGenerate.class, asked.intent).setup().get();
        NumberPicker type = gen.findViewById(R.id.picker_type);
        NumberPicker length = gen.findViewById(R.id.picker_length);
        EditText field = gen.findViewById(R.id.edt_password);
        // The defaults before any choice is saved are type 2 and length 12.
        assertEquals(2, type.getValue());
        assertEquals(12, length.getValue());
        // Expected classes for each type value: 1 gives digits, 2 adds lowercase, 3 adds uppercase
        // and 4 adds symbols.
        String[] sets = {"d", "dl", "dlu", "dlsu"};
        // Twenty passwords per type make it all but certain that each allowed class shows up,
        // while a class outside the type must never appear; the length is set to the type plus 6,
        // from 7 to 10.
        for (int value = 1; value <= 4; value++) {
            type.setValue(value);
            length.setValue(6 + value);
            StringBuilder all = new StringBuilder();
            for (int i = 0; i < 20; i++) {
                gen.findViewById(R.id.generateButton).performClick();
                assertEquals(6 + value, field.length());
                all.append(field.getText());
            }
            assertEquals("type " + value, sets[value - 1], classes(all.toString()));
        }

        // Type 3 and length 16 are the choice that must be remembered by the next generator.
        type.setValue(3);
        length.setValue(16);
        gen.findViewById(R.id.generateButton).performClick();
        String password = field.getText().toString();
        // Confirming copies the password to the clipboard, returns it as the result and finishes
        // the screen.
        gen.findViewById(R.id.confirmButton).performClick();
        assertTrue(gen.isFinishing());
        assertEquals(password, clip());
        ShadowActivity done = shadowOf(gen);
        // The result is handed back by hand; the password must land only in row 3, which asked for
        // it, and leave row 2 empty.
        shadowOf(add).receiveResult(asked.intent, done.getResultCode(), done.getResultIntent());
        assertEquals(password, ((TextView) row(add, 3).findViewById(R.id.contentText)).getText().toString());
        assertEquals("", ((TextView) row(add, 2).findViewById(R.id.contentText)).getText().toString());

        // A new generator opened without an intent starts at 3 and 16, so confirming saved the
        // choice.
        ActivityGenerate next = Robolectric.setupActivity(ActivityGenerate.class);
        assertEquals(3, next.<NumberPicker>findViewById(R.id.picker_type).getValue());
        assertEquals(16, next.<NumberPicker>findViewById(R.id.picker_length).getValue());
    }

    @Test
    public void tappedKeyRowIsOnTheClipboard() {
        Account key = TestKeys.store(MASTER, "Mail", "alice", "s3cret", 0);
        TestKeys.app().setSessionKey(MASTER);
        // keyID carries the stored row id, so the view screen loads that key.
        Intent open = new Intent(TestKeys.app(), ActivityKeyView.class).putExtra("keyID", key.getId());
        ActivityKeyView view = Robolectric.buildActivity(ActivityKeyView.class, open).setup().get();
        // Row 2 of the view is the password; tapping its content copies the decrypted value.
        row(view, 2).findViewById(R.id.item_rippleContent).performClick();
        assertEquals("s3cret", clip());
    }

    @Test
    public void shareFileSendsTheJsonAsAReadableFile() throws Exception {
        TestKeys.store(MASTER, "Mail", "alice", "s3cret", 0);
        TestKeys.app().setSessionKey(MASTER);
        // Granted so that sharing writes the file without a permission prompt.
        shadowOf(TestKeys.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityFormatExport export = Robolectric.setupActivity(ActivityFormatExport.class);
        export.findViewById(R.id.btn_shareFile).performClick();

        Intent send = shadowOf(export).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The receiver gets read access to the content uri through this intent flag.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        String json;
        // Reading back through the content resolver shows the shared file holds exactly the
        // decrypted JSON the screen displays.
        try (InputStream in = export.getContentResolver().openInputStream(uri)) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(json.contains("s3cret"));
        assertEquals(((TextView) export.findViewById(R.id.tv_json)).getText().toString(), json);
    }

    /** Opens the screen's master dialog, types the text and presses its positive button. */
    private static void answer(Activity screen, String input) {
        screen.findViewById(R.id.layoutMasterPassword).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_masterPassword)).setText(input);
        dialog.findViewById(R.id.btn_positive).performClick();
        // The dialog must close after the positive button even when the input is refused, which
        // the wrong and blank answers rely on.
        assertFalse(dialog.isShowing());
    }

    private static String shown(Activity screen) {
        return ((TextView) screen.findViewById(R.id.tv_masterPassword)).getText().toString();
    }

    /**
     * Stores a master through the dialog and checks how it is kept: a 16-character seed and the
     * password encrypted under that seed; the screen shows that ciphertext, not the password.
     * Returns the seed.
     */
    private static String addMaster(Activity screen, String password) {
        answer(screen, password);
        Config stored = TestKeys.app().getDbManager().getMaster();
        assertEquals(16, stored.getSeed().length());
        assertNotEquals(password, stored.getMaster());
        assertEquals(password, CryptoUtil.decrypt(stored.getSeed(), stored.getMaster()));
        assertEquals(stored.getMaster(), shown(screen));
        return stored.getSeed();
    }

    @Test
    public void masterIsStoredUnderAFreshSeedAndDeletedOnlyWithItsPassword() {
        DatabaseAccess db = TestKeys.app().getDbManager();
        String seed = addMaster(Robolectric.setupActivity(ActivityFingerprint.class), "hunter2");

        // Reopened with a master stored, the screen starts the biometric prompt; its row still deletes.
        ActivityFingerprint screen = Robolectric.setupActivity(ActivityFingerprint.class);
        // When reopened, the row shows the stored ciphertext.
        assertEquals(db.getMaster().getMaster(), shown(screen));
        // A wrong password shows the master-password toast and leaves the master stored.
        answer(screen, "wrong");
        assertEquals(text(R.string.toast_err_master_password), ShadowToast.getTextOfLatestToast());
        assertTrue(db.hasMaster());
        answer(screen, "hunter2");
        assertFalse(db.hasMaster());
        // After deletion the row falls back to the master_password label.
        assertEquals(text(R.string.master_password), shown(screen));

        // Storing the same password again draws a new seed, so the two seeds differ.
        assertNotEquals(seed, addMaster(screen, "hunter2"));
    }

    private static List<String> names(Activity main) {
        RecyclerView list = main.findViewById(R.id.recyclerView);
        List<String> names = new ArrayList<>();
        // Reads every row the adapter holds; each row call idles the looper first.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(main, i).findViewById(R.id.tvKeyName)).getText().toString());
        }
        return names;
    }

    @Test
    public void chineseNameSortsUnderItsPinyinInitial() {
        // Inserted out of order, mixing Chinese and Latin names in upper and lower case.
        for (String name : new String[] {"张三", "Xerox", "Bob", "李四", "apple"}) {
            TestKeys.store(MASTER, name, "login", "pw", 0);
        }
        TestKeys.app().setSessionKey(MASTER);
        ActivityMain main = Robolectric.setupActivity(ActivityMain.class);
        // Sorted by initial without regard to case, with each Chinese name filed under its pinyin
        // initial: 李四 under L between Bob and Xerox, and 张三 under Z, last.
        assertEquals(Arrays.asList("apple", "Bob", "李四", "Xerox", "张三"), names(main));
    }

    // Branches the jobs rest on: refusals and fallbacks.

    @Test
    public void generatorUpLeavesTheFieldAndTheSavedChoiceAlone() {
        TestKeys.app().setSessionKey(MASTER);
        ActivityKeyAdd add = Robolectric.setupActivity(ActivityKeyAdd.class);
        // Row 2 asks this time; leaving through the home button must not return the generated
        // password.
        row(add, 2).findViewById(R.id.passwordButton).performClick();
        IntentForResult asked = shadowOf(add).getNextStartedActivityForResult();
        ActivityGenerate gen = Robolectric.buildActivity(ActivityGenerate.class, asked.intent).setup().get();
        gen.findViewById(R.id.generateButton).performClick();
        // The toolbar's home item leaves the screen without confirming.
        shadowOf(gen).clickMenuItem(android.R.id.home);
        assertTrue(gen.isFinishing());
        shadowOf(add).receiveResult(asked.intent, shadowOf(gen).getResultCode(), shadowOf(gen).getResultIntent());
        // Row 2 stays empty and the saved type is still the default of 2, so neither the field nor
        // the choice changed.
        assertEquals("", ((TextView) row(add, 2).findViewById(R.id.contentText)).getText().toString());
        assertEquals(2, Robolectric.setupActivity(ActivityGenerate.class).<NumberPicker>findViewById(R.id.picker_type).getValue());
    }

    @Test
    public void refusalsStoreAndSendNothing() {
        // Fingerprint: an empty master is not stored.
        ActivityFingerprint screen = Robolectric.setupActivity(ActivityFingerprint.class);
        // Blank input is refused with the none error, and nothing is stored.
        answer(screen, "  ");
        assertEquals(text(R.string.err_master_password_none), ShadowToast.getTextOfLatestToast());
        assertFalse(TestKeys.app().getDbManager().hasMaster());

        // Share file without the storage permission: asked for, then refused.
        TestKeys.app().setSessionKey(MASTER);
        ActivityFormatExport export = Robolectric.setupActivity(ActivityFormatExport.class);
        // Without the storage permission granted, the tap requests it instead of sending.
        export.findViewById(R.id.btn_shareFile).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(export).getLastRequestedPermission().requestedPermissions[0]);
        assertNotEquals(Intent.ACTION_SEND, shadowOf(export).getNextStartedActivity().getAction());
        // Answering the request as denied shows the permission error.
        export.onRequestPermissionsResult(12, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(text(R.string.err_permission), ShadowToast.getTextOfLatestToast());
        // The earlier getNextStartedActivity call consumed the previous start, so null here means
        // the denial started nothing further.
        assertEquals(null, shadowOf(export).getNextStartedActivity());
    }
}
