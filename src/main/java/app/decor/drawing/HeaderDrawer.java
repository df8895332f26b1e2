package app.decor.drawing;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.decor.orientation.OrientationHelper;

/**
 * Draws a measured header view at its bounds over the list.
 */
public class HeaderDrawer {

    /**
     * Drawing is the same in both orientations: the bounds already carry the header's place.
     */
    public HeaderDrawer(OrientationHelper orientation) {
    }

    public void drawHeader(RecyclerView parent, Canvas canvas, View header, Rect bounds) {
        canvas.save();
        if (parent.getClipToPadding()) {
            // Headers do not cover the list's padding, like its items.
            canvas.clipRect(parent.getPaddingLeft(), parent.getPaddingTop(),
                    parent.getWidth() - parent.getPaddingRight(), parent.getHeight() - parent.getPaddingBottom());
        }
        canvas.translate(bounds.left, bounds.top);
        header.draw(canvas);
        canvas.restore();
    }
}
