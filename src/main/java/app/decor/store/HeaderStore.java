package app.decor.store;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Gives the measured header view of an adapter position.
 */
public interface HeaderStore {

    View getHeader(RecyclerView parent, int position);
}
