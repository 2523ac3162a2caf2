/*
 * Custom View that draws a draggable crosshair and keeps its position in a fixed 1280x720
 * reference frame. onMeasure records the view size and places the cross either at the centre or at
 * a point preset with toXY. onTouchEvent starts a drag only when the press lands near the cross,
 * clamps the cross to a box, and derives reference values through CalibrationUtil. onDraw paints
 * the lines and the current reference coordinates, and each release hands the reference point to
 * the ADASBaseAdapter set through setADASBaseAdapter.
 */
package com.jalviria.vacroncam3.tool.adas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.jalviria.vacroncam3.R;

public class ADAS_CalibrationView extends View {

    private int viewWidth;//控件宽度
    private int viewHeight;//控件高度

    /**
     * Cross position in view pixels; it stays -1 until the first onMeasure with a non-zero size.
     */
    private float centerX = -1;//十字线X轴坐标
    private float centerY = -1;//十字线Y轴坐标

    private boolean isMove = false;//是否正在拖动十字线

    /**
     * Cross position in the 1280x720 reference frame. -1 means no preset, so onMeasure centres the
     * cross; dragging keeps toX within 331..949 and toY within 191..529.
     */
    private int toX = -1;
    private int toY = -1;

    ADASBaseAdapter adasBaseAdapter;

    private Context context;

    public ADAS_CalibrationView(Context context) {
        super(context);
        this.context = context;
    }

    public ADAS_CalibrationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public ADAS_CalibrationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }
    public ADAS_CalibrationView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    /**
     * @param widthMeasureSpec 宽度，由两部分组装：宽度 + 宽度的约束（代表父容器给的提示）
     * @param heightMeasureSpec 高度，组成同上
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measureHeight = MeasureSpec.getSize(heightMeasureSpec);

        Log.e("ScaleProgressBarView", "measureWidth = " + measureWidth + "    measureHeight = " + measureHeight);
        // A zero size in either direction leaves the previous size and cross position untouched.
        if(measureWidth == 0 || measureHeight == 0)
            return;

        viewWidth = measureWidth;
        viewHeight = measureHeight;

        // Without a preset the cross sits at the midpoint; for example, a 1080x608 view gives
        // centerX 540 and centerY 304, using integer halves.
        if(toX == -1 || toY == -1)
        {
            centerX = measureWidth / 2;
            centerY = measureHeight / 2;
        }
        else
        {
            // Preset values are mapped with the 1280 and 720 reference sizes against the measured
            // width and height.
            centerX = CalibrationUtil.toPixelX(toX, 1280, viewWidth, context);
            centerY = CalibrationUtil.toPixelX(toY, 720, viewHeight, context);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.d("ScaleProgressBarView", "onDraw");

        Paint paint01 = new Paint();
        paint01.setAntiAlias(true);//抗锯齿
        paint01.setDither(true);//防抖动
        paint01.setStrokeWidth(5);
        int color = getResources().getColor(R.color.purple_500);
        paint01.setColor(color);
        // The horizontal line is dashed, 50 px on and 30 px off; the vertical line below is solid
        // because paint02 has no path effect.
        paint01.setPathEffect(new DashPathEffect(new float[]{50, 30}, 0));
        canvas.drawLine(0, (int)centerY, viewWidth, (int)centerY, paint01);//水平

        Paint paint02 = new Paint();
        paint02.setAntiAlias(true);//抗锯齿
        paint02.setDither(true);//防抖动
        paint02.setStrokeWidth(5);
        paint02.setColor(color);
        canvas.drawLine((int)centerX, 0, (int)centerX, viewHeight, paint02);//垂直

        Paint paint03 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint03.setTextSize(30);
        int color2 = getResources().getColor(R.color.white);
        paint03.setColor(color2);
        // Shows reference coordinates, not pixels, at a fixed spot; it reads (-1,-1) until a
        // preset or a drag sets them.
        canvas.drawText("("+toX+","+toY+")", 50, 100, paint03);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                float x = event.getX();
                float y = event.getY();
                // A drag starts only when the press is strictly within 30 px of the cross on both
                // axes. With the cross at (540,304), a press at (560,290) grabs it, but a press at
                // (575,304) does not.
                if (x < centerX + 30 && x > centerX - 30) {
                    if (y < centerY + 30 && y > centerY - 30) {
                        isMove = true;
                    }
                }

                break;

            case MotionEvent.ACTION_MOVE:

                if (isMove) {
                    // The int cast drops the fraction before the bounds test.
                    float pX = (int) event.getX();//触摸点x
                    float pY = (int) event.getY();//触摸点y

                    // 可拖动范围（1280x720 坐标系）
                    int minX = CalibrationUtil.toPixelX(331, 1280, viewWidth, context);
                    // The box 331..949 by 191..529 is converted to pixels on every move, so it
                    // follows the current view size.
                    int minY = CalibrationUtil.toPixelX(191, 720, viewHeight, context);
                    int maxX = CalibrationUtil.toPixelX(949, 1280, viewWidth, context);
                    int maxY = CalibrationUtil.toPixelX(529, 720, viewHeight, context);
                    // At or past an edge, the cross sticks to that edge and the reference value is
                    // set to the exact limit, so clamped positions do not depend on the reverse
                    // conversion.
                    if (pX <= minX)
                    {
                        centerX = minX;
                        toX = 331;
                    }
                    else
                    if (pX >= maxX)
                    {
                        centerX = maxX;
                        toX = 949;
                    }
                    else
                    {
                        centerX = pX;

                        // Inside the box, the reference value is derived from the pixel position
                        // through CalibrationUtil.
                        toX = CalibrationUtil.toDpX(pX, 1280, viewWidth, context);
                    }

                    if (pY <= minY)
                    {
                        centerY = minY;
                        toY = 191;
                    }
                    else
                    if (pY >= maxY)
                    {
                        centerY = maxY;
                        toY = 529;
                    }
                    else
                    {
                        centerY = pY;

                        toY = CalibrationUtil.toDpY(pY, 720, viewHeight, context);
                    }

                    invalidate();//重绘
                }

            break;

            case MotionEvent.ACTION_UP:

                // Every release ends the drag and passes the current reference point to the
                // adapter, whether or not a drag took place.
                isMove = false;
                if(adasBaseAdapter != null)
                    adasBaseAdapter.setAdasCamVisPoint(toX, toY);

            break;

        }
        return true;
    }

    /**
     * Only stores the preset; the cross moves there at the next onMeasure, so it must be called
     * before layout, or a new layout requested afterwards.
     */
    public void toXY(int x, int y)
    {
        toX = x;
        toY = y;
    }

    /**
     * The adapter receives setAdasCamVisPoint on every ACTION_UP; while it is null, releases are
     * not reported.
     */
    public void setADASBaseAdapter(ADASBaseAdapter adasBaseAdapter)
    {
        this.adasBaseAdapter = adasBaseAdapter;
    }

}
