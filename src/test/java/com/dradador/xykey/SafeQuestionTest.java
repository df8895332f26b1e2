/*
 * Robolectric tests for two settings rows: the safe-question list and the origin page. open()
 * clicks a settings row and builds whatever activity the click started. add() fills in the add
 * form from the list's menu, confirms it when a dialog appears and forwards its result to the list
 * only once the form finishes. answer() taps a question, types an answer and returns the latest
 * dialog, which the test then inspects. clickRow() lays out the list before each row click so that
 * the rows have view holders.
 */
package com.dradador.xykey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.dradador.xykey.activity.ActivityOrigin;
import com.dradador.xykey.activity.ActivitySafeQuestion;
import com.dradador.xykey.activity.ActivitySafeQuestionAdd;
import com.dradador.xykey.activity.ActivitySettings;
import com.dradador.xykey.play.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings' safe-question and origin rows, as a user goes through them. */
@RunWith(RobolectricTestRunner.class)
public class SafeQuestionTest {

    private static <T extends Activity> T open(Activity from, int row, Class<T> type) {
        from.findViewById(row).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens Add from the list's menu, fills it in and confirms if the form is accepted. */
    private static ActivitySafeQuestionAdd add(ActivitySafeQuestion list, String question, String answer, String result) {
        shadowOf(list).clickMenuItem(R.id.action_add);
        IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        // The list starts the add form with request code 1, and that same intent is used to answer
        // it.
        assertEquals(1, started.requestCode);
        ActivitySafeQuestionAdd add = Robolectric.buildActivity(ActivitySafeQuestionAdd.class, started.intent).setup().get();
        EditText q = add.findViewById(R.id.edtQuestion);
        shadowOf(add).setCurrentFocus(q); // the field the user typed in
        q.setText(question);
        add.<EditText>findViewById(R.id.edtAnswer).setText(answer);
        add.<EditText>findViewById(R.id.edtResult).setText(result);
        // The latest dialog is remembered so that only a dialog opened by tapping add gets
        // confirmed. A rejected form opens none.
        Dialog before = ShadowDialog.getLatestDialog();
        add.findViewById(R.id.layoutAdd).performClick();
        if (ShadowDialog.getLatestDialog() != before) {
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        }
        // Only a form that finished sends its result to the list. Refused forms leave the list as
        // it was.
        if (add.isFinishing()) {
            shadowOf(list).receiveResult(started.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        }
        return add;
    }

    private static void clickRow(RecyclerView rv, int position, int view) {
        // Without measure and layout the RecyclerView has no view holders, and
        // findViewHolderForAdapterPosition returns null.
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 800);
        rv.findViewHolderForAdapterPosition(position).itemView.findViewById(view).performClick();
    }

    private static Dialog answer(RecyclerView rv, int position, String answer) {
        clickRow(rv, position, R.id.itemLayout);
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.<EditText>findViewById(R.id.edit_masterPassword).setText(answer);
        ask.findViewById(R.id.btn_positive).performClick();
        // Returns the result dialog when the answer matches. Otherwise the latest dialog is
        // whatever was shown last.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void addRevealAndDeleteSafeQuestions() {
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        ActivitySafeQuestion list = open(settings, R.id.layoutSafeQuestion, ActivitySafeQuestion.class);
        RecyclerView rv = list.findViewById(R.id.recyclerView);

        ActivitySafeQuestionAdd empty = add(list, "", "", "");
        String none = empty.getString(R.string.err_column_none);
        // With every field empty, all three fields get the same error and the form stays open.
        assertEquals(none, empty.<EditText>findViewById(R.id.edtQuestion).getError().toString());
        assertEquals(none, empty.<EditText>findViewById(R.id.edtAnswer).getError().toString());
        assertEquals(none, empty.<EditText>findViewById(R.id.edtResult).getError().toString());
        assertFalse(empty.isFinishing());

        add(list, "First pet", "rex", "PIN 4321");
        add(list, "Home town", "paris", "code 99");
        ActivitySafeQuestionAdd again = add(list, "First pet", "other", "x");
        // Repeating the question "First pet" is refused with a toast. Both the list and the
        // database keep 2 entries.
        assertEquals(again.getString(R.string.err_safe_has), ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(2, TestKeys.app().getDbManager().getSafes().size());

        Dialog shown = answer(rv, 0, "rex");
        // The correct answer "rex" reveals the stored result.
        assertEquals("PIN 4321", shown.<TextView>findViewById(R.id.dialog_content).getText().toString());
        shown.findViewById(R.id.btn_positive).performClick();
        // Clears earlier toasts so the next check sees only the toast from the wrong answer.
        ShadowToast.reset();
        // "rex" is wrong for "Home town", so only the error toast appears.
        answer(rv, 1, "rex");
        assertEquals(list.getString(R.string.toast_err), ShadowToast.getTextOfLatestToast());

        // The row's action button deletes after confirmation. "Home town" remains, which shows
        // that row 0 was "First pet".
        clickRow(rv, 0, R.id.btnAction);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Home town", TestKeys.app().getDbManager().getSafes().get(0).getQuestion());
    }

    @Test
    public void originRowOpensItsPage() {
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        ActivityOrigin origin = open(settings, R.id.layoutOrigin, ActivityOrigin.class);
        // The origin page shows its own title.
        assertEquals(origin.getText(R.string.activity_title_origin), origin.getTitle());
    }
}
