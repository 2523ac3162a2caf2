package com.jalviria.vacroncam3.ui.home.control;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.connect.ip.GetVideoThread_DK_IP;
import com.jalviria.vacroncam3.connect.ip.GetVideoThread_IP;
import com.jalviria.vacroncam3.connect.ip.GetVideoThread_IPCam_IP;
import com.jalviria.vacroncam3.connect.ip.GetVideoThread_WiFi_Simple_Connect;
import com.jalviria.vacroncam3.connect.p2p.GetVideoThread_P2P;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.tool.device.T06b_IO_Callback;
import java.util.Timer;

/**
 * Shows up to 16 video windows and owns every stream thread and timer that feeds them.
 * stopVideoThread is the one place they are torn down.
 */
public class DeviceControlActivity extends AppCompatActivity implements T06b_IO_Callback {

    DeviceManagement deviceManagement;

    MyVideoView videoView1;
    MyVideoView videoView2;
    MyVideoView videoView3;
    MyVideoView videoView4;
    MyVideoView videoView5;
    MyVideoView videoView6;
    MyVideoView videoView7;
    MyVideoView videoView8;
    MyVideoView videoView9;
    MyVideoView videoView10;
    MyVideoView videoView11;
    MyVideoView videoView12;
    MyVideoView videoView13;
    MyVideoView videoView14;
    MyVideoView videoView15;
    MyVideoView videoView16;
    MyVideoView currVideoView;

    int[] mChOfView;                                                                    //; 當前選頻道
    /**
     * Also drives the currWindows value logged by the play methods.
     */
    int currWindows;                                                                    //; 1~16
    /**
     * Passed unchanged to every stream thread along with currWundowPage.
     */
    int currWindowsType;

    int currWundowPage;

    public GetVideoThread_P2P m_videoThread_P2P;
    public GetVideoThread_P2P[] m_videoThread_RealyAry;
    public Timer m_videoTimer_P2P;
    public GetVideoThread_IP m_VideoThread_IP_Audio;
    public GetVideoThread_IP[] m_VideoThread_IP_Ary;
    public GetVideoThread_WiFi_Simple_Connect[] m_SCvideoThread_Ary;
    private GetVideoThread_IPCam_IP m_VideoThread_IPCam_IP;
    public GetVideoThread_DK_IP[] m_VideoThread_DK_IP_Ary;
    private GetVideoThread_DK_IP m_videoThread_subsidy;
    private Timer m_videoTimer_subsidy;
    private GetVideoThread_IPCam_IP m_videoThread_subsidy_IPCam;
    /**
     * One timer per channel index, shared by all per-channel stream arrays.
     */
    public Timer[] m_videoTimerAry;

    /**
     * In 1:1 mode the Wi-Fi stream gets currVideoView's surface.
     */
    boolean is1_1;
    boolean isSetBitmap;
    boolean isRunRelay;
    boolean isDisconnectedP2P;
    Handler MsgHandlerP2P;

    /**
     * channel only names the timer and is passed to the thread. The single subsidy slot is
     * overwritten on each call.
     */
    private void playDK_IPVideoSubsidy(int channel, long val) {
        Log.i("TAG", "playDK_IPVideoSubsidy:" + channel + "," + val + "," + currWindows);
        System.gc();
        m_videoThread_subsidy = new GetVideoThread_DK_IP(DeviceControlActivity.this, mChOfView, (int) val, deviceManagement, MsgHandlerP2P, currWundowPage, currWindowsType, true, "", "", channel, false, false, "", false, 0, null, false, false);
        m_videoTimer_subsidy = new Timer("VideoTimer" + channel);
        m_videoTimer_subsidy.schedule(m_videoThread_subsidy, 100);
    }
    /**
     * channel indexes m_VideoThread_IP_Ary and m_videoTimerAry, so it must be within both. val is
     * narrowed to int for the IP thread.
     */
    private void playGMSVideo(int channel, long val) {
        Log.i("TAG", "playGMSVideo:" + channel + "," + val + "," + currWindows);
        System.gc();

        m_VideoThread_IP_Ary[channel] = new GetVideoThread_IP(DeviceControlActivity.this, mChOfView, (int) val, deviceManagement, MsgHandlerP2P, currWundowPage, currWindowsType, true, "", "", channel, false, false, "", false, 0, null, false);
        m_videoTimerAry[channel] = new Timer("VideoTimer" + channel);
        // Runs once, 100 ms from now, on this Timer's own background thread.
        m_videoTimerAry[channel].schedule(m_VideoThread_IP_Ary[channel], 100);
    }

    private void playVideoWifi(int channel, long val) {
        System.gc();
        // The surface is passed only in 1:1 mode, where currVideoView must be non-null. Otherwise
        // null is passed.
        m_SCvideoThread_Ary[channel] = new GetVideoThread_WiFi_Simple_Connect(DeviceControlActivity.this, mChOfView, (int) val, deviceManagement, MsgHandlerP2P, currWundowPage, currWindowsType, true, "", "", channel, false, false, "", false, 0, null, is1_1 ? currVideoView.getSurfaceView() : null);
        m_videoTimerAry[channel] = new Timer("VideoTimer" + channel);
        m_videoTimerAry[channel].schedule(m_SCvideoThread_Ary[channel], 100);
    }
    /**
     * Relay streams share the timer slot of their channel with the other per-channel stream types.
     */
    void playVideoRelay(int channel, long val, boolean isSubStream) {
        m_videoThread_RealyAry[channel] = new GetVideoThread_P2P(DeviceControlActivity.this, mChOfView, val, deviceManagement, MsgHandlerP2P, currWundowPage, currWindowsType, true, "", "", isSubStream, channel, false, false);
        m_videoTimerAry[channel] = new Timer("VideoTimer" + channel);
        m_videoTimerAry[channel].schedule(m_videoThread_RealyAry[channel], 100);
    }
    /**
     * Only the first call opens a P2P thread and its timer. Later calls reuse it and switch
     * channel through changeCH_P2P, so runRelay only matters on that first call.
     */
    void playVideoP2P(long ch, boolean runRelay) {
        setShootEnabled(true);
        // Cleared here so a later stopVideoThread can take the keep-connection path.
        isDisconnectedP2P = false;

        if (m_videoThread_P2P != null) {
            m_videoThread_P2P.changeCH_P2P(ch, currWindowsType, mChOfView, currWundowPage);           //; 更換頻道
        } else {
            m_videoThread_P2P = new GetVideoThread_P2P(DeviceControlActivity.this, mChOfView, ch, deviceManagement, MsgHandlerP2P, currWundowPage, currWindowsType, true, "", "", runRelay, 0, false, false);
            m_videoTimer_P2P = new Timer("VideoTimer1");
            m_videoTimer_P2P.schedule(m_videoThread_P2P, 100);
        }
    }

    // stop
    private void stopVideoThread(boolean isStopVideo) {
        // Voice is always stopped, even when the P2P connection is kept.
        stopVoice();

        // false keeps the current images and leaves isRunRelay unchanged.
        if (isStopVideo) {                      //; 是否 停止影像
            isRunRelay = false;
            clearVideo();
        }

        // From here refreshImage ignores incoming frames until isScreenClear re-enables them.
        isSetBitmap = false;                                //; 关闭画面

        // The P2P connection is kept only while it is connected, no relay is running and the
        // device reports P2P as "Y". In that case only the relay streams are stopped and the
        // method returns early, so stopAudio and isScreenClear are skipped and the main P2P thread
        // stays alive for the next changeCH_P2P.
        if (!isDisconnectedP2P && !isRunRelay) {
            if (deviceManagement.getIs_P2P().equals("Y")) {
                if (m_videoThread_P2P != null) {
                    // keep the P2P connection, only stop the relay streams
                    Log.d("TAG", "不斷線 ~~~");
                    // Each slot is stopped in the same order: SetRunning(false), a 50 ms pause so
                    // the loop can see the flag, cancel, then null. The timer in the same slot is
                    // cancelled only after the thread slot is null.
                    for (int i = 0; i < m_videoThread_RealyAry.length; i++) {
                        if (m_videoThread_RealyAry[i] != null) {
                            m_videoThread_RealyAry[i].SetRunning(false);
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            m_videoThread_RealyAry[i].cancel();
                            m_videoThread_RealyAry[i] = null;
                        }
                        if (m_videoTimerAry[i] != null && m_videoThread_RealyAry[i] == null) {
                            m_videoTimerAry[i].cancel();
                            m_videoTimerAry[i] = null;
                        }
                    }
                    return;
                }
            }
        }

        Log.d("TAG", "斷線 ~~~~");
        // Full disconnect: every stream type below is stopped whatever mode it was started in.
        stopAudio();

        if (m_videoThread_P2P != null) {
            m_videoThread_P2P.SetRunning(false);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            m_videoThread_P2P.cancel();
            m_videoThread_P2P = null;
        }
        if (m_videoTimer_P2P != null && m_videoThread_P2P == null) {
            m_videoTimer_P2P.cancel();
            m_videoTimer_P2P = null;
        }

        // m_videoTimerAry is shared by the relay, Wi-Fi, IP and DK_IP arrays, with one timer per
        // channel index. It must be at least as long as each of them, and a slot is cancelled by
        // whichever loop reaches it first.
        for (int i = 0; i < m_videoThread_RealyAry.length; i++) {
            if (m_videoThread_RealyAry[i] != null) {
                m_videoThread_RealyAry[i].SetRunning(false);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                m_videoThread_RealyAry[i].cancel();
                m_videoThread_RealyAry[i] = null;
            }
            if (m_videoTimerAry[i] != null && m_videoThread_RealyAry[i] == null) {
                m_videoTimerAry[i].cancel();
                m_videoTimerAry[i] = null;
            }
        }
        for (int i = 0; i < m_SCvideoThread_Ary.length; i++) {
            if (m_SCvideoThread_Ary[i] != null) {
                m_SCvideoThread_Ary[i].SetRunning(false);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                m_SCvideoThread_Ary[i].cancel();
                m_SCvideoThread_Ary[i] = null;
            }
            if (m_videoTimerAry[i] != null && m_SCvideoThread_Ary[i] == null) {
                m_videoTimerAry[i].cancel();
                m_videoTimerAry[i] = null;
            }
        }

        for (int i = 0; i < m_VideoThread_IP_Ary.length; i++) {
            if (m_VideoThread_IP_Ary[i] != null) {
                m_VideoThread_IP_Ary[i].SetRunning(false);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                m_VideoThread_IP_Ary[i].cancel();
                m_VideoThread_IP_Ary[i] = null;
            }
            if (m_videoTimerAry[i] != null && m_VideoThread_IP_Ary[i] == null) {
                m_videoTimerAry[i].cancel();
                m_videoTimerAry[i] = null;
            }
        }
        // The audio thread has no entry in m_videoTimerAry, so only the thread itself is
        // cancelled.
        if (m_VideoThread_IP_Audio != null) {
            m_VideoThread_IP_Audio.SetRunning(false);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            m_VideoThread_IP_Audio.cancel();
            m_VideoThread_IP_Audio = null;
        }

        for (int i = 0; i < m_VideoThread_DK_IP_Ary.length; i++) {
            if (m_VideoThread_DK_IP_Ary[i] != null) {
                m_VideoThread_DK_IP_Ary[i].SetRunning(false);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                m_VideoThread_DK_IP_Ary[i].cancel();
                m_VideoThread_DK_IP_Ary[i] = null;
            }

            if (m_videoTimerAry[i] != null && m_VideoThread_DK_IP_Ary[i] == null) {
                m_videoTimerAry[i].cancel();
                m_videoTimerAry[i] = null;
            }
        }

        if (m_videoThread_subsidy != null) {
            m_videoThread_subsidy.SetRunning(false);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            m_videoThread_subsidy.cancel();
            m_videoThread_subsidy = null;
        }

        if (m_VideoThread_IPCam_IP != null) {
            m_VideoThread_IPCam_IP.SetRunning(false);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            m_VideoThread_IPCam_IP.cancel();
            m_VideoThread_IPCam_IP = null;
        }
        // The IPCam thread runs on slot 0 of the shared timer array. Stopping it also cancels
        // whatever timer other streams left in slot 0.
        if (m_videoTimerAry[0] != null && m_VideoThread_IPCam_IP == null) {
            m_videoTimerAry[0].cancel();
            m_videoTimerAry[0] = null;
        }

        if (m_videoThread_subsidy_IPCam != null) {
            m_videoThread_subsidy_IPCam.SetRunning(false);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            m_videoThread_subsidy_IPCam.cancel();
            m_videoThread_subsidy_IPCam = null;
        }

        // This timer is cancelled only once m_videoThread_subsidy has been cleared above.
        if (m_videoTimer_subsidy != null && m_videoThread_subsidy == null) {
            m_videoTimer_subsidy.cancel();
            m_videoTimer_subsidy = null;
        }
        isScreenClear(isStopVideo);
        Log.d("Log_DeviceControl", "斷線");
    }

    /**
     * Resets all 16 windows to the no-video image and a black surface background, including
     * windows not on the current page.
     */
    private void clearVideo() {
        videoView1.getIvWindow().setImageDrawable(getResources().getDrawable(R.drawable.df_control_no_video));
        videoView2.getIvWindow().setImageDrawable(getResources().getDrawable(R.drawable.df_control_no_video));
        videoView3.getIvWindow().setImageDrawable(getResources().getDrawable(R.drawable.df_control_no_video));
        videoView4.getIvWindow().setImageDrawable(getResources().getDrawable(R.drawable.df_control_no_video));
        videoView5.getIvWindow().setImageDrawable(getResources().getDrawable(R.drawable.df_control_no_video));
        videoView6.getIvWindow().setImageDrawable(getResources().getDrawable(R.drawable.df_control_no_video));
        videoView7.getIvWindow().setImageDrawable(getResources().getDrawable(R.drawable.df_control_no_video));
        videoView8.getIvWindow().setImageDrawable(getResources().getDrawable(R.drawable.df_control_no_video));
        videoView9.getIvWindow().setImageDrawable(getResources().getDrawable(R.drawable.df_control_no_video));
        videoView10.getIvWindow().setImageDrawable(getResources().getDrawable(R.drawable.df_control_no_video));
        videoView11.getIvWindow().setImageDrawable(getResources().getDrawable(R.drawable.df_control_no_video));
        videoView12.getIvWindow().setImageDrawable(getResources().getDrawable(R.drawable.df_control_no_video));
        videoView13.getIvWindow().setImageDrawable(getResources().getDrawable(R.drawable.df_control_no_video));
        videoView14.getIvWindow().setImageDrawable(getResources().getDrawable(R.drawable.df_control_no_video));
        videoView15.getIvWindow().setImageDrawable(getResources().getDrawable(R.drawable.df_control_no_video));
        videoView16.getIvWindow().setImageDrawable(getResources().getDrawable(R.drawable.df_control_no_video));

        videoView1.surfaceView.setBackground(getResources().getDrawable(R.drawable.imageview_background_highlight_surface_black));
        videoView2.surfaceView.setBackground(getResources().getDrawable(R.drawable.imageview_background_highlight_surface_black));
        videoView3.surfaceView.setBackground(getResources().getDrawable(R.drawable.imageview_background_highlight_surface_black));
        videoView4.surfaceView.setBackground(getResources().getDrawable(R.drawable.imageview_background_highlight_surface_black));
        videoView5.surfaceView.setBackground(getResources().getDrawable(R.drawable.imageview_background_highlight_surface_black));
        videoView6.surfaceView.setBackground(getResources().getDrawable(R.drawable.imageview_background_highlight_surface_black));
        videoView7.surfaceView.setBackground(getResources().getDrawable(R.drawable.imageview_background_highlight_surface_black));
        videoView8.surfaceView.setBackground(getResources().getDrawable(R.drawable.imageview_background_highlight_surface_black));
        videoView9.surfaceView.setBackground(getResources().getDrawable(R.drawable.imageview_background_highlight_surface_black));
        videoView10.surfaceView.setBackground(getResources().getDrawable(R.drawable.imageview_background_highlight_surface_black));
        videoView11.surfaceView.setBackground(getResources().getDrawable(R.drawable.imageview_background_highlight_surface_black));
        videoView12.surfaceView.setBackground(getResources().getDrawable(R.drawable.imageview_background_highlight_surface_black));
        videoView13.surfaceView.setBackground(getResources().getDrawable(R.drawable.imageview_background_highlight_surface_black));
        videoView14.surfaceView.setBackground(getResources().getDrawable(R.drawable.imageview_background_highlight_surface_black));
        videoView15.surfaceView.setBackground(getResources().getDrawable(R.drawable.imageview_background_highlight_surface_black));
        videoView16.surfaceView.setBackground(getResources().getDrawable(R.drawable.imageview_background_highlight_surface_black));
    }


    /**
     * Called from stream threads and posted to the UI thread. ch -1 targets currVideoView and
     * 1..16 target the matching window. Any other value, or isSetBitmap being false, drops the
     * frame.
     */
    public void refreshImage(final int ch, final Bitmap bmp) {

        runOnUiThread(new Runnable() {
            MyVideoView mv = null;

            @Override
            public void run() {
                switch (ch) {
                    case -1:
                        mv = currVideoView;
                        break;
                    case 1:
                        mv = videoView1;
                        break;
                    case 2:
                        mv = videoView2;
                        break;
                    case 3:
                        mv = videoView3;
                        break;
                    case 4:
                        mv = videoView4;
                        break;
                    case 5:
                        mv = videoView5;
                        break;
                    case 6:
                        mv = videoView6;
                        break;
                    case 7:
                        mv = videoView7;
                        break;
                    case 8:
                        mv = videoView8;
                        break;
                    case 9:
                        mv = videoView9;
                        break;
                    case 10:
                        mv = videoView10;
                        break;
                    case 11:
                        mv = videoView11;
                        break;
                    case 12:
                        mv = videoView12;
                        break;
                    case 13:
                        mv = videoView13;
                        break;
                    case 14:
                        mv = videoView14;
                        break;
                    case 15:
                        mv = videoView15;
                        break;
                    case 16:
                        mv = videoView16;
                        break;
                }
                if (mv != null && isSetBitmap) {
                    mv.ivWindow.setImageBitmap(bmp);
                }
            }
        });
    }

    /**
     * Blocks frame updates for 1000 ms so frames already queued by stopped threads cannot paint
     * over the placeholder set by clearVideo. Updates are re-enabled afterwards even if no stream
     * is running. Passing false does nothing.
     */
    public void isScreenClear(boolean checkStop) {                  //; 是否 清除畫面
        if (checkStop) {
            isSetBitmap = false;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                        isSetBitmap = true;
                    } catch (Exception e) {

                    }
                }
            }).start();
            clearVideo();
        }
    }
}
