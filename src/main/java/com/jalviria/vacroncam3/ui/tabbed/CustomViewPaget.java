package com.jalviria.vacroncam3.ui.tabbed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

/**
 * @ClassName: CustomViewPaget
 * @Function: prohibit view page sliding
 */

public class CustomViewPaget extends ViewPager {
    private boolean isSlidingEnable = true;//whether the ViewPager swipe operation is allowed
    public CustomViewPaget(@NonNull Context context) {
        super(context);
    }

    public CustomViewPaget(Context context, AttributeSet attrs){
        super(context,attrs);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When false, the pager neither intercepts nor consumes touches, so child views still get
        // them and pages change only through setCurrentItem. When true, the event goes to
        // super.
        return isSlidingEnable && super.onTouchEvent(ev);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isSlidingEnable && super.onInterceptTouchEvent(ev);
    }
    /**
     * Takes effect from the next touch event.
     */
    public void setSlidingEnable(boolean isSlidingEnable) {
        this.isSlidingEnable = isSlidingEnable;
    }
}
