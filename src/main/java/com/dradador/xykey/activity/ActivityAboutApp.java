/*
 * Shows the about screen. It sets the layout and title, writes a version label, and wires two text
 * views: one opens the license screen and the other opens the website string from resources in a
 * viewer. Back and up both end in onBackPressed, which logs event 3 after the superclass handles
 * back.
 */
package com.dradador.xykey.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.dradador.xykey.play.R;
import com.dradador.xykey.tool.ActionLogger;

import java.util.HashMap;

public final class ActivityAboutApp extends BaseActivity {
  /**
   * Created lazily by getCachedView; it maps each view id to the view found for it.
   */
  private HashMap viewCache;

  public View getCachedView(int i) {
    if (this.viewCache == null) {
      this.viewCache = new HashMap();
    }
    // A lookup that finds no view stores null, so the next call for that id searches the layout
    // again.
    View view = (View) this.viewCache.get(i);
    if (view == null) {
      view = findViewById(i);
      this.viewCache.put(i, view);
    }
    return view;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    ActionLogger.Companion.track(this, 3);
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.activity_about_app);
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
    setTitle(getText(R.string.activity_title_about_app));

    TextView textView = (TextView) getCachedView(R.id.about_version);
    // The resource label and the fixed text " 4.1.5" are joined, so a label "Version" would show
    // "Version 4.1.5".
    textView.setText(getText(R.string.about_version).toString() + " 4.1.5");
    ((TextView) getCachedView(R.id.about_license)).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        Intent intent = new Intent(ActivityAboutApp.this, ActivityAboutLicense.class);
        ActivityAboutApp.this.startActivity(intent);
        ActionLogger.Companion.track(ActivityAboutApp.this, 2);
      }
    });
    ((TextView) getCachedView(R.id.about_website)).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        // The address comes from a string resource, so ACTION_VIEW opens whatever app handles that
        // URI.
        Uri uri = Uri.parse(ActivityAboutApp.this.getString(R.string.about_website));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ActivityAboutApp.this.startActivity(intent);
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    // The action bar's up button is routed through onBackPressed so it is logged like the back
    // key.
    if (menuItem.getItemId() != android.R.id.home) {
      return super.onOptionsItemSelected(menuItem);
    }
    onBackPressed();
    return true;
  }
}
