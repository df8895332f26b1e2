package app.decor.lookup;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * Reads a header view's margins.
 */
public class SpanLookup {

    /**
     * Sets all four sides of margins to the view's layout margins, or to 0 when it has none.
     */
    public void initMargins(Rect margins, View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) params;
            margins.set(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin);
        } else {
            margins.set(0, 0, 0, 0);
        }
    }
}
