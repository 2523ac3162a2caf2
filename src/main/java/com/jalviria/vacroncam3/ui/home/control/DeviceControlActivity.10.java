package com.jalviria.vacroncam3.ui.home.control;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.connect.p2p.GetVideoThread_P2P;
import com.jalviria.vacroncam3.connect.p2p.fuho_p2p_fleetSrv;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.tool.device.T06b_IO_Callback;
import com.jalviria.vacroncam3.tool.relay_voice.GetMicAutio_Relay;
import com.jalviria.vacroncam3.tool.relay_voice.ToTalk_GMS;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

/**
 * Live view of up to 16 channels of one device, with snapshots, two-way audio, and control of the
 * device's T06 IO outputs.
 */
public class DeviceControlActivity extends AppCompatActivity implements T06b_IO_Callback {
    DeviceManagement deviceManagement;
    int deviceType;

    int currWindowsType;
    int currSelectCH;

    ImageButton ib_audio;
    ImageButton ib_audio_full;
    ImageButton ib_voice;
    ImageButton ib_voice_full;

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

    private Handler handlerT06;
    Handler handler;

    @Override
    public void showEditIOName(int iNo) {
        // Element 0 of each IO entry is its display name.
        CreateDialogIOBtnName(iNo, getString(R.string.control_IO), lvViewIOControlDate.get(iNo)[0]);
    }

    @Override
    public void setIO_State(int iNo, boolean bState) {
        // bIsP2P "Y" routes the IO change through the P2P server. Any other value talks to the
        // device's IP and port directly.
        if(bIsP2P.equals("Y")) {
            setIO_State_P2P(iNo, bState);
        }
        else {
            setIO_State_IP(iNo, bState);
        }
    }

    void snapshot() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, "Please insert the SD card!", Toast.LENGTH_LONG).show();
            return;
        }
        Calendar cal = Calendar.getInstance();
        // Dashes and an underscore keep the timestamp free of colons, so it can be used inside a
        // file name.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String nowTime = format.format(cal.getTime());

        switch (currWindowsType) {
            case 1:
                // Channels passed on are 1-based. For example, mChOfView[0] = 0 is saved as "ch1"
                // in the file name.
                saveImageViewSnapshot(mChOfView[0] + 1, currVideoView.ivWindow, nowTime, true);
                break;
            case 4:
                // The 2x2 layout uses views 1, 2, 5 and 6, not 1 to 4. mChOfView[0..3] must follow
                // this order.
                saveImageViewSnapshot(mChOfView[0] + 1, videoView1.ivWindow, nowTime, true);
                saveImageViewSnapshot(mChOfView[1] + 1, videoView2.ivWindow, nowTime, true);
                saveImageViewSnapshot(mChOfView[2] + 1, videoView5.ivWindow, nowTime, true);
                saveImageViewSnapshot(mChOfView[3] + 1, videoView6.ivWindow, nowTime, true);
                break;
            case 9:
                // The 3x3 layout skips views 4, 8 and 12. mChOfView[0..8] maps onto views 1, 2, 3,
                // 5, 6, 7, 9, 10 and 11 in that order.
                saveImageViewSnapshot(mChOfView[0] + 1, videoView1.ivWindow, nowTime, true);
                saveImageViewSnapshot(mChOfView[1] + 1, videoView2.ivWindow, nowTime, true);
                saveImageViewSnapshot(mChOfView[2] + 1, videoView3.ivWindow, nowTime, true);
                saveImageViewSnapshot(mChOfView[3] + 1, videoView5.ivWindow, nowTime, true);
                saveImageViewSnapshot(mChOfView[4] + 1, videoView6.ivWindow, nowTime, true);
                saveImageViewSnapshot(mChOfView[5] + 1, videoView7.ivWindow, nowTime, true);
                saveImageViewSnapshot(mChOfView[6] + 1, videoView9.ivWindow, nowTime, true);
                saveImageViewSnapshot(mChOfView[7] + 1, videoView10.ivWindow, nowTime, true);
                saveImageViewSnapshot(mChOfView[8] + 1, videoView11.ivWindow, nowTime, true);
                break;
            case 16:
                if(bIsP2P.equals("Y") && !isRunRelay && m_videoThread_P2P != null) {
                    saveImageViewSnapshot(mChOfView[0] + 1, videoView1.ivWindow, nowTime, true);
                    saveImageViewSnapshot(mChOfView[1] + 1, videoView2.ivWindow, nowTime, true);
                    saveImageViewSnapshot(mChOfView[2] + 1, videoView3.ivWindow, nowTime, true);
                    saveImageViewSnapshot(mChOfView[3] + 1, videoView4.ivWindow, nowTime, true);
                    saveImageViewSnapshot(mChOfView[4] + 1, videoView5.ivWindow, nowTime, true);
                    saveImageViewSnapshot(mChOfView[5] + 1, videoView6.ivWindow, nowTime, true);
                    saveImageViewSnapshot(mChOfView[6] + 1, videoView7.ivWindow, nowTime, true);
                    saveImageViewSnapshot(mChOfView[7] + 1, videoView8.ivWindow, nowTime, true);
                    saveImageViewSnapshot(mChOfView[8] + 1, videoView9.ivWindow, nowTime, true);
                    saveImageViewSnapshot(mChOfView[9] + 1, videoView10.ivWindow, nowTime, true);
                    saveImageViewSnapshot(mChOfView[10] + 1, videoView11.ivWindow, nowTime, true);
                    saveImageViewSnapshot(mChOfView[11] + 1, videoView12.ivWindow, nowTime, true);
                    saveImageViewSnapshot(mChOfView[12] + 1, videoView13.ivWindow, nowTime, true);
                    saveImageViewSnapshot(mChOfView[13] + 1, videoView14.ivWindow, nowTime, true);
                    saveImageViewSnapshot(mChOfView[14] + 1, videoView15.ivWindow, nowTime, true);
                    saveImageViewSnapshot(mChOfView[15] + 1, videoView16.ivWindow, nowTime, true);
                }
                else {
                    for (int i=0; i<16; i++) {}
                }
                break;
        }
    }

    void saveImageViewSnapshot(int channel, ImageView view, String nowTime, boolean isLive) {
        // Decoding and writing the PNG happen off the UI thread. Results only come back through
        // handler messages.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // A channel of -1 means this view has nothing to save. No result message is sent
                // for it.
                if (channel == -1) {
                    return;
                }

                FileOutputStream fOutputStream = null;
                try {
                    Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();

                    //check img is nodata/nosignal
                    Bitmap bitmap_nodata = drawableToBitmap(getResources().getDrawable(R.drawable.df_control_no_video));
                    // A window that still shows the no-video placeholder is skipped without a
                    // result message. The check is a pixel-by-pixel comparison, so it costs width
                    // times height getPixel calls on this thread.
                    if (isEquals(bitmap, bitmap_nodata)) {
                        return;
                    }

                    String fileName;
                    if (isLive) {
                        fileName = String.format("%s_%s_ch%d_L.png", deviceManagement.getName(), nowTime, channel);
                    }
                    else {
                        fileName = String.format("%s_%s_ch%d_PB.png", deviceManagement.getName(), nowTime, channel);
                    }

                    // From Android Q on, the image goes through MediaStore into
                    // Pictures/VacronLink_Snapshots. Older versions write straight to external
                    // storage and then ask the media scanner to index the file.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        OutputStream outStreamImage = null;
                        try {
                            ContentResolver resolver = getContentResolver();
                            ContentValues contentValues = new ContentValues();
                            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/VacronLink_Snapshots");
                            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                            // A null insert result throws here, and that is reported as failure
                            // 101.
                            outStreamImage = resolver.openOutputStream(Objects.requireNonNull(uri));
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStreamImage);
                            Objects.requireNonNull(outStreamImage);
                        } catch (Exception e) {
                            e.printStackTrace();

                            Message msg_1 = new Message();
                            msg_1.what = 101;
                            msg_1.obj = channel;
                            handler.sendMessage(msg_1);
                        } finally {
                            if (outStreamImage != null) {
                                try {
                                    outStreamImage.close();
                                } catch (Exception ignored) { }
                            }
                        }
                    }
                    else {
                        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VacronLink/snapshots";
                        File file = new File(dir);
                        if (!file.exists()) {
                            file.mkdirs();
                        }

                        fOutputStream = new FileOutputStream(new File(file, fileName));
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOutputStream);
                        fOutputStream.close();

                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            String fileSavePath = dir + "/" + fileName;
                            // Notify media scan
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + fileSavePath)));
                        }
                    }

                    // The handler gets what 100 on success and 101 on failure, with the 1-based
                    // channel in obj. The Q+ path sends 101 from its own catch and then falls
                    // through to this 100 as well.
                    Message msg_1 = new Message();
                    msg_1.what = 100;
                    msg_1.obj = channel;
                    handler.sendMessage(msg_1);
                } catch (Exception e) {
                    e.printStackTrace();

                    Message msg_1 = new Message();
                    msg_1.what = 101;
                    msg_1.obj = channel;
                    handler.sendMessage(msg_1);
                } finally {
                    if (fOutputStream != null) {
                        try {
                            fOutputStream.close();
                        } catch (Exception ignored) { }
                    }
                }
            }
        }).start();
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable returns its own bitmap rather than a copy, so callers must not recycle
        // or modify it.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            return bitmapDrawable.getBitmap();
        }

        // Any drawable other than a BitmapDrawable is rendered at its intrinsic size. A drawable
        // with no intrinsic size (-1) makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public boolean isEquals(Bitmap bitmap1, Bitmap bitmap2) {
        // Bitmaps of different sizes are never equal. Equal sizes are compared pixel by pixel,
        // stopping at the first difference.
        if (bitmap1.getWidth() == bitmap2.getWidth() && bitmap1.getHeight() == bitmap2.getHeight()) {
            int w = bitmap1.getWidth();
            int h = bitmap1.getHeight();
            for (int i=0; i<w; i++) {
                for (int j=0; j<h; j++) {
                    int bitmap1_p = bitmap1.getPixel(i, j);
                    int bitmap2_p = bitmap2.getPixel(i, j);
                    if (bitmap1_p != bitmap2_p) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back in landscape only rotates to portrait. super is not called, so the activity
            // stays open and the next Back leaves.
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                //If it's horizontal, switch to vertical first
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    int[] mChOfView;
    ArrayList<String[]> lvViewIOControlDate;
    String bIsP2P;

    boolean isRunRelay;

    public GetVideoThread_P2P m_videoThread_P2P;

    Boolean isOpenVoice;
    Boolean isOpenAudio;

    public void openVoice() {
        // Talking also turns listening on. The audio button shows its "off" icon because it now
        // acts as the control to turn audio off.
        isOpenVoice = true;
        isOpenAudio = true;
        ib_audio.setImageResource(R.drawable.df_bar_btn_audio_off);
        ib_audio_full.setImageResource(R.drawable.df_bar_audio_off_full);
        ib_voice.setImageResource(R.drawable.df_bar_btn_voice_on);
        ib_voice_full.setImageResource(R.drawable.df_bar_btn_voice_on_full);
        openAudio();
        if (deviceType == 8) {//GMS
            // Each talk thread starts only while its field is null, so repeated taps do not start
            // a second one. stopVoice nulls the fields so the next call starts fresh.
            if (gmaGMS == null) {
                gmaGMS = new ToTalk_GMS(deviceManagement.getDeviceid(), deviceManagement.getIp(),
                        Integer.valueOf(deviceManagement.getPort()), deviceManagement.getAcc(), deviceManagement.getPwd());
                gmaGMS.start();
            }
        }
        else {
            // Other device types that are not GMS only get the icon and audio changes; no talk
            // thread starts for them.
            if ((deviceType == 1) || (deviceType == 2) || (deviceType == 6) || (deviceType == 10)) {
                if (bIsP2P.equals("Y")) {
                    // Relay is used when a relay session is running or there is no direct P2P
                    // video thread. The talk channel is 0-based: currSelectCH - 1.
                    if (isRunRelay || m_videoThread_P2P == null) {// p2p relay
                        if (gmaRelay == null) {
                            gmaRelay = new GetMicAutio_Relay(deviceManagement.getUid(), deviceManagement.getAcc(), deviceManagement.getPwd(), (currSelectCH - 1), false);
                            gmaRelay.start();
                        }
                    } else {
                        if (gma == null) {
                            gma = new getMicAudio(currSelectCH - 1);
                            gma.start();
                        }
                    }
                }
            }
        }
    }

    public void stopVoice() {
        // Audio is stopped only if voice was open. The talk threads below are torn down either
        // way.
        if(isOpenVoice) {
            isOpenVoice = false; isOpenAudio = false;
            stopAudio();
        }
        ib_voice.setImageResource(R.drawable.df_bar_btn_voice_off);
        ib_voice_full.setImageResource(R.drawable.df_bar_btn_voice_off_full);
        if (gma != null) {
            // The run flag is cleared before the interrupt, so the thread sees the flag when it
            // wakes. The calling thread then pauses 100 ms after each teardown.
            gma.setIsRuning(false);
            try {
                gma.interrupt();
                gma = null;
                Thread.sleep(100);
            }catch (Exception e) { }
        }
        if (gmaRelay != null) {
            gmaRelay.setIsRecording(false);
            gmaRelay = null;
            try {
                Thread.sleep(100);
            }catch (Exception e) { }
        }
        if (gmaGMS != null) {
            gmaGMS.setIsRecording(false);
            gmaGMS = null;
            try {
                Thread.sleep(100);
            }catch (Exception e) { }
        }
    }

    GetMicAutio_Relay gmaRelay;
    getMicAudio gma;
    ToTalk_GMS gmaGMS;

    public void setIO_State_IP(int iNo, boolean bState) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                String[] ioStateStr = { String.valueOf(iNo), "N" };
                msg.what = 2;

                try {
                    String str2 = "N";
                    String ioNameStr = lvViewIOControlDate.get(iNo)[0];
                    // The entry is set to the requested state before the device replies, so the
                    // list already shows the new value while the call runs. Each entry is {name,
                    // "Y", state}.
                    lvViewIOControlDate.set(iNo, new String[] { ioNameStr, "Y", bState ? "Y" : "N" });

                    // If this or anything above throws, the catch sends no message to handlerT06,
                    // and the list keeps the requested state.
                    str2 = Util.setT06IO(deviceManagement.getIp(),
                            deviceManagement.getPort(),
                            deviceManagement.getAcc(),
                            deviceManagement.getPwd(),
                            iNo, bState);
                    ioStateStr[1] = str2;
                    // The reply is "Y" when the device accepted the change. Any other reply flips
                    // the state back, so the list ends up matching the device.
                    boolean isState = str2.equals("Y") ? bState : !bState;
                    lvViewIOControlDate.set(iNo, new String[] { ioNameStr, "Y", isState ? "Y" : "N" });

                    msg.obj = ioStateStr;
                    handlerT06.sendMessage(msg);
                } catch (Exception e) {
                }
            }
        }).start();
    }

    public void setIO_State_P2P(int iNo, boolean bState) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                String[] ioStateStr = { String.valueOf(iNo), "N" };
                msg.what = 2;

                try {
                    String str1 = bState ? "ON" : "OFF";
                    String str2 = "N";
                    String ioNameStr = lvViewIOControlDate.get(iNo)[0];
                    lvViewIOControlDate.set(iNo, new String[] { ioNameStr, "Y", bState ? "Y" : "N" });
                    fuho_p2p_fleetSrv fps = new fuho_p2p_fleetSrv("p2p.vendor.example", "24680",
                            "YOUR_P2P_USER", "YOUR_P2P_PASSWORD", deviceManagement.getAcc(), deviceManagement.getPwd());
                    str2 = fps.setIO_T06(deviceManagement.getUid(), 0, iNo, 0, str1);
                    ioStateStr[1] = str2;
                    // Same rule as the IP path: "Y" keeps the requested state and anything else
                    // inverts it. msg.what 2 carries {index, reply}.
                    boolean isState = str2.equals("Y") ? bState : !bState;
                    lvViewIOControlDate.set(iNo, new String[] { ioNameStr, "Y", isState ? "Y" : "N" });
                    msg.obj = ioStateStr;
                    handlerT06.sendMessage(msg);
                    Thread.sleep(500);
                } catch (Exception e) {
                }
            }
        }).start();
    }
}
