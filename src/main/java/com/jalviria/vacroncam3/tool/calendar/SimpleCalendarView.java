package com.jalviria.vacroncam3.tool.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * A one-month calendar drawn on a Canvas. The top row holds the previous-month arrow, "yyyy / MM"
 * and the next-month arrow, then a weekday row (Sunday first) and six week rows. Tapping a day
 * selects it and calls OnDatePickListener; tapping an arrow shows the other month and calls
 * OnChangDateListener with "month,year" (e.g. "3,2024"). Days marked through reUpdateDate (char
 * day-1 == '1') are drawn with a ring; the selected day is drawn filled.
 */
public class SimpleCalendarView extends View {

    public interface OnDatePickListener {
        void onDatePick(MyCalendarBean bean);
    }

    public interface OnChangDateListener {
        void onDateChang(String s);
    }

    private static final int ROWS = 8; // title, weekdays, 6 weeks
    private static final int COLOR_TEXT = Color.BLACK;
    private static final int COLOR_WEEK = Color.GRAY;
    private static final int COLOR_MARK = 0xFFFF9800;
    private static final int COLOR_SELECT = 0xFF2196F3;

    private OnDatePickListener onDatePickListener;
    private OnChangDateListener onChangDateListener;

    // month on screen, month 1-12
    private int showYear;
    private int showMonth;
    // picked date
    private int pickYear;
    private int pickMonth;
    private int pickDay;
    // marks of the month on screen
    private String marks = "";

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String[] weekNames;

    public SimpleCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        String[] shortWeekdays = new DateFormatSymbols().getShortWeekdays();
        weekNames = new String[7];
        for (int i = 0; i < 7; i++) {
            weekNames[i] = shortWeekdays[Calendar.SUNDAY + i];
        }
        Calendar c = Calendar.getInstance();
        setInitDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Shows month m (1-12) of year y with day d selected. No listener is called.
     */
    public void setInitDate(Integer y, Integer m, Integer d) {
        showYear = y;
        showMonth = m;
        pickYear = y;
        pickMonth = m;
        pickDay = d;
        invalidate();
    }

    /**
     * Marks for the month on screen: char day-1 == '1' marks a day with recordings.
     */
    public void reUpdateDate(String marks) {
        this.marks = marks == null ? "" : marks;
        invalidate();
    }

    public void setOnDatePickListener(OnDatePickListener l) {
        onDatePickListener = l;
    }

    public void setOnChangDateListener(OnChangDateListener l) {
        onChangDateListener = l;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Square cells unless the layout fixes the height.
        int height = resolveSize(width * ROWS / 7, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * Column (0 = Sunday) of day 1 of the month on screen.
     */
    private int getFirstColumn() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(showYear, showMonth - 1, 1);
        return c.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
    }

    private int getDaysOfMonth() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(showYear, showMonth - 1, 1);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellW = getWidth() / 7f;
        float cellH = getHeight() / (float) ROWS;
        textPaint.setTextSize(Math.min(cellW, cellH) * 0.4f);
        // baseline offset that centres the text vertically in a cell
        float textOffset = -(textPaint.descent() + textPaint.ascent()) / 2;
        float radius = Math.min(cellW, cellH) * 0.4f;

        // title row
        textPaint.setColor(COLOR_TEXT);
        canvas.drawText("<", cellW / 2, cellH / 2 + textOffset, textPaint);
        canvas.drawText(String.format("%d / %02d", showYear, showMonth), getWidth() / 2f, cellH / 2 + textOffset, textPaint);
        canvas.drawText(">", getWidth() - cellW / 2, cellH / 2 + textOffset, textPaint);

        // weekday row
        textPaint.setColor(COLOR_WEEK);
        for (int i = 0; i < 7; i++) {
            canvas.drawText(weekNames[i], cellW * i + cellW / 2, cellH * 1.5f + textOffset, textPaint);
        }

        // days
        int first = getFirstColumn();
        int days = getDaysOfMonth();
        for (int day = 1; day <= days; day++) {
            int index = first + day - 1;
            float cx = cellW * (index % 7) + cellW / 2;
            float cy = cellH * (2 + index / 7) + cellH / 2;
            boolean isPick = showYear == pickYear && showMonth == pickMonth && day == pickDay;
            boolean isMark = marks.length() >= day && marks.charAt(day - 1) == '1';
            if (isPick) {
                circlePaint.setStyle(Paint.Style.FILL);
                circlePaint.setColor(isMark ? COLOR_MARK : COLOR_SELECT);
                canvas.drawCircle(cx, cy, radius, circlePaint);
                textPaint.setColor(Color.WHITE);
            } else if (isMark) {
                circlePaint.setStyle(Paint.Style.STROKE);
                circlePaint.setStrokeWidth(radius / 6);
                circlePaint.setColor(COLOR_MARK);
                canvas.drawCircle(cx, cy, radius, circlePaint);
                textPaint.setColor(COLOR_MARK);
            } else {
                textPaint.setColor(COLOR_TEXT);
            }
            canvas.drawText(String.valueOf(day), cx, cy + textOffset, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int col = (int) (event.getX() / (getWidth() / 7f));
            int row = (int) (event.getY() / (getHeight() / (float) ROWS));
            if (col < 0 || col > 6) return true;
            if (row == 0) {
                if (col == 0) {
                    changeMonth(-1);
                } else if (col == 6) {
                    changeMonth(1);
                }
            } else if (row >= 2 && row < ROWS) {
                int day = (row - 2) * 7 + col - getFirstColumn() + 1;
                if (day >= 1 && day <= getDaysOfMonth()) {
                    pickYear = showYear;
                    pickMonth = showMonth;
                    pickDay = day;
                    invalidate();
                    if (onDatePickListener != null) {
                        onDatePickListener.onDatePick(new MyCalendarBean(pickYear, pickMonth, pickDay));
                    }
                }
            }
        }
        return true;
    }

    /**
     * Shows the month before (-1) or after (+1) the one on screen. Its marks are unknown until the
     * listener's query answers through reUpdateDate, so they are cleared.
     */
    private void changeMonth(int step) {
        showMonth += step;
        if (showMonth < 1) {
            showMonth = 12;
            showYear--;
        } else if (showMonth > 12) {
            showMonth = 1;
            showYear++;
        }
        marks = "";
        invalidate();
        if (onChangDateListener != null) {
            onChangDateListener.onDateChang(showMonth + "," + showYear);
        }
    }
}
