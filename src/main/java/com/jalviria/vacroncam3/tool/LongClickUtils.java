package com.jalviria.vacroncam3.tool;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A long click with a chosen hold time: the listener fires once the view has been held for
 * holdMs. Releasing the view, or moving the finger beyond the touch slop, cancels it. The touch
 * listener returns false, so the view still sees every event.
 */
public class LongClickUtils {

    public static void setLongClick(final Handler handler, final View view, final long holdMs, final View.OnLongClickListener longClickListener) {
        final int touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                longClickListener.onLongClick(view);
            }
        };
        view.setOnTouchListener(new View.OnTouchListener() {
            private float downX, downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        handler.removeCallbacks(r);
                        handler.postDelayed(r, holdMs);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                            handler.removeCallbacks(r);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        handler.removeCallbacks(r);
                        break;
                }
                return false;
            }
        });
    }
}
