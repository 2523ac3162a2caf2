/*
 * Draws a red rectangle outline over a calibration view, with its corners given in a 1280 by 720
 * reference frame and scaled to the view's measured size. onMeasure caches the size and the
 * top-left corner, and onDraw derives the bottom-right corner from the cached size before stroking
 * four lines. Drawing depends on measurement having run first, since until then the corner is -1
 * and the size is 0. Every touch is consumed and ignored.
 */
package com.jalviria.vacroncam3.tool.adas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jalviria.vacroncam3.R;

public class DSM_CalibrationView extends View {

    private int viewWidth;
    private int viewHeight;
    /**
     * -1 marks a corner that onMeasure has not yet computed.
     */
    private float startX = -1;
    private float startY = -1;

    private Context context;

    public DSM_CalibrationView(Context context) {
        super(context);
        this.context = context;
    }

    public DSM_CalibrationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public DSM_CalibrationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public DSM_CalibrationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Zero-sized passes are skipped so the earlier size and corner stay in place.
        if (width != 0 && height != 0) {
            viewWidth = width;
            viewHeight = height;

            // For a 1920 by 1080 view, the top-left lands at about (651, 255).
            startX = CalibrationUtil.toPixelX(434, 1280, width, context);
            startY = CalibrationUtil.toPixelY(170, 720, viewHeight, context);
        }
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        super.onDraw(canvas);

        Paint paint_top = this.initPaint();
        Paint paint_left = this.initPaint();
        Paint paint_right = this.initPaint();
        Paint paint_bottom = this.initPaint();

        // The same view gives a bottom-right of about (1207, 840), so the box spans reference
        // columns 434 to 805 and rows 170 to 560.
        int endX = CalibrationUtil.toPixelX(805, 1280, viewWidth, context);
        int endY = CalibrationUtil.toPixelY(560, 720, viewHeight, context);

        canvas.drawLine((int) startX, (int) startY, endX, (int) startY, paint_top);    // 상
        canvas.drawLine((int) startX, (int) startY, (int) startX, endY, paint_left);   // 좌측 선
        canvas.drawLine(endX, (int) startY, endX, endY, paint_right);      // 우측 선
        canvas.drawLine((int) startX, endY, endX, endY, paint_bottom);   // 하
    }

    private Paint initPaint() {
        int color = getResources().getColor(R.color.red);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeWidth(5);
        paint.setColor(color);
        return paint;
    }

    /**
     * Returning true claims every touch gesture without acting on it.
     */
    public boolean onTouchEvent(MotionEvent e) {
        return true;
    }
}
