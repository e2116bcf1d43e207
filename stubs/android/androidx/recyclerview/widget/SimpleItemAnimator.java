// Stand-in for androidx.recyclerview.widget.SimpleItemAnimator (library not served here): the members this app calls.
package androidx.recyclerview.widget;

/**
 * Turns the list's appear/disappear/persist/change events into add, remove, move and change
 * calls with plain coordinates. Each animate method returns true when it queued an animation for
 * {@link #runPendingAnimations()}, and must report the end through the matching dispatch call.
 */
public abstract class SimpleItemAnimator extends RecyclerView.ItemAnimator {
    private boolean supportsChangeAnimations = true;

    /**
     * With false the list re-binds a changed item's holder in place and reports it as its own
     * old and new holder, which is also what this list always does.
     */
    public void setSupportsChangeAnimations(boolean supportsChangeAnimations) {
        this.supportsChangeAnimations = supportsChangeAnimations;
    }

    @Override
    final boolean appear(RecyclerView.ViewHolder holder) {
        return animateAdd(holder);
    }

    @Override
    final boolean disappear(RecyclerView.ViewHolder holder) {
        return animateRemove(holder);
    }

    @Override
    final boolean persist(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        if (fromX != toX || fromY != toY) return animateMove(holder, fromX, fromY, toX, toY);
        dispatchMoveFinished(holder);
        return false;
    }

    @Override
    final boolean change(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
            int fromX, int fromY, int toX, int toY) {
        return animateChange(oldHolder, newHolder, fromX, fromY, toX, toY);
    }

    public abstract boolean animateRemove(RecyclerView.ViewHolder holder);

    public abstract boolean animateAdd(RecyclerView.ViewHolder holder);

    public abstract boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY);

    public abstract boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
            int fromLeft, int fromTop, int toLeft, int toTop);

    public final void dispatchRemoveFinished(RecyclerView.ViewHolder item) {
        dispatchAnimationFinished(item);
    }

    public final void dispatchMoveFinished(RecyclerView.ViewHolder item) {
        dispatchAnimationFinished(item);
    }

    public final void dispatchAddFinished(RecyclerView.ViewHolder item) {
        dispatchAnimationFinished(item);
    }

    public final void dispatchChangeFinished(RecyclerView.ViewHolder item, boolean oldItem) {
        dispatchAnimationFinished(item);
    }

    public final void dispatchAddStarting(RecyclerView.ViewHolder item) {
        dispatchAnimationStarted(item);
    }
}
