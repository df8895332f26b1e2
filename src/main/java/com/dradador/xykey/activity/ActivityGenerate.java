package com.dradador.xykey.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;

import com.dradador.xykey.play.R;
import com.dradador.xykey.tool.ActionLogger;
import com.dradador.xykey.tool.PrefsStore;

import java.util.HashMap;

/**
 * Password generator screen. It returns the chosen password and the caller's "column" value as its
 * result.
 */
public final class ActivityGenerate extends BaseActivity {
  private int column;
  private HashMap viewCache7;

  /**
   * Static accessors let the anonymous click listeners reach private members.
   */
  public static final void generateNow(ActivityGenerate activityGenerate) {
    activityGenerate.generatePassword();
  }

  public static final int getColumn(ActivityGenerate activityGenerate) {
    return activityGenerate.column;
  }

  private final void generatePassword() {
    EditText editText = (EditText) getCachedView(R.id.edt_password);
    NumberPicker numberPicker = (NumberPicker) getCachedView(R.id.picker_type);
    // the selected type index picks one of four generators
    int value = numberPicker.getValue() % 4;
    // Picker values start at 1, so 1, 2 and 3 pick generators 1 to 3 and 4 wraps to generator 0.
    // One branch always runs, so the empty default never reaches the field.
    String str = "";
    if (value != 0) {
      if (value != 1) {
        if (value != 2) {
          if (value == 3) {
            ActionLogger.Companion clipboardHelper = ActionLogger.Companion;
            NumberPicker numberPicker2 = (NumberPicker) getCachedView(R.id.picker_length);
            str = clipboardHelper.generatePasswordType3(numberPicker2.getValue());
          }
        } else {
          ActionLogger.Companion clipboardHelper2 = ActionLogger.Companion;
          NumberPicker numberPicker3 = (NumberPicker) getCachedView(R.id.picker_length);
          str = clipboardHelper2.generatePasswordType2(numberPicker3.getValue());
        }
      } else {
        ActionLogger.Companion clipboardHelper3 = ActionLogger.Companion;
        NumberPicker numberPicker4 = (NumberPicker) getCachedView(R.id.picker_length);
        str = clipboardHelper3.generatePasswordType1(numberPicker4.getValue());
      }
    } else {
      ActionLogger.Companion clipboardHelper4 = ActionLogger.Companion;
      NumberPicker numberPicker5 = (NumberPicker) getCachedView(R.id.picker_length);
      str = clipboardHelper4.generatePasswordType0(numberPicker5.getValue());
    }
    editText.setText(str);
  }

  public View getCachedView(int i) {
    if (this.viewCache7 == null) {
      this.viewCache7 = new HashMap();
    }
    View view = (View) this.viewCache7.get(i);
    if (view == null) {
      view = findViewById(i);
      this.viewCache7.put(i, view);
    }
    return view;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    ActionLogger.Companion.track(this, 5);
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.activity_generate);
    // Caller-supplied index, defaulting to 0. It is only echoed back unchanged in the result.
    this.column = getIntent().getIntExtra("column", 0);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    setTitle(getText(R.string.activity_title_generate));
    PrefsStore prefs = new PrefsStore(this, "user_set");
    // A stored 0 counts as no saved choice. Type then falls back to 2 and length to 12.
    int i = prefs.getInt("generate_type");
    int i2 = i == 0 ? 2 : i;
    int i3 = prefs.getInt("generate_length");
    if (i3 == 0) {
      i3 = 12;
    }
    String[] stringArray = getResources().getStringArray(R.array.arr_password_type);
    String[] stringArray2 = getResources().getStringArray(R.array.arr_password_bit);
    NumberPicker numberPicker = (NumberPicker) getCachedView(R.id.picker_type);
    // Displayed values are indexed from the minimum, so arr_password_type needs one entry for each
    // value from 1 to its own length.
    numberPicker.setDisplayedValues(stringArray);
    numberPicker.setMinValue(1);
    numberPicker.setMaxValue(stringArray.length);
    numberPicker.setValue(i2);
    NumberPicker numberPicker2 = (NumberPicker) getCachedView(R.id.picker_length);
    // arr_password_bit needs 19 entries, one for each length from 6 to 24.
    numberPicker2.setDisplayedValues(stringArray2);
    numberPicker2.setMinValue(6);
    numberPicker2.setMaxValue(24);
    numberPicker2.setValue(i3);
    ((RelativeLayout) getCachedView(R.id.generateButton)).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        ActivityGenerate.generateNow(ActivityGenerate.this);
      }
    });
    ((RelativeLayout) getCachedView(R.id.confirmButton)).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        PrefsStore prefs = new PrefsStore(ActivityGenerate.this, "user_set");
        NumberPicker numberPicker = (NumberPicker) ActivityGenerate.this.getCachedView(R.id.picker_type);
        // Saving the current pickers makes them the starting values the next time this screen
        // opens.
        prefs.putInt("generate_type", numberPicker.getValue());
        NumberPicker numberPicker2 = (NumberPicker) ActivityGenerate.this.getCachedView(R.id.picker_length);
        prefs.putInt("generate_length", numberPicker2.getValue());
        ActionLogger.Companion clipboardHelper = ActionLogger.Companion;
        Context applicationContext = ActivityGenerate.this.getApplicationContext();
        EditText editText = (EditText) ActivityGenerate.this.getCachedView(R.id.edt_password);
        clipboardHelper.copyToClipboard(applicationContext, editText.getText().toString());
        Activity activity = ActivityGenerate.this;
        Intent intent = new Intent();
        EditText editText2 = (EditText) ActivityGenerate.this.getCachedView(R.id.edt_password);
        intent.putExtra("password", editText2.getText().toString());
        intent.putExtra("column", ActivityGenerate.getColumn(ActivityGenerate.this));
        // Result code 1 equals Activity.RESULT_FIRST_USER. It must be set before onBackPressed
        // finishes the screen, or it is not delivered.
        activity.setResult(1, intent);
        ActivityGenerate.this.onBackPressed();
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    // Up closes the screen without setting a result.
    if (menuItem.getItemId() != android.R.id.home) {
      return super.onOptionsItemSelected(menuItem);
    }
    onBackPressed();
    return true;
  }
}
