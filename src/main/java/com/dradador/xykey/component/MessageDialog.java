/*
 * Shows a two-button message dialog whose title, body, button labels, positive button colour,
 * window animation and click callbacks are collected by the nested Builder and copied into the
 * dialog by build(). Nothing is drawn until the platform calls onCreate, which inflates the
 * layout, looks up the four views and applies the stored values. Each button click is passed to
 * its listener along with the dialog and the matching DialogInterface button constant. The click
 * handlers never call dismiss(), so the listener decides whether the dialog closes.
 */
package com.dradador.xykey.component;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dradador.xykey.play.R;

public class MessageDialog extends Dialog {

    private int animStyle;
    private int title;
    private int contentResId;
    /**
     * The constructor replaces this default with the Builder's value, which is whatever
     * setContentText last received.
     */
    private String contentText="";
    private int positiveText;
    private int positiveColor;
    private int negativeText;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    private Context context;
    private TextView titleView;
    private Button positiveButton;
    private Button negativeButton;
    private TextView contentView;


    /**
     * Each Builder field is copied once here, so changing the Builder after build() does not
     * affect this dialog.
     */
    private MessageDialog(Builder builder) {
        super(builder.context);
        this.context = builder.context;
        this.animStyle= builder.animStyle;
        this.title = builder.title;
        this.contentResId = builder.contentResId;
        this.contentText = builder.contentText;
        this.positiveText = builder.positiveText;
        this.positiveColor = builder.positiveColor;
        this.negativeText = builder.negativeText;
        this.positiveListener = builder.positiveListener;
        this.negativeListener = builder.negativeListener;
    }

    /**
     * The Builder constructor is private, so callers can get a Builder only through this method.
     */
    public static Builder builder(Context context){
        return new Builder(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lookups below need a layout that contains tv_title, btn_positive, btn_negative and
        // dialog_content, and they must run after setContentView so those views exist.
        setContentView(R.layout.dialog_xy);
        titleView = findViewById(R.id.tv_title);
        positiveButton = findViewById(R.id.btn_positive);
        negativeButton = findViewById(R.id.btn_negative);
        contentView = findViewById(R.id.dialog_content);


        // title is an int, so this uses the setText(int) overload and treats it as a string
        // resource id, not as text.
        titleView.setText(title);

            // A content resource id takes precedence over the plain content text
            if (contentResId == 0) {
                // The Builder leaves contentResId at 0 unless setContentResId was called, so this
                // branch shows the plain text.
                contentView.setText(contentText);
            } else {
                contentView.setText(contentResId);
            }


            positiveButton.setText(positiveText);
            // positiveColor is a colour resource id that ContextCompat resolves against the
            // dialog's context, not a packed ARGB value. The negative button always gets the fixed
            // text_normal_gray colour.
            positiveButton.setTextColor(ContextCompat.getColor(context, positiveColor));
            negativeButton.setText(negativeText);
            negativeButton.setTextColor(ContextCompat.getColor(context,R.color.text_normal_gray));

            // The listener receives MessageDialog.this, so it can call dismiss() or other
            // DialogInterface methods on this dialog.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        positiveListener.onClick(MessageDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
            });

            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    negativeListener.onClick(MessageDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
            });


        // animStyle is used as the style resource id for the window's enter and exit animations.
        getWindow().setWindowAnimations(animStyle);
    }


    /**
     * Setters chain by returning this. The fields are package-private so the outer constructor can
     * read them directly. build() creates the dialog but does not show it.
     */
    public static class Builder {
        Context context;
        int animStyle;
        int title;
        int contentResId;
        String contentText;
        int positiveText;
        int positiveColor;
        int negativeText;
        android.content.DialogInterface.OnClickListener positiveListener;
        android.content.DialogInterface.OnClickListener negativeListener;

        private Builder(Context context) {
            this.context = context;
        }

        public MessageDialog build(){
            return new MessageDialog(this);
        }

        public Builder setAnimStyle(int animStyle) {
            this.animStyle = animStyle;
            return this;
        }

        public Builder setContentText(String contentText) {
            this.contentText = contentText;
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

        public Builder setContentResId(int contentResId){
            this.contentResId = contentResId;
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

        public Builder setTitle(int title) {
            this.title = title;
            return this;
        }
    }
}
