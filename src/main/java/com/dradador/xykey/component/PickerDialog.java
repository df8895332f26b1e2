/*
 * Shows a dialog with a NumberPicker that scrolls through a list of strings. The nested Builder
 * gathers the title, items, default index, button labels, colour, animation and listeners, and the
 * private constructor copies them in. onCreate inflates the layout, fills the picker with the
 * items as displayed values over the range 0 to size-1, and starts at the default index. Each
 * scroll updates selectedIndex, and a button listener can read it through getSelectedIndex() to
 * get the chosen position in the items list.
 */
package com.dradador.xykey.component;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dradador.xykey.play.R;

import java.util.List;

public class PickerDialog extends Dialog {

    private int animStyle;
    private int title;
    private List<String> items;
    private int positiveText;
    private int positiveColor;
    private int negativeText;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    private Context context;
    private TextView titleView;
    private Button positiveButton;
    private Button negativeButton;
    private NumberPicker picker;
    private int defaultIndex;
    /**
     * Index into items of the current choice. onCreate sets it from defaultIndex, and the change
     * listener keeps it in step with the picker.
     */
    private int selectedIndex;

    private PickerDialog(Builder builder) {
        super(builder.context);
        this.context = builder.context;
        this.animStyle= builder.animStyle;
        this.title = builder.title;
        this.defaultIndex = builder.defaultIndex;
        // Only the list reference is stored, and onCreate reads it, so changes made to the list
        // before the dialog is first created still appear.
        this.items = builder.items;
        this.positiveText = builder.positiveText;
        this.positiveColor = builder.positiveColor;
        this.negativeText = builder.negativeText;
        this.positiveListener = builder.positiveListener;
        this.negativeListener = builder.negativeListener;
    }

    public static Builder builder(Context context){
        return new Builder(context);
    }

    /**
     * Returns 0 before onCreate has run. After that it returns the picker position, for example 2
     * once the user scrolls to the third item.
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_picker);
        titleView = findViewById(R.id.tv_title);
        positiveButton = findViewById(R.id.btn_positive);
        negativeButton = findViewById(R.id.btn_negative);
        picker = findViewById(R.id.pickerview);

        titleView.setText(title);
        positiveButton.setText(positiveText);
        positiveButton.setTextColor(ContextCompat.getColor(context, positiveColor));
        negativeButton.setText(negativeText);
        negativeButton.setTextColor(ContextCompat.getColor(context,R.color.text_normal_gray));

        // The items are copied into an array because NumberPicker.setDisplayedValues takes a
        // String array, and picker value i shows arr[i].
        String[] arr = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            arr[i] = items.get(i);
        }
        // With the range set to min 0 and max size-1, picker values equal list indices. For
        // example, three items give values 0, 1 and 2.
        picker.setDisplayedValues(arr);
        picker.setMinValue(0);
        picker.setMaxValue(items.size()-1);
        picker.setValue(defaultIndex);
        // Set by hand because the change listener is attached only below, so it never hears about
        // the initial setValue.
        selectedIndex=defaultIndex;

            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                    // newVal is already an index into items because the range starts at 0.
                    selectedIndex= newVal;
                }
            });

            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener receives the dialog as a DialogInterface, so it can cast it
                    // back to PickerDialog and call getSelectedIndex().
                    positiveListener.onClick(PickerDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
            });

            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    negativeListener.onClick(PickerDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
            });

        getWindow().setWindowAnimations(animStyle);
    }

    /**
     * Works like the MessageDialog builder. onCreate reads items.size(), so items must be set
     * before the dialog is shown. defaultIndex stays 0, the first item, unless set.
     */
    public static class Builder {
        Context context;
        int animStyle;
        int title;
        List<String> items;
        int positiveText;
        int positiveColor;
        int negativeText;
        android.content.DialogInterface.OnClickListener positiveListener;
        android.content.DialogInterface.OnClickListener negativeListener;
        int defaultIndex;

        private Builder(Context context) {
            this.context = context;
        }

        public PickerDialog build(){
            return new PickerDialog(this);
        }

        public Builder setAnimStyle(int animStyle) {
            this.animStyle = animStyle;
            return this;
        }

        public Builder setItems(List<String> items) {
            this.items = items;
            return this;
        }

        public Builder setNegativeText(int negativeText){
            this.negativeText = negativeText;
            return this;
        }

        public Builder setNegativeListener(DialogInterface.OnClickListener negativeListener){
            this.negativeListener = negativeListener;
            return this;
        }

        public Builder setPositiveText(int positiveText){
            this.positiveText = positiveText;
            return this;
        }

        public Builder setPositiveColor(int positiveColor) {
            this.positiveColor = positiveColor;
            return this;
        }

        public Builder setPositiveListener(DialogInterface.OnClickListener positiveListener){
            this.positiveListener = positiveListener;
            return this;
        }

        public Builder setDefaultIndex(int defaultIndex){
            this.defaultIndex = defaultIndex;
            return this;
        }

        public Builder setTitle(int title) {
            this.title = title;
            return this;
        }
    }
}
