/*
 * Shows categories (Hero records) as RecyclerView rows, each with an id badge colored by the
 * record's color tag and a name decrypted with the master code. The list starts empty and is
 * filled from the database only when setMasterCode runs, which also rebinds every row. Taps on a
 * row and on its color button reach the two constructor callbacks as the row's adapter position,
 * which getItem turns back into a Hero.
 */
package com.dradador.xykey.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.dao.DatabaseAccess;
import app.model.Hero;

import com.dradador.xykey.play.R;
import com.dradador.xykey.tool.CryptoUtil;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    /**
     * Replaced as a whole by setMasterCode, never edited here; empty until then, so getItemCount
     * is 0.
     */
    private List<Hero> categories;
    private final DatabaseAccess dbManager;
    private final Function1<? super Integer, Unit> listenerIntent;
    private final Function1<? super Integer, Unit> listenerBtn;
    /**
     * Empty means no key has been set, and onBindViewHolder then shows stored names as they are.
     */
    private String master;

    public CategoryAdapter(Context mContext, DatabaseAccess mDBM, Function1<? super Integer, Unit> mListenerIntent, Function1<? super Integer, Unit> mListenerBtn) {
        super();
        this.context = mContext;
        this.dbManager = mDBM;
        this.listenerIntent = mListenerIntent;
        this.listenerBtn = mListenerBtn;
        this.categories = new ArrayList<Hero>();
        this.master = "";
    }

    /**
     * Reloads the categories from the database on every call as well as storing the code, so
     * calling it again picks up database changes; notifyDataSetChanged rebinds all rows with the
     * new key.
     */
    public final void setMasterCode(String code) {
        this.categories = this.dbManager.getCategories();
        this.master = code;
        notifyDataSetChanged();
    }

    // Maps a color tag to its color resource; unknown tags fall back to green.
    public final int getColorForTag(String tag) {
        // Default result, kept by every tag that matches no case and by green itself.
        var colorRes = R.color.PURE_GREEN_300;
        // Each case compares tag.hashCode() and then confirms with equals, so a different tag with
        // the same hash keeps the green default; a null tag throws NullPointerException here.
        switch (tag.hashCode()) {
            case -1184235822:
                if (tag.equals("indigo")) {
                    colorRes = R.color.PURE_INDIGO_300;
                    break;
                }
                break;
            case -976943172:
                if (tag.equals("purple")) {
                    colorRes = R.color.PURE_PURPLE_300;
                    break;
                }
                break;
            case -734239628:
                if (tag.equals("yellow")) {
                    colorRes = R.color.PURE_YELLOW_300;
                    break;
                }
                break;
            case 112785:
                if (tag.equals("red")) {
                    colorRes = R.color.PURE_RED_300;
                    break;
                }
                break;
            case 3027034:
                if (tag.equals("blue")) {
                    colorRes = R.color.PURE_BLUE_300;
                    break;
                }
                break;
            case 3068707:
                if (tag.equals("cyan")) {
                    colorRes = R.color.PURE_CYAN_300;
                    break;
                }
                break;
            case 3441014:
                if (tag.equals("pink")) {
                    colorRes = R.color.PURE_PINK_300;
                    break;
                }
                break;
            case 3555932:
                if (tag.equals("teal")) {
                    colorRes = R.color.PURE_TEAL_300;
                    break;
                }
                break;
            case 93818879:
                if (tag.equals("black")) {
                    colorRes = R.color.PURE_BLACK_300;
                    break;
                }
                break;
            case 94011702:
                if (tag.equals("brown")) {
                    colorRes = R.color.PURE_BROWN_300;
                    break;
                }
                break;
            case 98619139:
                // Green needs no assignment because colorRes already holds the green resource;
                // this equals call changes nothing.
                tag.equals("green");
                break;
            case 1949252392:
                if (tag.equals("blue_gray")) {
                    colorRes = R.color.PURE_BLUE_GRAY_300;
                    break;
                }
                break;
            default:
                break;
        }
        return colorRes;
    }

    @Override
    public int getItemCount() {
        return this.categories.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns CategoryViewHolder.
        var viewHolder = (CategoryViewHolder)holder;
        var hero = this.categories.get(position);
        var name = hero.getName();
        // An empty name is never decrypted; the row shows a hint string instead.
        if (name.length() == 0) {
            name = this.context.getString(R.string.tips_click_category);
        }
        else if (this.master.length() > 0) {
            // Category names are stored encrypted with the master password
            try {
                name = CryptoUtil.decrypt(this.master,name);
            }
            catch (Exception e) {
                // On failure name keeps the stored encrypted text, so a wrong master code shows
                // unreadable text rather than dropping the row.
                e.printStackTrace();
            }
        }
        // The badge shows the numeric id, and its background comes from the color tag through
        // getColorForTag, e.g. tag "red" gives PURE_RED_300.
        viewHolder.getNumView().setText(String.valueOf(hero.getId()));
        viewHolder.getNumView().setBackgroundColor(ContextCompat.getColor(this.context,this.getColorForTag(hero.getColor())));
        viewHolder.getNameView().setText(name);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_category, parent, false);
        // Every holder gets both callbacks so row taps and button taps reach the adapter's owner.
        return new CategoryViewHolder(view, this.listenerIntent, this.listenerBtn);
    }

    /**
     * Indexes the same list getItemCount reports, so a position from a click callback maps to its
     * Hero here.
     */
    public final Hero getItem(int position) {
        return this.categories.get(position);
    }

    /**
     * Returns the adapter's own list, not a copy; changing it alters the rows without notifying
     * the RecyclerView.
     */
    public final List<Hero> getItems() {
        return this.categories;
    }

    private static final class CategoryViewHolder extends RecyclerView.ViewHolder {

        private final Function1<? super Integer, Unit> btnListener;
        private final Function1<? super Integer, Unit> clickListener;
        private final AppCompatButton colorButton;
        private final TextView nameView;
        private final TextView numView;
        private final RelativeLayout rippleLayout;

        public CategoryViewHolder(View itemView, Function1<? super Integer, Unit> mListenerClick, Function1<? super Integer, Unit> mListenerBtn) {
            super(itemView);
            this.clickListener = mListenerClick;
            this.btnListener = mListenerBtn;
            this.nameView = itemView.findViewById(R.id.tv_categoryName);
            this.numView = itemView.findViewById(R.id.tv_categoryNum);
            this.rippleLayout = itemView.findViewById(R.id.item_rippleContent);
            this.colorButton = itemView.findViewById(R.id.btn_categoryColor);
            // Reports getAdapterPosition, which is RecyclerView.NO_POSITION (-1) while the row is
            // unbound or an update is pending, so callers should check it before calling getItem.
            this.colorButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    btnListener.invoke(CategoryViewHolder.this.getAdapterPosition());
                }
            });
            // A tap anywhere on the row content goes to the other callback, separate from the
            // color button.
            this.rippleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    clickListener.invoke(CategoryViewHolder.this.getAdapterPosition());
                }
            });
        }

        public final Function1<? super Integer, Unit> getBtnListener() {
            return this.btnListener;
        }

        public final Function1<? super Integer, Unit> getClickListener() {
            return this.clickListener;
        }

        public final TextView getNameView() {
            return this.nameView;
        }

        public final TextView getNumView() {
            return this.numView;
        }
    }


}
