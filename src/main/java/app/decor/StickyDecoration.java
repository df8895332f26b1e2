/*
 * Reserves space for sticky headers on a RecyclerView and draws them. The public constructor
 * builds a linear orientation helper and a span lookup, then goes through private constructors
 * that create the drawer, the default header store and a StickyHelper, all sharing those same
 * objects. getItemOffsets asks the helper whether a position starts a new header and, if it does,
 * sizes the gap from the header view taken from the store. onDrawOver walks the visible children,
 * gets each needed header from the store, has the helper fill a cached bounds Rect, and passes
 * that Rect to the drawer.
 */
package app.decor;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.decor.drawing.HeaderDrawer;
import app.decor.lookup.SpanLookup;
import app.decor.orientation.LinearOrientationHelper;
import app.decor.orientation.OrientationHelper;
import app.decor.store.DefaultHeaderStore;
import app.decor.store.HeaderStore;

public final class StickyDecoration<VH extends RecyclerView.ViewHolder> extends RecyclerView.ItemDecoration {

    private final DecorAdapter<VH> adapter;
    private final OrientationHelper orientation;
    private final HeaderDrawer drawer;
    private final SpanLookup spanLookup;
    private final HeaderStore headerStore;
    private final StickyHelper<VH> helper;
    /**
     * Bounds cache keyed by adapter position; each entry is created on its first draw and reused
     * on every later frame.
     */
    private final SparseArray<Rect> rects;
    /**
     * Scratch rect that initMargins overwrites on every applyOffset call, so it holds only the
     * margins of the header being measured.
     */
    private final Rect tmpRect;

    /**
     * The only public entry point; the orientation helper and span lookup created here are shared
     * by the store, drawer and helper.
     */
    public StickyDecoration(final DecorAdapter<VH> adapter) {
        this(adapter, new LinearOrientationHelper(), new SpanLookup());
    }

    /**
     * The StickyHelper is built from the same adapter, store, orientation and span lookup, so the
     * helper and the decoration read one header store.
     */
    private StickyDecoration(DecorAdapter<VH> adapter, OrientationHelper orientation, SpanLookup spanLookup, HeaderDrawer drawer, HeaderStore headerStore) {
        this(adapter, drawer, orientation, spanLookup, headerStore, new StickyHelper<VH>(adapter, headerStore, orientation, spanLookup));
    }

    // The default drawer and header store, built on the same orientation helper.
    private StickyDecoration(DecorAdapter<VH> adapter, OrientationHelper orientation, SpanLookup spanLookup) {
        this(adapter, orientation, spanLookup, new HeaderDrawer(orientation), new DefaultHeaderStore(adapter, orientation));
    }

    /**
     * The final constructor in the chain: it stores the references and allocates the bounds cache
     * and the scratch rect.
     */
    private StickyDecoration(DecorAdapter<VH> adapter, HeaderDrawer drawer, OrientationHelper orientation, SpanLookup spanLookup, HeaderStore headerStore, StickyHelper<VH> helper) {
        this.adapter = adapter;
        this.drawer = drawer;
        this.orientation = orientation;
        this.spanLookup = spanLookup;
        this.headerStore = headerStore;
        this.helper = helper;
        this.rects = new SparseArray<>();
        this.tmpRect = new Rect();
    }

    /**
     * Only one side of outRect is set; the other offsets keep the values super assigned.
     */
    private final void applyOffset(final Rect outRect, final View headerItemView, final int orientation) {
        this.spanLookup.initMargins(this.tmpRect, headerItemView);
        // A vertical list reserves the header's height plus its top and bottom margins above the
        // item. For example, a 48px header with 4px margins gives top = 56. A horizontal one
        // reserves the width plus the side margins on the left.
        if (orientation == RecyclerView.VERTICAL) {
            outRect.top = headerItemView.getHeight() + tmpRect.top + tmpRect.bottom;
        } else {
            outRect.left = headerItemView.getWidth() + tmpRect.left + tmpRect.right;
        }
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        final int position = parent.getChildAdapterPosition(view);
        // NO_POSITION leaves the offsets from super unchanged.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        // The header view is fetched and measured only when the helper reports a new header at
        // this position, with the reverse-layout flag passed along.
        if (this.helper.hasNewHeader(position, this.orientation.isReverseLayout(parent))) {
            applyOffset(outRect, getHeaderView(parent, position), this.orientation.getOrientation(parent));
        }

    }

    // Draws the sticky headers over the visible items.
    @Override
    public void onDrawOver(final Canvas canvas, final RecyclerView parent, final RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);
        final int childCount = parent.getChildCount();

        // Nothing is drawn when there are no children or the adapter reports zero items.
        if (childCount > 0 && this.adapter.getItemCount() > 0) {
            for (int i = 0; i < childCount; ++i) {
                final View itemView = parent.getChildAt(i);
                final int position = parent.getChildAdapterPosition(itemView);

                if (position != RecyclerView.NO_POSITION) {
                    // A child is skipped only when it is neither the sticky header nor the start
                    // of a new header.
                    final boolean isHeader = this.helper.isStickyHeader(itemView, this.orientation.getOrientation(parent), position);

                    if (!isHeader && !this.helper.hasNewHeader(position, this.orientation.isReverseLayout(parent))) {
                        continue;
                    }
                    final View headerView = this.headerStore.getHeader(parent, position);
                    // The position's Rect is created once and then reused, so scrolling back over
                    // a position allocates nothing.
                    Rect bounds = this.rects.get(position);

                    if (bounds == null) {
                        bounds = new Rect();
                        this.rects.put(position, bounds);
                    }

                    // The helper fills bounds from the header view, the item view and the isHeader
                    // flag before the drawer paints the header inside them.
                    this.helper.initHeaderBounds(bounds, parent, headerView, itemView, isHeader);
                    this.drawer.drawHeader(parent, canvas, headerView, bounds);
                }
            }
        }

    }

    /**
     * Reads from the same store that onDrawOver uses, so the gap is sized from the view that will
     * be drawn.
     */
    public final View getHeaderView(final RecyclerView parent, final int position) {
        return this.headerStore.getHeader(parent, position);
    }

}
