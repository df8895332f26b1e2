/*
 * Lets the user pick a password type and length on two number pickers, generate a password into a
 * text field, and confirm it. Starting values come from the "user_set" store and are written back
 * on confirm. Confirm returns the text and the launch column with result code 1, then leaves
 * through onBackPressed, which logs event 5.
 */
package com.dradador.xykey.activity;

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

public final class ActivityGenerate extends BaseActivity {
  /**
   * Read from the launching intent, defaulting to 0, and sent back unchanged with the result.
   */
  private int column;
  private HashMap viewCache;

  /**
   * Reads both pickers and fills the password field from one of four ActionLogger generators, each
   * given the picked length.
   */
  private final void generatePassword() {
    EditText editText = (EditText) getCachedView(R.id.edt_password);
    NumberPicker numberPicker = (NumberPicker) getCachedView(R.id.picker_type);
    // the selected type index picks one of four generators
    int value = numberPicker.getValue() % 4;
    int length = ((NumberPicker) getCachedView(R.id.picker_length)).getValue();
    String str = "";
    // Picker values start at 1, so values 1 to 3 pick types 1 to 3 and value 4 wraps to type 0.
    // For example, 4 % 4 = 0 calls generatePasswordType0.
    if (value != 0) {
      if (value != 1) {
        if (value != 2) {
          if (value == 3) {
            str = ActionLogger.Companion.generatePasswordType3(length);
          }
        } else {
          str = ActionLogger.Companion.generatePasswordType2(length);
        }
      } else {
        str = ActionLogger.Companion.generatePasswordType1(length);
      }
    } else {
      str = ActionLogger.Companion.generatePasswordType0(length);
    }
    editText.setText(str);
  }

  public View getCachedView(int i) {
    if (this.viewCache == null) {
      this.viewCache = new HashMap();
    }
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
    ActionLogger.Companion.track(this, 5);
  }

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.activity_generate);
    this.column = getIntent().getIntExtra("column", 0);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }
    setTitle(getText(R.string.activity_title_generate));
    // A stored 0 for either key falls back to type 2 and length 12.
    PrefsStore prefs = new PrefsStore(this, "user_set");
    int type = prefs.getInt("generate_type");
    if (type == 0) {
      type = 2;
    }
    int length = prefs.getInt("generate_length");
    if (length == 0) {
      length = 12;
    }
    String[] types = getResources().getStringArray(R.array.arr_password_type);
    String[] lengths = getResources().getStringArray(R.array.arr_password_bit);
    NumberPicker numberPicker = (NumberPicker) getCachedView(R.id.picker_type);
    numberPicker.setDisplayedValues(types);
    // With a minimum of 1, value v shows types[v-1].
    numberPicker.setMinValue(1);
    numberPicker.setMaxValue(types.length);
    numberPicker.setValue(type);
    NumberPicker lengthPicker = (NumberPicker) getCachedView(R.id.picker_length);
    lengthPicker.setDisplayedValues(lengths);
    // Lengths span 6 to 24, so value v shows lengths[v-6]. The numeric value, not the shown text,
    // is what generatePassword passes on.
    lengthPicker.setMinValue(6);
    lengthPicker.setMaxValue(24);
    lengthPicker.setValue(length);
    ((RelativeLayout) getCachedView(R.id.generateButton)).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        generatePassword();
      }
    });
    ((RelativeLayout) getCachedView(R.id.confirmButton)).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        // Saves the pickers as new defaults and hands the field text to copyToClipboard. setResult
        // runs before onBackPressed finishes the screen, so the caller receives the password and
        // column.
        PrefsStore prefs = new PrefsStore(ActivityGenerate.this, "user_set");
        NumberPicker numberPicker = (NumberPicker) ActivityGenerate.this.getCachedView(R.id.picker_type);
        prefs.putInt("generate_type", numberPicker.getValue());
        NumberPicker lengthPicker = (NumberPicker) ActivityGenerate.this.getCachedView(R.id.picker_length);
        prefs.putInt("generate_length", lengthPicker.getValue());
        EditText editText = (EditText) ActivityGenerate.this.getCachedView(R.id.edt_password);
        ActionLogger.Companion.copyToClipboard(getApplicationContext(), editText.getText().toString());
        Intent intent = new Intent();
        intent.putExtra("password", editText.getText().toString());
        intent.putExtra("column", column);
        setResult(1, intent);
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
