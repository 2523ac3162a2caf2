/*
 * Custom constraint layout with pan-tilt arrows, two zoom buttons and a tinted seek bar; it turns
 * button input into camera movement commands for the device passed to setInitData. The P2P flag
 * picks the route. P2P devices get two-letter string commands sent through a P2P client on a
 * background thread. Other devices get integer codes handed to a PTZControlThreadForDK aimed at
 * the stored IP and port. Arrow buttons move only while held: ACTION_DOWN starts a command, and
 * ACTION_UP or ACTION_CANCEL stops both routes. Zoom buttons send one command per click. Commands
 * go out only for device types 2 and 6, and they read the address, credentials and channel from
 * fields, so setInitData and setChannel must run before any input.
 */
package com.jalviria.vacroncam3.ui.home.control;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.connect.p2p.fuho_p2p_fleetSrv;
import com.jalviria.vacroncam3.tool.PTZControlThreadForDK;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;

public class PTZControlView extends ConstraintLayout {
    final String TAG = "Log_PTZ";
    /**
     * Assigned only by the two-argument constructor, after the delegated constructor returns.
     * ptzForIP passes it to PTZControlThreadForDK.
     */
    Context context;
    ImageButton ib_zoom_p;
    ImageButton ib_zoom_m;
    ImageButton ib_up;
    ImageButton ib_down;
    ImageButton ib_right;
    ImageButton ib_left;

    SeekBar seekBar;
    /**
     * Sent with every command; stays -1 until setChannel is called.
     */
    int chPTZ = -1;
    int deviceType = -1;
    /**
     * "Y" selects the P2P route in both listeners; any other value selects the IP route.
     */
    String bISP2P = "N";
    /**
     * Holds the UID on the P2P route or the IP address otherwise. setInitData fills it only for
     * device types 2 and 6.
     */
    String Address = "";
    String ACC = "";
    String PWD = "";
    /**
     * Used only on the IP route; keeps "80" until setInitData reads a port.
     */
    String dPort = "80";
    DeviceManagement deviceManagement;
    //    P2P
    volatile Thread threadPTZ;
    /**
     * The current P2P worker thread and its client are written both on the UI thread and on worker
     * threads; volatile makes each write visible across them. A worker compares threadPTZ with
     * itself to learn whether a release or a newer press has replaced it.
     */
    volatile fuho_p2p_fleetSrv fuho_p2p_fleetSrvPTZ;
    //    IP
    PTZControlThreadForDK threadPtz_IP;

    public PTZControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public PTZControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View view = LayoutInflater.from(context).inflate(R.layout.ptz_layout, this);
        ib_zoom_p = view.findViewById(R.id.ib_zoom_p);
        ib_zoom_m = view.findViewById(R.id.ib_zoom_m);
        ib_up = view.findViewById(R.id.ib_up);
        ib_down = view.findViewById(R.id.ib_down);
        ib_right = view.findViewById(R.id.ib_right);
        ib_left = view.findViewById(R.id.ib_left);

        seekBar = view.findViewById(R.id.seekBar);
        // Tints the thumb with the ptz_bar_ball color. SRC_IN keeps the thumb's shape but replaces
        // its colors, and invalidate redraws it.
        Drawable drawable = seekBar.getThumb();
        drawable.setColorFilter(getResources().getColor(R.color.ptz_bar_ball), PorterDuff.Mode.SRC_IN);
        seekBar.invalidate();
        seekBar.setProgress(10);

        // Must follow the lookups. The listener fields it attaches are already set, because field
        // initializers run right after super().
        setListener();
    }

    void setInitData(DeviceManagement deviceManagement) {
        this.deviceManagement = deviceManagement;
        // Integer.valueOf throws NumberFormatException when the type string is not numeric.
        deviceType = Integer.valueOf(deviceManagement.getType());
        bISP2P = deviceManagement.getIs_P2P();
        ACC = deviceManagement.getAcc();
        PWD = deviceManagement.getPwd();

        // For other types, Address stays empty. Every send path checks for type 2 or 6 again, so
        // nothing is sent for them.
        if (deviceType == 2 || deviceType == 6) {
            if (bISP2P.equals("Y")) {
                Address = deviceManagement.getUid();
            } else {
                Address = deviceManagement.getIp();
                dPort = deviceManagement.getPort();
            }
        }
    }

    void setChannel(int chPTZ) {
        this.chPTZ = chPTZ;
    }

    void setListener() {
        // Arrows use touch listeners so movement can last while a button is held; zoom uses plain
        // clicks, one command each.
        ib_up.setOnTouchListener(ibOnTouchListener);
        ib_down.setOnTouchListener(ibOnTouchListener);
        ib_right.setOnTouchListener(ibOnTouchListener);
        ib_left.setOnTouchListener(ibOnTouchListener);
        ib_zoom_p.setOnClickListener(ibListener);
        ib_zoom_m.setOnClickListener(ibListener);
    }

    private View.OnTouchListener ibOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A press picks a direction code for the route in use. An unlisted view id leaves the
            // code as "" or -1, and that code is still passed on.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (bISP2P.equals("Y")) {
                    // P2P route codes: up UP, down DN, left LT, right RT.
                    String mCommand = "";
                    switch (v.getId()) {
                        case R.id.ib_up:
                            Log.d(TAG, "UP");
                            mCommand = "UP";
                            break;
                        case R.id.ib_down:
                            Log.d(TAG, "DOWN");
                            mCommand = "DN";
                            break;
                        case R.id.ib_left:
                            Log.d(TAG, "LT");
                            mCommand = "LT";
                            break;
                        case R.id.ib_right:
                            Log.d(TAG, "RT");
                            mCommand = "RT";
                            break;
                        default:
                            break;
                    }
                    if (deviceType == 2 || deviceType == 6) {
                        ptzFor_P2P_Start(mCommand);
                    }

                } else {
                    // IP route codes: left 1, right 2, up 3, down 4.
                    int mCommand = -1;
                    switch (v.getId()) {
                        case R.id.ib_up:
                            Log.d(TAG, "UP");
                            mCommand = 3;
                            break;
                        case R.id.ib_down:
                            Log.d(TAG, "DOWN");
                            mCommand = 4;
                            break;
                        case R.id.ib_left:
                            Log.d(TAG, "LT");
                            mCommand = 1;
                            break;
                        case R.id.ib_right:
                            Log.d(TAG, "RT");
                            mCommand = 2;
                            break;
                        default:
                            break;
                    }
                    if (deviceType == 2 || deviceType == 6) {
                        ptzForIP(mCommand);
                    }
                }
            }

            // Release or cancel stops both routes, whichever one was used. Clearing threadPTZ
            // first means a P2P worker that has not sent yet returns without sending, and one that
            // has already sent stops its own client.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                Log.d(TAG, "UP_UP");
                threadPTZ = null;
                ptzFor_P2P_Stop();
                ptzForIP_Stop();
            }
            // Returning false lets the button's own onTouchEvent run as well, so it still shows
            // its pressed state.
            return false;
        }
    };
    private View.OnClickListener ibListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (bISP2P.equals("Y")) {
                String mCommand = "";
                switch (v.getId()) {
                    case R.id.ib_zoom_p:
                        Log.d(TAG, "ZOOM +");
                        mCommand = "ZI";
                        break;
                    case R.id.ib_zoom_m:
                        Log.d(TAG, "ZOOM -");
                        mCommand = "ZO";
                        break;

                    default:
                        break;
                }

                if (deviceType == 2 || deviceType == 6) {
                    // P2P zoom keeps no reference to its worker or client, so neither a release
                    // nor ptzStop can stop it.
                    ptzZoom_P2P_Start(mCommand);
                }
            } else {
                // IP codes: zoom + 8, zoom - 7, focal + 10, focal - 9, aperture + 5, aperture - 6.
                int mCommand = -1;
                switch (v.getId()) {
                    case R.id.ib_zoom_p:
                        Log.d(TAG, "ZOOM +");
                        mCommand = 8;
                        break;
                    case R.id.ib_zoom_m:
                        Log.d(TAG, "ZOOM -");
                        mCommand = 7;
                        break;

                    case R.id.ib_focal_p:
                        Log.d(TAG, "Focal +");
                        mCommand = 10;
                        break;
                    case R.id.ib_focal_m:
                        Log.d(TAG, "Focal -");
                        mCommand = 9;
                        break;

                    case R.id.ib_aperture_p:
                        Log.d(TAG, "Aperture +");
                        mCommand = 5;
                        break;
                    case R.id.ib_aperture_m:
                        Log.d(TAG, "Aperture -");
                        mCommand = 6;
                        break;
                    default:
                        break;
                }
                if (deviceType == 2 || deviceType == 6) {
                    ptzForIP(mCommand);
                }
            }
        }
    };

    /**
     * Makes a new worker the current one by storing it in threadPTZ, so any older worker sees it
     * has been replaced. Example: press, release, press again quickly. The release nulls threadPTZ
     * and the second press stores worker B. Worker A then skips runPTZ_new if it had not yet
     * reached the check.
     */
    private void ptzFor_P2P_Start(final String mCommand) {
        if (threadPTZ != null) {
            threadPTZ = null;
        }
        threadPTZ = new Thread(new Runnable() {
            @Override
            public void run() {
                // Stops the client left by the previous press before creating a new one.
                ptzFor_P2P_Stop();
                try {
                    fuho_p2p_fleetSrv client = new fuho_p2p_fleetSrv("relay.example", "24680", "P2P_SERVER_ACCOUNT", "P2P_SERVER_PASSWORD", ACC, PWD);
                    // The client is published before the check, so ptzFor_P2P_Stop on the UI
                    // thread can reach it even if this worker then returns.
                    fuho_p2p_fleetSrvPTZ = client;
                    if (threadPTZ != Thread.currentThread()) {
                        return;
                    }
                    client.runPTZ_new(Address, chPTZ, mCommand);
                    // Replaced while the command ran. This worker stops its own client directly,
                    // because the field may already be null or point to a newer client.
                    if (threadPTZ != Thread.currentThread()) {
                        client.stopRunPTZ();
                    }
                } catch (Exception e) {
                }
            }
        });
        threadPTZ.start();
    }

    /**
     * Stops the previous IP worker before starting the new one, so the field tracks only the
     * latest command thread.
     */
    private void ptzForIP(int mCommand) {
        try {
            ptzForIP_Stop();
            threadPtz_IP = new PTZControlThreadForDK(context, chPTZ, mCommand, Address, dPort, 0, ACC, PWD, this);
            threadPtz_IP.start();
        } catch (Exception e) {}
    }

    private void ptzForIP_Stop() {
        try {
            // The null check makes repeated stops harmless, such as a release that comes after
            // ptzStop.
            if (threadPtz_IP != null) {
                Log.d("TAG", "01: stop Door");
                threadPtz_IP.stopThread();
                threadPtz_IP = null;
            }
        } catch (Exception e) {}
    }

    private void ptzZoom_P2P_Start(final String mCommand) {
        if (bISP2P.equals("Y")) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // This local variable has the same name as the field but does not set it, so
                    // ptzFor_P2P_Stop never reaches this client. It calls runPTZ rather than
                    // runPTZ_new.
                    fuho_p2p_fleetSrv fuho_p2p_fleetSrvPTZ = new fuho_p2p_fleetSrv("relay.example", "24680", "P2P_SERVER_ACCOUNT", "P2P_SERVER_PASSWORD", ACC, PWD);
                    fuho_p2p_fleetSrvPTZ.runPTZ(Address, chPTZ, mCommand);
                }
            }).start();
        }
    }

    private void ptzFor_P2P_Stop() {
        try {
            // Clearing the field after the stop makes a second call do nothing.
            if (fuho_p2p_fleetSrvPTZ != null) {
                fuho_p2p_fleetSrvPTZ.stopRunPTZ();
                fuho_p2p_fleetSrvPTZ = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Public way to end movement on both routes. It takes the same steps as a button release,
     * except that it does not clear threadPTZ.
     */
    public void ptzStop()
    {
        ptzFor_P2P_Stop();
        ptzForIP_Stop();
    }
}
