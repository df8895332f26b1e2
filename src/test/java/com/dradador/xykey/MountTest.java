/*
 * Robolectric tests for the unlock flow. On launch, ActivityMain starts ActivityMount for a
 * result. Each test builds ActivityMount from that intent, types a password and presses confirm.
 * The first test then passes the mount screen's result back to main and reads the key names main
 * now lists. The tests also check the session key, whether the mount screen finished and the error
 * shown when the password is empty.
 */
package com.dradador.xykey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.dradador.xykey.activity.ActivityMain;
import com.dradador.xykey.activity.ActivityMount;
import com.dradador.xykey.play.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The unlock screen that ActivityMain opens on start. */
@RunWith(RobolectricTestRunner.class)
public class MountTest {

    private static List<String> names(ActivityMain main) {
        // Runs pending main-thread work so that list updates posted after the result are applied
        // before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Expects every position to have a bound view holder, which holds here because only a
            // few rows are shown.
            TextView name = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tvKeyName);
            names.add(name.getText().toString());
        }
        return names;
    }

    private static ActivityMount unlock(IntentForResult asked, String password) {
        // Built from the intent main sent, so the mount screen gets the same extras.
        ActivityMount mount = Robolectric.buildActivity(ActivityMount.class, asked.intent).setup().get();
        mount.<EditText>findViewById(R.id.edit_masterPassword).setText(password);
        mount.findViewById(R.id.confirmButton).performClick();
        return mount;
    }

    @Test
    public void unlockingShowsTheKeysStoredUnderThePassword() {
        TestKeys.store("pw", "Mail", "alice", "one", 0);
        TestKeys.store("pw", "Bank", "bob", "two", 0);
        ActivityMain main = Robolectric.setupActivity(ActivityMain.class);
        // Before unlocking, main does not list keys stored under "pw".
        assertFalse(names(main).contains("Bank"));

        IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        ActivityMount mount = unlock(asked, "pw");
        assertTrue(mount.isFinishing());
        assertEquals("pw", TestKeys.app().getSessionKey());
        ShadowActivity done = shadowOf(mount);
        assertEquals(1, done.getResultCode());
        // Passing the result back is what makes main load the keys under the session key.
        shadowOf(main).receiveResult(asked.intent, done.getResultCode(), done.getResultIntent());
        // Bank comes before Mail, although Mail was stored first.
        assertEquals(Arrays.asList("Bank", "Mail"), names(main));
    }

    @Test
    public void emptyPasswordLeavesTheSessionKeyEmpty() {
        ActivityMain main = Robolectric.setupActivity(ActivityMain.class);
        ActivityMount mount = unlock(shadowOf(main).getNextStartedActivityForResult(), "");
        // An empty password keeps the mount screen open, leaves the session key empty and puts an
        // error on the field.
        assertFalse(mount.isFinishing());
        assertEquals("", TestKeys.app().getSessionKey());
        assertEquals(TestKeys.app().getString(R.string.err_master_password_none),
                mount.<EditText>findViewById(R.id.edit_masterPassword).getError().toString());
    }
}
