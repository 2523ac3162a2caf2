/*
 * Declares getters for the simple-mode, map and player layouts and for the open-video,
 * full-screen, voice and function buttons.
 */
package com.jalviria.vacroncam3.tool.device;

import android.widget.ImageButton;

import androidx.constraintlayout.widget.ConstraintLayout;

public interface Simple_I {
    public ConstraintLayout getCs_simple();
    public ConstraintLayout getCs_map();
    public ConstraintLayout getCs_player();
    public ImageButton getIb_open_video();
    public ImageButton getIb_simple_tap_full();
    public ImageButton getIb_simple_tap_voice();
    public ImageButton getIb_simple_tap_function();
}
