package com.jalviria.vacroncam3.tool.video;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.jalviria.vacroncam3.ui.home.control.DeviceControlActivity;

/**
 * Pinch zoom and pan for one video view of DeviceControlActivity. Two fingers scale the view's
 * layout size from the window size (getViewLayoutWidth/Height) up to MAX_SCALE times; the scroll
 * views around it then let it be viewed part by part, and one finger pans a zoomed view by
 * scrolling them. A plain tap is left to the view (return false), so its click listeners still
 * fire; once a touch turns into a pinch or pan the view gets a cancel instead of the click.
 */
public class ViewZoom implements View.OnTouchListener {
    private static final float MAX_SCALE = 4f;

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * A pinch ended but a finger is still down: the rest of the touch is swallowed.
     */
    private static final int DONE = 3;

    private DeviceControlActivity act;
    private View view;
    private ScrollView scrollView;
    private HorizontalScrollView horizontalScrollView;
    private int touchSlop;

    private int mode = NONE;
    private float downX, downY, lastX, lastY;
    private float startDist;
    private float startScale;

    public ViewZoom(DeviceControlActivity act, View v, ScrollView sv, HorizontalScrollView hsv) {
        this.act = act;
        this.view = v;
        this.scrollView = sv;
        this.horizontalScrollView = hsv;
        touchSlop = ViewConfiguration.get(act).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mode = NONE;
                // Raw coordinates: the view itself moves while the scroll views scroll.
                downX = lastX = event.getRawX();
                downY = lastY = event.getRawY();
                // A zoomed view pans itself in both directions, so the scroll views must not take
                // the drag over.
                if (getScale() > 1f) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2 && mode != ZOOM) {
                    startDist = spacing(event);
                    startScale = getScale();
                    if (startDist > touchSlop && startScale > 0) {
                        startGesture(v, event);
                        mode = ZOOM;
                    }
                }
                return mode != NONE;
            case MotionEvent.ACTION_MOVE:
                if (mode == ZOOM) {
                    if (event.getPointerCount() >= 2) {
                        float scale = startScale * spacing(event) / startDist;
                        setScale(Math.max(1f, Math.min(MAX_SCALE, scale)));
                    }
                    return true;
                }
                if (mode == NONE && getScale() > 1f
                        && (Math.abs(event.getRawX() - downX) > touchSlop || Math.abs(event.getRawY() - downY) > touchSlop)) {
                    startGesture(v, event);
                    mode = DRAG;
                }
                if (mode == DRAG) {
                    // Whole pixels only; the remainder stays in lastX/lastY for the next move.
                    int dx = (int) (lastX - event.getRawX());
                    int dy = (int) (lastY - event.getRawY());
                    horizontalScrollView.scrollBy(dx, 0);
                    scrollView.scrollBy(0, dy);
                    lastX -= dx;
                    lastY -= dy;
                    return true;
                }
                return mode == DONE;
            case MotionEvent.ACTION_POINTER_UP:
                if (mode == ZOOM) {
                    mode = DONE;
                }
                return mode != NONE;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean consumed = mode != NONE;
                mode = NONE;
                return consumed;
        }
        return false;
    }

    /**
     * The gesture takes over the touch: the scroll views stop intercepting it and the view drops
     * its pressed state, so no click follows.
     */
    private void startGesture(View v, MotionEvent event) {
        v.getParent().requestDisallowInterceptTouchEvent(true);
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        v.onTouchEvent(cancel);
        cancel.recycle();
    }

    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Current zoom, read back from the layout size, since the activity resets that size whenever
     * it lays out the windows again.
     */
    private float getScale() {
        int baseWidth = act.getViewLayoutWidth();
        if (baseWidth <= 0) return 0;
        return view.getLayoutParams().width / (float) baseWidth;
    }

    /**
     * Resizes the view to scale times the window size and keeps the middle of what was shown in
     * the middle.
     */
    private void setScale(float scale) {
        int baseWidth = act.getViewLayoutWidth();
        int baseHeight = act.getViewLayoutHeight();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        float oldWidth = params.width;
        float oldHeight = params.height;
        params.width = (int) (baseWidth * scale);
        params.height = (int) (baseHeight * scale);
        view.setLayoutParams(params);

        final int scrollX = (int) ((horizontalScrollView.getScrollX() + baseWidth / 2f) * params.width / oldWidth - baseWidth / 2f);
        final int scrollY = (int) ((scrollView.getScrollY() + baseHeight / 2f) * params.height / oldHeight - baseHeight / 2f);
        // After the new size is laid out, or the scroll would be clamped to the old one.
        view.post(new Runnable() {
            @Override
            public void run() {
                horizontalScrollView.scrollTo(scrollX, 0);
                scrollView.scrollTo(0, scrollY);
            }
        });
    }
}
