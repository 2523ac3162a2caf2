/*
 * Declares getters for the seven buttons of a player control bar: play, map, voice, left, right,
 * full screen and tool.
 */
package com.jalviria.vacroncam3.tool.device;

import android.widget.ImageButton;

public interface PlayerBar_I {
    public ImageButton getIb_bar_play();
    public ImageButton getIb_bar_map();
    public ImageButton getIb_bar_voice();
    public ImageButton getIb_bar_left();
    public ImageButton getIb_bar_right();
    public ImageButton getIb_bar_full();
    public ImageButton getIb_bar_tool();
}
