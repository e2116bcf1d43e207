// Stand-in for androidx.recyclerview.widget.RecyclerView (library not served here): the members this app calls.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * A vertical list: every adapter position gets a bound holder whose view is a direct child,
 * stacked in a column and scrolled by offsetting the children (so a child's top is relative to
 * the list, as with the library). Adapter notifications are applied on the next layout pass,
 * where holders are re-bound; with stable ids holders follow their ids and an item animator sees
 * appearing, disappearing, moved and changed holders. Touch drags, flings, smooth scrolls, scroll
 * listeners and item touch listeners work as in the library.
 */
public class RecyclerView extends ViewGroup {
    public static final long NO_ID = -1;
    public static final int NO_POSITION = -1;
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    private static final Interpolator QUINTIC = t -> {
        t -= 1.0f;
        return t * t * t * t * t + 1.0f;
    };

    private Adapter<?> adapter;
    private LayoutManager layout;
    private ItemAnimator itemAnimator;
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private final List<OnItemTouchListener> itemTouchListeners = new ArrayList<>();
    private OnItemTouchListener interceptingListener;

    /** Holders in adapter order; index == position after each layout pass. */
    private final ArrayList<ViewHolder> holders = new ArrayList<>();
    /** Removed holders kept on screen while the item animator runs their remove animation. */
    private final ArrayList<ViewHolder> disappearing = new ArrayList<>();
    private final SparseArray<ArrayList<ViewHolder>> pool = new SparseArray<>();
    private final ArrayList<Integer> changedPositions = new ArrayList<>();
    private boolean dataSetChanged;
    private boolean firstLayoutComplete;

    /**
     * The scroll position is kept only in this field. No instance state is saved, so a re-created
     * list starts at the top; the library saves and restores its layout manager's position.
     */
    private int scrollOffset;
    private int contentHeight;
    private int pendingPosition = NO_POSITION;
    private int pendingOffset;
    private boolean pendingMinimalMove;
    private int pendingSmoothPosition = NO_POSITION;

    private int scrollState = SCROLL_STATE_IDLE;
    private final OverScroller scroller;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private int activePointerId = -1;
    private float lastTouchY;
    private float initialTouchY;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        scroller = new OverScroller(context, QUINTIC);
        setWillNotDraw(false);
        setClipToPadding(true);
        setFocusableInTouchMode(true);
        setVerticalScrollBarEnabled(true);
        // No accessibility delegate is installed. Services therefore get no collection info and no
        // scroll-forward or scroll-back actions from this list, unlike the library's delegate.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
    }

    // ---- Setup ---------------------------------------------------------------------------------

    public void setAdapter(Adapter<?> newAdapter) {
        stopScroll();
        if (adapter != null) {
            adapter.observers.remove(this);
            for (ViewHolder holder : new ArrayList<>(holders)) recycle(holder);
            holders.clear();
            endDisappearing();
            pool.clear();
            removeAllViewsInLayout();
            adapter.onDetachedFromRecyclerView(this);
        }
        adapter = newAdapter;
        scrollOffset = 0;
        if (newAdapter != null) {
            newAdapter.observers.add(this);
            newAdapter.onAttachedToRecyclerView(this);
        }
        dataSetChanged = true;
        requestLayout();
    }

    public void setLayoutManager(LayoutManager manager) {
        if (manager == layout) return;
        stopScroll();
        if (layout != null) layout.recyclerView = null;
        if (manager != null) {
            if (manager.recyclerView != null) {
                throw new IllegalArgumentException("LayoutManager " + manager
                        + " is already attached to a RecyclerView");
            }
            manager.recyclerView = this;
        }
        layout = manager;
        dataSetChanged = true;
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layout;
    }

    public void setItemAnimator(ItemAnimator animator) {
        if (itemAnimator != null) {
            itemAnimator.endAnimations();
            itemAnimator.owner = null;
        }
        itemAnimator = animator;
        if (animator != null) animator.owner = this;
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void addOnItemTouchListener(OnItemTouchListener listener) {
        itemTouchListeners.add(listener);
    }

    // ---- Adapter changes -----------------------------------------------------------------------

    void onDataSetChanged() {
        dataSetChanged = true;
        requestLayout();
        invalidate();
    }

    void onItemChanged(int position) {
        changedPositions.add(position);
        requestLayout();
        invalidate();
    }

    private ViewHolder obtain(int type) {
        ArrayList<ViewHolder> scrap = pool.get(type);
        if (scrap != null && !scrap.isEmpty()) return scrap.remove(scrap.size() - 1);
        @SuppressWarnings("unchecked")
        Adapter<ViewHolder> a = (Adapter<ViewHolder>) adapter;
        ViewHolder holder = a.onCreateViewHolder(this, type);
        if (holder == null || holder.itemView.getParent() != null) {
            throw new IllegalStateException("ViewHolder views must not be attached when created."
                    + " Ensure that you are not passing 'true' to the attachToRoot parameter of"
                    + " LayoutInflater.inflate(..., boolean attachToRoot)");
        }
        holder.itemViewType = type;
        return holder;
    }

    private void bind(ViewHolder holder, int position) {
        holder.position = position;
        holder.itemId = adapter.hasStableIds() ? adapter.getItemId(position) : NO_ID;
        @SuppressWarnings("unchecked")
        Adapter<ViewHolder> a = (Adapter<ViewHolder>) adapter;
        a.onBindViewHolder(holder, position);
    }

    private void recycle(ViewHolder holder) {
        @SuppressWarnings("unchecked")
        Adapter<ViewHolder> a = (Adapter<ViewHolder>) adapter;
        if (a != null) a.onViewRecycled(holder);
        holder.position = NO_POSITION;
        holder.laidOut = false;
        ArrayList<ViewHolder> scrap = pool.get(holder.itemViewType);
        if (scrap == null) {
            scrap = new ArrayList<>();
            pool.put(holder.itemViewType, scrap);
        }
        if (scrap.size() < 5) scrap.add(holder);
    }

    private void attach(ViewHolder holder, int index) {
        View view = holder.itemView;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (view.getParent() == this) return;
        LayoutParams lp;
        if (params == null) lp = generateDefaultLayoutParams();
        else if (params instanceof LayoutParams) lp = (LayoutParams) params;
        else lp = generateLayoutParams(params);
        addViewInLayout(view, index, lp, true);
    }

    /** Brings the children in line with the adapter and notes what the item animator must see. */
    private void applyAdapterUpdates() {
        updatedInPass = true;
        if (pendingAnimations != null) {
            // A second update before the layout pass: the earlier removals end without animation.
            for (ViewHolder holder : pendingAnimations.removed) onRemoveFinished(holder);
            pendingAnimations = null;
        }
        if (adapter == null || layout == null) {
            for (ViewHolder holder : holders) {
                removeViewInLayout(holder.itemView);
                if (adapter != null) recycle(holder);
            }
            holders.clear();
            dataSetChanged = false;
            changedPositions.clear();
            return;
        }
        boolean animate = itemAnimator != null && firstLayoutComplete;
        int[] oldTops = null;
        ArrayList<ViewHolder> old = new ArrayList<>(holders);
        if (animate) {
            oldTops = new int[old.size()];
            for (int i = 0; i < old.size(); i++) oldTops[i] = old.get(i).itemView.getTop();
        }
        ArrayList<ViewHolder> appeared = new ArrayList<>();
        ArrayList<ViewHolder> changed = new ArrayList<>();
        ArrayList<ViewHolder> removed = new ArrayList<>();
        if (dataSetChanged) {
            boolean stable = adapter.hasStableIds();
            HashMap<Long, ViewHolder> byId = new HashMap<>();
            if (stable) for (ViewHolder holder : old) byId.put(holder.itemId, holder);
            int count = adapter.getItemCount();
            ArrayList<ViewHolder> next = new ArrayList<>(count);
            for (int position = 0; position < count; position++) {
                int type = adapter.getItemViewType(position);
                ViewHolder holder = null;
                if (stable) {
                    ViewHolder match = byId.remove(adapter.getItemId(position));
                    if (match != null && match.itemViewType == type) holder = match;
                    else if (match != null) byId.put(match.itemId, match);
                } else if (position < old.size() && old.get(position).itemViewType == type) {
                    holder = old.get(position);
                }
                boolean fresh = holder == null;
                if (fresh) holder = obtain(type);
                bind(holder, position);
                next.add(holder);
                if (fresh && stable) appeared.add(holder);
            }
            Set<ViewHolder> kept = Collections.newSetFromMap(new IdentityHashMap<>());
            kept.addAll(next);
            for (ViewHolder holder : old) if (!kept.contains(holder)) removed.add(holder);
            if (!stable) animate = false;
            holders.clear();
            holders.addAll(next);
            // Children follow adapter order; disappearing views stay after them.
            for (ViewHolder holder : removed) removeViewInLayout(holder.itemView);
            for (int i = 0; i < holders.size(); i++) {
                View view = holders.get(i).itemView;
                if (view.getParent() == this && indexOfChild(view) != i) removeViewInLayout(view);
                attach(holders.get(i), i);
            }
        } else {
            for (int position : changedPositions) {
                if (position < 0 || position >= holders.size()) continue;
                ViewHolder holder = holders.get(position);
                bind(holder, position);
                changed.add(holder);
            }
        }
        dataSetChanged = false;
        changedPositions.clear();

        if (!animate) {
            for (ViewHolder holder : removed) recycle(holder);
            return;
        }
        for (ViewHolder holder : removed) {
            holder.removing = true;
            disappearing.add(holder);
            addViewInLayout(holder.itemView, -1, holder.itemView.getLayoutParams(), true);
        }
        pendingAnimations = new Pending(old, oldTops, appeared, changed, removed);
    }

    private Pending pendingAnimations;
    private boolean updatedInPass;

    private static final class Pending {
        final List<ViewHolder> old;
        final int[] oldTops;
        final List<ViewHolder> appeared, changed, removed;

        Pending(List<ViewHolder> old, int[] oldTops, List<ViewHolder> appeared,
                List<ViewHolder> changed, List<ViewHolder> removed) {
            this.old = old;
            this.oldTops = oldTops;
            this.appeared = appeared;
            this.changed = changed;
            this.removed = removed;
        }
    }

    private void runAnimations() {
        Pending p = pendingAnimations;
        pendingAnimations = null;
        if (p == null || itemAnimator == null) {
            if (p != null) for (ViewHolder holder : p.removed) onRemoveFinished(holder);
            return;
        }
        boolean run = false;
        for (ViewHolder holder : p.removed) run |= itemAnimator.disappear(holder);
        for (int i = 0; i < p.old.size(); i++) {
            ViewHolder holder = p.old.get(i);
            if (holder == null || holder.removing || p.appeared.contains(holder)
                    || p.changed.contains(holder)) continue;
            View view = holder.itemView;
            run |= itemAnimator.persist(holder, view.getLeft(), p.oldTops[i], view.getLeft(), view.getTop());
        }
        for (ViewHolder holder : p.changed) {
            View view = holder.itemView;
            // The same holder is passed as both old and new, with equal start and end coordinates.
            // When change animations are supported, the library binds the new content into a
            // second holder and passes the holder's place from before the change.
            run |= itemAnimator.change(holder, holder, view.getLeft(), view.getTop(), view.getLeft(), view.getTop());
        }
        for (ViewHolder holder : p.appeared) run |= itemAnimator.appear(holder);
        if (run) postOnAnimation(() -> {
            if (itemAnimator != null) itemAnimator.runPendingAnimations();
        });
    }

    void onAnimationFinished(ViewHolder holder) {
        if (holder.removing) onRemoveFinished(holder);
    }

    private void onRemoveFinished(ViewHolder holder) {
        if (!disappearing.remove(holder)) return;
        holder.removing = false;
        holder.itemView.setAlpha(1f);
        holder.itemView.setTranslationY(0f);
        removeViewInLayout(holder.itemView);
        invalidate();
        recycle(holder);
    }

    private void endDisappearing() {
        for (ViewHolder holder : new ArrayList<>(disappearing)) {
            disappearing.remove(holder);
            holder.removing = false;
            removeViewInLayout(holder.itemView);
        }
    }

    // ---- Measure and layout --------------------------------------------------------------------

    private static int childSpec(int parentSize, int parentMode, int padding, int childDimension,
            boolean canScroll) {
        int size = Math.max(0, parentSize - padding);
        if (childDimension >= 0) return MeasureSpec.makeMeasureSpec(childDimension, MeasureSpec.EXACTLY);
        if (canScroll) {
            if (childDimension == ViewGroup.LayoutParams.MATCH_PARENT && parentMode != MeasureSpec.UNSPECIFIED) {
                return MeasureSpec.makeMeasureSpec(size, parentMode);
            }
            return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        if (childDimension == ViewGroup.LayoutParams.MATCH_PARENT) {
            return MeasureSpec.makeMeasureSpec(size, parentMode);
        }
        return MeasureSpec.makeMeasureSpec(size,
                parentMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
    }

    private int measureChildren(int width, int widthMode, int height, int heightMode) {
        int total = 0;
        for (ViewHolder holder : holders) total += measureItem(holder, width, widthMode, height, heightMode);
        for (ViewHolder holder : disappearing) measureItem(holder, width, widthMode, height, heightMode);
        return total;
    }

    private int measureItem(ViewHolder holder, int width, int widthMode, int height, int heightMode) {
        View child = holder.itemView;
        if (child.getVisibility() == GONE) return 0;
        MarginLayoutParams lp = lp(child);
        int widthSpec = childSpec(width, widthMode,
                getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin, lp.width, false);
        int heightSpec = childSpec(height, heightMode,
                getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin, lp.height, true);
        child.measure(widthSpec, heightSpec);
        return child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (dataSetChanged || !changedPositions.isEmpty()) applyAdapterUpdates();
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int content = measureChildren(widthSize, widthMode, heightSize, heightMode);
        int maxChildWidth = 0;
        for (ViewHolder holder : holders) {
            MarginLayoutParams lp = lp(holder.itemView);
            maxChildWidth = Math.max(maxChildWidth,
                    holder.itemView.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
        }
        int wantedWidth = Math.max(getSuggestedMinimumWidth(),
                maxChildWidth + getPaddingLeft() + getPaddingRight());
        int wantedHeight = Math.max(getSuggestedMinimumHeight(),
                content + getPaddingTop() + getPaddingBottom());
        int width = widthMode == MeasureSpec.EXACTLY ? widthSize
                : widthMode == MeasureSpec.AT_MOST ? Math.min(widthSize, wantedWidth) : wantedWidth;
        int height = heightMode == MeasureSpec.EXACTLY ? heightSize
                : heightMode == MeasureSpec.AT_MOST ? Math.min(heightSize, wantedHeight) : wantedHeight;
        setMeasuredDimension(width, height);
        if (heightMode != MeasureSpec.EXACTLY || widthMode != MeasureSpec.EXACTLY) {
            // Children are measured again against the final size, as in the layout pass.
            measureChildren(width, MeasureSpec.EXACTLY, height, MeasureSpec.EXACTLY);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (dataSetChanged || !changedPositions.isEmpty()) {
            applyAdapterUpdates();
            measureChildren(getWidth(), MeasureSpec.EXACTLY, getHeight(), MeasureSpec.EXACTLY);
        }
        // The first visible item keeps its place across the pass, as the library's anchor does.
        int anchorPosition = NO_POSITION;
        int anchorTop = 0;
        if (firstLayoutComplete) {
            for (ViewHolder holder : holders) {
                // Only the first laid-out item below the top padding is taken as the anchor. The
                // library's linear layout first tries a focused child and keeps that child in
                // place.
                if (holder.itemView.getBottom() > getPaddingTop() && holder.laidOut) {
                    anchorPosition = holder.position;
                    anchorTop = holder.itemView.getTop() - lp(holder.itemView).topMargin;
                    break;
                }
            }
        }
        int[] starts = new int[holders.size()];
        int y = 0;
        for (int i = 0; i < holders.size(); i++) {
            View child = holders.get(i).itemView;
            starts[i] = y;
            if (child.getVisibility() == GONE) continue;
            MarginLayoutParams lp = lp(child);
            y += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        }
        contentHeight = y;
        int oldOffset = scrollOffset;
        if (pendingPosition != NO_POSITION && pendingPosition < holders.size()) {
            scrollOffset = pendingMinimalMove
                    ? minimalOffsetFor(pendingPosition, starts)
                    : starts[pendingPosition] - pendingOffset;
        } else if (anchorPosition != NO_POSITION && anchorPosition < holders.size()) {
            scrollOffset = starts[anchorPosition] - (anchorTop - getPaddingTop());
        }
        pendingPosition = NO_POSITION;
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll()));
        int left = getPaddingLeft();
        for (int i = 0; i < holders.size(); i++) {
            ViewHolder holder = holders.get(i);
            View child = holder.itemView;
            if (child.getVisibility() == GONE) continue;
            MarginLayoutParams lp = lp(child);
            int top = getPaddingTop() + starts[i] - scrollOffset + lp.topMargin;
            child.layout(left + lp.leftMargin, top,
                    left + lp.leftMargin + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            holder.laidOut = true;
        }
        for (ViewHolder holder : disappearing) {
            View child = holder.itemView;
            int top = child.getTop();
            child.layout(child.getLeft(), top, child.getLeft() + child.getMeasuredWidth(),
                    top + child.getMeasuredHeight());
        }
        boolean wasComplete = firstLayoutComplete;
        firstLayoutComplete = true;
        if (wasComplete) runAnimations();
        else pendingAnimations = null;
        boolean updated = updatedInPass;
        updatedInPass = false;
        // Listeners get onScrolled(0, 0) after any pass that moved the content, after the first
        // pass, after a size change or after an adapter update. The library sends it only when the
        // range of laid-out positions changes.
        if (oldOffset != scrollOffset || !wasComplete || changed || updated) dispatchOnScrolled(0, 0);
        if (pendingSmoothPosition != NO_POSITION) {
            int position = pendingSmoothPosition;
            pendingSmoothPosition = NO_POSITION;
            post(() -> smoothScrollToPosition(position));
        }
    }

    private int minimalOffsetFor(int position, int[] starts) {
        View child = holders.get(position).itemView;
        MarginLayoutParams lp = lp(child);
        int itemTop = starts[position];
        int itemBottom = itemTop + child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        int visible = visibleHeight();
        if (itemTop < scrollOffset || itemBottom - itemTop > visible) return itemTop;
        if (itemBottom > scrollOffset + visible) return itemBottom - visible;
        return scrollOffset;
    }

    private int visibleHeight() {
        return Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
    }

    private int maxScroll() {
        return Math.max(0, contentHeight - visibleHeight());
    }

    private boolean needsLayout() {
        return !firstLayoutComplete || dataSetChanged || !changedPositions.isEmpty() || isLayoutRequested();
    }

    /** A child's margins; views given plain layout params after being added count as unmargined. */
    private static MarginLayoutParams lp(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        return p instanceof MarginLayoutParams ? (MarginLayoutParams) p : new MarginLayoutParams(p);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof LayoutParams) return new LayoutParams((LayoutParams) p);
        if (p instanceof MarginLayoutParams) return new LayoutParams((MarginLayoutParams) p);
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    // ---- Scrolling -----------------------------------------------------------------------------

    /** Moves the content by dy pixels (positive shows later items); returns the amount moved. */
    private int scrollByInternal(int dy) {
        // Drags and flings stop at either end without any glow or stretch; the library draws edge
        // effects there.
        int target = Math.max(0, Math.min(scrollOffset + dy, maxScroll()));
        int consumed = target - scrollOffset;
        if (consumed == 0) return 0;
        scrollOffset = target;
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).offsetTopAndBottom(-consumed);
        awakenScrollBars();
        invalidate();
        dispatchOnScrolled(0, consumed);
        return consumed;
    }

    @Override
    public void scrollBy(int x, int y) {
        if (layout == null) return;
        scrollByInternal(y);
    }

    /**
     * Does nothing, silently; the library also logs a warning that points to scrollToPosition.
     */
    @Override
    public void scrollTo(int x, int y) {
        // Scrolling is by position; the view's own scroll offset is not used.
    }

    public void scrollToPosition(int position) {
        if (layout == null) return;
        stopScroll();
        pendingPosition = position;
        pendingMinimalMove = true;
        requestLayout();
    }

    void scrollToPositionWithOffset(int position, int offset) {
        stopScroll();
        pendingPosition = position;
        pendingOffset = offset;
        pendingMinimalMove = false;
        requestLayout();
    }

    public void smoothScrollToPosition(int position) {
        if (layout == null || adapter == null) return;
        if (needsLayout()) {
            pendingSmoothPosition = position;
            requestLayout();
            return;
        }
        if (position < 0 || position >= holders.size()) return;
        int[] starts = new int[holders.size()];
        int y = 0;
        for (int i = 0; i < holders.size(); i++) {
            starts[i] = y;
            View child = holders.get(i).itemView;
            if (child.getVisibility() == GONE) continue;
            MarginLayoutParams lp = lp(child);
            y += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        }
        int target = Math.max(0, Math.min(minimalOffsetFor(position, starts), maxScroll()));
        int dy = target - scrollOffset;
        if (dy == 0) return;
        scroller.forceFinished(true);
        float density = getResources().getDisplayMetrics().density;
        // The duration is about 0.9 ms per dp, clamped to 120–600 ms. For example, 500 px at
        // density 2 is 250 dp, which gives 225 ms. The library's smooth scroller works out its
        // timing from the screen density in its own way.
        int duration = (int) Math.min(600, Math.max(120, Math.abs(dy) / density * 0.9f));
        scroller.startScroll(0, scrollOffset, 0, dy, duration);
        setScrollState(SCROLL_STATE_SETTLING);
        postOnAnimation(flinger);
    }

    public void stopScroll() {
        setScrollState(SCROLL_STATE_IDLE);
        scroller.forceFinished(true);
        removeCallbacks(flinger);
    }

    private void fling(int velocityY) {
        if (Math.abs(velocityY) < minFlingVelocity) return;
        velocityY = Math.max(-maxFlingVelocity, Math.min(velocityY, maxFlingVelocity));
        scroller.fling(0, scrollOffset, 0, velocityY, 0, 0, 0, maxScroll());
        setScrollState(SCROLL_STATE_SETTLING);
        postOnAnimation(flinger);
    }

    /** Advances a fling or smooth scroll by one animation frame. */
    private final Runnable flinger = new Runnable() {
        @Override
        public void run() {
            if (scrollState != SCROLL_STATE_SETTLING) return;
            if (scroller.computeScrollOffset()) {
                int dy = scroller.getCurrY() - scrollOffset;
                if (dy != 0 && scrollByInternal(dy) == 0) scroller.forceFinished(true);
                if (!scroller.isFinished()) {
                    postOnAnimation(this);
                    return;
                }
            }
            setScrollState(SCROLL_STATE_IDLE);
        }
    };

    private void setScrollState(int state) {
        if (state == scrollState) return;
        scrollState = state;
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
            listener.onScrollStateChanged(this, state);
        }
    }

    private void dispatchOnScrolled(int dx, int dy) {
        onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
            listener.onScrolled(this, dx, dy);
        }
    }

    @Override
    protected int computeVerticalScrollRange() {
        // The range and offset are exact pixels, since every item is laid out. The library's
        // linear layout estimates both from the average height of the items it has laid out.
        return layout == null ? 0 : contentHeight;
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return layout == null ? 0 : scrollOffset;
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return layout == null ? 0 : Math.min(visibleHeight(), contentHeight);
    }

    // ---- Touch ---------------------------------------------------------------------------------

    private boolean findInterceptingListener(MotionEvent e) {
        int action = e.getAction();
        for (OnItemTouchListener listener : new ArrayList<>(itemTouchListeners)) {
            if (listener.onInterceptTouchEvent(this, e) && action != MotionEvent.ACTION_CANCEL) {
                interceptingListener = listener;
                return true;
            }
        }
        return false;
    }

    private boolean dispatchToItemTouchListeners(MotionEvent e) {
        if (interceptingListener == null) {
            if (e.getAction() == MotionEvent.ACTION_DOWN) return false;
            return findInterceptingListener(e);
        }
        interceptingListener.onTouchEvent(this, e);
        int action = e.getAction();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            interceptingListener = null;
        }
        return true;
    }

    private void cancelScroll() {
        resetTouch();
        setScrollState(SCROLL_STATE_IDLE);
    }

    private void resetTouch() {
        if (velocityTracker != null) velocityTracker.clear();
        activePointerId = -1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        interceptingListener = null;
        if (findInterceptingListener(e)) {
            cancelScroll();
            return true;
        }
        if (layout == null) return false;
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = e.getPointerId(0);
                initialTouchY = lastTouchY = e.getY();
                if (scrollState == SCROLL_STATE_SETTLING) {
                    scroller.forceFinished(true);
                    getParent().requestDisallowInterceptTouchEvent(true);
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                activePointerId = e.getPointerId(e.getActionIndex());
                initialTouchY = lastTouchY = e.getY(e.getActionIndex());
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = e.findPointerIndex(activePointerId);
                if (index < 0) return false;
                float y = e.getY(index);
                if (scrollState != SCROLL_STATE_DRAGGING && Math.abs(y - initialTouchY) > touchSlop) {
                    lastTouchY = y;
                    setScrollState(SCROLL_STATE_DRAGGING);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(e);
                break;
            case MotionEvent.ACTION_UP:
                velocityTracker.clear();
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelScroll();
                break;
            default:
                break;
        }
        return scrollState == SCROLL_STATE_DRAGGING;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        for (OnItemTouchListener listener : new ArrayList<>(itemTouchListeners)) {
            listener.onRequestDisallowInterceptTouchEvent(disallowIntercept);
        }
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (dispatchToItemTouchListeners(e)) {
            cancelScroll();
            return true;
        }
        if (layout == null) return false;
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = e.getPointerId(0);
                initialTouchY = lastTouchY = e.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                activePointerId = e.getPointerId(e.getActionIndex());
                initialTouchY = lastTouchY = e.getY(e.getActionIndex());
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = e.findPointerIndex(activePointerId);
                if (index < 0) return false;
                float y = e.getY(index);
                if (scrollState != SCROLL_STATE_DRAGGING && Math.abs(y - initialTouchY) > touchSlop) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                    setScrollState(SCROLL_STATE_DRAGGING);
                    lastTouchY = initialTouchY + (y > initialTouchY ? touchSlop : -touchSlop);
                }
                if (scrollState == SCROLL_STATE_DRAGGING) {
                    int dy = (int) (lastTouchY - y);
                    if (dy != 0) {
                        // The list takes no part in nested scrolling, so parents never see its
                        // drags or flings. The library dispatches nested pre-scroll, scroll and
                        // fling events to scrolling parents.
                        scrollByInternal(dy);
                        lastTouchY -= dy;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(e);
                break;
            case MotionEvent.ACTION_UP: {
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                float velocity = -velocityTracker.getYVelocity(activePointerId);
                boolean dragging = scrollState == SCROLL_STATE_DRAGGING;
                resetTouch();
                if (dragging && Math.abs(velocity) >= minFlingVelocity) fling((int) velocity);
                else setScrollState(SCROLL_STATE_IDLE);
                break;
            }
            case MotionEvent.ACTION_CANCEL:
                cancelScroll();
                break;
            default:
                break;
        }
        return true;
    }

    private void onPointerUp(MotionEvent e) {
        int index = e.getActionIndex();
        if (e.getPointerId(index) == activePointerId) {
            int newIndex = index == 0 ? 1 : 0;
            activePointerId = e.getPointerId(newIndex);
            initialTouchY = lastTouchY = e.getY(newIndex);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopScroll();
        if (itemAnimator != null) itemAnimator.endAnimations();
    }

    // ---- Lookups -------------------------------------------------------------------------------

    View findViewByPosition(int position) {
        // Any adapter position has a view here, even one far off screen. In the library, a
        // position that is not currently laid out gives null.
        if (position < 0 || position >= holders.size()) return null;
        return holders.get(position).itemView;
    }

    int findLastVisibleItemPosition() {
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        for (int i = holders.size() - 1; i >= 0; i--) {
            View child = holders.get(i).itemView;
            if (child.getVisibility() != GONE && child.getTop() < bottom && child.getBottom() > top) {
                return holders.get(i).position;
            }
        }
        return NO_POSITION;
    }

    // ---- Nested types --------------------------------------------------------------------------

    public abstract static class Adapter<VH extends ViewHolder> {
        final List<RecyclerView> observers = new ArrayList<>();
        private boolean hasStableIds;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public void setHasStableIds(boolean hasStableIds) {
            if (!observers.isEmpty()) {
                throw new IllegalStateException("Cannot change whether this adapter has stable IDs"
                        + " while the adapter has registered observers.");
            }
            this.hasStableIds = hasStableIds;
        }

        public final boolean hasStableIds() {
            return hasStableIds;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        public void onViewRecycled(VH holder) {
        }

        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        }

        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        }

        public final void notifyDataSetChanged() {
            for (RecyclerView view : new ArrayList<>(observers)) view.onDataSetChanged();
        }

        public final void notifyItemChanged(int position) {
            for (RecyclerView view : new ArrayList<>(observers)) view.onItemChanged(position);
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        long itemId = NO_ID;
        int itemViewType;
        boolean laidOut;
        boolean removing;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }

        @Override
        public String toString() {
            // An anonymous holder subclass prints an empty name here, where the library prints
            // "ViewHolder". The library also adds old and pre-layout positions and flags.
            return getClass().getSimpleName() + "{" + Integer.toHexString(hashCode())
                    + " position=" + position + " id=" + itemId + "}";
        }
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(LayoutParams source) {
            super((ViewGroup.MarginLayoutParams) source);
        }
    }

    /** Places the adapter's items; this list lays them out in one vertical column. */
    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        public View findViewByPosition(int position) {
            return recyclerView == null ? null : recyclerView.findViewByPosition(position);
        }
    }

    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    public interface OnItemTouchListener {
        boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e);

        void onTouchEvent(RecyclerView rv, MotionEvent e);

        void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept);
    }

    /**
     * Animates holders as the list changes. The list reports appearing, disappearing, moved and
     * changed holders; {@link SimpleItemAnimator} turns them into add/remove/move/change calls.
     */
    public abstract static class ItemAnimator {
        RecyclerView owner;
        private long addDuration = 120;
        private long removeDuration = 120;
        private long moveDuration = 250;
        private long changeDuration = 250;

        abstract boolean appear(ViewHolder holder);

        abstract boolean disappear(ViewHolder holder);

        abstract boolean persist(ViewHolder holder, int fromX, int fromY, int toX, int toY);

        abstract boolean change(ViewHolder oldHolder, ViewHolder newHolder,
                int fromX, int fromY, int toX, int toY);

        public abstract void runPendingAnimations();

        public abstract void endAnimation(ViewHolder item);

        public abstract void endAnimations();

        public abstract boolean isRunning();

        public long getAddDuration() {
            return addDuration;
        }

        public void setAddDuration(long addDuration) {
            this.addDuration = addDuration;
        }

        public void setRemoveDuration(long removeDuration) {
            this.removeDuration = removeDuration;
        }

        public void setMoveDuration(long moveDuration) {
            this.moveDuration = moveDuration;
        }

        public void setChangeDuration(long changeDuration) {
            this.changeDuration = changeDuration;
        }

        public final void dispatchAnimationFinished(ViewHolder viewHolder) {
            if (owner != null) owner.onAnimationFinished(viewHolder);
        }

        public final void dispatchAnimationStarted(ViewHolder viewHolder) {
        }

        /**
         * Does nothing here. The library calls, then clears, the listeners registered through
         * isRunning(listener) that wait for all animations to end.
         */
        public final void dispatchAnimationsFinished() {
        }
    }
}
