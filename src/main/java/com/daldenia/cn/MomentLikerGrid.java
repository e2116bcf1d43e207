/*
 * Lays out liker avatars in a grid whose columns are spread evenly between two side margins of
 * width rail. onMeasure works out the column count, the step between column centers and the cell
 * size from the width, then measures each visible child. onLayout places the visible children row
 * by row at those centers and mirrors them for right-to-left layouts. GONE children take no slot.
 * columnsFor gives callers the same column count before any measure pass.
 */
package com.daldenia.cn;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

final class MomentLikerGrid extends ViewGroup {

    static final int AVATAR_DP = 40;
    private static final int MIN_STEP_DP = 60;
    private static final int MAX_CELL_DP = 72;
    private static final int ROW_GAP_DP = 12;

    private final int rail;
    private final int avatar;
    private final int minStep;
    private final int maxCell;
    private final int rowGap;

    private int columns = 1;
    private float step;
    private int cell;

    MomentLikerGrid(Context context, int rail) {
        super(context);
        this.rail = rail;
        avatar = UiKit.dp(context, AVATAR_DP);
        minStep = UiKit.dp(context, MIN_STEP_DP);
        maxCell = UiKit.dp(context, MAX_CELL_DP);
        rowGap = UiKit.dp(context, ROW_GAP_DP);
    }

    /**
     * At a density where dp equals px: width 360 and rail 16 give usable 328, so (328 - 40) / 60 +
     * 1 = 5 columns. A usable width no wider than one avatar gives 1.
     */
    static int columnsFor(Context context, int width, int rail) {
        int usable = width - rail * 2;
        int avatar = UiKit.dp(context, AVATAR_DP);
        int step = UiKit.dp(context, MIN_STEP_DP);
        if (usable <= avatar) return 1;
        return Math.max(1, (usable - avatar) / step + 1);
    }

    int columns() {
        return columns;
    }

    /**
     * An unspecified width falls back to the screen width, so the column math always has a real
     * size.
     */
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        if (MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        int usable = Math.max(avatar, width - rail * 2);
        columns = Math.max(1, (usable - avatar) / minStep + 1);
        // Columns are stretched to fill the row: (328 - 40) / 4 = 72 between centers. The cell is
        // that step less 4 dp, kept between avatar and maxCell, here 68. A single column uses step
        // 0 and the largest cell.
        step = columns > 1 ? (usable - avatar) / (float) (columns - 1) : 0f;
        int span = columns > 1 ? Math.round(step) : maxCell;
        cell = Math.max(avatar, Math.min(maxCell, span - UiKit.dp(getContext(), 4)));

        int avatarSpec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
        int name = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int visible = visibleCount();
        int cellHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            child.measure(avatarSpec, name);
            cellHeight = Math.max(cellHeight, child.getMeasuredHeight());
        }
        // Ceiling division: 7 visible children in 5 columns make 2 rows, each as tall as the
        // tallest child.
        int rows = visible == 0 ? 0 : (visible + columns - 1) / columns;
        int height = rows == 0 ? 0
                : cellHeight * rows + rowGap * (rows - 1) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, height);
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int cellHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                cellHeight = Math.max(cellHeight, child.getMeasuredHeight());
            }
        }
        boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        int width = right - left;
        int visibleIndex = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int column = visibleIndex % columns;
            int row = visibleIndex / columns;
            // The first center sits at rail + avatar / 2 and the last at width - rail - avatar /
            // 2, e.g. 36 and 324 with the numbers above; each child is centered on its column.
            float center = rail + avatar / 2f + column * step;
            if (rtl) center = width - center;
            int itemLeft = Math.round(center - cell / 2f);
            int itemTop = getPaddingTop() + row * (cellHeight + rowGap);
            child.layout(itemLeft, itemTop,
                    itemLeft + child.getMeasuredWidth(),
                    itemTop + child.getMeasuredHeight());
            visibleIndex++;
        }
    }

    private int visibleCount() {
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != GONE) count++;
        }
        return count;
    }
}
