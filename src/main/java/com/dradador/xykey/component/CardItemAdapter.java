/*
 * Feeds a RecyclerView of account cards. setFilteredItems picks rows out of a full account list by
 * index, stores the key used for decryption and refreshes the view. onCreateViewHolder inflates
 * each card and wires its three click callbacks, and onBindViewHolder shows the decrypted name and
 * a color bar chosen from the account's category. The getters read the same filtered list by
 * adapter position, so a position coming from a click callback maps to the row shown. Until
 * setFilteredItems runs, the list is empty and the key is blank.
 */
package com.dradador.xykey.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.dao.DatabaseAccess;
import app.model.Account;
import com.dradador.xykey.play.R;
import com.dradador.xykey.tool.CryptoUtil;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Card items adapter
 */

public final class CardItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows currently shown, in display order. The list is replaced wholesale by setFilteredItems
     * and never edited in place, so every position argument in this class indexes this list.
     */
    private List<Account> items;
    private final Context context;
    private final DatabaseAccess dbManager;
    /**
     * Each callback receives the adapter position of the tapped card: onIntentClick for a tap on
     * the card body, onButtonClick for the more button, onLongClick for a long press.
     */
    private final Function1<? super Integer, Unit> onIntentClick;
    private final Function1<? super Integer, Unit> onButtonClick;
    private final Function1<? super Integer, Unit> onLongClick;
    /**
     * Key passed to CryptoUtil.decrypt for every field. It starts empty and is replaced on each
     * setFilteredItems call.
     */
    private String encryptCode;

    /**
     * Returns the account id of the row at position p, for use with dbManager lookups.
     */
    public final int getKeyId(int p) {
        return this.items.get(p).getId();
    }

    /**
     * Looks up the key record by the row's account id and returns its name as stored, encrypted.
     */
    public final String getEncryptedName(int idx) {

        return this.dbManager.getKeyById(this.items.get(idx).getId()).getName();
    }

    /**
     * Decrypts the row's stored password with the current key. If decrypt throws, the stack trace
     * is printed and the stored text is returned unchanged, so a failed decryption yields that
     * text rather than an exception.
     */
    public final String getDecryptedPassword(int idx) {
        String strKeyPassword =
                this.items.get(idx).getPassword();

        try {

            strKeyPassword = CryptoUtil.decrypt(this.encryptCode, strKeyPassword);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return strKeyPassword;
    }

    /**
     * Same pattern as getDecryptedPassword, applied to the confirmation password field.
     */
    public final String getDecryptedPassword2(int idx) {

        String strKeyPassword2 =
                this.items.get(idx).getConfirmPassword();

        try {
            strKeyPassword2 = CryptoUtil.decrypt(this.encryptCode, strKeyPassword2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return strKeyPassword2;
    }

    /**
     * Same pattern for the URL field: decrypt with the current key, or return the stored value if
     * decrypt throws.
     */
    public final String getDecryptedUrl(int idx) {

        String strKeyURL =
                this.items.get(idx).getUrl();
        try {

            strKeyURL = CryptoUtil.decrypt(this.encryptCode, strKeyURL);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return strKeyURL;
    }

    /**
     * Same pattern for the login field.
     */
    public final String getDecryptedAccount(int idx) {

        String strKeyAccount =
                this.items.get(idx).getLogin();

        try {
            strKeyAccount = CryptoUtil.decrypt(this.encryptCode, strKeyAccount);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return strKeyAccount;
    }

    /**
     * Builds the shown list from dataset by index: each entry n of arrNum selects dataset.get(n),
     * in arrNum's order. Example: a dataset of five accounts and arrNum [4, 1] gives two rows,
     * dataset[4] then dataset[1]. A repeated index shows the same account twice, an index outside
     * dataset throws IndexOutOfBoundsException, and an empty arrNum leaves an empty list.
     */
    public final void setFilteredItems(List<Account> dataset, String code,
                                       List<Integer> arrNum) {
        this.items = new ArrayList<>();
        if (!arrNum.isEmpty()) {
            for (Integer number : arrNum) {
                Account account = dataset.get(number.intValue());
                this.items.add(account);
            }
        }

        // The key is set before notifyDataSetChanged, so the rebind that follows decrypts names
        // with the new key.
        this.encryptCode = code;
        // Full refresh: every visible card is rebound, since every position may have shifted.
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

       // The cast holds because onCreateViewHolder only ever creates CardViewHolder.
       CardViewHolder keyHolder = (CardViewHolder) holder;

        Account account = this.items.get(position);
        String strKeyName = account.getName();

        // With an empty key the stored name is shown as is. Otherwise a decrypt failure is printed
        // and the stored text is shown instead.
        if (this.encryptCode.length() > 0) {
            try {
                strKeyName = CryptoUtil.decrypt(this.encryptCode, strKeyName);

            } catch (Exception ex) {
                ex.printStackTrace();
            }


        }

        TextView tvKeyName = keyHolder.getKeyNameView();
        tvKeyName.setText(strKeyName);

        TextView tvColorBar = keyHolder.getColorBar();
        // The category id goes to the database for a color name, then to a color resource, then to
        // an ARGB int for the bar.
        int colorRes = getTagColorRes(account.getCategory());
        int color = ContextCompat.getColor(context, colorRes);
        tvColorBar.setBackgroundColor(color);


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent for its layout params but with attachToRoot false, because
        // RecyclerView attaches the view itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_item_card, parent, false);
        // Each holder gets the adapter's three callbacks; they are fixed at construction and
        // shared by all holders.
        return
                new CardViewHolder(v, this.onIntentClick, this.onButtonClick, this.onLongClick);
    }


    // Unknown color names fall back to green.
    public final int getTagColorRes(int category) {
        // Maps the category's color name from the database to a color resource id. The switch
        // first branches on the name's hashCode and then confirms with equals, so a different name
        // sharing a hash still gets defaultColorRes. Names are matched case-sensitively, so "Red"
        // gets green.
        String colorName = this.dbManager.getCategoryColor(category);
        int defaultColorRes = R.color.PURE_GREEN_500;
        int colorRes;
        switch(colorName.hashCode()) {
            case -1184235822:
                if(colorName.equals("indigo")) {
                    colorRes = R.color.PURE_INDIGO_500;
                } else {
                    colorRes = defaultColorRes;
                }
                break;
            case -976943172:
                if(colorName.equals("purple")) {
                    colorRes = R.color.PURE_PURPLE_500;
                } else {
                    colorRes = defaultColorRes;
                }
                break;
            case -734239628:
                if(colorName.equals("yellow")) {
                    colorRes = R.color.PURE_YELLOW_500;
                } else {
                    colorRes = defaultColorRes;
                }
                break;
            case 112785:
                if(colorName.equals("red")) {
                    colorRes = R.color.PURE_RED_500;
                } else {
                    colorRes = defaultColorRes;
                }
                break;
            case 3027034:
                if(colorName.equals("blue")) {
                    colorRes = R.color.PURE_BLUE_500;
                } else {
                    colorRes = defaultColorRes;
                }
                break;
            case 3068707:
                if(colorName.equals("cyan")) {
                    colorRes = R.color.PURE_CYAN_500;
                } else {
                    colorRes = defaultColorRes;
                }
                break;
            case 3441014:
                if(colorName.equals("pink")) {
                    colorRes = R.color.PURE_PINK_500;
                } else {
                    colorRes = defaultColorRes;
                }
                break;
            case 3555932:
                if(colorName.equals("teal")) {
                    colorRes = R.color.PURE_TEAL_500;
                } else {
                    colorRes = defaultColorRes;
                }
                break;
            case 93818879:
                if(colorName.equals("black")) {
                    colorRes = R.color.PURE_BLACK_500;
                } else {
                    colorRes = defaultColorRes;
                }
                break;
            case 94011702:
                if(colorName.equals("brown")) {
                    colorRes = R.color.PURE_BROWN_500;
                } else {
                    colorRes = defaultColorRes;
                }
                break;
            case 98619139:
                if(colorName.equals("green")) {
                    colorRes = R.color.PURE_GREEN_500;
                } else {
                    colorRes = defaultColorRes;
                }
                break;
            case 1949252392:
                if(colorName.equals("blue_gray")) {
                    colorRes = R.color.PURE_BLUE_GRAY_500;
                } else {
                    colorRes = defaultColorRes;
                }
                break;
            default:
                colorRes = defaultColorRes;
        }

        return colorRes;
    }

    /**
     * Starts with no rows and an empty key. mContext is used later to resolve color resources in
     * onBindViewHolder.
     */
    public CardItemAdapter(Context mContext, DatabaseAccess mDBM, final Function1<? super Integer, Unit> mListenerIntent, final Function1<? super Integer, Unit> mListenerBtn, final Function1<? super Integer, Unit> mListenerLong) {
        super();
        this.context = mContext;
        this.dbManager = mDBM;
        this.onIntentClick = mListenerIntent;
        this.onButtonClick = mListenerBtn;
        this.onLongClick = mListenerLong;
        this.items = new ArrayList<>();
        this.encryptCode = "";
    }


    /**
     * Caches the card's views once per inflated layout and forwards clicks to the adapter's
     * callbacks.
     */
    private static final class CardViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout itemLayout;
        private final AppCompatImageButton moreButton;
        private final TextView colorBar;
        private final TextView keyNameView;
        private final Function1<? super Integer, Unit> clickListener;
        private final Function1<? super Integer, Unit> buttonListener;
        private final Function1<? super Integer, Unit> longClickListener;

        public final TextView getKeyNameView() {
            return this.keyNameView;
        }

        public final TextView getColorBar() {
            return this.colorBar;
        }

        public final Function1<? super Integer, Unit>  getClickListener() {
            return this.clickListener;
        }

        public final Function1<? super Integer, Unit> getButtonListener() {
            return this.buttonListener;
        }

        public final Function1<? super Integer, Unit>getLongClickListener() {
            return this.longClickListener;
        }

    public CardViewHolder(View v, final Function1<? super Integer, Unit> mListenerClick, final Function1<? super Integer, Unit> mListenerBtn, final Function1<? super Integer, Unit> mListenerLong) {
            super(v);
            this.clickListener = mListenerClick;
            this.buttonListener = mListenerBtn;
            this.longClickListener = mListenerLong;
            this.keyNameView = v.findViewById(R.id.tvKeyName);
            this.colorBar = v.findViewById(R.id.tvColorBar);
            this.moreButton = v.findViewById(R.id.btnMore);
            this.itemLayout = v.findViewById(R.id.itemLayout);
            // getAdapterPosition is read at click time rather than captured at bind, so the
            // position reported matches the card's current place in the list.
            this.itemLayout.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    getClickListener().invoke(getAdapterPosition());
                }
            });
            this.moreButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    getButtonListener().invoke(getAdapterPosition());
                }
            });
            this.itemLayout.setOnLongClickListener(new android.view.View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View it) {
                    getLongClickListener().invoke(getAdapterPosition());
                    // Returning true consumes the long press, so the ordinary click listener does
                    // not also fire.
                    return true;
                }
            });
        }
    }
}
