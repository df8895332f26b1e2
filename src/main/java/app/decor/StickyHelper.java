package app.decor;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.decor.lookup.SpanLookup;
import app.decor.orientation.OrientationHelper;
import app.decor.store.HeaderStore;

/**
 * Decides which items get a header and where each header goes.
 */
public class StickyHelper<VH extends RecyclerView.ViewHolder> {

    private final DecorAdapter<VH> adapter;
    private final HeaderStore headerStore;
    private final OrientationHelper orientation;
    private final SpanLookup spanLookup;
    private final Rect margins = new Rect();

    public StickyHelper(DecorAdapter<VH> adapter, HeaderStore headerStore, OrientationHelper orientation, SpanLookup spanLookup) {
        this.adapter = adapter;
        this.headerStore = headerStore;
        this.orientation = orientation;
        this.spanLookup = spanLookup;
    }

    /**
     * True when the item comes first in its header group: the item before it on screen (the next
     * position in a reversed layout) has another header id, or there is none.
     */
    public boolean hasNewHeader(int position, boolean isReverseLayout) {
        if (position < 0 || position >= adapter.getItemCount()) {
            return false;
        }
        int previous = isReverseLayout ? position + 1 : position - 1;
        if (previous < 0 || previous >= adapter.getItemCount()) {
            return true;
        }
        return adapter.getHeaderId(position) != adapter.getHeaderId(previous);
    }

    /**
     * True for the item that, with its header gap, crosses the list's leading edge: its header is
     * the one stuck there.
     */
    public boolean isStickyHeader(View itemView, int orientation, int position) {
        RecyclerView parent = (RecyclerView) itemView.getParent();
        RecyclerView.LayoutManager layout = parent.getLayoutManager();
        if (orientation == LinearLayoutManager.VERTICAL) {
            int edge = parent.getClipToPadding() ? parent.getPaddingTop() : 0;
            return layout.getDecoratedTop(itemView) <= edge && layout.getDecoratedBottom(itemView) > edge;
        }
        int edge = parent.getClipToPadding() ? parent.getPaddingLeft() : 0;
        return layout.getDecoratedLeft(itemView) <= edge && layout.getDecoratedRight(itemView) > edge;
    }

    /**
     * Places the header in the gap before its item, or, when sticky, at the leading edge, pushed
     * back by the next group's header as that one comes up.
     */
    public void initHeaderBounds(Rect bounds, RecyclerView parent, View header, View itemView, boolean isSticky) {
        boolean vertical = orientation.getOrientation(parent) == LinearLayoutManager.VERTICAL;
        // Along the list: the header ends where its item's gap ends.
        int start = headerStart(vertical, header, itemView);
        if (isSticky) {
            int edge = parent.getClipToPadding() ? (vertical ? parent.getPaddingTop() : parent.getPaddingLeft()) : 0;
            start = Math.max(edge + (vertical ? margins.top : margins.left), start);
            View next = nextGroupItem(parent, itemView, vertical);
            if (next != null) {
                View nextHeader = headerStore.getHeader(parent, parent.getChildAdapterPosition(next));
                int nextGap = headerStart(vertical, nextHeader, next) - (vertical ? margins.top : margins.left);
                spanLookup.initMargins(margins, header);
                start = Math.min(start, nextGap - (vertical ? margins.bottom + header.getHeight() : margins.right + header.getWidth()));
            }
        }
        if (vertical) {
            int left = parent.getPaddingLeft() + margins.left;
            bounds.set(left, start, left + header.getWidth(), start + header.getHeight());
        } else {
            int top = parent.getPaddingTop() + margins.top;
            bounds.set(start, top, start + header.getWidth(), top + header.getHeight());
        }
    }

    /**
     * Where the header begins in its item's gap; leaves the header's margins in margins.
     */
    private int headerStart(boolean vertical, View header, View itemView) {
        spanLookup.initMargins(margins, header);
        return vertical ? itemView.getTop() - margins.bottom - header.getHeight()
                : itemView.getLeft() - margins.right - header.getWidth();
    }

    /**
     * The nearest item after itemView on screen that starts another header group, or null.
     */
    private View nextGroupItem(RecyclerView parent, View itemView, boolean vertical) {
        boolean reverse = orientation.isReverseLayout(parent);
        View found = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            int start = vertical ? child.getTop() : child.getLeft();
            if (position == RecyclerView.NO_POSITION || start <= (vertical ? itemView.getTop() : itemView.getLeft())
                    || !hasNewHeader(position, reverse)) {
                continue;
            }
            if (found == null || start < (vertical ? found.getTop() : found.getLeft())) {
                found = child;
            }
        }
        return found;
    }
}
