/*
 * Stand-in for the swipe library's SwipeLayout (com.daimajia.swipe), which no registry serves:
 * only the members that ConfirmIccidRecyclerView and swipe_iccid_layout use. The last child is
 * the surface; dragging it right reveals the view registered for DragEdge.Left, which in PullOut
 * mode slides in beside the surface.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.EnumMap;
import java.util.Map;

/**
 * Drags the last child right by up to the measured width of the child registered for
 * DragEdge.Left; unlike the library, which can reveal from any of the four edges, views registered
 * for Top, Right or Bottom are stored here but never moved or laid out.
 */
public class SwipeLayout extends FrameLayout {

    public enum ShowMode { LayDown, PullOut }

    public enum DragEdge { Left, Top, Right, Bottom }

    private ShowMode showMode = ShowMode.PullOut;
    private final Map<DragEdge, View> dragViews = new EnumMap<>(DragEdge.class);
    private int offset;
    private float downX;
    private int downOffset;
    private final int touchSlop;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        requestLayout();
    }

    /**
     * Records which existing child is revealed from that edge; the child is not added again.
     */
    public void addDrag(DragEdge edge, View child) {
        if (child != null && child.getParent() == this) {
            dragViews.put(edge, child);
            requestLayout();
        }
    }

    public boolean isOpen() {
        return offset > 0;
    }

    /**
     * Jumps straight to the open position, where the library's open() animates the surface by
     * default.
     */
    public void open() {
        setOffset(maxOffset());
    }

    public void close() {
        setOffset(0);
    }

    private int maxOffset() {
        View left = dragViews.get(DragEdge.Left);
        return left == null ? 0 : left.getMeasuredWidth();
    }

    private void setOffset(int value) {
        offset = Math.max(0, Math.min(value, maxOffset()));
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() == 0) return;
        getChildAt(getChildCount() - 1).offsetLeftAndRight(offset);
        View revealed = dragViews.get(DragEdge.Left);
        if (revealed != null) {
            int width = revealed.getMeasuredWidth();
            int x = showMode == ShowMode.PullOut ? offset - width : 0;
            revealed.layout(x, 0, x + width, revealed.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downOffset = offset;
            return false;
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downOffset = offset;
                return true;
            case MotionEvent.ACTION_MOVE:
                getParent().requestDisallowInterceptTouchEvent(true);
                setOffset(downOffset + (int) (event.getX() - downX));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (offset > maxOffset() / 2) open(); else close();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
