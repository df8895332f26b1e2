/*
 * Defines what an adapter supplies for sticky headers: creating and binding header view holders,
 * the item count, and a header id for each position.
 */
package app.decor;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public interface DecorAdapter<VH extends RecyclerView.ViewHolder> {

    VH onCreateHeaderViewHolder(ViewGroup parent);

    void onBindHeaderViewHolder(VH holder, int position);

    int getItemCount();

    long getHeaderId(int position);
}
