package app.decor.orientation;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Orientation of a list laid out by a LinearLayoutManager.
 */
public class LinearOrientationHelper implements OrientationHelper {

    @Override
    public int getOrientation(RecyclerView parent) {
        return ((LinearLayoutManager) parent.getLayoutManager()).getOrientation();
    }

    @Override
    public boolean isReverseLayout(RecyclerView parent) {
        return ((LinearLayoutManager) parent.getLayoutManager()).getReverseLayout();
    }
}
