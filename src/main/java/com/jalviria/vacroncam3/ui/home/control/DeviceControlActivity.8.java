package com.jalviria.vacroncam3.ui.home.control;

import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.connect.ip.GetVideoThread_DK_IP;
import com.jalviria.vacroncam3.connect.ip.GetVideoThread_IPCam_IP;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.tool.device.T06b_IO_Callback;
import java.util.Timer;

/**
 * Live-view screen for one device. It lays 1, 4, 9 or 16 video windows out over pages of channels,
 * tracks the selected window and routes PTZ, door and IO control to its channel.
 */
public class DeviceControlActivity extends AppCompatActivity implements  T06b_IO_Callback{

    static ImageView currImageView;
    ImageButton ib_audio,ib_voice,ib_audio_full,ib_voice_full;

    private SurfaceView currSurfaceView;
    int mScreenWidth;

    DeviceManagement deviceManagement;

    String bIsP2P;
    MyVideoView videoView1, videoView2, videoView3, videoView4, videoView5, videoView6, videoView7, videoView8;
    MyVideoView videoView9, videoView10, videoView11, videoView12, videoView13, videoView14, videoView15, videoView16;



    TextView tv_windowsCH;

    int viewLayoutWidth;
    int viewLayoutHeight;
    int currSelectCH;
    int currWundowPage;
    int currWindowsType;
    int deviceAllCh;
    /**
     * Per window slot, the zero-based channel shown there, or -1 when the slot is empty.
     */
    int[] mChOfView;
    boolean isMainStreamHW;
    Boolean isOpenAudio;
    boolean isRunRelay;
    boolean isSetBitmap;
    int currWindows;
    public Timer[] m_videoTimerAry;
    private Timer m_videoTimer_subsidy;

    Handler MsgHandlerP2P;

    IOControlView ioControlView;
    PTZControlView ptzControlView;
    DoorControlView doorControlView;

    public GetVideoThread_DK_IP[] m_VideoThread_DK_IP_Ary;
    private GetVideoThread_IPCam_IP m_VideoThread_IPCam_IP;
    private GetVideoThread_IPCam_IP m_videoThread_subsidy_IPCam;

    int currImageViewIdx;

    /**
     * viewClick must be 1 to 16. Any other value leaves the previous currImageView in place and
     * highlights it again.
     */
    void setCurrFocusView(int viewClick) {
        // Talk-back is stopped before focus moves, so it does not keep running against the old
        // channel.
        stopVoice();
        // All highlights are cleared first, so exactly one window ends up highlighted.
        clearAllView();

       Log.i("TAG", "setCurrImageView:"+viewClick);
        switch (viewClick) {
            case 1:
                currImageView = videoView1.getIvWindow();
                currSurfaceView = videoView1.getSurfaceView();
                break;
            case 2:
                currImageView = videoView2.getIvWindow();
                currSurfaceView = videoView2.getSurfaceView();
                break;
            case 3:
                currImageView = videoView3.getIvWindow();
                currSurfaceView = videoView3.getSurfaceView();
                break;
            case 4:
                currImageView = videoView4.getIvWindow();
                currSurfaceView = videoView4.getSurfaceView();
                break;
            case 5:
                currImageView = videoView5.getIvWindow();
                currSurfaceView = videoView5.getSurfaceView();
                break;
            case 6:
                currImageView = videoView6.getIvWindow();
                currSurfaceView = videoView6.getSurfaceView();

                break;
            case 7:
                currImageView = videoView7.getIvWindow();
                currSurfaceView = videoView7.getSurfaceView();
                break;
            case 8:
                currImageView = videoView8.getIvWindow();
                currSurfaceView = videoView8.getSurfaceView();
                break;
            case 9:
                currImageView = videoView9.getIvWindow();
                currSurfaceView = videoView9.getSurfaceView();
                break;
            case 10:
                currImageView = videoView10.getIvWindow();
                currSurfaceView = videoView10.getSurfaceView();
                break;
            case 11:
                currImageView = videoView11.getIvWindow();
                currSurfaceView = videoView11.getSurfaceView();
                break;
            case 12:
                currImageView = videoView12.getIvWindow();
                currSurfaceView = videoView12.getSurfaceView();
                break;
            case 13:
                currImageView = videoView13.getIvWindow();
                currSurfaceView = videoView13.getSurfaceView();
                break;
            case 14:
                currImageView = videoView14.getIvWindow();
                currSurfaceView = videoView14.getSurfaceView();
                break;
            case 15:
                currImageView = videoView15.getIvWindow();
                currSurfaceView = videoView15.getSurfaceView();
                break;
            case 16:
                currImageView = videoView16.getIvWindow();
                currSurfaceView = videoView16.getSurfaceView();
                break;
        }
        currImageView.setBackgroundResource(R.drawable.imageview_background_highlight);


        // The index must be set before showSelectCH, which derives the channel from it.
        currImageViewIdx = viewClick;
        showSelectCH();


        // Audio is reopened last, so it follows the newly selected channel.
        openAudio();

    }
    /**
     * Turns page and clicked view into a one-based channel number and pushes it to the label and
     * the control views.
     */
    void showSelectCH() {
        int intCurrSelectCH =0;

        switch (currWindowsType){
            case 1:
                intCurrSelectCH = currWundowPage ;
                break;
            case 4:
                // In the 4-window layout the clicked views are numbered 1, 2, 5 and 6, so 5 and 6
                // are shifted down by 2 to reach slots 3 and 4. For example, page 2 with view 5
                // gives (2-1)*4+5-2 = 7.
                intCurrSelectCH = ((currWundowPage - 1) * 4) + currImageViewIdx;
                if(currImageViewIdx != 1 && currImageViewIdx != 2)
                    intCurrSelectCH-=2;
                break;
            case 9:
                // In the 9-window layout views 1-3, 5-7 and 9-11 are used, so the second row is
                // shifted down by 1 and the third row by 2. For example, page 1 with view 10 gives
                // 10-2 = 8.
                intCurrSelectCH = ((currWundowPage - 1) * 9) + currImageViewIdx;
                if(currImageViewIdx ==5 || currImageViewIdx ==6 || currImageViewIdx ==7 )
                    intCurrSelectCH-=1;
                else  if(currImageViewIdx ==9 || currImageViewIdx ==10 || currImageViewIdx ==11 )
                    intCurrSelectCH-=2;

                break;
            case 16:
                intCurrSelectCH = ((currWundowPage - 1) * 16) + currImageViewIdx;
                break;
        }
        // A view past the device's last channel selects nothing. It is stored as -1 and the label
        // is blanked.
        if(intCurrSelectCH > deviceAllCh) intCurrSelectCH = -1;
        currSelectCH = intCurrSelectCH ;
        if(currSelectCH <0)
            tv_windowsCH.setText("");
        else
        tv_windowsCH.setText(intCurrSelectCH + "CH");
        setControlCH(currSelectCH);
    }

    /**
     * Any running door or PTZ action is stopped before the channel changes. The setChannel calls
     * are not null-guarded, so all three control views must exist at this point.
     */
    void setControlCH(int currSelectCH) {
        try {
            if (doorControlView != null) doorControlView.doorStop();
            if (ptzControlView != null) ptzControlView.ptzStop();
        } catch (Exception e) {
        }

        // The control views take zero-based channels.
        ptzControlView.setChannel(currSelectCH - 1);
        doorControlView.setChannel(currSelectCH - 1);
        ioControlView.setChannel(currSelectCH - 1);

    }

    /**
     * Shows the channel range of the current page, capped at the device total. For example,
     * 4-window page 3 on a 10-channel device shows "9CH ~ 10CH".
     */
    void showSelectWindow() {
        switch (currWindowsType) {
            case 1:
                tv_windowsCH.setText( currWundowPage+  "CH");
                break;
            case 4:
                int temp1 = currWundowPage * 4;
                tv_windowsCH.setText((temp1 - 3) + "CH ~ " + (temp1 > deviceAllCh ? deviceAllCh : temp1) + "CH");
                break;
            case 9:
                int temp3 = currWundowPage * 9;
                tv_windowsCH.setText((temp3 - 8) + "CH ~ " + (temp3 > deviceAllCh ? deviceAllCh : temp3) + "CH");
                break;
            case 16:
                int temp2 = currWundowPage * 16;
                tv_windowsCH.setText((temp2 - 15) + "CH ~ " + (temp2 > deviceAllCh ? deviceAllCh : temp2) + "CH");
                break;
        }
    }

    /**
     * Only records the index. The highlight and channel label are not refreshed.
     */
    public void setClickViewIdx(int clickViewIdx) {
        currImageViewIdx = clickViewIdx;
    }

    private void clearAllView() {
        videoView1.clearView();
        videoView2.clearView();
        videoView3.clearView();
        videoView4.clearView();
        videoView5.clearView();
        videoView6.clearView();
        videoView7.clearView();
        videoView8.clearView();
        videoView9.clearView();
        videoView10.clearView();
        videoView11.clearView();
        videoView12.clearView();
        videoView13.clearView();
        videoView14.clearView();
        videoView15.clearView();
        videoView16.clearView();
    }
    public int getViewLayoutHeight() {
        return viewLayoutHeight;
    }

    public int getViewLayoutWidth() {
        return viewLayoutWidth;
    }

    public int getScreenWidth() {
        return mScreenWidth;
    }

    public int getiWindowsType() {
        return currWindowsType;
    }

    public void closeKey() {
        try {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(this.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }catch (Exception e){
            Log.d("Log_DeviceControl","關閉鍵盤失敗");
        }
    }

    private void resetChannels(boolean bIsMainStream) {

        showSelectCH();

        // Old streams are stopped and every slot is reset to -1 before the new page starts. Slots
        // the new layout leaves unused therefore read as empty.
        stopVideoThread(bIsMainStream);
        for (int i = 0; i < mChOfView.length; i++)
            mChOfView[i] = -1 ;


        // Branch order matters: P2P wins over every device type, and a simple connection wins over
        // the type checks. getType() must parse as an integer, and types other than 1, 6 and 8
        // start no stream here.
        if (bIsP2P.equals("Y")) {
            if (Integer.valueOf(deviceManagement.getType()) == 1) {
                ib_voice.setEnabled(false);
                ib_voice.setAlpha(.3f);
                ib_audio.setEnabled(false);
                ib_audio.setAlpha(.3f);

                ib_voice_full.setEnabled(false);
                ib_voice_full.setAlpha(.3f);
                ib_audio_full.setEnabled(false);
                ib_audio_full.setAlpha(.3f);
            }
            runP2PThread();
        } else if (deviceManagement.getIsSimple_Connect()) {

                ib_voice.setEnabled(false);
                ib_voice.setAlpha(.3f);

                ib_voice_full.setEnabled(false);
                ib_voice_full.setAlpha(.3f);
            runWiFiThread();
        } else if (Integer.valueOf(deviceManagement.getType()) == 8) {

            isOpenAudio = false;
            ib_audio.setImageResource(R.drawable.df_bar_btn_audio_off);
                ib_audio_full.setImageResource(R.drawable.df_bar_audio_off_full);
            runGMSThread();
        } else if ((Integer.valueOf(deviceManagement.getType()) == 6)  && !bIsP2P.equals("Y")) {

            ib_voice.setEnabled(false);
            ib_voice.setAlpha(.3f);

            ib_voice_full.setEnabled(false);
            ib_voice_full.setAlpha(.3f);

            isOpenAudio = false;
            ib_audio.setImageResource(R.drawable.df_bar_btn_audio_off);
            ib_audio_full.setImageResource(R.drawable.df_bar_audio_off_full);

            runDK_IPThread();
        } else if ((Integer.valueOf(deviceManagement.getType()) == 1)  && !bIsP2P.equals("Y")) {
            ib_voice.setEnabled(false);
            ib_voice.setAlpha(.3f);
            ib_audio.setEnabled(false);
            ib_audio.setAlpha(.3f);

            ib_voice_full.setEnabled(false);
            ib_voice_full.setAlpha(.3f);
            ib_audio_full.setEnabled(false);
            ib_audio_full.setAlpha(.3f);

            isOpenAudio = false;
            ib_audio.setImageResource(R.drawable.df_bar_btn_audio_off);
            ib_audio_full.setImageResource(R.drawable.df_bar_audio_off_full);

            // The IP camera path shows only channel 0 in window slot 0, whatever the current page
            // is.
            setWndowsUI();

            runIPCAM_IPThread();

        }
    }

    private void runGMSThread() {
        try {
            int iPageCHCount = 16;
            switch (currWindowsType) {
                case 4:
                    iPageCHCount = 4;
                    break;
                case 9:
                    iPageCHCount = 9;
                    break;
                case 16:
                    break;
                default:
                    iPageCHCount = 1;
                    break;
            }
            for (int i = 0; i < iPageCHCount; i++) {
                int iCH = currWundowPage;

                if (iPageCHCount == 1) iCH -= 1;
                else if (iPageCHCount > 1)
                    iCH = ((iCH * iPageCHCount) - iPageCHCount) + i;

                // The value is stored before the range check, so the first slot past the last
                // channel still records its number. Later slots keep the -1 written in
                // resetChannels.
                mChOfView[i] = iCH;

                if (iCH <= deviceAllCh) {

                    playGMSVideo(i, mChOfView[i]);

                } else break;
            }
        } catch (Exception e) {
            Log.d("Log_DeviceControl", e.getMessage());
        }
    }

    private void runDK_IPThread() {
        try {
            int iPageCHCount = 16;
            // Only the single-window layout asks for audio. That flag also makes playDK_IPVideo
            // start the extra subsidy stream.
            boolean bIsSubsidy = false;
            switch (currWindowsType) {
                case 1:
                    iPageCHCount = 1;
                    bIsSubsidy = true;
                    break;
                case 4:
                    iPageCHCount = 4;
                    setShootEnabled(true);
                    break;
                case 9:
                    iPageCHCount = 9;
                    setShootEnabled(true);
                    break;
                case 16:
                    setShootEnabled(true);
                    break;
                default:
                    iPageCHCount = 1;
                    break;
            }

            for (int i = 0; i < iPageCHCount; i++) {
                int iCH = currWundowPage;

                if (iPageCHCount == 1) iCH -= 1;
                else if (iPageCHCount > 1) iCH = ((iCH * iPageCHCount) - iPageCHCount) + i;

                mChOfView[i] = iCH;

                if (iCH <= deviceAllCh) {

                    playDK_IPVideo(i,mChOfView[i], bIsSubsidy);

                } else break;
            }
        } catch (Exception e) {
            Log.d("Log_DeviceControl", e.getMessage());
        }
    }

    private void runIPCAM_IPThread() {
        try {
            int iCH =0;

            mChOfView[0] = iCH;

            playIPCam_IPVideo(mChOfView[0], true);
        } catch (Exception e) {
            Log.d("Log_DeviceControl", e.getMessage());
        }
    }


    private void runWiFiThread() {

        try {
            int iPageCHCount = 16;
            switch (currWindowsType) {
                case 4:
                    iPageCHCount = 4;
                    break;
                case 9:
                    iPageCHCount = 9;
                    break;
                case 16:
                    break;
                default:
                    iPageCHCount = 1;
                    break;
            }
            for (int i = 0; i < iPageCHCount; i++) {
                int iCH = currWundowPage;

                if (iPageCHCount == 1) iCH -= 1;
                 else if (iPageCHCount > 1)
                    iCH = ((iCH * iPageCHCount) - iPageCHCount) + i;


                mChOfView[i] = iCH;

                if (iCH <= deviceAllCh) {
                    playVideoWifi(i,mChOfView[i]);
                } else break;
            }
        } catch (Exception e) {
            Log.d("Log_DeviceControl", e.getMessage());
        }
    }

    private void runP2PThread() {
        // Each P2P restart begins from the non-hardware main-stream state.
        isMainStreamHW = false;
        int iPageCHCount = 16;
        switch (currWindowsType) {
            case 4:
                iPageCHCount = 4;
                break;
            case 9:
                iPageCHCount = 9;
                break;
            case 16:
                break;
            default:
                iPageCHCount = 1;
                break;
        }
        try {
            if (isRunRelay) {
                for (int i = 0; i < iPageCHCount; i++) {
                    int iCH = currWundowPage;
                    if (iPageCHCount == 1) iCH -= 1;
                    else if (iPageCHCount > 1)
                        iCH = ((iCH * iPageCHCount) - iPageCHCount) + i;

                    mChOfView[i] = iCH;

                    if (iCH <= deviceAllCh) {
                        playVideoRelay(i, mChOfView[i], true);

                    }
                    else break;
                }
            } else {

                // Without relay, one P2P request carries every channel on the page as a 64-bit
                // mask. Channel n (one-based) sets bit n-1, so channels 5-8 give binary 11110000,
                // which is 240.
                int mCH = 0;
                // 64-bit channel mask, one bit per channel, lowest channel at the right end
                String strValue = "0000000000000000000000000000000000000000000000000000000000000000";

                for (int i = 0; i < iPageCHCount; i++) {
                    mCH = currWundowPage;
                    if (iPageCHCount > 1)
                        mCH = ((mCH * iPageCHCount) - iPageCHCount) + 1 + i;

                    mChOfView[i] = mCH - 1;

                    if (mCH > deviceAllCh) break;

                    StringBuilder sb = new StringBuilder(strValue);
                    // The replace targets the single character at index 64-n. This only stays
                    // inside the string for n from 1 to 64.
                    sb.replace(sb.length() - Integer.valueOf(mCH), sb.length() - (Integer.valueOf(mCH) - 1), "1");
                    strValue = sb.toString();
                }
                long iCH = 0;
                // Long.parseLong rejects 64 binary digits that start with 1, because the value
                // overflows. So channel 64 is mapped onto the sign bit by OR-ing Long.MIN_VALUE
                // with the lower 63 bits.
                if(strValue.charAt(0)=='1') {
                    iCH = Long.MIN_VALUE | Long.parseLong(strValue.substring(1), 2);
                }else
                    iCH = Long.parseLong(strValue, 2);

               Log.d("Log_DeviceControl","iCH = "+iCH);
                playVideoP2P(iCH, false);
                // In single-window layout, window 0 also gets a relay stream on top of the P2P
                // mask, with isSetBitmap raised before it starts.
                if (currWindowsType == 1) {
                    int iCH2 = 0;
                    iCH2 = currWundowPage;
                    if (iPageCHCount == 1) iCH2 -= 1;
                    else if (iPageCHCount > 1)
                        iCH2 = ((iCH2 * iPageCHCount) - iPageCHCount) + 0;

                    mChOfView[0] = iCH2;
                    if (iCH2 <= deviceAllCh){
                        isSetBitmap = true;
                        playVideoRelay(0, mChOfView[0], true);
                    }

                }
            }
            // Audio is opened only after the page's streams have been requested.
            openAudio();
        } catch (Exception e) {
            Log.d("Log_DeviceControl", e.getMessage());
        }
    }


    /**
     * The IP camera stream always occupies timer slot 0.
     */
    private void playIPCam_IPVideo(long iCH, boolean bIsPlayAudio) {
        Log.i("TAG", "playIPCam_IPVideo:"+iCH+","+currWindows);
        System.gc();
        m_VideoThread_IPCam_IP = new GetVideoThread_IPCam_IP(this,mChOfView, (int) iCH, deviceManagement,MsgHandlerP2P, currWundowPage,currWindowsType,
                true,"","",1,false,false,"",false,0,null,false,
                bIsPlayAudio);
        // Each window runs its stream on its own named Timer, started after a 100 ms delay.
        m_videoTimerAry[0] = new Timer("VideoTimer" + 0);
        m_videoTimerAry[0].schedule(m_VideoThread_IPCam_IP,100);
    }
    private void playIPCam_IPVideoSubsidy(int iWindow, long iCH) {
        Log.i("TAG", "playDK_IPVideoSubsidy:"+iWindow+","+iCH+","+currWindows);
        System.gc();
        m_videoThread_subsidy_IPCam = new GetVideoThread_IPCam_IP(this,mChOfView, (int) iCH, deviceManagement,MsgHandlerP2P, currWundowPage,currWindowsType,
                true,"","",iWindow,false,false,"",false,
                0,null,false,
                false);
        m_videoTimer_subsidy = new Timer("VideoTimer" + iWindow);
        m_videoTimer_subsidy.schedule(m_videoThread_subsidy_IPCam,100);
    }

    private void playDK_IPVideo(int iWindow, long iCH, boolean bIsPlayAudio) {
        Log.i("TAG", "playDK_IPVideo:"+iWindow+","+iCH+","+currWindows);
        System.gc();
        // The channel is narrowed to int for the thread. iWindow must be below the lengths of both
        // per-window arrays.
        m_VideoThread_DK_IP_Ary[iWindow] = new GetVideoThread_DK_IP(this, mChOfView, (int) iCH, deviceManagement, MsgHandlerP2P, currWundowPage, currWindowsType,
                true, "", "", iWindow, false, false, "", false,
                0, null, false,
                bIsPlayAudio);
        m_videoTimerAry[iWindow] = new Timer("VideoTimer" + iWindow);
        m_videoTimerAry[iWindow].schedule(m_VideoThread_DK_IP_Ary[iWindow], 100);
        // The subsidy stream is added only for a single window with audio, and it shares one timer
        // field, so at most one runs at a time.
        if (currWindowsType == 1 && bIsPlayAudio) {
            setShootEnabled(true);
            playDK_IPVideoSubsidy(iWindow, iCH);
        }
    }

}
