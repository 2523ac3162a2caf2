/*
 * Bundles one relative layout and three text views, with no behavior of its own.
 */
package com.jalviria.vacroncam3.ui.home.control;

import android.widget.RelativeLayout;
import android.widget.TextView;

public class GPS_ViewHolder {
    RelativeLayout rl_bg;
    TextView tv_speed;
    TextView tv_dateTime;
    TextView tv_color1;
}
