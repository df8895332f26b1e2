/*
 * Lists the decrypted fields of one stored key as label and value rows in a RecyclerView. loadKey
 * must run before the list is shown: it reads the key and its extra notes from the database,
 * decrypts each non-empty value with the master password into DetailItem rows, and rebinds. Row
 * taps, long presses and the per-row hide button report the row's adapter position to the three
 * constructor callbacks, and getItemValue, getAllText and removeItem work on the same in-memory
 * rows. The hide button stays visible only when a delete callback was supplied.
 */
package com.dradador.xykey.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import app.dao.DatabaseAccess;
import app.model.Account;
import app.model.Note;

import com.dradador.xykey.play.R;
import com.dradador.xykey.tool.CryptoUtil;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class KeyDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final DatabaseAccess dbManager;
    /**
     * Set only by loadKey, together with its extras.
     */
    private Account key;
    private final Function1<? super Integer, Unit> listenerIntent;
    private final Function1<? super Integer, Unit> listenerLong;
    private Function1<? super Integer, Unit> listenerDelete;
    private String master;
    /**
     * Created in loadKey and null until then, so getItemCount, onBindViewHolder and the getters
     * need loadKey to have run first.
     */
    private List<DetailItem> items;
    /**
     * Fixed at construction: true only when a non-null delete callback was given.
     */
    private boolean deleteEnabled;

    public KeyDetailAdapter(Context mContext, DatabaseAccess mDBM, Function1<? super Integer, Unit> listenerIntent, Function1<? super Integer, Unit> listenerLong, Function1<? super Integer, Unit> listenerDelete) {
        super();
        this.context = mContext;
        this.dbManager = mDBM;
        this.listenerIntent = listenerIntent;
        this.listenerLong = listenerLong;
        this.listenerDelete = listenerDelete;
        this.master = "";
        if (listenerDelete != null) {
            this.deleteEnabled = true;
        }
    }

    /**
     * Returns only the decrypted value, without its label, e.g. the password text for the password
     * row.
     */
    public final String getItemValue(int position) {
        return this.items.get(position).getContent();
    }

    // Loads the key and its extras, decrypting every non-empty field with the master password.
    public final void loadKey(int keyId, String master) {
        // The result is used without a null check, so keyId must name an existing key.
        this.key = this.dbManager.getKeyById(keyId);
        this.key.setExtras(this.dbManager.getExtrasByKeyId(keyId));
        this.master = master;
        // A fresh list on each call, so loading another key replaces every row rather than
        // appending.
        this.items = new ArrayList<DetailItem>();
        // The fixed fields are added in this order: name, login, password, confirm password, URL,
        // note, and empty ones are skipped. A field that fails to decrypt throws before add, so
        // its row is left out entirely.
        if (this.key.getName().length() > 0) {
            try {
                // Labels get ": " appended, so a label resource reading "Name" yields the row
                // title "Name: ".
                var label = this.context.getText(R.string.key_name).toString() + ": ";
                var value = CryptoUtil.decrypt(this.master,this.key.getName());
                this.items.add(new DetailItem(label, value));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (this.key.getLogin().length() > 0) {
            try {
                var label = this.context.getText(R.string.key_account).toString() + ": ";
                var value = CryptoUtil.decrypt(this.master,this.key.getLogin());
                this.items.add(new DetailItem(label, value));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (this.key.getPassword().length() > 0) {
            try {
                var label = this.context.getText(R.string.key_password).toString() + ": ";
                var value = CryptoUtil.decrypt(this.master,this.key.getPassword());
                this.items.add(new DetailItem(label, value));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (this.key.getConfirmPassword().length() > 0) {
            try {
                var label = this.context.getText(R.string.key_password2).toString() + ": ";
                var value = CryptoUtil.decrypt(this.master,this.key.getConfirmPassword());
                this.items.add(new DetailItem(label, value));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (this.key.getUrl().length() > 0) {
            try {
                var label = this.context.getText(R.string.key_url).toString() + ": ";
                var value = CryptoUtil.decrypt(this.master,this.key.getUrl());
                this.items.add(new DetailItem(label, value));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (this.key.getNote().length() > 0) {
            try {
                var label = this.context.getText(R.string.key_note).toString() + ": ";
                var value = CryptoUtil.decrypt(this.master,this.key.getNote());
                this.items.add(new DetailItem(label, value));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Extras differ from the fixed fields: each becomes a row even when its title and content
        // are both empty, and a value that fails to decrypt is shown as stored instead of being
        // dropped.
        for (Note extra : this.key.getExtras()) {
            var item = new DetailItem();
            if (extra.getTitle().length() > 0) {
                String title = extra.getTitle();
                try {
                    title = CryptoUtil.decrypt(this.master,title);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // The separator is added only for a non-empty title, so an untitled extra keeps an
                // empty title.
                item.setTitle(title + ": ");
            }
            if (extra.getContent().length() > 0) {
                String content = extra.getContent();
                try {
                    content = CryptoUtil.decrypt(this.master,content);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                item.setContent(content);
            }
            this.items.add(item);
        }
        // The whole list was replaced, so every row is rebound.
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView never reuses one row's holder at
        // another position.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        var viewHolder = (KeyItemViewHolder)holder;
        var item = this.items.get(position);
        viewHolder.getNameView().setText(item.getTitle());
        viewHolder.getContentView().setText(item.getContent());
        // deleteEnabled cannot change after construction, so there is no branch that makes the
        // button visible again.
        if (!this.deleteEnabled) {
            // Gone, so the button takes no space in the row.
            viewHolder.getHideButton().setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_key, parent, false);
        return new KeyItemViewHolder(view, this.listenerIntent, this.listenerLong, this.listenerDelete);
    }

    /**
     * Joins every row as title, value and newline; two rows give "T1: v1\nT2: v2\n", and no rows
     * give an empty string.
     */
    public final String getAllText() {
        String temp = "";
        for (var item : items) {
            temp += item.getTitle() + item.getContent() + "\n";
        }
        return temp;
    }

    /**
     * Removes the row from the in-memory list only; the database is not touched here. Later rows
     * move down one position, and the full notifyDataSetChanged rebinds them.
     */
    public final void removeItem(int position) {
        this.items.remove(position);
        this.notifyDataSetChanged();
    }

    private static final class KeyItemViewHolder extends RecyclerView.ViewHolder {

        private final Function1<? super Integer, Unit> contentListener;
        private final Function1<? super Integer, Unit> deleteListener;
        private final Function1<? super Integer, Unit> longListener;
        private final AppCompatButton hideButton;
        private final TextView nameView;
        private final TextView contentView;
        private final RelativeLayout rippleLayout;

        public KeyItemViewHolder(View itemView, Function1<? super Integer, Unit> mListenerContent, Function1<? super Integer, Unit> mListenerLong, Function1<? super Integer, Unit> mListenerDelete) {
            super(itemView);
            this.contentListener = mListenerContent;
            this.longListener = mListenerLong;
            this.deleteListener = mListenerDelete;
            this.nameView = itemView.findViewById(R.id.tv_keyName);
            this.contentView = itemView.findViewById(R.id.tv_keyContent);
            this.hideButton = itemView.findViewById(R.id.btn_keyHide);
            this.rippleLayout = itemView.findViewById(R.id.item_rippleContent);
            // Returning true consumes the long press, so the plain click listener does not also
            // fire after it.
            this.rippleLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View v) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while an update is
                    // pending, so each callback must check the position before indexing.
                    longListener.invoke(KeyItemViewHolder.this.getAdapterPosition());
                    return true;
                }
            });
            this.rippleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    contentListener.invoke(KeyItemViewHolder.this.getAdapterPosition());
                }
            });
            this.hideButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // The delete callback is null when none was given; onBindViewHolder also hides
                    // the button in that case.
                    Function1<? super Integer, Unit> listener = KeyItemViewHolder.this.getDeleteListener();
                    if (listener != null) {
                        listener.invoke(KeyItemViewHolder.this.getAdapterPosition());
                    }
                }
            });
        }

        public final AppCompatButton getHideButton() {
            return this.hideButton;
        }

        public final Function1<? super Integer, Unit> getContentListener() {
            return this.contentListener;
        }

        public final Function1<? super Integer, Unit> getDeleteListener() {
            return this.deleteListener;
        }

        public final Function1<? super Integer, Unit> getLongListener() {
            return this.longListener;
        }

        public final TextView getContentView() {
            return this.contentView;
        }

        public final TextView getNameView() {
            return this.nameView;
        }
    }


    /**
     * One row: title carries the ": " separator added by loadKey, and content holds the decrypted
     * value. The no-argument form starts both empty so an extra can be filled one field at a time.
     */
    private static final class DetailItem {

        private String title;
        private String content;

        public DetailItem() {
            this("","");
        }

        public DetailItem(String title, String content) {
            this.title = title;
            this.content = content;
        }

        public final String getContent() {
            return this.content;
        }

        public final String getTitle() {
            return this.title;
        }

        public final void setContent(String string) {
            this.content = string;
        }

        public final void setTitle(String string) {
            this.title = string;
        }
    }


}
