/*
 * Shows the guide screen from its layout and sets its title. Up is enabled only when an action bar
 * exists. Back and up both go through onBackPressed, which logs event 3.
 */
package com.dradador.xykey.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.dradador.xykey.play.R;
import com.dradador.xykey.tool.ActionLogger;

public final class ActivityGuide extends BaseActivity {
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Logging follows super.onBackPressed, matching the other info screens.
    ActionLogger.Companion.track(this, 3);
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.activity_guide);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    setTitle(getText(R.string.activity_title_guide));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    // The up button is handled exactly like the back key.
    if (menuItem.getItemId() != android.R.id.home) {
      return super.onOptionsItemSelected(menuItem);
    }
    onBackPressed();
    return true;
  }
}
