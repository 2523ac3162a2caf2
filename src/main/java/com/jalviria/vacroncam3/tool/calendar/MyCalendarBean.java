/*
 * Holds a picked date: the constructor sets year, month and day once, and the getters only return
 * them.
 */
package com.jalviria.vacroncam3.tool.calendar;

/**
 * A date picked on SimpleCalendarView. The month is 1-based (1-12).
 */
public class MyCalendarBean {
    private int year;
    private int month;
    private int day;

    /**
     * Values are stored as given, with no range or calendar check.
     */
    public MyCalendarBean(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }
}
