/*
 * Draws a memory graph in world coordinates and maps each point to the screen as world × density ×
 * scale + offset. Touches become pans, pinch zooms, node drags, taps and double-tap fits. Callers
 * supply the graph, colours and layer visibility, and every change to selection, visibility or the
 * view transform ends in invalidate. onDraw then paints edges, then nodes in three passes, then
 * labels, skipping what lies off screen. fit and focusOn move the transform through one shared
 * ValueAnimator, which a new touch or a pinch cancels.
 */
package com.daldenia.cn;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 记忆星图的 2D 渲染、手势、语义缩放、聚焦与布局微调。
 *
 * 手势：单指拖拽平移、双指捏合缩放、双击适配屏幕、轻点选中节点；
 * 拖拽非中心节点可微调其位置。
 * 渲染：先连线再节点再标签；标签按层级与缩放分层显示，选中后只突出
 * 其一跳邻域。
 * 只绘制视口内的内容，首帧适配屏幕，选中节点可聚焦到底部遮挡之上的可视区。
 */
final class MemoryGraphView extends View {

    /**
     * Pinch zoom is clamped to this range. fit uses MIN_SCALE as its floor but caps itself at 1.6,
     * and focusOn never lowers the current scale.
     */
    private static final float MIN_SCALE = 0.2f;
    private static final float MAX_SCALE = 4f;

    /**
     * Set through setListener and may stay null, in which case taps still change the selection but
     * no one is told.
     */
    interface Listener {

        /** 轻点选中了一个节点。 */
        void onNodeTapped(MemoryGraph.Node node);

        /** 点击空白取消选中。 */
        void onSelectionCleared();
    }

    /**
     * Multiplies every world coordinate and every dp-like size, so at scale 1 one world unit is
     * one dp.
     */
    private final float density;
    /**
     * A single finger must travel this many pixels from its down point before it pans or drags, so
     * a slightly jittery tap stays a tap.
     */
    private final int touchSlop;
    private final int textPrimary;
    private final int textSecondary;
    private final int lineColor;
    private final int pageColor;
    private final int brandColor;
    private final int onBrand;

    /**
     * Paints edges of type 0. Relation types get their own paints in relationPaints, and litPaint
     * draws the selected node's edges over both.
     */
    private final Paint treePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint[] relationPaints = new Paint[6];
    private final Paint litPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint nodePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Strokes each label in the page colour under labelPaint's fill, so text stays readable over
     * lines.
     */
    private final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Draws the first code point of a kind 0 node's title, centred inside its circle.
     */
    private final Paint initialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dashes of 3 dp on and 3 dp off, shared by relation types 3 and 5 in both the dimmed and the
     * lit edge passes.
     */
    private final DashPathEffect dash;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    private MemoryGraph graph;
    private Listener listener;
    /**
     * related and selectedEdges are derived from this node in select, so changing the selection
     * through select keeps the three in step.
     */
    private MemoryGraph.Node selected;

    private final Set<MemoryGraph.Node> related = new HashSet<>();
    private List<MemoryGraph.Edge> selectedEdges = new ArrayList<>();
    /**
     * One flag per layer index. updateDescription reads indexes 0 to 5, so arrays passed to
     * setVisibleLayers need at least six entries.
     */
    private boolean[] visible = {true, true, true, true, true, true};

    /**
     * Indexed by node layer. colorOf falls back to brandColor for a layer outside this array.
     */
    private int[] layerColors = new int[6];
    /**
     * Indexed by edge type.
     */
    private int[] relationColors = new int[6];

    /**
     * Screen position in pixels of the world origin. Together with scale, these offsets form the
     * whole view transform.
     */
    private float offsetX;
    private float offsetY;
    private float scale = 1f;
    /**
     * Fade-in factor from 0 to 1, multiplied into the alpha of everything drawn. It stays 1 unless
     * the first fit in setGraph runs its fade.
     */
    private float appear = 1f;
    /**
     * Set by the first fit that succeeds. Once it is true, a new graph keeps the current pan and
     * zoom, and onSizeChanged refits only when the old width was zero.
     */
    private boolean fitted;
    /**
     * Read only by fit and focusOn, so a new inset takes effect at the next fit or focus, not at
     * once.
     */
    private int bottomInset;

    /**
     * Last pointer position. Each move adds only the delta since this point, so moves stay
     * incremental.
     */
    private float lastX;
    private float lastY;
    /**
     * True once the gesture passes touch slop or a second finger lands. After that, the slop check
     * is skipped for the rest of the gesture.
     */
    private boolean moved;
    /** 当前拖拽中的节点；null 表示平移画布。 */
    private MemoryGraph.Node dragging;
    /** 多指切换时重基准，避免焦点跳动造成画面跳变。 */
    private boolean resync;
    /**
     * Start point of the gesture, which the touch slop check measures from.
     */
    private float downX;
    private float downY;

    /**
     * The one transform animation. It is cancelled before another starts, on zoom, on each new
     * touch and on detach.
     */
    private ValueAnimator motion;

    /** 每帧线段坐标的复用缓冲，避免每帧分配。 */
    private float[] treeLines = new float[0];
    /**
     * One buffer per edge type, each holding four floats per line (x1, y1, x2, y2) as
     * Canvas.drawLines expects.
     */
    private float[][] relationLines = new float[6][0];

    /**
     * Theme colours are read once here and kept in final fields.
     */
    MemoryGraphView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        textPrimary = ContextCompat.getColor(context, R.color.text_primary);
        textSecondary = ContextCompat.getColor(context, R.color.text_secondary);
        lineColor = ContextCompat.getColor(context, R.color.line_soft);
        pageColor = ContextCompat.getColor(context, R.color.page_background);
        brandColor = ContextCompat.getColor(context, R.color.brand_green);
        onBrand = ContextCompat.getColor(context, R.color.onBrand);
        dash = new DashPathEffect(new float[] {3f * density, 3f * density}, 0f);

        treePaint.setStyle(Paint.Style.STROKE);
        treePaint.setStrokeCap(Paint.Cap.ROUND);
        for (int type = 0; type < relationPaints.length; type++) {
            relationPaints[type] = new Paint(Paint.ANTI_ALIAS_FLAG);
            relationPaints[type].setStyle(Paint.Style.STROKE);
            relationPaints[type].setStrokeCap(Paint.Cap.ROUND);
        }
        litPaint.setStyle(Paint.Style.STROKE);
        litPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setStyle(Paint.Style.STROKE);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        haloPaint.setTextAlign(Paint.Align.CENTER);
        haloPaint.setStyle(Paint.Style.STROKE);
        haloPaint.setStrokeJoin(Paint.Join.ROUND);
        initialPaint.setTextAlign(Paint.Align.CENTER);
        initialPaint.setTypeface(Typeface.DEFAULT_BOLD);
        initialPaint.setColor(onBrand);

        // Lets the view take focus, so its content description is reachable through focus.
        setFocusable(true);

        // Each scale step multiplies the current scale around the pinch focus, and zoomAround
        // clamps the result.
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomAround(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                // Returning true here lets GestureDetector go on to report taps and double taps
                // for this gesture.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                // The selection is updated before the listener is called in both branches, so the
                // listener already sees the new state through selected().
                MemoryGraph.Node node = hit(event.getX(), event.getY());
                if (node == null) {
                    select(null);
                    if (listener != null) {
                        listener.onSelectionCleared();
                    }
                } else {
                    select(node);
                    if (listener != null) {
                        listener.onNodeTapped(node);
                    }
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                // Double tap animates back to the fit of all visible layers, whatever the current
                // pan and zoom.
                fit(true);
                return true;
            }
        });
    }

    void setListener(Listener value) {
        listener = value;
    }

    /** 设置六层与关系的配色。 */
    void setColors(int[] layers, int[] relations) {
        // Copies are kept, so later edits to the caller's arrays do not reach the drawing until
        // setColors is called again.
        layerColors = layers.clone();
        relationColors = relations.clone();
        invalidate();
    }

    void setGraph(MemoryGraph value) {
        // Selection is carried across graphs by node id. The old id is looked up in the new graph
        // and reselected if found, otherwise selection is dropped. The listener is not told in
        // either case.
        String previous = selected == null ? null : selected.id;
        graph = value;
        selected = null;
        related.clear();
        if (previous != null && graph != null) {
            MemoryGraph.Node node = graph.byId.get(previous);
            if (node != null) {
                select(node);
            }
        }
        // The first graph after layout fits at once and, when system animations are on, fades in
        // over 350 ms by driving appear from 0 to 1. Before layout the width is 0, and
        // onSizeChanged does the first fit instead.
        if (!fitted && getWidth() > 0) {
            fit(false);
            if (animationsOn()) {
                appear = 0f;
                ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
                animator.setDuration(350);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.addUpdateListener(a -> {
                    appear = (float) a.getAnimatedValue();
                    invalidate();
                });
                animator.start();
            }
        }
        updateDescription();
        invalidate();
    }

    /** 分层显隐只改变绘制集合，节点位置不变。 */
    void setVisibleLayers(boolean[] value) {
        // A selected node that the new flags hide is deselected, so the view does not dim
        // everything around a hidden node. The listener is not called.
        visible = value.clone();
        if (selected != null && !MemoryGraph.isVisible(selected, visible)) {
            select(null);
        }
        updateDescription();
        invalidate();
    }

    /** 底部遮挡高度，聚焦节点和适配屏幕时避开这块区域。 */
    void setBottomInset(int pixels) {
        // A negative inset is treated as zero.
        bottomInset = Math.max(0, pixels);
    }

    MemoryGraph.Node selected() {
        return selected;
    }

    void select(MemoryGraph.Node node) {
        selected = node;
        related.clear();
        // With no graph or a null node the selection becomes empty. Otherwise the graph supplies
        // the node's edges and neighbours, which drive the lit pass in drawEdges and the emphasis
        // in drawNode and onDraw.
        selectedEdges = graph == null || node == null ? new ArrayList<>() : graph.relations(node);
        if (node != null && graph != null) {
            related.addAll(graph.neighbours(node));
        }
        invalidate();
    }

    /** 把目标居中到底部遮挡之上的可视区域，并按节点类型放大到合适的比例。 */
    void focusOn(MemoryGraph.Node node) {
        if (node == null || getWidth() == 0) {
            return;
        }
        // Focusing only zooms in: to at least 1.8 for kind 4, 1.4 for leaves and 0.9 for other
        // nodes. At scale 2 a leaf stays at 2, while at scale 0.5 it goes to 1.4.
        float targetScale = Math.max(scale, node.kind == 4 ? 1.8f
                : node.isLeaf() ? 1.4f : 0.9f);
        // The visible area above the bottom inset, but never less than 30% of the height. With a
        // height of 1000 and an inset of 800, usable is 300, not 200.
        float usableHeight = Math.max(getHeight() * 0.3f, getHeight() - bottomInset);
        // Solves screen = world × density × scale + offset for the offset, so the node lands at
        // the centre of the usable area.
        float targetX = getWidth() / 2f - node.x * density * targetScale;
        float targetY = usableHeight / 2f - node.y * density * targetScale;
        animateTo(targetScale, targetX, targetY);
    }

    /** 把当前可见分层整体适配到屏幕。 */
    void fit(boolean animate) {
        if (graph == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        fitted = true;
        // Read as minX, minY, maxX, maxY in world units over the visible layers.
        float[] bounds = graph.bounds(visible);
        float worldWidth = (bounds[2] - bounds[0]) * density;
        float worldHeight = (bounds[3] - bounds[1]) * density;
        float usableHeight = Math.max(getHeight() * 0.3f, getHeight() - bottomInset);
        // The largest scale at which the box fits both the width and the usable height.
        // Math.max(1, …) avoids dividing by zero when the box is a single point. Example: a width
        // of 1080 px with a box 600 units wide at density 3 (1800 px) gives 0.6.
        float fitScale = Math.min(getWidth() / Math.max(1f, worldWidth), usableHeight / Math.max(1f, worldHeight));
        fitScale = Math.max(MIN_SCALE, Math.min(1.6f, fitScale));
        // Centres the box's midpoint in the usable area, the same way focusOn centres a node.
        float targetX = getWidth() / 2f - (bounds[0] + bounds[2]) / 2f * density * fitScale;
        float targetY = usableHeight / 2f - (bounds[1] + bounds[3]) / 2f * density * fitScale;
        if (animate && animationsOn()) {
            animateTo(fitScale, targetX, targetY);
        } else {
            scale = fitScale;
            offsetX = targetX;
            offsetY = targetY;
            invalidate();
        }
    }

    /**
     * Interpolates scale and both offsets linearly in the eased fraction over 300 ms. The start
     * values are taken from the current transform, so a cancelled animation hands over smoothly
     * from its last frame.
     */
    private void animateTo(float targetScale, float targetX, float targetY) {
        if (motion != null) {
            motion.cancel();
        }
        if (!animationsOn()) {
            scale = targetScale;
            offsetX = targetX;
            offsetY = targetY;
            invalidate();
            return;
        }
        float startScale = scale;
        float startX = offsetX;
        float startY = offsetY;
        motion = ValueAnimator.ofFloat(0f, 1f);
        motion.setDuration(300);
        motion.setInterpolator(new DecelerateInterpolator(1.6f));
        motion.addUpdateListener(a -> {
            float progress = (float) a.getAnimatedValue();
            scale = startScale + (targetScale - startScale) * progress;
            offsetX = startX + (targetX - startX) * progress;
            offsetY = startY + (targetY - startY) * progress;
            invalidate();
        });
        motion.start();
    }

    private void zoomAround(float factor, float pivotX, float pivotY) {
        if (motion != null) {
            motion.cancel();
        }
        // Keeps the world point under the pivot fixed, because its screen position is pivot =
        // world × factor + offset both before and after. Example: scale 1, offset 0, pivot 100 and
        // factor 2 give offset −100, and the world point 100/density still lands at 100 px. At a
        // clamp the ratio is 1 and nothing moves.
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
        float ratio = target / scale;
        offsetX = pivotX - (pivotX - offsetX) * ratio;
        offsetY = pivotY - (pivotY - offsetY) * ratio;
        scale = target;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Refits only when no fit has happened yet or the view comes up from zero width. Later
        // resizes keep the current transform.
        if (graph != null && (!fitted || oldWidth == 0)) {
            fit(false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animator, which would otherwise keep calling invalidate on a detached view.
        if (motion != null) {
            motion.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false with no graph lets the touch go to the parent.
        if (graph == null) {
            return false;
        }
        // Both detectors see every event, the scale detector first, so isInProgress is current for
        // the move handling below.
        scaleDetector.onTouchEvent(event);
        // A new touch stops any running animation before the gesture detector may start a fit.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && motion != null) {
            motion.cancel();
        }
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch that starts on a visible node other than kind 0 drags that node. Kind 0
                // nodes and empty space pan the canvas instead.
                dragging = hit(event.getX(), event.getY());
                if (dragging != null && dragging.kind == 0) {
                    dragging = null;
                }
                lastX = event.getX();
                lastY = event.getY();
                downX = lastX;
                downY = lastY;
                moved = false;
                // Stops scrolling parents from taking over the pan until the finger lifts or the
                // gesture is cancelled.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            // A second finger turns the gesture into a pinch. Dragging ends, and moved skips the
            // slop check for the rest of the gesture.
            case MotionEvent.ACTION_POINTER_DOWN:
                moved = true;
                dragging = null;
                break;
            // After one of two fingers lifts, getX reports the remaining pointer. The next move
            // therefore only resets lastX and lastY instead of jumping by the distance between the
            // fingers.
            case MotionEvent.ACTION_POINTER_UP:
                resync = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // While pinching, only the position is tracked, because the scale detector moves
                // the view.
                if (event.getPointerCount() > 1 || scaleDetector.isInProgress()) {
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                }
                if (resync) {
                    resync = false;
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                }
                // Until the finger leaves the slop circle around the down point, moves do nothing,
                // so taps reach the gesture detector unchanged.
                if (!moved && Math.hypot(event.getX() - downX, event.getY() - downY) < touchSlop) {
                    break;
                }
                moved = true;
                float deltaX = event.getX() - lastX;
                float deltaY = event.getY() - lastY;
                lastX = event.getX();
                lastY = event.getY();
                // Converts the pixel delta back to world units: at density 3 and scale 2, a 12 px
                // move shifts the node by 2 units. The change is made on the node object itself,
                // which the graph holds.
                if (dragging != null) {
                    dragging.x += deltaX / (density * scale);
                    dragging.y += deltaY / (density * scale);
                } else {
                    offsetX += deltaX;
                    offsetY += deltaY;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ends any node drag and lets the parent intercept touches again.
                dragging = null;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                break;
        }
        // The whole gesture is consumed once a graph exists, so the view keeps getting the later
        // events.
        return true;
    }

    /**
     * Converts the touch to world units and tests each visible node against a radius of (radius ×
     * nodeScale + 4) / scale, but at least 20 / scale. Among the nodes inside, the smallest
     * distance minus radius wins. The loop runs backwards with a strict comparison, so on a tie
     * the later node in the list wins.
     */
    private MemoryGraph.Node hit(float x, float y) {
        if (graph == null) {
            return null;
        }
        float worldX = (x - offsetX) / (density * scale);
        float worldY = (y - offsetY) / (density * scale);
        float slop = 20f / scale;
        MemoryGraph.Node best = null;
        float bestDistance = Float.MAX_VALUE;
        List<MemoryGraph.Node> nodes = graph.nodes;
        for (int i = nodes.size() - 1; i >= 0; i--) {
            MemoryGraph.Node node = nodes.get(i);
            if (!MemoryGraph.isVisible(node, visible)) {
                continue;
            }
            float dx = node.x - worldX;
            float dy = node.y - worldY;
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            float radius = Math.max((node.radius() * nodeScale(node) + 4f) / scale, slop);
            if (distance <= radius && distance - node.radius() < bestDistance) {
                bestDistance = distance - node.radius();
                best = node;
            }
        }
        return best;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (graph == null) {
            return;
        }
        // Pixels per world unit for this frame, passed to every drawing helper.
        float factor = density * scale;
        boolean lit = selected != null;
        drawEdges(canvas, factor, lit);
        // 分三遍绘制：kind 4 最先，叶子与 kind 3 其次，其余节点最后盖在上面
        for (int pass = 0; pass < 3; pass++) {
            for (MemoryGraph.Node node : graph.nodes) {
                if (!MemoryGraph.isVisible(node, visible)) {
                    continue;
                }
                int rank = node.kind == 4 ? 0
                        : !node.isLeaf() && node.kind != 3 ? 2 : 1;
                if (rank != pass) {
                    continue;
                }
                drawNode(canvas, node, factor, lit);
            }
        }
        for (MemoryGraph.Node node : graph.nodes) {
            if (!MemoryGraph.isVisible(node, visible)) {
                continue;
            }
            // Labels are drawn after all nodes, so no node covers text. A label appears when
            // labelShown allows it at this scale, or when it belongs to the selection or a
            // neighbour. While something is selected, every other label is faded.
            boolean emphasized = node == selected || related.contains(node);
            if (!labelShown(node) && !(lit && emphasized)) {
                continue;
            }
            drawLabel(canvas, node, factor, lit && !emphasized);
        }
    }

    /**
     * Labels show by kind and zoom. At scale 1.0, kinds 1, 2 and 3 show while kind 4 waits for 2.2
     * and other kinds for 1.3. Kind 0 shows only when selected or when it is a neighbour of the
     * selected node.
     */
    private boolean labelShown(MemoryGraph.Node node) {
        return switch (node.kind) {
            case 0 -> false;
            case 1 -> true;
            case 2 -> scale >= 0.55f;
            case 3 -> scale >= 1.0f;
            case 4 -> scale >= 2.2f;
            default -> scale >= 1.3f;
        };
    }

    private void drawEdges(Canvas canvas, float factor, boolean lit) {
        // Four floats per edge is enough even if every edge lands in one buffer, so writes never
        // overrun. Buffers only grow and are reused from frame to frame.
        int estimate = graph.edges.size() * 4;
        if (treeLines.length < estimate) {
            treeLines = new float[estimate];
        }
        int treeCount = 0;
        int[] counts = new int[6];
        for (int type = 0; type < relationLines.length; type++) {
            if (relationLines[type].length < estimate) {
                relationLines[type] = new float[Math.max(16, estimate)];
            }
        }
        float viewportWidth = getWidth();
        float viewportHeight = getHeight();
        for (MemoryGraph.Edge edge : graph.edges) {
            if (!MemoryGraph.isVisible(edge.a, visible) || !MemoryGraph.isVisible(edge.b, visible)) {
                continue;
            }
            // Edges that touch the selected node are skipped here and drawn in the lit pass at the
            // end, so each is drawn once and lies on top.
            if (lit && (edge.a == selected || edge.b == selected)) {
                continue;
            }
            float x1 = edge.a.x * factor + offsetX;
            float y1 = edge.a.y * factor + offsetY;
            float x2 = edge.b.x * factor + offsetX;
            float y2 = edge.b.y * factor + offsetY;
            // Drops an edge only when its bounding box lies wholly outside the view. A diagonal
            // line with both ends outside but crossing the view is kept.
            if (Math.max(x1, x2) < 0 || Math.min(x1, x2) > viewportWidth
                    || Math.max(y1, y2) < 0 || Math.min(y1, y2) > viewportHeight) {
                continue;
            }
            if (edge.type == 0) {
                treeLines[treeCount++] = x1;
                treeLines[treeCount++] = y1;
                treeLines[treeCount++] = x2;
                treeLines[treeCount++] = y2;
            } else {
                float[] buffer = relationLines[edge.type];
                counts[edge.type] = pushLine(buffer, counts[edge.type], x1, y1, x2, y2);
            }
        }
        // While something is selected, all other edges fall to 35% alpha.
        float alpha = lit ? 0.35f : 1f;
        // Stroke widths follow zoom only between 0.6 and 1.3 times, and never fall below 1 px.
        float tune = Math.max(0.6f, Math.min(1.3f, scale));
        treePaint.setStrokeWidth(Math.max(1f, 0.9f * density * tune));
        treePaint.setColor(ColorUtils.setAlphaComponent(
                ColorUtils.blendARGB(lineColor, textSecondary, 0.3f),
                (int) (190 * alpha * appear)));
        if (treeCount > 0) {
            canvas.drawLines(treeLines, 0, treeCount, treePaint);
        }
        for (int type = 1; type < counts.length; type++) {
            if (counts[type] == 0) {
                continue;
            }
            Paint paint = relationPaints[type];
            paint.setStrokeWidth(Math.max(1f, 1f * density * tune));
            paint.setPathEffect(type == 3 || type == 5 ? dash : null);
            paint.setColor(ColorUtils.setAlphaComponent(relationColors[type], (int) (120 * alpha * appear)));
            canvas.drawLines(relationLines[type], 0, counts[type], paint);
        }
        // Lit edges are not culled and are drawn at near full alpha. A tree edge takes the far
        // node's layer colour, or the selected node's colour when the far node's layer is
        // negative.
        if (lit) {
            for (MemoryGraph.Edge edge : selectedEdges) {
                MemoryGraph.Node other = edge.other(selected);
                if (!MemoryGraph.isVisible(other, visible)) {
                    continue;
                }
                int color = edge.type == 0
                        ? colorOf(other.layer < 0 ? selected : other)
                        : relationColors[edge.type];
                litPaint.setColor(ColorUtils.setAlphaComponent(color, (int) (235 * appear)));
                litPaint.setStrokeWidth(Math.max(1.5f, 1.8f * density * tune));
                litPaint.setPathEffect(edge.type == 3 || edge.type == 5 ? dash : null);
                canvas.drawLine(edge.a.x * factor + offsetX, edge.a.y * factor + offsetY,
                        edge.b.x * factor + offsetX, edge.b.y * factor + offsetY, litPaint);
            }
        }
    }

    /**
     * Writes one line as four floats at count and returns the next free index.
     */
    private static int pushLine(float[] buffer, int count, float x1, float y1, float x2, float y2) {
        buffer[count] = x1;
        buffer[count + 1] = y1;
        buffer[count + 2] = x2;
        buffer[count + 3] = y2;
        return count + 4;
    }

    /** 节点绘制尺寸随缩放变化，按节点类型限定上下界。 */
    private float nodeScale(MemoryGraph.Node node) {
        // At scale 3 a leaf or kind 3 node draws at 1.6 times its radius and other nodes at 1.3.
        // At scale 0.2 these are 0.85 and 0.7.
        if (node.isLeaf() || node.kind == 3) {
            return Math.max(0.85f, Math.min(1.6f, scale));
        }
        return Math.max(0.7f, Math.min(1.3f, scale));
    }

    private void drawNode(Canvas canvas, MemoryGraph.Node node, float factor, boolean lit) {
        float cx = node.x * factor + offsetX;
        float cy = node.y * factor + offsetY;
        float radius = node.radius() * density * nodeScale(node);
        // The margin of four radii keeps a node drawn while its 1.5× halo or outer rings could
        // still reach the view.
        if (cx < -radius * 4 || cy < -radius * 4 || cx > getWidth() + radius * 4
                || cy > getHeight() + radius * 4) {
            return;
        }
        boolean emphasized = node == selected || related.contains(node);
        // Nodes outside the selection and its neighbours drop to 22% alpha while a selection
        // exists.
        float alpha = lit && !emphasized ? 0.22f : 1f;
        int color = colorOf(node);
        int ink = (int) (255 * alpha * appear);
        // Kinds 0 and 1 get a faint disc at 1.5 times the radius behind the main circle.
        if (node.kind == 1 || node.kind == 0) {
            nodePaint.setColor(ColorUtils.setAlphaComponent(color, (int) (44 * alpha * appear)));
            canvas.drawCircle(cx, cy, radius * 1.5f, nodePaint);
        }
        // Kinds 2 and 3 draw a pale tinted fill with a ring in the layer colour. All other kinds
        // get a solid fill.
        if (node.kind == 2 || node.kind == 3) {
            nodePaint.setColor(ColorUtils.setAlphaComponent(
                    ColorUtils.blendARGB(pageColor, color, 0.2f), ink));
            canvas.drawCircle(cx, cy, radius, nodePaint);
            ringPaint.setStrokeWidth(1.5f * density);
            ringPaint.setColor(ColorUtils.setAlphaComponent(color, ink));
            canvas.drawCircle(cx, cy, radius, ringPaint);
        } else {
            nodePaint.setColor(ColorUtils.setAlphaComponent(color, ink));
            canvas.drawCircle(cx, cy, radius, nodePaint);
        }
        if (node.kind == 0 && !node.title.isEmpty()) {
            // Half of descent plus ascent shifts the baseline so the glyph box is centred on cy.
            // offsetByCodePoints keeps a surrogate pair whole.
            initialPaint.setTextSize(radius * 0.9f);
            initialPaint.setAlpha(ink);
            canvas.drawText(node.title.isEmpty() ? "" : node.title.substring(0, node.title.offsetByCodePoints(0, 1)),
                    cx, cy - (initialPaint.descent() + initialPaint.ascent()) / 2f, initialPaint);
        }
        // Locked nodes get a thin ring 2.5 dp outside the circle in the primary text colour at 60%
        // ink.
        if (node.locked) {
            ringPaint.setStrokeWidth(1.2f * density);
            ringPaint.setColor(ColorUtils.setAlphaComponent(textPrimary, (int) (ink * 0.6f)));
            canvas.drawCircle(cx, cy, radius + 2.5f * density, ringPaint);
        }
        // The selection ring ignores the dimming alpha, so it always shows at full strength, 4.5
        // dp outside the circle.
        if (node == selected) {
            ringPaint.setStrokeWidth(2.2f * density);
            ringPaint.setColor(ColorUtils.setAlphaComponent(color, (int) (255 * appear)));
            canvas.drawCircle(cx, cy, radius + 4.5f * density, ringPaint);
        }
    }

    private void drawLabel(Canvas canvas, MemoryGraph.Node node, float factor, boolean faded) {
        float cx = node.x * factor + offsetX;
        float cy = node.y * factor + offsetY;
        float radius = node.radius() * density * nodeScale(node);
        boolean serif = false;
        float sizeSp;
        switch (node.kind) {
            case 0: sizeSp = 15f; serif = true; break;
            case 1: sizeSp = 13f; serif = true; break;
            case 2: sizeSp = 12f; break;
            default: sizeSp = 11f; break;
        }
        // Text grows with zoom only between 0.85 and 1.1 times its sp size. At density 3 and scale
        // 2, a kind 2 label is 12 × 3 × 1.1 = 39.6 px.
        float textSize = sizeSp * density * Math.max(0.85f, Math.min(1.1f, scale));
        // The baseline sits below the circle by one text height plus 2 dp, so the label hangs
        // under its node.
        float baseline = cy + radius + textSize + 2f * density;
        // Fixed pixel margins let a wide centred label that starts off screen still be drawn when
        // part of it is visible.
        if (cx < -300 || cy < -200 || cx > getWidth() + 300 || baseline > getHeight() + 200) {
            return;
        }
        String title = node.title;
        if (node.kind == 1) {
            // Kind 1 labels append the node's count after a space.
            title = title + " " + node.count;
        }
        // Faded labels drop to 30% and also follow the fade-in.
        int alpha = (int) (255 * appear * (faded ? 0.3f : 1f));
        Typeface typeface = serif ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
        haloPaint.setTypeface(typeface);
        haloPaint.setTextSize(textSize);
        haloPaint.setStrokeWidth(3.5f * density);
        // The halo is drawn first, with a 3.5 dp round-joined stroke, and the fill goes over it at
        // the same position.
        haloPaint.setColor(ColorUtils.setAlphaComponent(pageColor, (int) (alpha * 0.9f)));
        canvas.drawText(title, cx, baseline, haloPaint);
        labelPaint.setTypeface(typeface);
        labelPaint.setTextSize(textSize);
        labelPaint.setColor(ColorUtils.setAlphaComponent(
                node.isLeaf() ? textSecondary : textPrimary, alpha));
        canvas.drawText(title, cx, baseline, labelPaint);
    }

    /**
     * Nodes with a layer outside the colour array, negative ones included, use the brand colour.
     */
    private int colorOf(MemoryGraph.Node node) {
        if (node.layer >= 0 && node.layer < layerColors.length) {
            return layerColors[node.layer];
        }
        return brandColor;
    }

    /**
     * Builds the accessibility text: the centre title, then, for each visible layer, that layer's
     * hub title and total, joined by full-width commas. It reads hubs and totals at indexes 0 to
     * 5.
     */
    private void updateDescription() {
        if (graph == null) {
            setContentDescription(null);
            return;
        }
        StringBuilder builder = new StringBuilder(graph.center.title);
        for (int level = 0; level < 6; level++) {
            if (visible[level]) {
                builder.append('，').append(graph.hubs[level].title)
                        .append(' ').append(graph.totals[level]);
            }
        }
        setContentDescription(builder);
    }

    /**
     * An animator duration scale of 0 turns animations off, so fits and focus jump straight to
     * their targets. The value defaults to 1 when the setting is absent.
     */
    private boolean animationsOn() {
        return Settings.Global.getFloat(getContext().getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f;
    }
}
