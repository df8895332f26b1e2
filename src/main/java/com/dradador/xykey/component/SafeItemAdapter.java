/*
 * Lists Quest records in a RecyclerView, with each card showing its question text. The list starts
 * empty and is replaced only by reloadItems, which fetches the records from the database and
 * refreshes every row. getItem and the click callbacks share the same positions, so a position
 * from a tap indexes the list last loaded.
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
import app.model.Quest;
import com.dradador.xykey.play.R;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Safe items adapter
 */

public final class SafeItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final DatabaseAccess dbManager;
    /**
     * Each callback receives the adapter position: onButtonClick for the action button,
     * onIntentClick for a tap on the card body.
     */
    private final Function1<? super Integer, Unit> onButtonClick;
    private final Function1<? super Integer, Unit> onIntentClick;
    /**
     * Holds the list returned by getSafes and is replaced on each reload; positions index it.
     */
    private List<Quest> items;

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates SafeViewHolder.
        SafeItemAdapter.SafeViewHolder safeHolder = (SafeItemAdapter.SafeViewHolder) holder;
        Quest quest = this.items.get(position);
        TextView tvQuestion = safeHolder.getQuestionView();
        tvQuestion.setText(quest.getQuestion());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int i) {
        View v =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_safe, parent,
                        false);
        return
                new SafeItemAdapter.SafeViewHolder(v, this.onIntentClick,
                        this.onButtonClick);
    }

    public final Quest getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Takes the list from getSafes as returned and triggers a full rebind. Call it after a
     * database change so the cards reflect that change.
     */
    public final void reloadItems() {
        this.items =
                this.dbManager.getSafes();
        this.notifyDataSetChanged();
    }

    /**
     * There are no rows until reloadItems is first called.
     */
    public SafeItemAdapter(Context mContext, DatabaseAccess mDBM, final Function1<? super Integer, Unit> mListenerIntent
    ,   final Function1<? super Integer, Unit> mListenerBtn) {
        super();
        this.dbManager = mDBM;
        this.onIntentClick = mListenerIntent;
        this.onButtonClick = mListenerBtn;
        this.items = new ArrayList<>();
    }

    /**
     * Looks up the question view, card body and action button once per inflated layout and routes
     * their clicks to the callbacks.
     */
    private static final class SafeViewHolder extends RecyclerView.ViewHolder {

        final public Function1<? super Integer, Unit> getButtonListener() {
            return this.buttonListener;
        }
        final public Function1<? super Integer, Unit> getClickListener() {
            return this.clickListener;
        }
        final public TextView getQuestionView() {
            return this.questionView;
        }

        public SafeViewHolder(View v, final Function1<? super Integer, Unit> mListenerClick,
                              final Function1<? super Integer, Unit> mListenerBtn) {
            super(v);
            this.clickListener = mListenerClick;
            this.buttonListener = mListenerBtn;
            this.questionView = v.findViewById(R.id.tvQuestion);
            this.itemLayout = v.findViewById(R.id.itemLayout);
            this.actionButton = v.findViewById(R.id.btnAction);
            this.actionButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    // The position is read at click time, so it reflects where the card sits after
                    // any reload.
                    getButtonListener().invoke(getAdapterPosition());
                }
            });
            this.itemLayout.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    getClickListener().invoke(getAdapterPosition());
                }
            });
        }

        private final RelativeLayout itemLayout;
        private final AppCompatButton actionButton;
        private final Function1<? super Integer, Unit> clickListener;
        private final Function1<? super Integer, Unit> buttonListener;
        private final TextView questionView;
    }
}
