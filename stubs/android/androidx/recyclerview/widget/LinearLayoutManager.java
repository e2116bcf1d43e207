// Stand-in for androidx.recyclerview.widget.LinearLayoutManager (library not served here): the members this app calls.
package androidx.recyclerview.widget;

import android.content.Context;

/** Vertical list layout: items in one column, top to bottom. */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    /** The adapter position of the last item at least partly on screen, or NO_POSITION. */
    public int findLastVisibleItemPosition() {
        return recyclerView == null ? RecyclerView.NO_POSITION : recyclerView.findLastVisibleItemPosition();
    }

    /** Lays the item out with its top {@code offset} pixels below the list's top padding. */
    public void scrollToPositionWithOffset(int position, int offset) {
        if (recyclerView != null) recyclerView.scrollToPositionWithOffset(position, offset);
    }
}
