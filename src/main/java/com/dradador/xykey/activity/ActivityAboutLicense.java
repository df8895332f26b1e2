/*
 * Shows the license screen from its layout, titles it and enables the up arrow. Leaving by the
 * back key or by up both run onBackPressed, which logs event 3.
 */
package com.dradador.xykey.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.dradador.xykey.play.R;
import com.dradador.xykey.tool.ActionLogger;

public final class ActivityAboutLicense extends BaseActivity {
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // The log call runs after super.onBackPressed, so it still fires while the activity is
    // finishing.
    ActionLogger.Companion.track(this, 3);
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.activity_about_license);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    setTitle(getText(R.string.activity_title_about_license));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    // Up goes through onBackPressed so the same event is logged.
    if (menuItem.getItemId() != android.R.id.home) {
      return super.onOptionsItemSelected(menuItem);
    }
    onBackPressed();
    return true;
  }
}
