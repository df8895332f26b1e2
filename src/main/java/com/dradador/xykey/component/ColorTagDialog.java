/*
 * Shows a dialog with twelve color checkboxes that act as a single choice, configured through
 * ColorTagDialogBuilder. The builder turns an initial color name into an index. onCreate inflates
 * the layout, fills the checkbox array, checks that index and wires the buttons to the caller's
 * listeners. Each checkbox tap routes to onClick, which unchecks all the others, and
 * getSelectedColor reads the checked box back as a color name. indexOfColor and colorNameAt share
 * one ordering of the twelve names and must be changed together.
 */
package com.dradador.xykey.component;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dradador.xykey.play.R;

public class ColorTagDialog extends Dialog implements View.OnClickListener {

    Context context;
    /**
     * Style resource applied to the window at the end of onCreate; it is zero if the builder never
     * set it.
     */
    private int windowAnimations;
    private int titleRes;
    /**
     * Index from 0 to 11 into the shared color ordering. It is 0, green, by default and for any
     * unknown name.
     */
    private int selectedIndex;
    /**
     * positiveColor is a color resource id resolved with ContextCompat.getColor in onCreate, not
     * an ARGB value.
     */
    private int positiveTextRes, positiveColor;
    private int negativeTextRes;

    private DialogInterface.OnClickListener positiveListener, negativeListener;

    private TextView titleView;
    private Button positiveButton, negativeButton;
    /**
     * Slot i holds the view with id cbx_i. The array is filled only in onCreate, so it is all null
     * until the dialog is first shown.
     */
    private CheckBox[] checkBoxes = new CheckBox[12];

    private ColorTagDialog(ColorTagDialogBuilder builder) {

        super(builder.context);

        this.context = builder.context;
        this.windowAnimations = builder.windowAnimations;
        this.titleRes = builder.titleRes;
        this.selectedIndex = builder.colorIndex;
        this.positiveTextRes = builder.positiveTextRes;
        this.positiveColor = builder.positiveColor;
        this.negativeTextRes = builder.negativeTextRes;
        this.positiveListener = builder.positiveListener;
        this.negativeListener = builder.negativeListener;
    }

    /**
     * Converts a name to an index in the order shared with colorNameAt. Matching is exact and
     * case-sensitive, so any other name, such as "Green", gives 0. A null name throws
     * NullPointerException from the string switch.
     */
    private static int indexOfColor(String color) {

        switch (color) {
            case "green":
                return 0;
            case "blue":
                return 1;
            case "purple":
                return 2;
            case "red":
                return 3;
            case "cyan":
                return 4;
            case "yellow":
                return 5;
            case "brown":
                return 6;
            case "blue_gray":
                return 7;
            case "pink":
                return 8;
            case "black":
                return 9;
            case "teal":
                return 10;
            case "indigo":
                return 11;
        }

        return 0;
    }

    public static ColorTagDialogBuilder builder(Context c) {

        return new ColorTagDialogBuilder(c);
    }

    /**
     * Keeps the selection single: checks only the box at index and unchecks the other eleven. An
     * index outside 0 to 11 leaves every box unchecked.
     */
    private void selectCheckBox(int index) {

        for (int i = 0; i <= 11; i++) {

            if (i == index) {

                checkBoxes[i].setChecked(true);

            } else {

                checkBoxes[i].setChecked(false);
            }
        }
    }

    /**
     * Inverse of indexOfColor; any index outside 0 to 11 maps back to green.
     */
    private String colorNameAt(int index) {

        switch (index) {
            case 0:
                return "green";
            case 1:
                return "blue";
            case 2:
                return "purple";
            case 3:
                return "red";
            case 4:
                return "cyan";
            case 5:
                return "yellow";
            case 6:
                return "brown";
            case 7:
                return "blue_gray";
            case 8:
                return "pink";
            case 9:
                return "black";
            case 10:
                return "teal";
            case 11:
                return "indigo";
        }

        return "green";
    }

    /**
     * Scans all twelve boxes and keeps the last checked one; if none is checked, the previous
     * selectedIndex stands. Example: an initial color of red gives index 3, the user taps cbx_9,
     * and the result is "black". Call this only after onCreate has filled checkBoxes.
     */
    public String getSelectedColor() {

        for (int i = 0; i <= 11; i++) {

            if (checkBoxes[i].isChecked()) {

                selectedIndex = i;
            }
        }

        return colorNameAt(selectedIndex);
    }

    @Override
    public void onClick(View view) {

        // Every checkbox uses this dialog as its listener. Each tap re-runs selectCheckBox, so
        // tapping the already checked box, which toggles it off, checks it again.
        switch (view.getId()) {

            case R.id.cbx_0:

                selectCheckBox(0);

                break;
            case R.id.cbx_1:

                selectCheckBox(1);

                break;
            case R.id.cbx_2:

                selectCheckBox(2);

                break;
            case R.id.cbx_3:

                selectCheckBox(3);

                break;
            case R.id.cbx_4:

                selectCheckBox(4);

                break;
            case R.id.cbx_5:

                selectCheckBox(5);

                break;
            case R.id.cbx_6:

                selectCheckBox(6);

                break;
            case R.id.cbx_7:

                selectCheckBox(7);

                break;
            case R.id.cbx_8:

                selectCheckBox(8);

                break;
            case R.id.cbx_9:

                selectCheckBox(9);

                break;
            case R.id.cbx_10:

                selectCheckBox(10);

                break;
            case R.id.cbx_11:

                selectCheckBox(11);

                break;
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_color_tag);

        titleView = this.findViewById(R.id.tv_title);
        positiveButton = this.findViewById(R.id.btn_positive);
        negativeButton = this.findViewById(R.id.btn_negative);
        checkBoxes[0] = this.findViewById(R.id.cbx_0);
        checkBoxes[1] = this.findViewById(R.id.cbx_1);
        checkBoxes[2] = this.findViewById(R.id.cbx_2);
        checkBoxes[3] = this.findViewById(R.id.cbx_3);
        checkBoxes[4] = this.findViewById(R.id.cbx_4);
        checkBoxes[5] = this.findViewById(R.id.cbx_5);
        checkBoxes[6] = this.findViewById(R.id.cbx_6);
        checkBoxes[7] = this.findViewById(R.id.cbx_7);
        checkBoxes[8] = this.findViewById(R.id.cbx_8);
        checkBoxes[9] = this.findViewById(R.id.cbx_9);
        checkBoxes[10] = this.findViewById(R.id.cbx_10);
        checkBoxes[11] = this.findViewById(R.id.cbx_11);

        titleView.setText(titleRes);

        // Runs after the array is filled, so the builder's initial color shows as checked.
        selectCheckBox(selectedIndex);

        positiveButton.setText(positiveTextRes);
        positiveButton.setTextColor(ContextCompat.getColor(context, positiveColor));

        negativeButton.setText(negativeTextRes);
        negativeButton.setTextColor(ContextCompat.getColor(context, R.color.text_normal_gray));

        // Neither button dismisses the dialog; that is left to the listener. If a listener was not
        // set, the click throws.
        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                positiveListener.onClick(ColorTagDialog.this, DialogInterface.BUTTON_POSITIVE);
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                negativeListener.onClick(ColorTagDialog.this, DialogInterface.BUTTON_NEGATIVE);
            }
        });

        checkBoxes[0].setOnClickListener(this);
        checkBoxes[1].setOnClickListener(this);
        checkBoxes[2].setOnClickListener(this);
        checkBoxes[3].setOnClickListener(this);
        checkBoxes[4].setOnClickListener(this);
        checkBoxes[5].setOnClickListener(this);
        checkBoxes[6].setOnClickListener(this);
        checkBoxes[7].setOnClickListener(this);
        checkBoxes[8].setOnClickListener(this);
        checkBoxes[9].setOnClickListener(this);
        checkBoxes[10].setOnClickListener(this);
        checkBoxes[11].setOnClickListener(this);

        getWindow().setWindowAnimations(windowAnimations);
    }

    /**
     * Collects settings field by field, and every unset resource id stays 0. build copies the
     * values into a new dialog, so setter calls made after build do not affect that dialog.
     */
    public static class ColorTagDialogBuilder {

        Context context;
        int windowAnimations;
        int titleRes;
        int colorIndex;
        int negativeTextRes, positiveTextRes, positiveColor;
        DialogInterface.OnClickListener negativeListener, positiveListener;

        private ColorTagDialogBuilder(Context context) {

            this.context = context;
        }

        public ColorTagDialogBuilder setWindowAnimations(int res) {

            this.windowAnimations = res;
            return this;
        }

        public ColorTagDialogBuilder setTitle(int res) {

            this.titleRes = res;
            return this;
        }

        /**
         * Stores the index, not the name, so an unknown name is already reduced to green here.
         */
        public ColorTagDialogBuilder setColor(String color) {

            this.colorIndex = indexOfColor(color);
            return this;
        }

        public ColorTagDialogBuilder setPositiveText(int res) {

            this.positiveTextRes = res;
            return this;
        }

        public ColorTagDialogBuilder setPositiveColor(int color) {

            this.positiveColor = color;
            return this;
        }

        public ColorTagDialogBuilder setNegativeText(int res) {

            this.negativeTextRes = res;
            return this;
        }

        public ColorTagDialogBuilder setPositiveListener(DialogInterface.OnClickListener listener) {

            this.positiveListener = listener;
            return this;
        }

        public ColorTagDialogBuilder setNegativeListener(DialogInterface.OnClickListener listener) {

            this.negativeListener = listener;
            return this;
        }

        public ColorTagDialog build() {

            return new ColorTagDialog(this);
        }
    }
}
