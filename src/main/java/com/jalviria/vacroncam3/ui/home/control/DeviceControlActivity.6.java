package com.jalviria.vacroncam3.ui.home.control;

import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import com.jalviria.vacroncam3.connect.ip.GetVideoThread_DK_IP;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.tool.device.T06b_IO_Callback;

/*
 * Live-view layout handling: resets the video windows into a single view
 * or a 2x2 grid.
 */
public class DeviceControlActivity extends AppCompatActivity implements T06b_IO_Callback
{
    // =========================================================================
    //                             Member Variables
    // =========================================================================
    DeviceManagement deviceManagement;
    String bIsP2P;
    int mScreenWidth;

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
    /**
     * A 1-based window index from 1 to 16, read by resetLiveViewLayout_1x1.
     */
    int currImageViewIdx;
    int currWindowsType;

    public GetVideoThread_DK_IP[] m_VideoThread_DK_IP_Ary;
    private GetVideoThread_DK_IP m_videoThread_subsidy;

    /**
     * Windows per row in the current layout: 1 for 1x1 and 2 for 2x2. It is 0 until a layout
     * method has run.
     */
    private int currFilpScreenNum;
    boolean isMainStreamHW;
    boolean HWDecoder;

    RelativeLayout layoutRowViews1;
    RelativeLayout layoutRowViews2;
    RelativeLayout layoutRowViews3;
    RelativeLayout layoutRowViews4;
    int viewLayoutWidth;
    int viewLayoutHeight;

    /**
     * Hides all sixteen windows and the four rows and sizes them to zero, so the caller only has
     * to size and show the windows it wants. Both layout methods call this from their UI-thread
     * Runnable. Every view field must already be bound, or this throws NullPointerException.
     * subStream is passed unchanged to each window.
     */
    void resetLiveViewLayout(boolean subStream)
    {
        videoView1.isVisibility(View.GONE);
        videoView2.isVisibility(View.GONE);
        videoView3.isVisibility(View.GONE);
        videoView4.isVisibility(View.GONE);
        videoView5.isVisibility(View.GONE);
        videoView6.isVisibility(View.GONE);
        videoView7.isVisibility(View.GONE);
        videoView8.isVisibility(View.GONE);
        videoView9.isVisibility(View.GONE);
        videoView10.isVisibility(View.GONE);
        videoView11.isVisibility(View.GONE);
        videoView12.isVisibility(View.GONE);
        videoView13.isVisibility(View.GONE);
        videoView14.isVisibility(View.GONE);
        videoView15.isVisibility(View.GONE);
        videoView16.isVisibility(View.GONE);
        // Every window gets zero size; callers size again only the windows they make visible.
        videoView1.setViewLayoutParams(0, 0, subStream);
        videoView2.setViewLayoutParams(0, 0, subStream);
        videoView3.setViewLayoutParams(0, 0, subStream);
        videoView4.setViewLayoutParams(0, 0, subStream);
        videoView5.setViewLayoutParams(0, 0, subStream);
        videoView6.setViewLayoutParams(0, 0, subStream);
        videoView7.setViewLayoutParams(0, 0, subStream);
        videoView8.setViewLayoutParams(0, 0, subStream);
        videoView9.setViewLayoutParams(0, 0, subStream);
        videoView10.setViewLayoutParams(0, 0, subStream);
        videoView11.setViewLayoutParams(0, 0, subStream);
        videoView12.setViewLayoutParams(0, 0, subStream);
        videoView13.setViewLayoutParams(0, 0, subStream);
        videoView14.setViewLayoutParams(0, 0, subStream);
        videoView15.setViewLayoutParams(0, 0, subStream);
        videoView16.setViewLayoutParams(0, 0, subStream);

        layoutRowViews1.setVisibility(View.GONE);
        layoutRowViews2.setVisibility(View.GONE);
        layoutRowViews3.setVisibility(View.GONE);
        layoutRowViews4.setVisibility(View.GONE);
        // Each caller sets the height again only for the rows it shows, so the rows left hidden
        // keep height 0.
        layoutRowViews1.getLayoutParams().height = 0;
        layoutRowViews2.getLayoutParams().height = 0;
        layoutRowViews3.getLayoutParams().height = 0;
        layoutRowViews4.getLayoutParams().height = 0;
    }

    /**
     * This is true after resetLiveViewLayout_1x1 is called and false after resetLiveViewLayout_2x2
     * is called.
     */
    boolean is1_1=false;
    /**
     * Shows only window currImageViewIdx, at the full screen width. The view work is posted with
     * runOnUiThread, so this may be called from any thread. is1_1 is set at once on the calling
     * thread, before the views change.
     */
    void resetLiveViewLayout_1x1()
    {
        is1_1=true;
        runOnUiThread(new Runnable() {
            public void run() {
                // The trailing || stands outside the && chain, so subStream is always false when
                // HWDecoder is false, whatever the other terms give. The checks read
                // currFilpScreenNum before it is set to 1 below, so they see the previous layout:
                // it equals 1 only if the last layout was also 1x1. bIsP2P must be non-null here.
                boolean subStream;
                // Note the precedence: the && chain is evaluated first, then || !HWDecoder
                if(!deviceManagement.getIsSimple_Connect()
                   && !((int) (Integer.valueOf(deviceManagement.getType()))==1 &&!(bIsP2P.equals("Y")))
                   && !(currFilpScreenNum == 1 && (int)(Integer.valueOf(deviceManagement.getType()))==6 && !bIsP2P.equals("Y") && m_VideoThread_DK_IP_Ary[0] != null && m_videoThread_subsidy == null)
                   && !isMainStreamHW
                   || !HWDecoder) {
                    subStream=false;
                }
                else {
                    Log.i("TAG03","resetLiveViewLayout_1x1 001: "+true);
                    subStream=true;
                }

                resetLiveViewLayout(subStream);
                // This must stay after the subStream test; moving it up would make
                // currFilpScreenNum == 1 always true in that test.
                currFilpScreenNum = 1;
                // This is integer division. With mScreenWidth 1080, one window is 1080 wide here
                // and 540 wide in 2x2; an odd width such as 1081 loses its last pixel in 2x2.
                viewLayoutWidth = mScreenWidth / currFilpScreenNum;
                viewLayoutHeight = getHeigth(viewLayoutWidth);

                // Windows are numbered 1 to 16, four per row: 1-4 sit in layoutRowViews1, 5-8 in
                // row 2, 9-12 in row 3 and 13-16 in row 4. Any other index leaves every window
                // hidden and currVideoView unchanged.
                switch(currImageViewIdx)
                {
                    case 1:
                    {Log.i("TAG03","WINDOW_NO1:"+viewLayoutHeight);
                        videoView1.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight, subStream);
                        videoView1.isVisibility(View.VISIBLE);

                        currVideoView = videoView1;
                        layoutRowViews1.setVisibility(View.VISIBLE);
                        layoutRowViews1.requestLayout();
                        layoutRowViews1.invalidate();
                        // The height can be set after requestLayout and still take effect, because
                        // the layout pass runs after this Runnable returns on the UI thread.
                        layoutRowViews1.getLayoutParams().height = viewLayoutHeight;

                        break;}

                    case 2:
                    {Log.i("TAG03","WINDOW_NO2:"+viewLayoutHeight);
                        videoView2.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight, subStream);
                        videoView2.isVisibility(View.VISIBLE);

                        currVideoView = videoView2;
                        layoutRowViews1.setVisibility(View.VISIBLE);
                        layoutRowViews1.requestLayout();
                        layoutRowViews1.invalidate();
                        layoutRowViews1.getLayoutParams().height = viewLayoutHeight;
                        break;}

                    case 3:
                    {Log.i("TAG03","WINDOW_NO3:"+viewLayoutHeight);
                        videoView3.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight, subStream);
                        videoView3.isVisibility(View.VISIBLE);

                        currVideoView = videoView3;
                        layoutRowViews1.setVisibility(View.VISIBLE);
                        layoutRowViews1.requestLayout();
                        layoutRowViews1.invalidate();
                        layoutRowViews1.getLayoutParams().height = viewLayoutHeight;
                        break;}

                    case 0x04:
                    {
                        videoView4.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight, subStream);
                        videoView4.isVisibility(View.VISIBLE);

                        currVideoView = videoView4;
                        layoutRowViews1.setVisibility(View.VISIBLE);
                        layoutRowViews1.requestLayout();
                        layoutRowViews1.invalidate();
                        layoutRowViews1.getLayoutParams().height = viewLayoutHeight;
                        break;}

                    case 0x05:
                    {
                        videoView5.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight, subStream);
                        videoView5.isVisibility(View.VISIBLE);

                        currVideoView = videoView5;
                        layoutRowViews2.setVisibility(View.VISIBLE);
                        layoutRowViews2.requestLayout();
                        layoutRowViews2.invalidate();
                        layoutRowViews2.getLayoutParams().height = viewLayoutHeight;
                        break;}

                    case 0x06:
                    {
                        videoView6.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight, subStream);
                        videoView6.isVisibility(View.VISIBLE);

                        currVideoView = videoView6;
                        layoutRowViews2.setVisibility(View.VISIBLE);
                        layoutRowViews2.requestLayout();
                        layoutRowViews2.invalidate();
                        layoutRowViews2.getLayoutParams().height = viewLayoutHeight;
                        break;}

                    case 0x07:
                    {
                        videoView7.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight, subStream);
                        videoView7.isVisibility(View.VISIBLE);

                        currVideoView = videoView7;
                        layoutRowViews2.setVisibility(View.VISIBLE);
                        layoutRowViews2.requestLayout();
                        layoutRowViews2.invalidate();
                        layoutRowViews2.getLayoutParams().height = viewLayoutHeight;
                        break;}

                    case 0x08:
                    {
                        videoView8.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight, subStream);
                        videoView8.isVisibility(View.VISIBLE);

                        currVideoView = videoView8;
                        layoutRowViews2.setVisibility(View.VISIBLE);
                        layoutRowViews2.requestLayout();
                        layoutRowViews2.invalidate();
                        layoutRowViews2.getLayoutParams().height = viewLayoutHeight;
                        break;}

                    case 0x09:
                    {
                        videoView9.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight, subStream);
                        videoView9.isVisibility(View.VISIBLE);

                        currVideoView = videoView9;
                        layoutRowViews3.setVisibility(View.VISIBLE);
                        layoutRowViews3.requestLayout();
                        layoutRowViews3.invalidate();
                        layoutRowViews3.getLayoutParams().height = viewLayoutHeight;
                        break;}

                    case 0x0a:
                    {
                        videoView10.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight, subStream);
                        videoView10.isVisibility(View.VISIBLE);

                        currVideoView = videoView10;
                        layoutRowViews3.setVisibility(View.VISIBLE);
                        layoutRowViews3.requestLayout();
                        layoutRowViews3.invalidate();
                        layoutRowViews3.getLayoutParams().height = viewLayoutHeight;
                        break;}

                    case 0x0b:
                    {
                        videoView11.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight, subStream);
                        videoView11.isVisibility(View.VISIBLE);

                        currVideoView = videoView11;
                        layoutRowViews3.setVisibility(View.VISIBLE);
                        layoutRowViews3.requestLayout();
                        layoutRowViews3.invalidate();
                        layoutRowViews3.getLayoutParams().height = viewLayoutHeight;
                        break;}

                    case 0x0c:
                    {
                        videoView12.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight, subStream);
                        videoView12.isVisibility(View.VISIBLE);

                        currVideoView = videoView12;
                        layoutRowViews3.setVisibility(View.VISIBLE);
                        layoutRowViews3.requestLayout();
                        layoutRowViews3.invalidate();
                        layoutRowViews3.getLayoutParams().height = viewLayoutHeight;
                        break;}

                    case 0x0d:
                    {
                        videoView13.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight, subStream);
                        videoView13.isVisibility(View.VISIBLE);

                        currVideoView = videoView13;
                        layoutRowViews4.requestLayout();
                        layoutRowViews4.invalidate();
                        layoutRowViews4.setVisibility(View.VISIBLE);
                        layoutRowViews4.getLayoutParams().height = viewLayoutHeight;
                        break;}

                    case 0x0e:
                    {
                        videoView14.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight, subStream);
                        videoView14.isVisibility(View.VISIBLE);

                        currVideoView = videoView14;
                        layoutRowViews4.setVisibility(View.VISIBLE);
                        layoutRowViews4.requestLayout();
                        layoutRowViews4.invalidate();
                        layoutRowViews4.getLayoutParams().height = viewLayoutHeight;
                        break;}
                    case 0x0f:
                    {
                        videoView15.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight, subStream);
                        videoView15.isVisibility(View.VISIBLE);

                        currVideoView = videoView15;
                        layoutRowViews4.setVisibility(View.VISIBLE);
                        layoutRowViews4.requestLayout();
                        layoutRowViews4.invalidate();
                        layoutRowViews4.getLayoutParams().height = viewLayoutHeight;
                        break;}
                    case 0x10:
                    {
                        videoView16.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight, subStream);
                        videoView16.isVisibility(View.VISIBLE);

                        currVideoView = videoView16;
                        layoutRowViews4.setVisibility(View.VISIBLE);
                        layoutRowViews4.requestLayout();
                        layoutRowViews4.invalidate();
                        layoutRowViews4.getLayoutParams().height = viewLayoutHeight;
                        break;}


                }
            }
        });

    }

    /**
     * Shows windows 1, 2, 5 and 6, the first two slots of rows 1 and 2, each half the screen width
     * and always with subStream false. currImageViewIdx and currVideoView are left as they were,
     * so a later 1x1 call reopens the window chosen before.
     */
    void resetLiveViewLayout_2x2()
    {
        is1_1=false;
        runOnUiThread(new Runnable() {
            public void run() {
                // This is 4 for the four windows shown in this layout.
                currWindowsType = 4;

                resetLiveViewLayout(false);
            currFilpScreenNum = 2;
            viewLayoutWidth = mScreenWidth / currFilpScreenNum;
            viewLayoutHeight = getHeigth(viewLayoutWidth);

            videoView1.isVisibility(View.VISIBLE);
            videoView2.isVisibility(View.VISIBLE);
            videoView5.isVisibility(View.VISIBLE);
            videoView6.isVisibility(View.VISIBLE);

            videoView1.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight,false);
            videoView2.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight,false);
            videoView5.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight,false);
            videoView6.setViewLayoutParams(viewLayoutWidth, viewLayoutHeight,false);
            layoutRowViews1.setVisibility(View.VISIBLE);
layoutRowViews2.setVisibility(View.VISIBLE);
layoutRowViews1.requestLayout();
layoutRowViews1.invalidate();
            layoutRowViews2.requestLayout();
            layoutRowViews2.invalidate();
            layoutRowViews1.getLayoutParams().height = viewLayoutHeight;
            layoutRowViews2.getLayoutParams().height = viewLayoutHeight;
        }});
    }

}
