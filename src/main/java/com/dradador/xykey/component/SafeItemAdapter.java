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
    /**
     * Rows come only from dbManager.getSafes(). The list stays empty, with a count of zero, until
     * reloadItems is called.
     */
    private final DatabaseAccess dbManager;
    private final Function1<Integer, Unit> onButtonClick;
    private final Function1<Integer, Unit> onIntentClick;
    private List<Quest> items;

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from onCreateViewHolder, so this cast holds. Only the question text
        // is bound here, because the click listeners are attached once, when the holder is
        // created.
        SafeItemAdapter.SafeViewHolder safeHolder = (SafeItemAdapter.SafeViewHolder) holder;
        Quest quest = this.items.get(position);
        TextView tvQuestion = safeHolder.getQuestionView();
        tvQuestion.setText(quest.getQuestion());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int i) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is passed
        // only so the layout params resolve.
        View v =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_safe, parent,
                        false);
        Function1<Integer, Unit> onIntent = this.onIntentClick;
        Function1<Integer, Unit> onButton = this.onButtonClick;
        // Argument order matters: the intent listener goes to the row click and the button
        // listener to the action button.
        return
                new SafeItemAdapter.SafeViewHolder(v, onIntent,
                        onButton);
    }

    public final Quest getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Replaces the whole list and requests a full rebind. Since it notifies the RecyclerView, call
     * it on the main thread.
     */
    public final void reloadItems() {
        this.items =
                this.dbManager.getSafes();
        this.notifyDataSetChanged();
    }

    public SafeItemAdapter(Context mContext, DatabaseAccess mDBM, final Function1<? super Integer, Unit> mListenerIntent
    ,   final Function1<? super Integer, Unit> mListenerBtn) {
        super();
        this.dbManager = mDBM;
        // Narrowing the wildcard is sound, because a function that accepts any supertype of
        // Integer accepts Integer.
        this.onIntentClick = (Function1<Integer, Unit>) mListenerIntent;
        this.onButtonClick = (Function1<Integer, Unit>) mListenerBtn;
        this.items = new ArrayList<>();
    }

    private static final class SafeViewHolder extends RecyclerView.ViewHolder {

        final public Function1<Integer, Unit> getButtonListener() {
            return this.buttonListener;
        }
        final public Function1<Integer, Unit> getContactListener() {
            return this.contactListener;
        }
        final public TextView getQuestionView() {
            return this.questionView;
        }

        public SafeViewHolder(View v, final Function1<? super Integer, Unit> mListenerContact,
                              final Function1<? super Integer, Unit> mListenerBtn) {
            super(v);
            this.contactListener = (Function1<Integer, Unit>) mListenerContact;
            this.buttonListener = (Function1<Integer, Unit>) mListenerBtn;
            this.questionView = (TextView) v.findViewById(R.id.tvQuestion);
            this.itemLayout = (RelativeLayout) v.findViewById(R.id.itemLayout);
            this.actionButton = (AppCompatButton) v.findViewById(R.id.btnAction);
            // The position is read at click time, not at bind time, because the holder is reused
            // for other rows. It can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed or laid out.
            this.actionButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    SafeItemAdapter.SafeViewHolder.this.getButtonListener().invoke(SafeItemAdapter.SafeViewHolder.this.getAdapterPosition());
                }
            });
            this.itemLayout.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    SafeItemAdapter.SafeViewHolder.this.getContactListener().invoke(SafeItemAdapter.SafeViewHolder.this.getAdapterPosition());
                }
            });
        }

        private final RelativeLayout itemLayout;
        private final AppCompatButton actionButton;
        private final Function1<Integer, Unit> contactListener;
        private final Function1<Integer, Unit> buttonListener;
        private final TextView questionView;
    }
}
