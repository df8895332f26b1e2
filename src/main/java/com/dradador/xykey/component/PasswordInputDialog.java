/*
 * Shows a dialog with one text field, a title and two buttons, configured through
 * PasswordInputDialogBuilder. Button clicks are passed to the caller's listeners. onCreate
 * inflates the layout, sets the hint and button texts and wires the buttons. validateInput and
 * getInput read the field created in onCreate, so both need the dialog to have been shown first.
 */
package com.dradador.xykey.component;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dradador.xykey.play.R;

public class PasswordInputDialog extends Dialog {

    private Context context;
    private int windowAnimations;
    private int titleRes;
    private int hintRes;
    /**
     * Used only when hintRes is 0. The constructor replaces this default with the builder's value,
     * which is null unless setHint was called.
     */
    private String hintText = "";
    /**
     * String resource that validateInput sets as the field's error.
     */
    private int errorRes;
    private int positiveTextRes, positiveColor;
    private int negativeTextRes;

    private DialogInterface.OnClickListener positiveListener, negativeListener;

    private TextView titleView;
    private Button positiveButton, negativeButton;
    private EditText inputField;

    private PasswordInputDialog(PasswordInputDialogBuilder builder) {

        super(builder.context);

        this.context = builder.context;
        this.windowAnimations = builder.windowAnimations;
        this.titleRes = builder.titleRes;
        this.hintRes = builder.hintRes;
        this.hintText = builder.hintText;
        this.errorRes = builder.errorRes;
        this.positiveTextRes = builder.positiveTextRes;
        this.positiveColor = builder.positiveColor;
        this.negativeTextRes = builder.negativeTextRes;
        this.positiveListener = builder.positiveListener;
        this.negativeListener = builder.negativeListener;
    }

    public static PasswordInputDialogBuilder builder(Context c) {

        return new PasswordInputDialogBuilder(c);
    }

    /**
     * Trims before checking, so input made only of spaces counts as empty: it sets the error on
     * the field and returns false. Any other text returns true without clearing an error shown
     * earlier.
     */
    public boolean validateInput() {

        if (inputField.getText().toString().trim().length() == 0) {

            inputField.setError(context.getString(errorRes));
            return false;
        }

        return true;
    }

    public String getInput() {

        // Returns the trimmed text, so "  secret " comes back as "secret"; leading and trailing
        // spaces are never part of the result.
        return inputField.getText().toString().trim();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_edit_text);

        titleView = this.findViewById(R.id.tv_title);
        positiveButton = this.findViewById(R.id.btn_positive);
        negativeButton = this.findViewById(R.id.btn_negative);
        inputField = this.findViewById(R.id.edit_masterPassword);

        titleView.setText(titleRes);

        // A nonzero hintRes always wins; 0 means no resource was set, so the plain string is used.
        if (hintRes == 0) {

            inputField.setHint(hintText);

        } else {

            inputField.setHint(hintRes);
        }

        positiveButton.setText(positiveTextRes);
        // positiveColor is a color resource id resolved here, not an ARGB value.
        positiveButton.setTextColor(ContextCompat.getColor(context, positiveColor));

        negativeButton.setText(negativeTextRes);
        negativeButton.setTextColor(ContextCompat.getColor(context, R.color.text_normal_gray));

        // Neither button closes the dialog, so the listeners must dismiss it.
        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                positiveListener.onClick(PasswordInputDialog.this, DialogInterface.BUTTON_POSITIVE);
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                negativeListener.onClick(PasswordInputDialog.this, DialogInterface.BUTTON_NEGATIVE);
            }
        });

        getWindow().setWindowAnimations(windowAnimations);
    }

    /**
     * Unset ids stay 0 and unset listeners stay null. build copies the current values into a new
     * dialog.
     */
    public static class PasswordInputDialogBuilder {

        Context context;
        int windowAnimations;
        int titleRes;
        int hintRes;
        String hintText;
        int errorRes;
        int negativeTextRes, positiveTextRes, positiveColor;
        DialogInterface.OnClickListener negativeListener, positiveListener;

        private PasswordInputDialogBuilder(Context context) {

            this.context = context;
        }

        public PasswordInputDialogBuilder setWindowAnimations(int res) {

            this.windowAnimations = res;
            return this;
        }

        public PasswordInputDialogBuilder setTitle(int res) {

            this.titleRes = res;
            return this;
        }

        public PasswordInputDialogBuilder setHintRes(int res) {

            this.hintRes = res;
            return this;
        }

        public PasswordInputDialogBuilder setHint(String hint) {

            this.hintText = hint;
            return this;
        }

        public PasswordInputDialogBuilder setErrorMessage(int res) {

            this.errorRes = res;
            return this;
        }

        public PasswordInputDialogBuilder setPositiveText(int res) {

            this.positiveTextRes = res;
            return this;
        }

        public PasswordInputDialogBuilder setPositiveColor(int color) {

            this.positiveColor = color;
            return this;
        }

        public PasswordInputDialogBuilder setNegativeText(int res) {

            this.negativeTextRes = res;
            return this;
        }

        public PasswordInputDialogBuilder setPositiveListener(DialogInterface.OnClickListener listener) {

            this.positiveListener = listener;
            return this;
        }

        public PasswordInputDialogBuilder setNegativeListener(DialogInterface.OnClickListener listener) {

            this.negativeListener = listener;
            return this;
        }

        public PasswordInputDialog build() {

            return new PasswordInputDialog(this);
        }
    }
}
