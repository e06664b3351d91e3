// Stand-in for android.support.v7.widget.RecyclerView (Android support library, not served by any registry
// here), with only the members the app calls. It is a vertical ScrollView holding a LinearLayout with one row
// view per adapter item: setAdapter, swapAdapter and the adapter's notifyDataSetChanged rebuild the rows
// through Adapter.onCreateViewHolder/onBindViewHolder (bound holders are reused and rebound).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {

    public static final int NO_POSITION = -1;

    private final LinearLayout rows;
    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;
    private LayoutManager layoutManager;
    private int pendingScrollPosition = NO_POSITION;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** A size hint only: the rows are rebuilt in full on every change anyway. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null) {
            layoutManager.recyclerView = null;
        }
        layoutManager = layout;
        if (layout != null) {
            layout.recyclerView = this;
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        swapAdapter(adapter, true);
    }

    /**
     * Replaces the adapter; with removeAndRecycleExistingViews false the current row holders are kept and
     * rebound by the new adapter (which must then use the same kind of holder).
     */
    @SuppressWarnings("unchecked")
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        if (this.adapter != null) {
            this.adapter.observers.remove(this);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.observers.add(this);
        }
        if (removeAndRecycleExistingViews || adapter == null) {
            for (ViewHolder holder : holders) {
                holder.position = NO_POSITION;
            }
            holders.clear();
            rows.removeAllViews();
        }
        rebuildRows();
    }

    public void scrollToPosition(int position) {
        if (layoutManager != null) {
            layoutManager.scrollToPosition(position);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @SuppressWarnings("unchecked")
    void rebuildRows() {
        int count = adapter == null ? 0 : adapter.getItemCount();
        while (holders.size() > count) {
            ViewHolder holder = holders.remove(holders.size() - 1);
            holder.position = NO_POSITION;
            rows.removeView(holder.itemView);
        }
        for (int i = 0; i < count; i++) {
            ViewHolder holder;
            if (i < holders.size()) {
                holder = holders.get(i);
            } else {
                // viewType is always 0 here and every item gets a row at once. The real
                // RecyclerView passes getItemViewType(position) and creates rows only for the
                // visible area.
                holder = adapter.onCreateViewHolder(rows, 0);
                holders.add(holder);
                rows.addView(holder.itemView);
            }
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
        }
    }

    void scrollToRow(int position) {
        pendingScrollPosition = position;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingScrollPosition != NO_POSITION) {
            if (pendingScrollPosition < rows.getChildCount()) {
                scrollTo(0, rows.getTop() + rows.getChildAt(pendingScrollPosition).getTop());
            }
            pendingScrollPosition = NO_POSITION;
        }
    }

    /** Position of the first row lying wholly inside the visible area, or NO_POSITION. */
    int firstCompletelyVisibleRow() {
        if (!isLaidOut()) {
            return NO_POSITION;
        }
        int visibleTop = getScrollY() + getPaddingTop();
        int visibleBottom = getScrollY() + getHeight() - getPaddingBottom();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            int top = rows.getTop() + row.getTop();
            int bottom = rows.getTop() + row.getBottom();
            if (top >= visibleTop && bottom <= visibleBottom) {
                return i;
            }
        }
        return NO_POSITION;
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        final List<RecyclerView> observers = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /** Rebuilds the rows of every RecyclerView showing this adapter. */
        public final void notifyDataSetChanged() {
            for (RecyclerView view : new ArrayList<>(observers)) {
                // Rebuilds rows synchronously, whereas the real RecyclerView marks the data
                // changed and rebinds at its next layout.
                view.rebuildRows();
            }
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /**
         * Always equal to the layout position here. In the real class the two can differ while
         * adapter changes wait for layout.
         */
        public final int getAdapterPosition() {
            return position;
        }

        public final int getLayoutPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {

        RecyclerView recyclerView;

        public void scrollToPosition(int position) {
        }
    }
}
