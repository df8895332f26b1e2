/*
 * Drives the settings, category, import and export, and about screens through Robolectric after a
 * session key is set, and checks what each screen leaves in the database. Each test reaches a
 * screen the way a user would: fromDrawer builds ActivityMain and fires a drawer item, and open
 * reads the intent that a click started and builds that activity from it, so the intent's extras
 * reach the screen. Dialogs are answered through confirm, which acts on the latest shown dialog.
 * Stored values are checked with opens, which decrypts them under a given master instead of
 * comparing ciphertext. storeBank and TestKeys write fixtures encrypted under MASTER, the same
 * string that unlock sets as the session key.
 */
package com.dradador.xykey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import app.dao.DatabaseAccess;
import app.model.Account;
import app.model.Bundle2;
import app.model.Hero;
import app.model.Note;
import com.dradador.xykey.activity.ActivityAboutApp;
import com.dradador.xykey.activity.ActivityAboutLicense;
import com.dradador.xykey.activity.ActivityCategory;
import com.dradador.xykey.activity.ActivityContactUs;
import com.dradador.xykey.activity.ActivityFormatExport;
import com.dradador.xykey.activity.ActivityFormatImport;
import com.dradador.xykey.activity.ActivityGuide;
import com.dradador.xykey.activity.ActivityKeyAdd;
import com.dradador.xykey.activity.ActivityMain;
import com.dradador.xykey.activity.ActivitySettings;
import com.dradador.xykey.play.R;
import com.dradador.xykey.tool.CryptoUtil;
import com.google.android.material.navigation.NavigationView;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The screens of the drawer and of ActivitySettings, run after unlocking. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Set as the session key before every test and used to encrypt every fixture, so stored values
     * open under it until a test changes the password.
     */
    private static final String MASTER = "old master";
    /**
     * The ActivityMain built by the latest fromDrawer call; the password-change test hands the
     * settings result back to it by hand.
     */
    private ActivityMain main;

    /**
     * Runs before each test, so every screen starts unlocked under MASTER; tests that need another
     * key set it after this.
     */
    @Before
    public void unlock() {
        TestKeys.app().setSessionKey(MASTER);
    }

    /**
     * The database the screens write to, so assertions see what a click stored.
     */
    private static DatabaseAccess db() {
        return TestKeys.app().getDbManager();
    }

    /** Picks an item of ActivityMain's drawer and starts the screen it asks for. */
    private <T extends Activity> T fromDrawer(int item, Class<T> screen) {
        // Builds a fresh ActivityMain on each call; clearing its started activities first means
        // open sees only the start that the drawer item makes.
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        shadowOf(main).clearNextStartedActivities();
        // performIdentifierAction runs the menu item's handler the way a tap on it would.
        main.<NavigationView>findViewById(R.id.nav_view).getMenu().performIdentifierAction(item, 0);
        return open(main, 0, screen);
    }

    /** Clicks the row (if any) and starts the screen that the click asked for, with its intent. */
    private static <T extends Activity> T open(Activity from, int row, Class<T> screen) {
        // A row of 0 means there is nothing to click, because the caller already triggered the
        // start, as fromDrawer does.
        if (row != 0) {
            from.findViewById(row).performClick();
        }
        // getNextStartedActivity consumes the intent, so each open call must follow exactly one
        // start; the class-name check fails at once if the click opened a different screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building from the captured intent carries over its extras, which setupActivity with only
        // a class would not have.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Types into the latest dialog's text field, if given, and presses its positive button. */
    private static Dialog confirm(String input) {
        // Always the most recently shown dialog, so the caller must open the dialog just before
        // this call, or an older dialog is answered instead.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (input != null) {
            // Passing null skips typing, for dialogs such as the colour picker that are only
            // confirmed.
            dialog.<EditText>findViewById(R.id.edit_masterPassword).setText(input);
        }
        dialog.findViewById(R.id.btn_positive).performClick();
        return dialog;
    }

    /**
     * True only when stored decrypts under master to exactly plain; any exception from decrypting
     * under the wrong key counts as false, so callers can assert that the new master opens a value
     * and the old one does not.
     */
    private static boolean opens(String master, String stored, String plain) {
        try {
            return plain.equals(CryptoUtil.decrypt(master, stored));
        } catch (Exception e) {
            return false;
        }
    }

    /** A key "Bank" with an extra "PIN" = "1234" and a package name "com.bank", all encrypted under MASTER. */
    private static void storeBank() {
        // Stored in category 0; TestKeys.store returns the row as read back, so key carries the
        // database id that updateKey needs.
        Account key = TestKeys.store(MASTER, "Bank", "me", "pw", 0);
        Note note = new Note();
        note.setTitle(CryptoUtil.encrypt(MASTER, "PIN"));
        note.setContent(CryptoUtil.encrypt(MASTER, "1234"));
        key.getExtras().add(note);
        Bundle2 bundle = new Bundle2();
        bundle.setName(CryptoUtil.encrypt(MASTER, "com.bank"));
        key.getBundles().add(bundle);
        // Later tests read the extra and the package name back by key id, so they rely on
        // updateKey writing both lists.
        db().updateKey(key);
    }

    @Test
    public void categoryRenamesRecoloursAndReorders() throws Exception {
        ActivitySettings settings = fromDrawer(R.id.action_setting, ActivitySettings.class);
        ActivityCategory screen = open(settings, R.id.layoutCategory, ActivityCategory.class);
        RecyclerView list = screen.findViewById(R.id.recyclerView);

        // Tapping a category row opens the rename dialog, which reuses the edit_masterPassword
        // field id for the new name.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        confirm("Work");
        String stored = db().getCategories().get(0).getName();
        // The name must decrypt to Work under MASTER and must not be stored as plain text.
        assertTrue(opens(MASTER, stored, "Work") && !stored.equals("Work"));
        // Idling the main looper lets the adapter rebind before the row's text is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView shown = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_categoryName);
        assertEquals("Work", shown.getText().toString());

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_categoryColor).performClick();
        // The test expects the cbx_3 choice to be saved as the colour name red.
        ShadowDialog.getLatestDialog().findViewById(R.id.cbx_3).performClick();
        confirm(null);
        assertEquals("red", db().getCategories().get(0).getColor());
        shadowOf(Looper.getMainLooper()).idle();

        // ItemTouchHelper calls its callback's onMove when a dragged row passes over another
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        // Reflection reaches the helper's private callback so onMove can be called without
        // simulating a touch drag; the helper must be the list's first item decoration.
        callback.setAccessible(true);
        ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0));
        // Moving row 0 over row 1 swaps them: afterwards category id 1 comes first, id 0 holds
        // position 1, and the screen has set result code 1 for its caller.
        assertTrue(drag.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1)));
        List<Hero> order = db().getCategories();
        assertEquals(1, order.get(0).getId());
        assertEquals(0, order.get(1).getId());
        assertEquals(1, order.get(1).getPosition());
        assertEquals(1, shadowOf(screen).getResultCode());

        // a session key under which the name does not decrypt is refused
        TestKeys.app().setSessionKey("wrong");
        // The colour dialog is still the latest one; after the refused tap it must remain so,
        // which proves no rename dialog opened.
        Dialog colours = ShadowDialog.getLatestDialog();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(screen.getString(R.string.toast_err_master_password), ShadowToast.getTextOfLatestToast());
        assertEquals(colours, ShadowDialog.getLatestDialog());
    }

    @Test
    public void changeMasterPasswordReencryptsKeysExtrasPackagesAndCategories() {
        // Fixtures under MASTER cover every encrypted place: a key with an extra and a package
        // name, plus category 2 named Money.
        storeBank();
        TestKeys.nameCategory(MASTER, 2, "Money");
        ActivitySettings screen = fromDrawer(R.id.action_setting, ActivitySettings.class);
        screen.findViewById(R.id.layoutChangeMasterPassword).performClick();

        // Blank input of two spaces is refused with an error on the field, and the key stays under
        // MASTER; the next confirm answers this same dialog.
        Dialog dialog = confirm("  ");
        assertEquals(screen.getString(R.string.err_master_password_none),
                dialog.<EditText>findViewById(R.id.edit_masterPassword).getError().toString());
        assertTrue(opens(MASTER, db().getAllKeys().get(0).getName(), "Bank"));

        confirm("new master");
        Account key = db().getAllKeys().get(0);
        Note extra = db().getExtrasByKeyId(key.getId()).get(0);
        // Each pair is a stored ciphertext and the plain text it must hold, taken from the key
        // fields, the extra, the package name and the category.
        String[][] stored = {
            {key.getName(), "Bank"}, {key.getLogin(), "me"}, {key.getPassword(), "pw"},
            {extra.getTitle(), "PIN"}, {extra.getContent(), "1234"},
            {db().getPackageNames(key.getId()).get(0).getName(), "com.bank"},
            {db().getCategories().get(2).getName(), "Money"}};
        // Each value must open under the new password and no longer under the old one, so every
        // place was re-encrypted rather than left as it was.
        for (String[] pair : stored) {
            assertTrue(pair[1], opens("new master", pair[0], pair[1]));
            assertFalse(pair[1], opens(MASTER, pair[0], pair[1]));
        }
        // The screen returns result code 1 and finishes; the test then delivers that result to
        // main by hand.
        assertEquals(1, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());

        // Back on the list the names decrypt, and a key added now is stored under the new password.
        shadowOf(main).receiveResult(new Intent(main, ActivitySettings.class), 1, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        assertEquals("Bank", list.findViewHolderForAdapterPosition(0).itemView
                .<TextView>findViewById(R.id.tvKeyName).getText().toString());
        // A key added after the change must be encrypted under the new password, showing that the
        // change also replaced the session key.
        shadowOf(main).clickMenuItem(R.id.action_add);
        ActivityKeyAdd add = open(main, 0, ActivityKeyAdd.class);
        // Row 0 of ActivityKeyAdd takes the key's name.
        TestKeys.type(add, 0, R.id.tv_content, "Card");
        add.findViewById(R.id.layoutSave).performClick();
        // Saving asks for confirmation in a dialog with no input.
        confirm(null);
        // Index 1, because Bank is still the first key.
        assertTrue(opens("new master", db().getAllKeys().get(1).getName(), "Card"));
    }

    @Test
    public void changeMasterPasswordTellsOfAKeyTheOldOneDoesNotOpen() {
        // Stored under a different password, so the current master cannot decrypt it.
        TestKeys.store("elsewhere", "Hidden", "me", "pw", 0);
        ActivitySettings screen = fromDrawer(R.id.action_setting, ActivitySettings.class);
        screen.findViewById(R.id.layoutChangeMasterPassword).performClick();
        // The change is refused with the master-password toast, and the key stays as it was, still
        // opening under its own password.
        confirm("new master");
        assertEquals(screen.getString(R.string.toast_err_master_password), ShadowToast.getTextOfLatestToast());
        assertTrue(opens("elsewhere", db().getAllKeys().get(0).getName(), "Hidden"));
    }

    @Test
    public void clearDataLeavesNoKeysAndTheDefaultCategories() {
        // Category 3 holds both a key and a name, so the reset has something to undo.
        TestKeys.store(MASTER, "Mail", "me", "pw", 3);
        TestKeys.nameCategory(MASTER, 3, "Work");
        ActivitySettings screen = fromDrawer(R.id.action_setting, ActivitySettings.class);
        screen.findViewById(R.id.layoutClearData).performClick();
        // The clear-data tap only opens a dialog; nothing is deleted until the dialog is
        // confirmed.
        assertEquals(1, db().getAllKeys().size());
        confirm(null);

        assertTrue(db().getAllKeys().isEmpty());
        List<Hero> categories = db().getCategories();
        // The reset leaves twelve categories with ids 0 to 11 in order, each with an empty name.
        assertEquals(12, categories.size());
        for (int i = 0; i < 12; i++) {
            assertEquals(i, categories.get(i).getId());
            assertEquals("", categories.get(i).getName());
        }
        assertEquals(1, shadowOf(screen).getResultCode());
    }

    @Test
    public void exportShowsKeysDecryptedAndImportTakesThatJsonBack() throws Exception {
        storeBank();
        ActivitySettings settings = fromDrawer(R.id.action_setting, ActivitySettings.class);
        ActivityFormatExport export = open(settings, R.id.layoutFormatExport, ActivityFormatExport.class);
        // The export shows the keys decrypted as JSON holding a key array; each entry carries a
        // name, a password and an extra array.
        String text = export.<TextView>findViewById(R.id.tv_json).getText().toString();
        JSONObject key = new JSONObject(text).getJSONArray("key").getJSONObject(0);
        assertEquals("Bank", key.getString("name"));
        assertEquals("pw", key.getString("password"));
        assertEquals("1234", key.getJSONArray("extra").getJSONObject(0).getString("content"));
        // The counter is the tips_count text followed by the JSON's character count, so a
        // 300-character export shows that prefix and then 300.
        assertEquals(export.getString(R.string.tips_count) + text.length(),
                export.<TextView>findViewById(R.id.tv_chatCount).getText().toString());
        export.findViewById(R.id.btn_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) export.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button puts the whole JSON text on the clipboard as its first item.
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Opens import from the same settings screen; open consumes the next started intent, which
        // is the one this click made.
        ActivityFormatImport screen = open(settings, R.id.layoutFormatImport, ActivityFormatImport.class);
        screen.<EditText>findViewById(R.id.edit_jsonKey).setText(text);
        // Importing the exported JSON adds a second key at index 1, re-encrypted under the session
        // key together with its extra.
        screen.findViewById(R.id.btn_import).performClick();
        assertEquals(screen.getString(R.string.toast_success_restore), ShadowToast.getTextOfLatestToast());
        Account copy = db().getAllKeys().get(1);
        assertTrue(opens(MASTER, copy.getName(), "Bank") && opens(MASTER, copy.getLogin(), "me"));
        assertTrue(opens(MASTER, db().getExtrasByKeyId(copy.getId()).get(0).getTitle(), "PIN"));
        assertEquals(1, shadowOf(screen).getResultCode());
    }

    /** A file picker's provider that serves files of its own, offering no typed streams. */
    public static class PlainFiles extends ContentProvider {
        /**
         * Returning true marks the provider as ready, so Robolectric can serve it.
         */
        public boolean onCreate() {
            return true;
        }

        /**
         * Serves any uri from the app's cache directory by its last path segment, read-only; if
         * that file is absent, open throws FileNotFoundException.
         */
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * The importer reads only through openFile, so every other operation returns null or zero.
         */
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void importTakesAPickedFile() throws Exception {
        // Writes the file the provider will serve: a version 1 export holding one key and no
        // extras.
        Files.write(new File(TestKeys.app().getCacheDir(), "keys.json").toPath(), ("{\"version\":1,\"key\":[{\"name\":"
                + "\"Bank\",\"account\":\"me\",\"password\":\"pw\",\"password2\":\"\",\"url\":\"\",\"note\":\"\","
                + "\"extra\":[]}]}").getBytes(StandardCharsets.UTF_8));
        Robolectric.setupContentProvider(PlainFiles.class, "picker.files");
        // Granted beforehand so the import is not held up by a storage permission request.
        shadowOf(TestKeys.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityFormatImport screen = Robolectric.buildActivity(ActivityFormatImport.class).setup().get();
        screen.findViewById(R.id.btn_importFile).performClick();
        // The button starts a GET_CONTENT pick for a result; the test answers it with RESULT_OK
        // and the file's uri.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://picker.files/keys.json")));
        assertEquals(screen.getString(R.string.toast_success_restore), ShadowToast.getTextOfLatestToast());
        // The single imported key is stored encrypted under the session key, MASTER.
        assertTrue(opens(MASTER, db().getAllKeys().get(0).getName(), "Bank"));
    }

    @Test
    public void importRefusesOtherText() {
        ActivityFormatImport screen = Robolectric.buildActivity(ActivityFormatImport.class).setup().get();
        // Neither plain words nor JSON with version 2 is accepted; each gives the type error
        // toast.
        for (String text : new String[] {"plain words", "{\"version\":2,\"key\":[]}"}) {
            screen.<EditText>findViewById(R.id.edit_jsonKey).setText(text);
            screen.findViewById(R.id.btn_import).performClick();
            assertEquals(screen.getString(R.string.toast_err_type), ShadowToast.getTextOfLatestToast());
        }
        // Nothing was stored, and the screen stays open for another try.
        assertTrue(db().getAllKeys().isEmpty());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aboutPagesOpen() {
        ActivityAboutApp about = fromDrawer(R.id.action_about, ActivityAboutApp.class);
        // The version label is the about_version string, a space and the version name.
        assertEquals(about.getString(R.string.about_version) + " 4.1.5",
                about.<TextView>findViewById(R.id.about_version).getText().toString());
        ActivityAboutLicense license = open(about, R.id.about_license, ActivityAboutLicense.class);
        assertEquals(about.getText(R.string.activity_title_about_license), license.getTitle());
        // The website row starts a VIEW intent whose uri is the about_website string.
        about.findViewById(R.id.about_website).performClick();
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse(about.getString(R.string.about_website)), web.getData());

        // Each remaining drawer item opens its screen with the matching title, and fromDrawer
        // builds a new main for each one.
        assertEquals(about.getText(R.string.activity_title_contact_us),
                fromDrawer(R.id.action_contact_us, ActivityContactUs.class).getTitle());
        assertEquals(about.getText(R.string.activity_title_guide),
                fromDrawer(R.id.action_guide, ActivityGuide.class).getTitle());
    }
}
