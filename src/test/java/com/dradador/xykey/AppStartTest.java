/*
 * Runs the app's real start sequence under Robolectric and checks the first screen. The
 * application object must be AppNaxy, and the package's own launch intent must resolve to
 * ActivityMain. ActivityMain, once fully set up, must hold its drawer and a key list with an
 * adapter, and must already have asked ActivityMount for a result.
 */
package com.dradador.xykey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.dradador.xykey.activity.ActivityMain;
import com.dradador.xykey.activity.ActivityMount;
import com.dradador.xykey.play.R;
import com.dradador.xykey.tool.AppNaxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Starts the app as Android does: AppNaxy, then the launcher activity, which asks for the master password. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsKeyListAndOpensUnlock() {
        // Robolectric creates this application from the manifest, so the instanceof check confirms
        // that the manifest names AppNaxy.
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AppNaxy);
        // The intent comes from the package manager, so this checks the manifest's launcher entry
        // rather than an intent built by hand.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ActivityMain.class.getName(), launch.getComponent().getClassName());

        // setup() runs create, start, resume and visible, so the views and the unlock request
        // checked below exist by now.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, launch).setup().get();
        assertNotNull(main.<DrawerLayout>findViewById(R.id.drawer_layout));
        assertNotNull(main.<RecyclerView>findViewById(R.id.recyclerView).getAdapter());

        // The unlock screen is started for a result, so it is queued among for-result starts;
        // KeyListTest's unlock helper expects the same request code 5.
        IntentForResult unlock = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ActivityMount.class.getName(), unlock.intent.getComponent().getClassName());
        assertEquals(5, unlock.requestCode);
    }
}
