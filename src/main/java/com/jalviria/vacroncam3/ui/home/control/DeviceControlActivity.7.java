package com.jalviria.vacroncam3.ui.home.control;

import android.content.res.Configuration;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.tool.device.T06b_IO_Callback;

/**
 * Live view screen that shows a device's channels in 1, 4, 9 or 16 tile layouts. It pages through
 * the channels and can enter or leave single view.
 */
public class DeviceControlActivity extends AppCompatActivity implements T06b_IO_Callback {

    Display display;
    RelativeLayout layoutRowViews1,layoutRowViews2,layoutRowViews3,layoutRowViews4;
    MyVideoView videoView1,videoView2,videoView3,videoView4,videoView5,videoView6,videoView7,videoView8,videoView9,videoView10,videoView11,videoView12,videoView13,videoView14,videoView15,videoView16;
    TextView tv_title;
    TextView tv_windowsCH;
    ImageView iv_bg;
    ImageButton ib_audio,ib_full,ib_back,ib_left,ib_right;
    int mScreenWidth;
    LinearLayout ll_control_io,ll_video_bar,ll_video_bar_full,llSET;
    ListView lvViewSET;
    ScrollView sv_control,sv_control_ptz,sv_control_door;
    /**
     * currWindowsType is the number of tiles per page (1, 4, 9 or 16). currWundowPage is 1-based,
     * and in single view it equals the channel number.
     */
    int currWindowsType,currWundowPage,deviceAllCh,currImageViewIdx;
    int viewLayoutWidth,viewLayoutHeight;
    View myView;
    int currWindows;
    private int currFilpScreenNum;
    boolean isMainStreamHW=false;
    String preWindowsTypePage;
    boolean isPort;
    DeviceManagement deviceManagement;
    boolean isRunRelay,is1_1;

    // 3x3 grid uses views 1-3, 5-7 and 9-11 across the first three rows
    void resetLiveViewLayout_3x3(){
        is1_1 = false;
        // View changes must run on the UI thread, so the whole resize is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currWindowsType = 9;
                resetLiveViewLayout(false);
                currFilpScreenNum = 3;
                // Each tile is a third of the screen width, for example 1080 / 3 = 360 pixels.
                int width = mScreenWidth / currFilpScreenNum;
                int height = getHeigth(width);
                viewLayoutHeight = height;
                viewLayoutWidth = width;
                videoView1.setViewLayoutParams(width, height, false);
                videoView2.setViewLayoutParams(width, height, false);
                videoView3.setViewLayoutParams(width, height, false);
                videoView5.setViewLayoutParams(width, height, false);
                videoView6.setViewLayoutParams(width, height, false);
                videoView7.setViewLayoutParams(width, height, false);
                videoView9.setViewLayoutParams(width, height, false);
                videoView10.setViewLayoutParams(width, height, false);
                videoView11.setViewLayoutParams(width, height, false);
                videoView1.isVisibility(View.VISIBLE);
                videoView2.isVisibility(View.VISIBLE);
                videoView3.isVisibility(View.VISIBLE);
                videoView5.isVisibility(View.VISIBLE);
                videoView6.isVisibility(View.VISIBLE);
                videoView7.isVisibility(View.VISIBLE);
                videoView9.isVisibility(View.VISIBLE);
                videoView10.isVisibility(View.VISIBLE);
                videoView11.isVisibility(View.VISIBLE);
                layoutRowViews1.setVisibility(View.VISIBLE);
                layoutRowViews2.setVisibility(View.VISIBLE);
                layoutRowViews3.setVisibility(View.VISIBLE);
                // Only three rows are used in the 3x3 grid.
                layoutRowViews4.setVisibility(View.GONE);
                // requestLayout only schedules a pass, which runs after this Runnable returns, so
                // the row heights set below still take effect.
                layoutRowViews1.requestLayout();
                layoutRowViews1.invalidate();
                layoutRowViews2.requestLayout();
                layoutRowViews2.invalidate();
                layoutRowViews3.requestLayout();
                layoutRowViews3.invalidate();
                layoutRowViews1.getLayoutParams().height = height;
                layoutRowViews2.getLayoutParams().height = height;
                layoutRowViews3.getLayoutParams().height = height;
            }
        });
    }

    void resetLiveViewLayout_4x4(){
        is1_1 = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currWindowsType = 16;
                resetLiveViewLayout(false);
                currFilpScreenNum = 4;
                // Each tile is a quarter of the screen width, for example 1080 / 4 = 270 pixels.
                int width = mScreenWidth / currFilpScreenNum;
                int height = getHeigth(width);
                viewLayoutHeight = height;
                viewLayoutWidth = width;
                videoView1.isVisibility(View.VISIBLE);
                videoView2.isVisibility(View.VISIBLE);
                videoView3.isVisibility(View.VISIBLE);
                videoView4.isVisibility(View.VISIBLE);
                videoView5.isVisibility(View.VISIBLE);
                videoView6.isVisibility(View.VISIBLE);
                videoView7.isVisibility(View.VISIBLE);
                videoView8.isVisibility(View.VISIBLE);
                videoView9.isVisibility(View.VISIBLE);
                videoView10.isVisibility(View.VISIBLE);
                videoView11.isVisibility(View.VISIBLE);
                videoView12.isVisibility(View.VISIBLE);
                videoView13.isVisibility(View.VISIBLE);
                videoView14.isVisibility(View.VISIBLE);
                videoView15.isVisibility(View.VISIBLE);
                videoView16.isVisibility(View.VISIBLE);
                videoView1.setViewLayoutParams(width, height, false);
                videoView2.setViewLayoutParams(width, height, false);
                videoView3.setViewLayoutParams(width, height, false);
                videoView4.setViewLayoutParams(width, height, false);
                videoView5.setViewLayoutParams(width, height, false);
                videoView6.setViewLayoutParams(width, height, false);
                videoView7.setViewLayoutParams(width, height, false);
                videoView8.setViewLayoutParams(width, height, false);
                videoView9.setViewLayoutParams(width, height, false);
                videoView10.setViewLayoutParams(width, height, false);
                videoView11.setViewLayoutParams(width, height, false);
                videoView12.setViewLayoutParams(width, height, false);
                videoView13.setViewLayoutParams(width, height, false);
                videoView14.setViewLayoutParams(width, height, false);
                videoView15.setViewLayoutParams(width, height, false);
                videoView16.setViewLayoutParams(width, height, false);
                layoutRowViews1.setVisibility(View.VISIBLE);
                layoutRowViews2.setVisibility(View.VISIBLE);
                layoutRowViews3.setVisibility(View.VISIBLE);
                layoutRowViews4.setVisibility(View.VISIBLE);
                layoutRowViews1.requestLayout();
                layoutRowViews1.invalidate();
                layoutRowViews2.requestLayout();
                layoutRowViews2.invalidate();
                layoutRowViews3.requestLayout();
                layoutRowViews3.invalidate();
                layoutRowViews4.requestLayout();
                layoutRowViews4.invalidate();
                layoutRowViews1.getLayoutParams().height = height;
                layoutRowViews2.getLayoutParams().height = height;
                layoutRowViews3.getLayoutParams().height = height;
                layoutRowViews4.getLayoutParams().height = height;
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d("Log_DeviceControl", "onConfigurationChanged");
        setConfigurationChanged();
    }

    private void setConfigurationChanged(){
        // The orientation is read from the current resources. In any orientation other than
        // landscape or portrait, only setWndowsUI below runs.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.i("TAG","setConfigurationChanged 001");
            tv_windowsCH.setVisibility(View.GONE);
            myView.setVisibility(View.GONE);
            iv_bg.setVisibility(View.GONE);
            tv_title.setVisibility(View.GONE);
            ib_back.setVisibility(View.GONE);
            ll_video_bar.setVisibility(View.GONE);
            ll_video_bar_full.setVisibility(View.VISIBLE);
            sv_control.setVisibility(View.GONE);
            // The width is re-read after rotation so later grid sizing uses the new screen width.
            mScreenWidth = getWidth(display);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            isPort = false;
        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.i("TAG","setConfigurationChanged 002");
            tv_windowsCH.setVisibility(View.VISIBLE);
            myView.setVisibility(View.VISIBLE);
            iv_bg.setVisibility(View.VISIBLE);
            tv_title.setVisibility(View.VISIBLE);
            ib_back.setVisibility(View.VISIBLE);
            ll_video_bar.setVisibility(View.VISIBLE);
            ll_video_bar_full.setVisibility(View.GONE);
            // The main control panel is brought back only when no other panel (PTZ, door, settings
            // list or IO) is showing, so rotating does not stack it over an open one.
            if (sv_control_ptz.getVisibility() == View.GONE && sv_control_door.getVisibility() == View.GONE && (llSET.getVisibility() == View.GONE || lvViewSET.getVisibility() == View.GONE) && ll_control_io.getVisibility() == View.GONE) {
                sv_control.setVisibility(View.VISIBLE);
            }
            mScreenWidth = getWidth(display);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            isPort = true;
        }
        setWndowsUI();

        Log.d("Log_DeviceControl", "isPort =" + isPort);
        if (deviceManagement.getIsSimple_Connect()) {
            // On a simple connection, rotating in single view restarts the channels.
            if (currFilpScreenNum == 1){
                resetChannels(true);
            }
        }
    }

    public void slideToLeft(){
        int allPage = 0;
        isRunRelay = false;
        // A layout type not listed here leaves allPage at 0.
        switch (currWindowsType){
            case 1:
                allPage = deviceAllCh;
                break;
            case 4:
                // Float division keeps the fraction for ceil: 10 channels in 4-tile view give
                // ceil(2.5) = 3 pages. Integer division would drop the partial last page.
                allPage = (int) Math.ceil(deviceAllCh / 4f);
                break;
            case 9:
                allPage = (int) Math.ceil(deviceAllCh / 9f);
                break;
            case 16:
                allPage = (int) Math.ceil(deviceAllCh / 16f);
                break;
        }
        // Past the last page this wraps round to page 1.
        if (currWundowPage < allPage) {
            currWundowPage = currWundowPage + 1;
        }else{
            currWundowPage = 1;
        }
        isMainStreamHW = false;
        // The current streams are stopped before the new page's tiles and channels are set up.
        stopVideoThread(true);
        Log.d("Log_DeviceControl", "slideToLeft Page = " + currWundowPage);
        setWndowsUI();
        resetChannels(true);
    }
    public void slideToRight(){
        int allPage = 0;
        isRunRelay = false;
        switch (currWindowsType){
            case 1:
                allPage = deviceAllCh;
                break;
            case 4:
                allPage = (int) Math.ceil(deviceAllCh / 4f);
                break;
            case 9:
                allPage = (int) Math.ceil(deviceAllCh / 9f);
                break;
            case 16:
                allPage = (int) Math.ceil(deviceAllCh / 16f);
                break;
        }
        // From page 1, or from a page beyond allPage, this wraps to the last page.
        if (currWundowPage <= allPage && currWundowPage > 1) {
            currWundowPage = currWundowPage - 1;
        }else {
            currWundowPage = allPage;
        }
        isMainStreamHW = false;
        stopVideoThread(true);
        Log.d("Log_DeviceControl", "slideToRight Page = " + currWundowPage);
        setWndowsUI();
        resetChannels(true);
    }

    public void imageIntoSingle(){
        // A tile on a partial last page can point past the device's channels. With 10 channels, 4
        // tiles, page 3 and view 5, the result is 11, so nothing opens.
        if (getCurrCH(currWindowsType,currWundowPage) <= deviceAllCh) {
            try {
                // The previous type and page are saved before switching, so imageOutSingle can go
                // back to them.
                setPreWindowsTypePage();
                currWindows = getCurrCH(currWindowsType, currWundowPage);
                // In single view each page is one channel, so the channel number becomes the page.
                currWundowPage = currWindows;
                currWindowsType = 1;
            } catch (Exception e) {
            }
            setWndowsUI();
            resetChannels(true);
        }
    }
    public void imageIntoSingleCH(int ch){
        try {
            currImageViewIdx = 1;
            setCurrFocusView(1);
            // When already in single view, the saved return point is kept as it was, so going back
            // still reaches the earlier grid.
            if (currWindowsType != 1) {
                setPreWindowsTypePage();
                currWindows = getCurrCH(currWindowsType, currWundowPage);
                currWindowsType = 1;
            }
            // ch is zero-based while single-view pages start at 1, so channel 0 is page 1.
            currWundowPage = ch + 1;
            isMainStreamHW = false;
            stopVideoThread(true);
            Log.d("Log_DeviceControl", "slideToLeft Page = " + currWundowPage);
            setWndowsUI();
            resetChannels(true);
        }catch (Exception e){
        }
    }

    private void setControlBarEnabled(boolean val){
        // Disabled buttons stay visible at 30% opacity.
        float trans = val ? 1f : 0.3f;
        ib_left.setEnabled(val);
        ib_left.setAlpha(trans);
        ib_right.setEnabled(val);
        ib_right.setAlpha(trans);
        ib_audio.setEnabled(val);
        ib_audio.setAlpha(trans);
        ib_full.setEnabled(val);
        ib_full.setAlpha(trans);
    }

    void setPreWindowsTypePage(){
        // Stored as "type-page", for example "9-2". getPreWindowsTypePage splits it on "-".
        preWindowsTypePage = String.valueOf(currWindowsType) + "-" + String.valueOf(currWundowPage);
    }
    /**
     * Maps the focused tile to a 1-based channel as page * tilesPerPage minus an offset. For 16
     * tiles, views 1 to 16 map straight across: page 2, view 3 gives 32 - 13 = 19. It returns 0
     * for single-view type and for a currImageViewIdx outside 1..64.
     */
    int getCurrCH(int windowsType,int currWundowPage){
        int currCH = 0;
        if (currImageViewIdx<=64&&currImageViewIdx>=1){
            switch (windowsType){
                case 16:
                    currCH = currWundowPage * 16;
                    switch (currImageViewIdx){
                        case 1:
                            currCH = currCH - 15;
                            break;
                        case 2:
                            currCH = currCH - 14;
                            break;
                        case 3:
                            currCH = currCH - 13;
                            break;
                        case 4:
                            currCH = currCH - 12;
                            break;
                        case 5:
                            currCH = currCH - 11;
                            break;
                        case 6:
                            currCH = currCH - 10;
                            break;
                        case 7:
                            currCH = currCH - 9;
                            break;
                        case 8:
                            currCH = currCH - 8;
                            break;
                        case 9:
                            currCH = currCH - 7;
                            break;
                        case 10:
                            currCH = currCH - 6;
                            break;
                        case 11:
                            currCH = currCH - 5;
                            break;
                        case 12:
                            currCH = currCH - 4;
                            break;
                        case 13:
                            currCH = currCH - 3;
                            break;
                        case 14:
                            currCH = currCH - 2;
                            break;
                        case 15:
                            currCH = currCH - 1;
                            break;
                    }
                    break;
                // The 9-tile grid uses views 1-3, 5-7 and 9-11, so view 5 is the fourth channel:
                // page 2, view 5 gives 18 - 5 = 13. View 11 and any index not listed get no
                // offset, which is the page's last channel.
                case 9:
                    currCH = currWundowPage * 9;
                    switch (currImageViewIdx){
                        case 1:
                            currCH = currCH - 8;
                            break;
                        case 2:
                            currCH = currCH - 7;
                            break;
                        case 3:
                            currCH = currCH - 6;
                            break;
                        case 5:
                            currCH = currCH - 5;
                            break;
                        case 6:
                            currCH = currCH - 4;
                            break;
                        case 7:
                            currCH = currCH - 3;
                            break;
                        case 9:
                            currCH = currCH - 2;
                            break;
                        case 10:
                            currCH = currCH - 1;
                            break;
                    }
                    break;
                // In the 4-tile layout, views 1, 2 and 5 take the first three channels of the
                // page. Any other index gets no offset, which is the page's fourth channel.
                case 4:
                    currCH = currWundowPage * 4;
                    if(currImageViewIdx==1){
                        currCH = currCH - 3;
                    }else if (currImageViewIdx==2){
                        currCH = currCH - 2;
                    }else if (currImageViewIdx==5){
                        currCH = currCH - 1;
                    }
                    break;
                case 1:
                    break;
            }

        }
        return currCH;
    }
    String[] getPreWindowsTypePage(){
        String [] arrPreTypePage;
        try {
            // If nothing was saved yet, preWindowsTypePage is null and split throws. The fallback
            // is then 4-tile view, page 1.
            arrPreTypePage = preWindowsTypePage.split("-");
        }catch (Exception e){
            arrPreTypePage = new String[]{String.valueOf(4),String.valueOf(1)};
        }
        return arrPreTypePage;
    }

    /**
     * Restores the grid saved when single view was entered. A failure in setWndowsUI is swallowed
     * and channels are still reset.
     */
    public void imageOutSingle() {
        String[] arrPreTypePage = getPreWindowsTypePage();
        currWindowsType = Integer.valueOf(arrPreTypePage[0]);
        currWundowPage = Integer.valueOf(arrPreTypePage[1]);
        try {
            setWndowsUI();
        }catch (Exception e) {
        }
        resetChannels(true);
    }
}
