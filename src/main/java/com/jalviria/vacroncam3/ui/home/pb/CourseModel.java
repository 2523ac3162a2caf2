package com.jalviria.vacroncam3.ui.home.pb;

import android.graphics.drawable.Drawable;

public class CourseModel {

    // string course_date for storing our course date.
    private String course_date;

    // int imgid for storing image id for our course.
    private int imgid;

    // Image
    private Drawable drawable;

    /**
     * Used by the adapter, which reads imgid; drawable stays null.
     */
    public CourseModel(String course_date, int imgid) {
        this.course_date = course_date;
        this.imgid = imgid;
    }

    /**
     * imgid stays 0 here, and the adapter never reads the drawable.
     */
    public CourseModel(String course_date, Drawable drawable) {
        this.course_date = course_date;
        this.drawable = drawable;
    }

// created getter and setter methods
    // for all our variables.

    public String getCourse_date() {
        return course_date;
    }

    public void setCourse_date(String course_date) {
        this.course_date = course_date;
    }

    public int getImgid() {
        return imgid;
    }

    public void setImgid(int imgid) {
        this.imgid = imgid;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public Drawable getCourse_Drawable() {
        return drawable;
    }
}
