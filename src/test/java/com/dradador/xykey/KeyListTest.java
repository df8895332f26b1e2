/*
 * Runs ActivityMain with keys stored beforehand through TestKeys and checks what the list shows
 * and does. start() builds the activity, answers its launch-time unlock request with a chosen
 * session key and result code, then drains the main looper so the reload runs. The helpers read
 * rows through the RecyclerView, headers through the StickyDecoration at index 0, and the filter
 * through its NumberPicker dialog. Session handling is tested both ways: the right master decrypts
 * names and headers, while a cancelled or wrong unlock turns every key action into a toast.
 */
package com.dradador.xykey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import app.decor.StickyDecoration;
import app.model.Account;
import app.model.Hero;
import com.dradador.xykey.activity.ActivityKeyEdit;
import com.dradador.xykey.activity.ActivityKeyView;
import com.dradador.xykey.activity.ActivityMain;
import com.dradador.xykey.activity.ActivityMount;
import com.dradador.xykey.play.R;
import com.dradador.xykey.tool.CryptoUtil;
import com.google.android.material.navigation.NavigationView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The key list of ActivityMain, run as a user runs it after unlocking. */
@RunWith(RobolectricTestRunner.class)
public class KeyListTest {
    /**
     * Encrypts the stored test data and serves as the session key whenever a test unlocks
     * correctly.
     */
    private static final String MASTER = "secret";

    /** Starts the list, then answers its unlock screen as ActivityMount does (result 0: cancelled). */
    private static ActivityMain start(String master, int result) {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        unlock(main, shadowOf(main).getNextStartedActivityForResult(), master, result);
        // Clearing the queue means later checks see only the starts the test itself triggers.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    private static void unlock(ActivityMain main, IntentForResult mount, String master, int result) {
        assertEquals(ActivityMount.class.getName(), mount.intent.getComponent().getClassName());
        assertEquals(5, mount.requestCode);
        // The session key is placed on the application before the result arrives, so whatever the
        // activity does on that result already sees it.
        TestKeys.app().setSessionKey(master);
        shadowOf(main).receiveResult(mount.intent, result, new Intent());
        // Runs the work posted while handling the result, such as the list reload.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView list(ActivityMain main) {
        return main.findViewById(R.id.recyclerView);
    }

    private static View row(ActivityMain main, int position) {
        // Yields a view holder only for a row that is laid out; callers ask only for rows near the
        // top.
        return list(main).findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> names(ActivityMain main) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list(main).getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(main, i).findViewById(R.id.tvKeyName)).getText().toString());
        }
        return names;
    }

    private static View headerView(ActivityMain main, int position) {
        // The sticky decoration is taken to be the first one; the wrong-key test checks there is
        // only one.
        return ((StickyDecoration<?>) list(main).getItemDecorationAt(0)).getHeaderView(list(main), position);
    }

    private static String header(ActivityMain main, int position, int colour) {
        View header = headerView(main, position);
        // A header's background is a ColorDrawable in its category's colour.
        assertEquals(ContextCompat.getColor(main, colour), ((ColorDrawable) header.getBackground()).getColor());
        return ((TextView) header.findViewById(R.id.listSticky_header)).getText().toString();
    }

    private static int headerSpace(ActivityMain main, int position) {
        Rect offsets = new Rect();
        // The top offset is the space reserved above a row, non-zero only for the first row of a
        // group.
        list(main).getItemDecorationAt(0).getItemOffsets(offsets, row(main, position), list(main), new RecyclerView.State());
        return offsets.top;
    }

    /** Opens the filter menu and picks the option at index, as a turn of the wheel and OK do. */
    private static List<String> filter(ActivityMain main, int index) {
        shadowOf(main).clickMenuItem(R.id.action_filter);
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker picker = dialog.findViewById(R.id.pickerview);
        // NumberPicker.setValue does not notify its listener, whereas setValueInternal with true
        // does, as a user's turn would.
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                ClassParameter.from(int.class, index), ClassParameter.from(boolean.class, true));
        dialog.findViewById(R.id.btn_positive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        return Arrays.asList(picker.getDisplayedValues());
    }

    @Test
    public void listShowsDecryptedNamesByCategoryThenPinyinUnderHeaders() {
        // Category 1 is named "Work"; category 0 is left unnamed.
        TestKeys.nameCategory(MASTER, 1, "Work");
        TestKeys.store(MASTER, "banana", "b", "p", 1);
        TestKeys.store(MASTER, "mango", "m", "p", 0);
        TestKeys.store(MASTER, "apple", "a", "p", 1);
        TestKeys.store(MASTER, "北京", "z", "p", 0);
        ActivityMain main = start(MASTER, 1);

        // Category 0 comes first, then category 1; within a group names sort by pinyin, so 北京
        // (Beijing, B) precedes mango.
        assertEquals(Arrays.asList("北京", "mango", "apple", "banana"), names(main));
        assertTrue(headerSpace(main, 0) > 0);
        assertEquals(headerSpace(main, 0), headerSpace(main, 2));
        assertEquals(0, headerSpace(main, 1));
        assertEquals(0, headerSpace(main, 3));
        // Category 0 has no stored name, and its header shows "0".
        assertEquals("0", header(main, 0, R.color.PURE_GREEN_500));
        assertEquals("Work", header(main, 2, R.color.PURE_BLUE_500));
    }

    @Test
    public void filterListsOnlyThePickedCategory() {
        TestKeys.nameCategory(MASTER, 2, "Home");
        TestKeys.store(MASTER, "apple", "a", "p", 0);
        TestKeys.store(MASTER, "pear", "p", "p", 2);
        TestKeys.store(MASTER, "fig", "f", "p", 2);
        ActivityMain main = start(MASTER, 1);

        List<String> shown = filter(main, 3);
        // "All" followed by one entry per category, 13 in total.
        assertEquals(13, shown.size());
        // Index 3 is "Home", category 2, so only its two keys remain.
        assertEquals(Arrays.asList("All", "0", "1", "Home"), shown.subList(0, 4));
        assertEquals(Arrays.asList("fig", "pear"), names(main));
        // A reload after an add keeps the filter.
        shadowOf(main).clickMenuItem(R.id.action_add);
        // Answering the add screen with result 1 triggers a reload.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 1, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("fig", "pear"), names(main));
        // Index 0, "All", shows every key again in list order.
        filter(main, 0);
        assertEquals(Arrays.asList("apple", "fig", "pear"), names(main));
    }

    @Test
    public void keyOpensViewCopySheetAndEdit() {
        Account key = TestKeys.store(MASTER, "mail", "me@mail", "pw1", 0);
        key.setConfirmPassword(CryptoUtil.encrypt(MASTER, "pw2"));
        key.setUrl(CryptoUtil.encrypt(MASTER, "https://mail.example"));
        // Adds an encrypted confirm password and URL, so the sheet has something to copy and open.
        TestKeys.app().getDbManager().updateKey(key);
        ActivityMain main = start(MASTER, 1);

        row(main, 0).performClick();
        IntentForResult view = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivityKeyView.class.getName(), view.intent.getComponent().getClassName());
        assertEquals(key.getId(), view.intent.getIntExtra("keyID", -1));

        int[] sheetRows = {R.id.action_copy_account, R.id.action_copy_password, R.id.action_copy_password2};
        String[] copied = {"me@mail", "pw1", "pw2"};
        // Each copy action closes the sheet and puts the decrypted value on the clipboard.
        for (int i = 0; i < sheetRows.length; i++) {
            row(main, 0).findViewById(R.id.btnMore).performClick();
            Dialog sheet = ShadowDialog.getLatestDialog();
            sheet.findViewById(sheetRows[i]).performClick();
            assertFalse(sheet.isShowing());
            assertEquals(copied[i], ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE))
                    .getPrimaryClip().getItemAt(0).getText().toString());
        }
        row(main, 0).findViewById(R.id.btnMore).performClick();
        // Opening the URL starts ACTION_VIEW with the decrypted address.
        ShadowDialog.getLatestDialog().findViewById(R.id.action_copy_to_url).performClick();
        Intent browse = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://mail.example", browse.getDataString());

        row(main, 0).performLongClick();
        IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivityKeyEdit.class.getName(), edit.intent.getComponent().getClassName());
        assertEquals(key.getId(), edit.intent.getIntExtra("keyID", -1));
    }

    /** Locked (unlock cancelled), then unlocked from the drawer with a wrong password. */
    @Test
    public void keyRefusesWithoutOrWithWrongSessionKey() {
        TestKeys.nameCategory(MASTER, 1, "Work");
        TestKeys.store(MASTER, "mail", "me@mail", "pw1", 1);
        String must = TestKeys.app().getString(R.string.err_master_password_must);
        String wrong = TestKeys.app().getString(R.string.toast_err_master_password);
        // An empty session key and result 0 leave the list locked.
        ActivityMain main = start("", 0);

        row(main, 0).performClick();
        assertEquals(must, ShadowToast.getTextOfLatestToast());
        row(main, 0).findViewById(R.id.btnMore).performClick();
        row(main, 0).performLongClick();
        // Click, sheet and long press each toast once, making three, and start nothing.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(must, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // The drawer's mount item asks for the unlock screen again.
        main.<NavigationView>findViewById(R.id.nav_view).getMenu().performIdentifierAction(R.id.action_mount, 0);
        unlock(main, shadowOf(main).getNextStartedActivityForResult(), "not-the-master", 1);
        shadowOf(main).clearNextStartedActivities();
        row(main, 0).performClick();
        assertEquals(wrong, ShadowToast.getTextOfLatestToast());
        row(main, 0).findViewById(R.id.btnMore).performClick();
        row(main, 0).performLongClick();
        // Three more toasts, six in all.
        assertEquals(6, ShadowToast.shownToastCount());
        assertEquals(wrong, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        // The unlock rebuilt the one decoration; the category name it cannot decrypt shows its position.
        assertEquals(1, list(main).getItemDecorationCount());
        assertEquals("1", header(main, 0, R.color.PURE_BLUE_500));
    }

    @Test
    public void backTwiceLeavesAndClearsSessionKey() {
        ActivityMain main = start(MASTER, 1);

        // The first press only warns; the second finishes and resets the session key to "".
        main.onBackPressed();
        assertEquals(main.getString(R.string.dialog_content_quit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertEquals("", TestKeys.app().getSessionKey());
    }

    /** Back first closes an open drawer; a press more than two seconds after the first only warns again. */
    @Test
    public void backClosesDrawerAndForgetsAnOldPress() throws InterruptedException {
        ActivityMain main = start(MASTER, 1);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opened without animation, so it is already fully open.
        drawer.openDrawer(GravityCompat.START, false);

        main.onBackPressed();
        // Closing animates, so the clock is advanced 20 ms at a time, for at most 50 frames (1 s),
        // and computeScroll steps the drawer until it is shut.
        for (int frame = 0; frame < 50 && drawer.isDrawerOpen(GravityCompat.START); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Closing the drawer consumed the press without a warning.
        assertEquals(0, ShadowToast.shownToastCount());
        main.onBackPressed();
        // Sleeping real time past the two-second window makes the next press count as a first
        // press again, so it warns instead of leaving.
        Thread.sleep(2200);
        main.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
    }

    /** Rows follow the categories' positions, not their ids, in the list, its headers and the filter. */
    @Test
    public void reorderedCategoriesKeepTheirKeysHeadersAndFilter() {
        List<Hero> categories = TestKeys.app().getDbManager().getCategories();
        categories.get(0).setPosition(3);
        // The first and fourth categories as returned swap positions 0 and 3.
        categories.get(3).setPosition(0);
        TestKeys.app().getDbManager().updateCategoryPosition(categories.get(0));
        TestKeys.app().getDbManager().updateCategoryPosition(categories.get(3));
        TestKeys.nameCategory(MASTER, 3, "Bank");
        TestKeys.store(MASTER, "zero", "a", "p", 0);
        TestKeys.store(MASTER, "three", "a", "p", 3);
        ActivityMain main = start(MASTER, 1);

        // Position 0 now belongs to category 3, so "three" is listed first.
        assertEquals(Arrays.asList("three", "zero"), names(main));
        // Colours stay with each category rather than moving with its position.
        assertEquals("Bank", header(main, 0, R.color.PURE_RED_500));
        assertEquals("0", header(main, 1, R.color.PURE_GREEN_500));
        // Filter labels follow positions, so index 4 is category 0.
        assertEquals(Arrays.asList("All", "Bank", "1", "2", "0"), filter(main, 4).subList(0, 5));
        assertEquals(Arrays.asList("zero"), names(main));
    }

    /** The sort letter is the upper-cased first letter (of the pinyin), and "#" goes last. */
    @Test
    public void namesSortByUpperCasedInitialWithHashLast() {
        for (String name : new String[] {"#tag", "Beta", "中文", "apricot", "Alpha", "#two"}) {
            TestKeys.store(MASTER, name, name, "p", 0);
        }
        ActivityMain main = start(MASTER, 1);

        // Only the initial counts: "apricot", stored before "Alpha", stays ahead of it although
        // "alpha" would sort first alphabetically; 中文 sorts under Z, and both "#" names come last.
        assertEquals(Arrays.asList("apricot", "Alpha", "Beta", "中文", "#tag", "#two"), names(main));
    }

    /** The header of the group at the top sticks to the edge until the next group's header, gap first, pushes it up. */
    @Test
    public void headerSticksAtTopUntilPushedByTheNext() {
        for (int i = 0; i < 11; i++) {
            // Three keys in category 0, then eight in category 1, enough for the list to scroll.
            TestKeys.store(MASTER, "key" + i, "a", "p", i < 3 ? 0 : 1);
        }
        ActivityMain main = start(MASTER, 1);
        RecyclerView list = list(main);
        int height = headerView(main, 0).getHeight();
        List<Object> drawn = new ArrayList<>();
        // Records where each header is placed and the colour it is drawn in.
        Canvas canvas = new Canvas() {
            @Override
            public void translate(float dx, float dy) {
                // The canvas starts at save count 1, so count 2 means one save() deep, where each
                // header is positioned.
                if (getSaveCount() == 2) {
                    drawn.add((int) dy);
                }
                super.translate(dx, dy);
            }

            @Override
            public void drawRect(Rect rect, Paint paint) {
                drawn.add(Integer.toHexString(paint.getColor()));
                super.drawRect(rect, paint);
            }
        };

        // After scrolling 100 px, the first group's header stays at 0 and the second's is drawn
        // just above its first row.
        list.scrollBy(0, 100);
        list.getItemDecorationAt(0).onDrawOver(canvas, list, new RecyclerView.State());
        int next = row(main, 3).getTop();
        assertTrue(next - 2 * height > 0);
        // For example, with 40-px headers and row 3 at 150, the second header is drawn at 110, and
        // the first stays at 0 because 150 − 80 = 70 is still positive.
        assertEquals(Arrays.asList(0, "ff4caf50", next - height, "ff2196f3"), drawn);

        drawn.clear();
        list.scrollBy(0, 80);
        list.getItemDecorationAt(0).onDrawOver(canvas, list, new RecyclerView.State());
        next = row(main, 3).getTop();
        assertTrue(next - 2 * height < 0);
        // Now row 3's top minus two header heights is negative, so the sticky header is pushed up
        // to end exactly where the next header begins.
        assertEquals(Arrays.asList(next - 2 * height, "ff4caf50", next - height, "ff2196f3"), drawn);

        // Only the next group's gap is left at the edge: its header already sticks there.
        drawn.clear();
        list.scrollBy(0, next - height / 2);
        list.getItemDecorationAt(0).onDrawOver(canvas, list, new RecyclerView.State());
        // Scrolling by next − height/2 leaves row 3's top at height/2.
        assertEquals(height / 2, row(main, 3).getTop());
        assertEquals(Arrays.asList(0, "ff2196f3"), drawn);
    }
}
