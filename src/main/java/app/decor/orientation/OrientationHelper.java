package app.decor.orientation;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reads the list direction from the RecyclerView's layout manager.
 */
public interface OrientationHelper {

    /** LinearLayoutManager.VERTICAL (1) or HORIZONTAL (0). */
    int getOrientation(RecyclerView parent);

    boolean isReverseLayout(RecyclerView parent);
}
