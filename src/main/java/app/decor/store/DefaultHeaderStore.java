package app.decor.store;

import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.decor.DecorAdapter;
import app.decor.orientation.OrientationHelper;

/**
 * Creates, binds, measures and lays out one header view per header id and keeps it.
 */
public class DefaultHeaderStore<VH extends RecyclerView.ViewHolder> implements HeaderStore {

    private final DecorAdapter<VH> adapter;
    private final OrientationHelper orientation;
    private final LongSparseArray<View> headers = new LongSparseArray<>();

    public DefaultHeaderStore(DecorAdapter<VH> adapter, OrientationHelper orientation) {
        this.adapter = adapter;
        this.orientation = orientation;
    }

    @Override
    public View getHeader(RecyclerView parent, int position) {
        final long headerId = adapter.getHeaderId(position);
        View header = headers.get(headerId);
        if (header == null) {
            VH holder = adapter.onCreateHeaderViewHolder(parent);
            adapter.onBindHeaderViewHolder(holder, position);
            header = holder.itemView;
            if (header.getLayoutParams() == null) {
                header.setLayoutParams(new ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // A vertical list gives the header its width and lets it take the height it needs;
            // a horizontal list the other way round. The layout manager's size is already set
            // while the list is still being measured, the list's own is not.
            RecyclerView.LayoutManager manager = parent.getLayoutManager();
            int widthSpec;
            int heightSpec;
            if (orientation.getOrientation(parent) == LinearLayoutManager.VERTICAL) {
                widthSpec = View.MeasureSpec.makeMeasureSpec(manager.getWidth(), View.MeasureSpec.EXACTLY);
                heightSpec = View.MeasureSpec.makeMeasureSpec(manager.getHeight(), View.MeasureSpec.UNSPECIFIED);
            } else {
                widthSpec = View.MeasureSpec.makeMeasureSpec(manager.getWidth(), View.MeasureSpec.UNSPECIFIED);
                heightSpec = View.MeasureSpec.makeMeasureSpec(manager.getHeight(), View.MeasureSpec.EXACTLY);
            }
            ViewGroup.LayoutParams lp = header.getLayoutParams();
            int marginsX = 0;
            int marginsY = 0;
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                marginsX = mlp.leftMargin + mlp.rightMargin;
                marginsY = mlp.topMargin + mlp.bottomMargin;
            }
            header.measure(
                    ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight() + marginsX, lp.width),
                    ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom() + marginsY, lp.height));
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
            headers.put(headerId, header);
        }
        return header;
    }
}
