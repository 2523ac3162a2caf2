/*
 * Sends pan-tilt-zoom and door relay commands to a networked device over HTTP on a thread of its
 * own, one instance per command. A constructor turns the channel, command and credentials into
 * query strings and a Basic authorization value, and setDoorMode can switch the instance to door
 * handling before start. run then does one of three things: sends the command once, which in
 * camera mode is followed 400 ms later by a stop; repeats the command every 200 ms until
 * stopThread clears the running flag and then sends a stop; or, for the side door, repeats the
 * side relay request for one second. Opening and closing door threads wait on each other through
 * up and down flags held by the door callback.
 */
package com.jalviria.vacroncam3.tool;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.device.T06_Door_Callback;
import com.jalviria.vacroncam3.ui.home.control.DeviceControlActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;

/**
 * Each instance carries a single command, and a Thread can be started only once, so every new
 * command needs a new instance.
 */
public class PTZControlThreadForDK extends Thread
{
    /**
     * These values go into the query unchanged as ipncptz. In camera mode, run repeats codes 0 to
     * 4 while the control is held and sends any other code once through runPTZ.
     */
    public static final int NVR_PTZCONTROL_STOP = 0;
    public static final int NVR_PTZCONTROL_LEFT = 1;
    public static final int NVR_PTZCONTROL_RIGHT = 2;
    public static final int NVR_PTZCONTROL_UP = 3;
    public static final int NVR_PTZCONTROL_DOWN = 4;
    public static final int NVR_PTZCONTROL_IRIS_OPEN = 5;
    public static final int NVR_PTZCONTROL_IRIS_CLOSE = 6;
    public static final int NVR_PTZCONTROL_ZOOM_IN = 7;
    public static final int NVR_PTZCONTROL_ZOOM_OUT = 8;
    public static final int NVR_PTZCONTROL_FOCUS_NEAR = 9;
    public static final int NVR_PTZCONTROL_FOCUS_FAR = 10;
    public static final int NVR_PTZCONTROL_AUTO_FOCUS = 46;
    /**
     * Preset recall adds ptzpreset to the query in both constructors. It is the one command after
     * which runPTZ sends no stop request.
     */
    public static final int NVR_PTZCONTROL_LOCATE_PRESET = 17;

    /**
     * The diagonal codes are not in run's repeat lists, so runPTZ sends them once and, in camera
     * mode, follows them with a stop 400 ms later.
     */
    public static final int NVR_PTZCONTROL_LEFT_UP = 21;
    public static final int NVR_PTZCONTROL_LEFT_DOWN = 22;
    public static final int NVR_PTZCONTROL_RIGHT_UP = 23;
    public static final int NVR_PTZCONTROL_RIGHT_DOWN = 24;

    /**
     * These values overlap PTZ codes 0 to 3, so iCmd is read as a door command only when isT06 is
     * set. run also passes these constants to getT06Request as typeT, where they pick cases by
     * number; for example, CLOSE (2) selects the relay-off request.
     */
    public static final int T06_Door_CONTROL_OPEN = 0;
    public static final int T06_Door_CONTROL_STOP = 1;
    public static final int T06_Door_CONTROL_CLOSE = 2;
    public static final int T06_Door_CONTROL_SIDE = 3;
    DeviceControlActivity m_MainActivity = null;
    /**
     * Full CGI address used only by the HttpURLConnection helpers. The raw-socket senders write
     * their own request path.
     */
    String strURL = "";
    /**
     * The run method overwrites this with the stop query just before its final runPTZ_New call.
     */
    String strParameter = "";
    /**
     * Stop query with ipncptz 0. In door mode without T06, run swaps in strParameterStopDoor
     * (ipncptz 1) before sending it.
     */
    String strParameterStop = "";
    String strParameterStopDoor = "";
    /**
     * Base64 of "id:pw" without line wrapping, placed after "Basic " in every request.
     */
    String base64DecodedStr = "";
    String strIP = "";
    String stPort = "";
    int iCmd = 0;
    /**
     * 0 for camera control, 1 once setDoorMode has been called. isT06 can be true only when this
     * is 1, because setDoorMode sets both.
     */
    int modeType = 0;
    /**
     * stopThread writes this from another thread and every repeat loop polls it, hence volatile. A
     * loop sees the change only after its current request and 200 ms sleep have finished.
     */
    volatile boolean isPTZRunning = false;
    /**
     * Records a stop that arrives before run sets isPTZRunning, which that assignment would
     * otherwise overwrite.
     */
    volatile boolean isStopped = false;
    boolean isT06 = false;
    /**
     * Relay queries chosen by getT06Request: relay iCmd on, relay iCmd off, relay 1 on, and relay
     * 3 on. For example, iCmd 2 gives "RelayNo=2&RelayAct=1" and "RelayNo=2&RelayAct=0".
     */
    String strParameterT06On = "";
    String strParameterT06Off = "";
    String strParameterStopT06 = "";
    String strParameterT06Side = "";
    /**
     * Shared with the other door threads through its up and down flags. Only the first constructor
     * assigns it, and only when the layout implements the interface. Door mode calls it directly,
     * so door mode needs that constructor with such a layout.
     */
    public T06_Door_Callback door_Callback;
    Context context;
    /**
     * Builds every query up front. For example, channel 1 with command 7 gives
     * "channel=1&ipncptz=7". The layout is kept only as the door callback, and the context is used
     * later to read the toast text. The credentials are turned into bytes with the platform
     * default charset.
     */
    public PTZControlThreadForDK(Context context, int iChnl , int iCmd, String strIP, String strPort, int iPresetId
            , String strID, String strPW, ConstraintLayout layout) {
        this.context =context;
        if (layout instanceof T06_Door_Callback) door_Callback = (T06_Door_Callback) layout;
        this.iCmd = iCmd;
        strURL = "http://" + strIP + ":" + strPort + "/" + "vb.cgi";
        strParameter = "channel=" + iChnl+"&"+"ipncptz=" + iCmd;
        strParameterStop = "channel=" + iChnl+"&"+"ipncptz=" + 0x00;
        strParameterStopDoor = "channel=" + iChnl+"&"+"ipncptz=" + 0x01;
        this.strIP = strIP;
        this.stPort = strPort;
        String str = strID + ":" + strPW;
        byte[] base64DecodedBytes = Base64.encode(str.getBytes(), Base64.NO_WRAP);
        base64DecodedStr = new String(base64DecodedBytes);

        strParameterT06On = "RelayNo=" + iCmd+"&"+"RelayAct=" + 1;
        strParameterT06Off = "RelayNo=" + iCmd+"&"+"RelayAct=" + 0;
        strParameterStopT06 = "RelayNo=" + 1+"&"+"RelayAct=" + 1;
        strParameterT06Side = "RelayNo=" + 3+"&"+"RelayAct=" + 1;
        // iPresetId is used only here. For example, channel 1 with preset 5 gives
        // "channel=1&ptzpreset=5&ipncptz=17".
        if (iCmd == NVR_PTZCONTROL_LOCATE_PRESET) {
            strParameter = "channel=" + iChnl +"&"+ "ptzpreset=" + iPresetId+"&"+"ipncptz=" + iCmd;
        }
    }

    /**
     * Builds the same queries but sets neither the context nor the door callback. It therefore
     * suits camera mode only, where run uses neither.
     */
    public PTZControlThreadForDK(DeviceControlActivity MainActivity, int iChnl , int iCmd, String strIP, String strPort, int iPresetId,String strID, String strPW) {
        m_MainActivity = MainActivity;
        this.iCmd = iCmd;
        strURL = "http://" + strIP + ":" + strPort + "/" + "vb.cgi";
        strParameter = "channel=" + iChnl+"&"+"ipncptz=" + iCmd;
        strParameterStop = "channel=" + iChnl+"&"+"ipncptz=" + 0x00;
        strParameterStopDoor = "channel=" + iChnl+"&"+"ipncptz=" + 0x01;
        this.strIP = strIP;
        this.stPort = strPort;
        String str = strID + ":" + strPW;
        byte[] base64DecodedBytes = Base64.encode(str.getBytes(), Base64.NO_WRAP);
        base64DecodedStr = new String(base64DecodedBytes);

        strParameterT06On = "RelayNo=" + iCmd+"&"+"RelayAct=" + 1;
        strParameterT06Off = "RelayNo=" + iCmd+"&"+"RelayAct=" + 0;
        strParameterStopT06 = "RelayNo=" + 1+"&"+"RelayAct=" + 1;
        strParameterT06Side = "RelayNo=" + 3+"&"+"RelayAct=" + 1;
        if (iCmd == NVR_PTZCONTROL_LOCATE_PRESET) {
            strParameter = "channel=" + iChnl +"&"+ "ptzpreset=" + iPresetId+"&"+"ipncptz=" + iCmd;
        }
    }
    /**
     * Must be called before start to take effect. true selects the T06 relay requests; false
     * selects door control through vb.cgi with ipncptz 1 as the stop code.
     */
    public void setDoorMode(boolean b){
        modeType =1;
        isT06 = b;
    }
    @Override
    public void run()
    {
        // With T06 active, iCmd 3 means T06_Door_CONTROL_SIDE, so this branch handles the side
        // door instead of an upward move.
        if (modeType ==1
                &&iCmd ==3
                &&isT06) {
            // Side door: keep sending the side relay request for one second
            Boolean isOK = true;
            long timeSetS = new Date().getTime();
            long timeEnd = timeSetS + 1000;
            long timeSet;
            // timeSetS is refreshed on each pass, so the loop ends once one second has passed
            // since the start. Fast requests allow about five passes of 200 ms, but connects that
            // each take up to 1 s cut this to one or two.
            while (timeSetS < timeEnd) {
                // runDoorT06 is evaluated before isOK, so the side request goes out on every pass.
                // isOK only limits the toast to the first successful send.
                if (runDoorT06(4) && isOK) {
                     door_Callback.showToast(context.getResources().getString(R.string.
                             set_send_ok));
                    isOK=false;
                }
                try {
                    Thread.sleep(200);
                } catch (Exception e) {

                }
                timeSet = new Date().getTime();
                Log.d("TAG_T06","側門");
                timeSetS = timeSet;
            }
            Log.d("TAG_T06","側門 end");
        }else {
            // The empty branches mark commands that fall through to the hold-and-repeat code
            // below. Everything else is sent once by runPTZ, including right and stop in door mode
            // without T06.
            if ((modeType == 0) && ((iCmd == NVR_PTZCONTROL_UP) || (iCmd == NVR_PTZCONTROL_DOWN) ||
                    (iCmd == NVR_PTZCONTROL_LEFT) || (iCmd == NVR_PTZCONTROL_RIGHT) || (iCmd == NVR_PTZCONTROL_STOP))) {
            } else if (  modeType == 1 &&(
                    iCmd == NVR_PTZCONTROL_DOWN
                            || iCmd == NVR_PTZCONTROL_UP
                            || iCmd == NVR_PTZCONTROL_LEFT ||
                            (isT06 && (
                                    iCmd == T06_Door_CONTROL_OPEN||
                                            iCmd == T06_Door_CONTROL_CLOSE||
                                            iCmd == T06_Door_CONTROL_SIDE||
                                            iCmd == T06_Door_CONTROL_STOP)))) {
            } else {
                runPTZ();
                return;
            }

            // Because this assignment comes before the check, a stopThread call made earlier is
            // not undone. The thread then skips the loops and goes straight to the stop requests.
            isPTZRunning = true;
            if (isStopped) {
                isPTZRunning = false;
            }
            try {
                // Closing direction: this thread raises its down flag first, then waits until the
                // opening thread has sent its stop and cleared its up flag, or until this thread
                // itself is stopped.
                if (modeType == 1 && (iCmd == NVR_PTZCONTROL_DOWN ||
                        (isT06 && iCmd == T06_Door_CONTROL_CLOSE))) {
                    door_Callback.setIsStopDoor_DN(true);
                    while ((door_Callback.getIsStopDoor_UP()) && isPTZRunning) {
                        Thread.sleep(200);
                    }
                    if (isT06) {
                        // Passes 1, which getT06Request turns into the relay-on request for relay
                        // iCmd, not into a stop. The relay is re-sent every 200 ms while the
                        // control is held.
                        while (isPTZRunning) {
                            runDoorT06(T06_Door_CONTROL_STOP);
                            Thread.sleep(200);
                        }
                    } else {
                        while (isPTZRunning) {
                            // The same command query is resent every 200 ms until stopThread
                            // clears the flag.
                            runPTZ_New();
                            if (isPTZRunning) {
                                Thread.sleep(200);
                            } else {
                                break;
                            }
                        }
                    }
                } else if (modeType == 1 && (iCmd == NVR_PTZCONTROL_UP ||
                        (isT06 && iCmd == T06_Door_CONTROL_OPEN))) {
                    // Opening direction mirrors the closing case: this thread raises its up flag,
                    // then waits for the down flag to clear.
                    door_Callback.setIsStopDoor_UP(true);
                    while ((door_Callback.getIsStopDoor_DN()) && isPTZRunning) {
                        Thread.sleep(200);
                    }
                    if (isT06) {
                        while (isPTZRunning) {
                            runDoorT06(T06_Door_CONTROL_STOP);
                            Thread.sleep(200);
                        }
                    } else {
                        while (isPTZRunning) {
                            runPTZ_New();
                            if (isPTZRunning) {
                                Thread.sleep(200);
                            } else {
                                break;
                            }
                        }
                    }
                } else if (!isT06) {
                    while (isPTZRunning) {
                        runPTZ_New();
                        if (isPTZRunning) {
                            Thread.sleep(200);
                        } else {
                            break;
                        }
                    }
                } else {
                    // Reached only by T06 iCmd 1, which repeats "RelayNo=1&RelayAct=1" while held.
                    while (isPTZRunning) {
                        runDoorT06(T06_Door_CONTROL_STOP);
                        Thread.sleep(200);
                    }
                }

            } catch (Exception localException1) {
            }

            // An interrupted sleep ends the loops early but still falls through to the stop
            // requests here.
            try {
                // Case 2 sends relay iCmd off twice; after 200 ms, case 3 sends relay 1 on twice.
                // Their return values are not checked.
                if (isT06) {
                    runDoorT06(T06_Door_CONTROL_CLOSE);
                    runDoorT06(T06_Door_CONTROL_CLOSE);
                    Thread.sleep(200);
                    runDoorT06(T06_Door_CONTROL_SIDE);
                    runDoorT06(T06_Door_CONTROL_SIDE);
                } else {
                    // Door mode uses ipncptz 1 as its stop code. strParameter is overwritten so
                    // that runPTZ_New sends the stop query instead of the command.
                    if (modeType == 1) {
                        strParameterStop = strParameterStopDoor;
                    }
                    strParameter = strParameterStop;
                    runPTZ_New();
                }
            } catch (Exception localException3) {
            }
            // The direction flag is cleared 100 ms after the stop requests, so an
            // opposite-direction thread waiting on it starts no sooner than that.
            if (modeType == 1 && (iCmd == NVR_PTZCONTROL_DOWN ||
                    (isT06 && iCmd == T06_Door_CONTROL_CLOSE))) {
                try {
                    Thread.sleep(100);
                } catch (Exception localException4) {
                }
                door_Callback.setIsStopDoor_DN(false);
            } else if (modeType == 1 && (iCmd == NVR_PTZCONTROL_UP ||
                    ( isT06 && iCmd ==T06_Door_CONTROL_OPEN))) {
                try {
                    Thread.sleep(100);
                } catch (Exception localException5) {
                }
                door_Callback.setIsStopDoor_UP(false);
            }
        }
    }

    /**
     * Safe to call from any thread. It does not interrupt the thread, so a socket call in progress
     * runs until its timeout. The one-shot runPTZ path and the side-door loop never read these
     * flags, so this has no effect on them.
     */
    public void stopThread()
    {
        isStopped = true;
        isPTZRunning = false;
    }

    /**
     * Sends one request on a fresh socket with 1 s connect and read timeouts. The reply is read
     * only for logging, and nothing is returned, so callers cannot tell whether the device
     * accepted it. A timeout is swallowed silently.
     */
    public void runPTZ_New()
    {
        InputStream localInputStream = null;
        OutputStream localOutputStream = null;
        Socket localSocket = null;
        try
        {
            byte[] arrayByte = new byte[128];
            String strPTZControl = "";

            strPTZControl = "GET /vb.cgi?" + strParameter + " HTTP/1.1\r\n";

            String strHTTPGET = "";
            strHTTPGET = strPTZControl;
            // The blank line ends the headers, and "Connection: close" lets the device close the
            // socket after it replies.
            strHTTPGET += "User-Agent: VacronViewer for Android\r\n" +
                    "Accept: */*\r\n" +
                    "Authorization: Basic " + base64DecodedStr +
                    "\r\n" +
                    "Range: bytes=0-\r\n" +
                    "Host: " + strIP +
                    "\r\n" +
                    "Connection: close\r\n\r\n";

            int iRet = 0;

            localSocket = new Socket();
            localSocket.setSoTimeout(1000);
            // A non-numeric port makes Integer.valueOf throw NumberFormatException, which the
            // generic catch below prints.
            localSocket.connect(new InetSocketAddress(strIP, Integer.valueOf(stPort).intValue()), 1000);
            localInputStream = localSocket.getInputStream();
            localOutputStream = localSocket.getOutputStream();

            localOutputStream.write(strHTTPGET.getBytes());
            localOutputStream.flush();
            // A single read of at most 128 bytes that blocks for up to 1 s; any longer reply is
            // cut off.
            iRet = localInputStream.read(arrayByte);

            if (iRet > 0)
            {
                Log.i("TAG_Door", "01:" + "strParameter = " + strParameter);
            }


        } catch (SocketTimeoutException e) {

        } catch (Exception e) {
            e.printStackTrace();

        }
        finally
        {
            // The streams and the socket are closed in order. An exception from one close skips
            // the closes after it.
            try
            {
                if (localInputStream != null)
                {
                    localInputStream.close();
                }

                if (localOutputStream != null)
                {
                    localOutputStream.close();
                }
                if (localSocket != null)
                {
                    localSocket.close();
                }

            }catch (Exception localException) {
            }
        }
    }

    /**
     * Holds relay iCmd on through HttpURLConnection requests to strURL, then turns it off, then
     * sends relay 1 on, with 200 ms between steps. The loop runs only if isPTZRunning is already
     * true, and only run sets it. Outcomes are logged and not returned.
     */
    public void runDoorT06_2()
    {
        try
        {
            while (isPTZRunning){
                try {
                    if (vacronCamHttpActionGET_ISOK(strURL, base64DecodedStr, strParameterT06On)) {
                        Log.i("TAG_T06", "01:" + "OK");
                    } else {
                        Log.i("TAG_T06", "01:" + "NG");
                    }
                    if (isPTZRunning) {
                        Thread.sleep(200);
                    }
                }catch (Exception e){
                    // Errors inside a pass are logged and the loop goes on until stopThread clears
                    // the flag.
                    Log.i("TAG_T06", "01:" + "  Err " + " e = "+ e.getMessage());
                }
            }
            Thread.sleep(200);

            if (vacronCamHttpActionGET_ISOK(strURL, base64DecodedStr, strParameterT06Off)) {
                Log.i("TAG_T06", "02:" + "OK");
            } else {
                Log.i("TAG_T06", "02:" + "NG");
            }
            Thread.sleep(200);

            if (vacronCamHttpActionGET_ISOK(strURL, base64DecodedStr, strParameterStopT06)) {
                Log.i("TAG_T06", "03:" + "OK");
            } else {
                Log.i("TAG_T06", "03:" + "NG");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("TAG_T06", "04:" + "  Err " + " eException = "+ e.getMessage());
        }
    }
    /**
     * Performs the same on, off, relay-1 sequence over a single socket that stays open across
     * passes, reconnecting only after an error.
     */
    public void runDoorT06_3()
    {
        InputStream localInputStream = null;
        OutputStream localOutputStream = null;
        Socket localSocket = null;
        byte[] arrayByte = new byte[128];
        String strHTTPGET = getT06Request(1);
        try
        {
            while (isPTZRunning){
                try {
                    // Connect on one pass, send the relay-on request on the following ones
                    if (localSocket == null) {
                        localSocket = new Socket();
                        localSocket.setSoTimeout(1000);
                        localSocket.setReceiveBufferSize(1024);
                        localSocket.connect(new InetSocketAddress(strIP, Integer.valueOf
                                (stPort).intValue()), 1000);
                        localInputStream = localSocket.getInputStream();
                        localOutputStream = localSocket.getOutputStream();
                    } else {
                        // Writes the relay-on request without flushing and without reading the
                        // reply. The 200 ms pause comes only after a write, so failed connects
                        // retry as soon as their 1 s timeout ends.
                        localOutputStream.write(strHTTPGET.getBytes());
                        Log.i("TAG_T06", "01:" + "len = 0" + "   s = " + new String(arrayByte));

                        if (isPTZRunning) {
                            Thread.sleep(200);
                        }
                    }
                }catch (Exception e){
                    // All handles are closed and nulled, so the next pass reconnects through the
                    // null check above.
                    Log.i("TAG_T06", "01:" + "  Err " + " e = "+ e.getMessage());
                    try {
                        if (localInputStream != null) {
                            localInputStream.close();
                            localInputStream = null;
                        }

                        if (localOutputStream != null) {
                            localOutputStream.close();
                            localOutputStream = null;
                        }
                        if (localSocket != null) {
                            localSocket.close();
                            localSocket = null;
                        }
                    } catch (Exception localException) {
                        Log.i("TAG_T06", "01:" + "  Err " + " eeException = "+ localException.getMessage());
                    }
                }
            }
            Thread.sleep(200);
            strHTTPGET = getT06Request(2);
            // Reconnects when the last loop pass ended in an error or no connection was ever made.
            if (localSocket == null) {
                localSocket = new Socket();
                localSocket.setSoTimeout(1000);
                localSocket.connect(new InetSocketAddress(strIP, Integer.valueOf
                        (stPort).intValue()), 1000);
                localInputStream = localSocket.getInputStream();
                localOutputStream = localSocket.getOutputStream();
            }
            localOutputStream.write(strHTTPGET.getBytes());
            localInputStream.read(arrayByte);
            Log.i("TAG_T06", "02:" + "strParameter = " + strParameterT06On);

            Thread.sleep(200);
            // Relay 1 on goes over the same connection as relay off, after a 200 ms pause.
            strHTTPGET = getT06Request(3);
            localOutputStream.write(strHTTPGET.getBytes());
            localOutputStream.flush();
            localInputStream.read(arrayByte);
            Log.i("TAG_T06", "03:" + "strParameter = " + strParameterT06On);
        }  catch (Exception e) {
            e.printStackTrace();
            Log.i("TAG_T06", "04:" + "  Err " + " eException = "+ e.getMessage());
        }
        finally
        {
            try
            {
                if (localInputStream != null)
                {
                    localInputStream.close();
                }
                if (localOutputStream != null)
                {
                    localOutputStream.close();
                }
                if (localSocket != null)
                {
                    localSocket.close();
                }
            }catch (Exception localException) {
                Log.i("TAG_T06", "01:" + "  Err " + " eeException = "+ localException.getMessage());
            }
        }
    }
    // 1: relay on, 2: relay off, 3: relay 1 on, 4: side door relay on
    private String getT06Request(int typeT){
        // Returns a complete HTTP/1.1 GET for /vb.htm with Basic authorization, ending in the
        // blank line that closes the headers.
        String strHTTPGET;
        switch (typeT){
            case 1:
                strHTTPGET = "GET /vb.htm?" + strParameterT06On + " HTTP/1.1\r\n" +
                        "User-Agent: VacronViewer for Android\r\n" +
                        "Accept: */*\r\n" +
                        "Authorization: Basic " + base64DecodedStr +
                        "\r\n" +
                        "Range: bytes=0-\r\n" +
                        "Host: " + strIP +
                        "\r\n" +
                        "Connection: close\r\n\r\n";
                Log.d("TAG_T06","type ="+typeT+"    "+strParameterT06On);
                break;
            case 2:
                strHTTPGET = "GET /vb.htm?" + strParameterT06Off + " HTTP/1.1\r\n" +
                        "User-Agent: VacronViewer for Android\r\n" +
                        "Accept: */*\r\n" +
                        "Authorization: Basic " + base64DecodedStr +
                        "\r\n" +
                        "Range: bytes=0-\r\n" +
                        "Host: " + strIP +
                        "\r\n" +
                        "Connection: close\r\n\r\n";
                Log.d("TAG_T06","type ="+typeT+"    "+strParameterT06Off);
                break;
            case 3:
                strHTTPGET = "GET /vb.htm?" + strParameterStopT06 + " HTTP/1.1\r\n" +
                        "User-Agent: VacronViewer for Android\r\n" +
                        "Accept: */*\r\n" +
                        "Authorization: Basic " + base64DecodedStr +
                        "\r\n" +
                        "Range: bytes=0-\r\n" +
                        "Host: " + strIP +
                        "\r\n" +
                        "Connection: close\r\n\r\n";
                Log.d("TAG_T06","type ="+typeT+"    "+strParameterStopT06);
                break;
            case 4:
                strHTTPGET = "GET /vb.htm?" + strParameterT06Side + " HTTP/1.1\r\n" +
                        "User-Agent: VacronViewer for Android\r\n" +
                        "Accept: */*\r\n" +
                        "Authorization: Basic " + base64DecodedStr +
                        "\r\n" +
                        "Range: bytes=0-\r\n" +
                        "Host: " + strIP +
                        "\r\n" +
                        "Connection: close\r\n\r\n";
                Log.d("TAG_T06","type ="+typeT+"    "+strParameterT06Side);
                break;
            default:
                // With runDoorT06, an unknown type connects, writes zero bytes, and still returns
                // true.
                strHTTPGET ="";
        }
        return strHTTPGET;
    }
    /**
     * Opens a new socket for each call, writes the request and flushes it, and never reads a
     * reply. true means only that the connect and write did not throw. false covers a timeout and
     * any other exception, such as a refused connection or a non-numeric port.
     */
    public boolean runDoorT06(int typeT)
    {
        boolean isOK = true;
        InputStream localInputStream = null;
        OutputStream localOutputStream = null;
        Socket localSocket = null;
        try
        {
            String strHTTPGET =getT06Request(typeT);
            try {
                localSocket = new Socket();
                // These 1 s timeouts bound each call; together with the callers' 200 ms sleeps
                // they set the pace of the repeat loops.
                localSocket.setSoTimeout(1000);
                localSocket.connect(new InetSocketAddress(strIP, Integer.valueOf(stPort).intValue()), 1000);
                localInputStream = localSocket.getInputStream();
                localOutputStream = localSocket.getOutputStream();

                localOutputStream.write(strHTTPGET.getBytes());
                localOutputStream.flush();

                Log.i("TAG_T06", "01:" + "strParameter = " + strParameterT06On);
            } catch (SocketTimeoutException e) {
                Log.i("TAG_T06", "01:" + "  Err " + " strParameter = "+ strParameter);
                isOK=false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("TAG_T06", "01:" + "  Err " + " eException = "+ e.getMessage());
            isOK=false;
        }
        finally
        {
            try
            {
                if (localInputStream != null)
                {
                    localInputStream.close();
                }

                if (localOutputStream != null)
                {
                    localOutputStream.close();
                }
                if (localSocket != null)
                {
                    localSocket.close();
                }

            }catch (Exception localException) {
                Log.i("TAG_T06", "01:" + "  Err " + " eeException = "+ localException.getMessage());
            }
        }
        return isOK;
    }

    /**
     * One-shot sender with 3 s timeouts. It sends the command and logs up to 128 bytes of the
     * reply. In camera mode, for anything but preset recall, it then sends the stop query on a
     * second connection. For example, zoom in (7) on channel 1 sends ipncptz=7, then ipncptz=0 400
     * ms later.
     */
    public void runPTZ()
    {
        InputStream localInputStream2 = null;
        OutputStream localOutputStream2 = null;
        Socket localSocket2 = null;
        try
        {
            byte[] arrayByte = new byte[128];
            String strPTZControl = "";

            strPTZControl = "GET /vb.cgi?" + strParameter + " HTTP/1.1\r\n";
            if (iCmd == NVR_PTZCONTROL_LOCATE_PRESET) {
                strPTZControl = "GET /vb.cgi?" + strParameter + " HTTP/1.1\r\n";
            }
            String strHTTPGET = "";
            strHTTPGET = strPTZControl;
            strHTTPGET += "User-Agent: VacronViewer for Android\r\n" +
                    "Accept: */*\r\n" +
                    "Authorization: Basic " + base64DecodedStr +
                    "\r\n" +
                    "Range: bytes=0-\r\n" +
                    "Host: " + strIP +
                    "\r\n" +
                    "Connection: close\r\n\r\n";
            String strHTTPGET_stop = "";

            strHTTPGET_stop = "GET /vb.cgi?" + strParameterStop + " HTTP/1.1\r\n";

            strHTTPGET_stop += "User-Agent: VacronViewer for Android\r\n" +
                    "Accept: */*\r\n" +
                    "Authorization: Basic " + base64DecodedStr +
                    "\r\n" +
                    "Range: bytes=0-\r\n" +
                    "Host: " + strIP +
                    "\r\n" +
                    "Connection: close\r\n\r\n";

            int iRet = 0;

            try {
                localSocket2 = new Socket();
                localSocket2.setSoTimeout(3000);
                localSocket2.connect(new InetSocketAddress(strIP, Integer.valueOf(stPort).intValue()), 3000);
                localInputStream2 = localSocket2.getInputStream();
                localOutputStream2 = localSocket2.getOutputStream();

                localOutputStream2.write(strHTTPGET.getBytes());
                localOutputStream2.flush();
                iRet = localInputStream2.read(arrayByte);

                if (iRet > 0)
                {
                    String strJson = new String(arrayByte);
                    Log.i("TAG", "01:"+strJson);
                }
            } catch (Exception e) {
                // A failed command request still goes on to the stop request
                if (localInputStream2 != null)
                {
                    localInputStream2.close();
                }
                if (localOutputStream2 != null)
                {
                    localOutputStream2.close();
                }
                if (localSocket2 != null)
                {
                    localSocket2.close();
                }
                localSocket2 = null;
                localInputStream2 = null;
                localOutputStream2 = null;
            }

            // Door mode and preset recall skip the stop request entirely.
            if ((iCmd != NVR_PTZCONTROL_LOCATE_PRESET) && (modeType == 0))
            {
                // The stop goes out 400 ms after the command exchange has ended or failed.
                Thread.sleep(400);
                if (localSocket2 != null)
                {
                    localSocket2.close();
                }
                // A fresh socket is needed because the first request asked the device to close its
                // connection.
                localSocket2 = new Socket();
                localSocket2.connect(new InetSocketAddress(strIP, Integer.valueOf(stPort).intValue()), 3000);
                localSocket2.setSoTimeout(3000);
                localInputStream2 = localSocket2.getInputStream();
                localOutputStream2 = localSocket2.getOutputStream();

                localOutputStream2.write(strHTTPGET_stop.getBytes());
                localOutputStream2.flush();
                iRet = localInputStream2.read(arrayByte);

                if (iRet > 0)
                {
                    String strJson = new String(arrayByte);
                    Log.i("TAG", "02:"+strJson);
                }

                localInputStream2.close();
                localOutputStream2.close();
                localSocket2.close();
                localSocket2 = null;
                localOutputStream2 = null;
                localInputStream2 = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally
        {
            // Closes anything the stop step left open when it threw partway through.
            try
            {
                if (localInputStream2 != null)
                {
                    localInputStream2.close();
                }

                if (localOutputStream2 != null)
                {
                    localOutputStream2.close();

                }
                if (localSocket2 != null)
                {
                    localSocket2.close();
                }

            }catch (Exception localException2) {
            }
        }
    }


    /**
     * Same command-then-stop sequence as runPTZ, but through HttpURLConnection with 5 s timeouts.
     * Unlike runPTZ, it sends the stop whatever the modeType.
     */
    public void run1()
    {
        try
        {
            String strParam = "";
            String strStopParam = "";

            // For preset recall, strStopParam stays empty and the stop step below is skipped.
            if(iCmd == NVR_PTZCONTROL_LOCATE_PRESET)
            {
                strParam = strParameter;
            }
            else
            {
                strParam = strParameter ;
                strStopParam = strParameterStop ;
            }

            String retValue = vacronCamHttpActionGET(strURL, base64DecodedStr, strParam);

            if((retValue != null) && (!retValue.equals("")))
            {
                String strJson = retValue;

            }

            if(iCmd != NVR_PTZCONTROL_LOCATE_PRESET)
            {
                Thread.sleep(400);
                String retValue2 = vacronCamHttpActionGET(strURL, base64DecodedStr, strStopParam);

                if((retValue2 != null) && (!retValue2.equals("")))
                {
                    String strJson = retValue2;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * strResult is placed after "Basic " as the already encoded credentials. Returns the body on
     * status 200. Returns an empty string on any other status or on an exception before reading
     * starts; an exception during reading returns the lines read so far.
     */
    public String vacronCamHttpActionGET(String strCGIAddress, String strResult, String strParam)
    {
        BufferedReader br = null;
        StringBuffer response = new StringBuffer();

        try {
            String fullURL = strCGIAddress + "?" + strParam;
            URL url = new URL(fullURL);

            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setUseCaches(false);
            con.setAllowUserInteraction(false);
            con.setRequestProperty("Authorization", "Basic" + " " + strResult);

            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            con.setRequestProperty("Range", "bytes=0-");
            con.setRequestProperty("User-Agent", "Mozilla/5.0");

            con.connect();

            int returnCode = con.getResponseCode();
            if(returnCode == con.HTTP_OK)
            {
                br = new BufferedReader(new InputStreamReader(con.getInputStream(), "utf-8"));
                String line;
                response = new StringBuffer();
                // readLine drops line terminators, so a body of "a\nb" comes back as "ab".
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }

                br.close();
            }

            String strJson = response.toString();
            Log.i("TAG20201007", strJson);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return response.toString();
    };

    /**
     * Uses 1 s timeouts and returns true only for status 200. getResponseCode sends the request,
     * and the body is never read. Any exception returns false.
     */
    public boolean vacronCamHttpActionGET_ISOK(String strCGIAddress, String strResult, String strParam)
    {
        StringBuffer response = new StringBuffer();

        try {
            String fullURL = strCGIAddress + "?" + strParam;
            URL url = new URL(fullURL);

            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setUseCaches(false);
            con.setAllowUserInteraction(false);
            con.setRequestProperty("Authorization", "Basic" + " " + strResult);

            con.setConnectTimeout(1000);
            con.setReadTimeout(1000);
            con.setRequestProperty("Range", "bytes=0-");
            con.setRequestProperty("User-Agent", "Mozilla/5.0");

            con.connect();
            boolean isOK = con.getResponseCode() == con.HTTP_OK ;
            Log.i("TAG20201007", response.toString());
            return isOK;

        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
