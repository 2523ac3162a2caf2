package com.jalviria.vacroncam3.tool.adas;

import android.content.Context;

import com.jalviria.vacroncam3.ui.tabbed.TabbedActivity;

public class CalibrationUtil {
    public static int convertDpToPixel(int dp, Context context){
        return (int) (dp *  TabbedActivity.getDensity(context));
    }

    public static float convertDpToPixelFloat(int dp, Context context){
        return dp *  TabbedActivity.getDensity(context);
    }

    /**
     * Adding 0.5 before the int cast rounds to nearest for non-negative px. For example, 3 px at
     * density 2 gives 1.5 + 0.5, which becomes 2.
     */
    public static int convertPixelToDp(double px, Context context){
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5);
    }

    public static float convertPixelToDpFloat(float px, Context context){
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Density cancels out, so this scales a 1280-wide reference position to the target width. At
     * density 2, dp 434, from_w 1280, to_w 1920: 868 × 960 / 1280 = 651. from_w must be nonzero.
     */
    static int toPixelX(int dp, int from_w, int to_w, Context context) {
        // roughly (dp * to_w) / from_w
        return (int) (convertDpToPixelFloat(dp, context) * convertPixelToDpFloat(to_w, context) / from_w);
    }


    static int toPixelY(int dp, int from_h, int to_h, Context context) {
        // roughly (dp * to_h) / from_h
        return (int) (convertDpToPixelFloat(dp, context) * convertPixelToDpFloat(to_h, context) / from_h);
    }

    static int toDpX(float px, int from_w, int to_w, Context context) {
        // roughly (px * from_w) / to_w
        return (int) (convertPixelToDpFloat(px, context) * from_w / convertPixelToDpFloat(to_w, context));
    }


    static int toDpY(float px, int from_h, int to_h, Context context) {
        // roughly (px * from_h) / to_h
        return (int) (convertPixelToDpFloat(px, context) * from_h / convertPixelToDpFloat(to_h, context));
    }
}
