// Stand-in for android.support.v7.widget.LinearLayoutManager (Android support library, not served by any
// registry here): the vertical list layout of the RecyclerView stand-in, with only the members the screens call.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** Scrolls the attached list so the row at the position starts at the top (at its next layout). */
    @Override
    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.scrollToRow(position);
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        return recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.firstCompletelyVisibleRow();
    }
}
