/*
 * Declares getters for a video view's surface, play button, channel text, image, and voice-status
 * and online-status labels.
 */
package com.jalviria.vacroncam3.tool.device;

import android.view.SurfaceView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public interface VideoView_I {
    public SurfaceView getSf_video();
    public ImageButton getIb_video_play();
    public TextView getTv_PlayCH();
    public ImageView getIv_video();
    public TextView getTv_voice_status_video();
    public TextView getTv_online_status_video();


}
