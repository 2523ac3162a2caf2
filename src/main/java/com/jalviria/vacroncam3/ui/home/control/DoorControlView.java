/*
 * Inflates door_layout and turns presses on its up, down, stop and side buttons into door
 * commands, sent either over a P2P relay session (fuho_p2p_fleetSrv) or through a direct IP worker
 * (PTZControlThreadForDK), depending on bISP2P. setInitData must run before any press so that the
 * address, credentials and port are filled in, and setChannel supplies the channel sent with every
 * command. Press handlers start one background worker per action and keep both the thread and its
 * session in fields. Release handlers use those fields to stop the session and interrupt or stop
 * the worker. The static DeviceControlActivity.isT06 flag, read when a press is handled, picks
 * between numbered T06 commands and the string commands "UP", "DN" and "LT".
 */
package com.jalviria.vacroncam3.ui.home.control;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.connect.p2p.fuho_p2p_fleetSrv;
import com.jalviria.vacroncam3.tool.LongClickUtils;
import com.jalviria.vacroncam3.tool.PTZControlThreadForDK;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.tool.device.T06_Door_Callback;

/**
 * Implements T06_Door_Callback so it can pass itself to each PTZControlThreadForDK it creates. The
 * callback getters and setters read and write the shared isDoor_UP and isDoor_DN flags.
 */
public class DoorControlView extends ConstraintLayout implements T06_Door_Callback {
    /**
     * Assigned only in the two-argument constructor. The IP workers receive it, and showToast
     * casts it to Activity, so the view needs an Activity context.
     */
    Context context; //全域context
    final String TAG = "TAG_T06";
    ImageButton ib_up, ib_down, ib_stop, ib_side;


    RelativeLayout rlSideDoor;

    /**
     * Worker threads for the generic P2P command (threadDoor) and for the T06 up, down and stop
     * commands. Each is replaced by its start method and set to null by its stop method.
     */
    Thread threadDoor, threadDoor_UP,threadDoor_DN,threadDoor_STOP;
    /**
     * Live relay sessions matching those workers. They are volatile because workers assign them on
     * their own thread, while stop methods on the UI thread read them and call stopRunPTZ.
     */
    volatile fuho_p2p_fleetSrv fuho_p2p_fleetSrvDoor,fuho_p2p_fleetSrvDoor_UP,fuho_p2p_fleetSrvDoor_DN,fuho_p2p_fleetSrvDoor_STOP;
    /**
     * IP workers for the generic command and for up, down and stop. The stop methods call
     * stopThread on them and then set the field to null.
     */
    PTZControlThreadForDK threadDoor_IP,threadDoor_IP_UP,threadDoor_IP_DN,threadDoor_IP_STOP;
    /**
     * The up worker sets this to true while it runs and clears it when it ends, and the down
     * worker waits while it is true. isDoor_DN works the same way in the other direction, so an up
     * session and a down session are not opened at the same time. The callback setters can also
     * write both flags.
     */
    volatile boolean isDoor_UP = false;
    volatile boolean isDoor_DN = false;


    DeviceManagement deviceManagement;
    int chDoor = -1;

    /**
     * p2P Data.
     * */
    int deviceType = -1;
    /**
     * Defaults in use until setInitData runs: "N" routes presses down the IP path. Port 80 stays
     * in use for P2P devices and for device types other than 2 and 6.
     */
    String bISP2P = "N", Address = "", ACC = "", PWD = "", dPort = "80";

    /**
     * Delegates to the three-argument constructor, which already wires the listeners. context is
     * set only after that call returns.
     */
    public DoorControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public DoorControlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        View view = LayoutInflater.from(context).inflate(R.layout.door_layout, this);

        ib_up = view.findViewById(R.id.ib_door_up);
        ib_down = view.findViewById(R.id.ib_door_down);
        ib_stop = view.findViewById(R.id.ib_door_stop);
        ib_side = view.findViewById(R.id.ib_door_side);
        rlSideDoor = view.findViewById(R.id.rlSideDoor);

        setListener();
        Log.i(TAG, "DoorControlView 001");
    }

    /**
     * Parses the type with Integer.valueOf, which throws NumberFormatException on a non-numeric
     * type. Only types 2 and 6 get an Address; for other types Address stays "" and the up/down
     * handler sends nothing.
     */
    void setInitData(DeviceManagement device) {
        deviceManagement = device;
        deviceType = Integer.valueOf(device.getType());
        bISP2P = device.getIs_P2P();
        ACC = device.getAcc();
        PWD = device.getPwd();
        Log.i(TAG, "DoorControlView setInitData 001:" + DeviceControlActivity.isT06);

        //主裝置
        if (deviceType == 2 || deviceType == 6) {
            // P2P devices are addressed by UID; IP devices are addressed by IP and port.
            if (bISP2P.equals("Y"))
                Address = device.getUid();
            else {
                Address = device.getIp();
                dPort = device.getPort();
            }
        }
    }

    /**
     * Channel passed with every command. It stays -1 until this is called.
     */
    void setChannel(int ch) {
        chDoor = ch;
    }

    //Listener(ibOnTouchListener)
    private View.OnTouchListener ibOnTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // mCommand stays "" and command_int stays -1 when the touched view is neither up nor
            // down. On a non-T06 device these values are still passed on, for example
            // doorForIP(-1).
            String mCommand = "";
            int command_int = -1;    //IP 專用
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                //門口機
                //P2P
                if (bISP2P.equals("Y")) {
                    switch (v.getId()) {
                        case R.id.ib_door_up:
                            Log.d(TAG, "UP");
                            ib_up.setImageResource(R.drawable.btn_door_up_press);
                            mCommand = "UP";
                            break;

                        case R.id.ib_door_down:
                            Log.d(TAG, "DOWN");
                            ib_down.setImageResource(R.drawable.btn_door_down_press);
                            mCommand = "DN";
                            break;
                    }

                    if (deviceType == 2 || deviceType == 6) {
                        //主裝置控制
                        if (DeviceControlActivity.isT06) {
                            if (mCommand.equals("UP")) {
                                Log.d(TAG, "P2P T06 UP");
                                // T06 numbering is up = 0 and down = 2, and the stop paths use 1.
                                // The IP T06 branch uses the same numbers, while the non-T06 IP
                                // branch sends 3 and 4.
                                doorForT06_P2P_UP(0);
                            } else if (mCommand.equals("DN")) {
                                Log.d(TAG, "P2P T06 DN");
                                doorForT06_P2P_DN(2);
                            }
                        } else {
                            Log.d(TAG, "P2P Non T06");
                            doorFor_P2P_Start(mCommand);
                        }

                    }
                }
                //IP
                else {
                    switch (v.getId()) {
                        case R.id.ib_door_up:
                            Log.d(TAG, "UP");
                            ib_up.setImageResource(R.drawable.btn_door_up_press);
                            command_int = 3;
                            break;

                        case R.id.ib_door_down:
                            Log.d(TAG, "DOWN");
                            ib_down.setImageResource(R.drawable.btn_door_down_press);
                            command_int = 4;
                            break;
                    }

                    if (deviceType == 2 || deviceType == 6) {
                        //主裝置控制
                        if (DeviceControlActivity.isT06) {
                            if (command_int == 3) {
                                Log.d(TAG, "IP T06 UP");
                                doorForDK_IP_UP(0);
                            } else if (command_int == 4) {
                                Log.d(TAG, "IP T06 DN");
                                doorForDK_IP_DN(2);
                            }
                        } else {
                            Log.d(TAG, "IP Non T06");
                            doorForIP(command_int);
                        }
                    }
                }
            }
            // Release or cancel stops every up, down and generic worker on both transports,
            // whichever button was pressed, so a held command ends when the finger lifts. For
            // example, an up press on a T06 P2P device is ended by doorForDK_P2P_StopThread_UP,
            // which calls stopRunPTZ on the up session and interrupts threadDoor_UP.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                Log.d(TAG, "ACTION_UP");
                doorFor_P2P_Stop();
                doorForIP_StopThread();
                doorForDK_P2P_StopThread_UP();
                doorForDK_IP_StopThread_UP();
                doorForDK_P2P_StopThread_DN();
                doorForDK_IP_StopThread_DN();
                switch (v.getId()) {
                    case R.id.ib_door_up:
                        ib_up.setImageResource(R.drawable.btn_door_up);
                        break;
                    case R.id.ib_door_down:
                        ib_down.setImageResource(R.drawable.btn_door_down);
                        break;
                }
            }
            // Returning false lets the ImageButton's own touch handling run. Because the button is
            // clickable it keeps the gesture, so ACTION_UP still reaches this listener.
            return false;
        }
    };

    //Listener(stopListener)
    private View.OnClickListener ib_stopListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Acts only for device types 2 and 6. T06 devices get command 1 over P2P; other
            // devices go through doorToStop.
            if (deviceType == 2 || deviceType == 6) {
                //主裝置控制
                if (DeviceControlActivity.isT06) {
                    Log.d(TAG, "ib_stopListener T06");
                    doorForT06_P2P_STOP(1);
                } else {
                    Log.d(TAG, "ib_stopListener Non T06");
                    doorToStop();
                }
            }
        }
    };


    //Listener(ibOnTouchListener_stop)
    private View.OnTouchListener ibOnTouchListener_stop = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Unlike the up/down handler, this one does not check the device type before sending.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                //門口機

                switch (v.getId()) {
                    case R.id.ib_door_stop:
                        ib_stop.setImageResource(R.drawable.btn_door_stop_press);
                        break;
                }

                // Non-T06 P2P stop sends the string "LT". IP stop sends command 1 in both cases,
                // and setDoorMode later tells the worker whether the device is a T06.
                if (bISP2P.equals("Y")) {
                    if (DeviceControlActivity.isT06)
                        doorForT06_P2P_STOP(1);
                    else
                        doorForDK_P2P_STOP("LT");
                } else {
                    if (DeviceControlActivity.isT06)
                        doorForDK_IP_STOP(1);
                    else
                        doorForDK_IP_STOP(1);
                }
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                switch (v.getId()) {
                    case R.id.ib_door_stop:
                        ib_stop.setImageResource(R.drawable.btn_door_stop);
                        break;
                }
                Log.d(TAG, "Door DOWN_UP");

                // Releasing stop ends only the stop session and its worker. Up and down workers
                // were already stopped by the stop-all call made when stop was pressed.
                doorForDK_P2P_StopThread_STOP();
                doorForDK_IP_StopThread_STOP();
            }
            return false;
        }
    };


    //設定Listener
    void setListener() {
        ib_up.setOnTouchListener(ibOnTouchListener);
        ib_down.setOnTouchListener(ibOnTouchListener);
        ib_stop.setOnTouchListener(ibOnTouchListener_stop);

        //開張
        LongClickUtils.setLongClick(new Handler(), ib_side, 2000, new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.d(TAG, "LongClick");
                if (bISP2P.equals("Y")) {
                    doorForT06_P2P_SIDE();
                } else {
                    doorForDK_IP_Side(3);
                }
                return true;
            }
        });

    }

    /**
     * Shows or hides the side-door container and its button together.
     */
    public void setSide_IsVisible(boolean bool) {
        if(bool) {
            rlSideDoor.setVisibility(VISIBLE);
            ib_side.setVisibility(VISIBLE);
        }else {
            rlSideDoor.setVisibility(GONE);
            ib_side.setVisibility(GONE);
        }
    }
    public void setIO_UI(boolean isDevice_IO) {
    }

    //DK_P2P ONLY
    private void doorFor_P2P_Start(final String mCommand) {
        // The worker first runs doorFor_P2P_Stop on itself, where isSelf is true. That ends any
        // earlier session held in fuho_p2p_fleetSrvDoor but leaves threadDoor pointing at this
        // worker.
        threadDoor = new Thread(new Runnable() {
            @Override
            public void run() {
                doorFor_P2P_Stop();
                try {
                    fuho_p2p_fleetSrv srv = new fuho_p2p_fleetSrv("p2p.door-relay.example", "24680", "guest", "guest", ACC, PWD);
                    fuho_p2p_fleetSrvDoor = srv;
                    // A release that arrives after the session is stored but before this check
                    // interrupts the worker, so the command is not sent.
                    if (!Thread.currentThread().isInterrupted())
                        srv.runDoor_Down(Address, chDoor, mCommand);
                } catch (Exception e) {
                }
            }
        });
        threadDoor.start();
    }

    //DK_P2P ONLY
    private void doorFor_P2P_Stop() {
        // A worker that has not yet assigned fuho_p2p_fleetSrvDoor is interrupted so that it
        // sends nothing; a session already assigned is stopped.
        try {
            Thread t = threadDoor;
            if (t != null) {
                // When called from the worker itself, the interrupt and the clearing of threadDoor
                // are skipped, so the worker's own send is not cancelled.
                boolean isSelf = t == Thread.currentThread();
                if (!isSelf)
                    t.interrupt();
                if (fuho_p2p_fleetSrvDoor != null) {
                    Log.d(TAG, "Stop");
                    fuho_p2p_fleetSrvDoor.stopRunPTZ();
                    fuho_p2p_fleetSrvDoor = null;
                }
                if (!isSelf)
                    threadDoor = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Public teardown for the owner. It stops the up, down and generic workers on both transports;
     * the separate stop workers are not included.
     */
    public void doorStop() {
        doorForDK_P2P_StopThread_UP();
        doorForDK_IP_StopThread_UP();
        doorForDK_P2P_StopThread_DN();
        doorForDK_IP_StopThread_DN();
        doorFor_P2P_Stop();
        doorForIP_StopThread();
    }

    private void doorToStop() {
        if (bISP2P.equals("Y")) {
            // This session is not stored in any field, so the stop methods cannot reach it.
            // runDoor with "LT" runs to completion.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String mCommand = "LT";
                    new fuho_p2p_fleetSrv("p2p.door-relay.example", "24680", "guest", "guest", ACC, PWD)
                            .runDoor(Address, chDoor, mCommand);
                }
            });
            thread.start();
        } else {
            // Generic IP stop sends command 1 with door mode off. The worker is stored in
            // threadDoor_IP, so doorForIP_StopThread can end it.
            threadDoor_IP = new PTZControlThreadForDK(context, chDoor, 1, Address, dPort, 0, ACC, PWD, this);
            threadDoor_IP.setDoorMode(false);
            threadDoor_IP.start();
        }
    }

    //IP UI
    private void doorForIP(int mCommand) {
        try {
            // Stops the previous generic IP worker first, so threadDoor_IP tracks only one worker.
            doorForIP_StopThread();
            //IP
            threadDoor_IP = new PTZControlThreadForDK(context, chDoor, mCommand, Address, dPort, 0, ACC, PWD, this);
            threadDoor_IP.setDoorMode(false);
            threadDoor_IP.start();
        } catch (Exception e) {
        }
    }

    private void doorForIP_StopThread() {
        try {
            if (threadDoor_IP != null) {
                Log.d(TAG, "01: stop Door");
                threadDoor_IP.stopThread();
                threadDoor_IP = null;
            }
        } catch (Exception e) {
        }
    }

    //P2P:停止其他的PTZ
    private void doorForT06_P2P_UP(final int command) {
        // Ends every T06 P2P session and interrupts its worker before starting, so the newest
        // press owns the relay.
        doorForDK_P2P_StopThread_ALL();
        Log.d(TAG, "doorForT06_P2P_UP 001:" + command);
        threadDoor_UP = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    isDoor_UP = true;
                    Log.d(TAG, "doorForT06_P2P_UP 002:" + command);
                    // Example: pressing up while a down worker is still finishing. The stop-all
                    // interrupted that worker, but it clears isDoor_DN only after its catch, so
                    // this loop polls every 200 ms until then. An interrupt during sleep throws
                    // InterruptedException into the catch, and the send is skipped.
                    while (isDoor_DN && !Thread.currentThread().isInterrupted()) {
                        Thread.sleep(200);
                    }
                    // Thread.interrupted also clears the flag. It catches an interrupt that
                    // arrives after the loop exits but before the session is created.
                    if (!Thread.interrupted()) {
                        Log.d(TAG, "doorForT06_P2P_UP 003:" + command);
                        fuho_p2p_fleetSrvDoor_UP = new fuho_p2p_fleetSrv("p2p.door-relay.example", "24680", "guest", "guest", ACC, PWD);
                        fuho_p2p_fleetSrvDoor_UP.runDoor_T06(Address, chDoor, command, 0);
                        Log.d(TAG, "doorForT06_P2P_UP 004:" + command);
                    }
                    Log.d(TAG, "doorForT06_P2P_UP 005:" + command);
                } catch (Exception e) {
                }

                // Cleared after the catch, so the flag resets even on an interrupt or a failed
                // session. That releases a down worker waiting in its loop.
                isDoor_UP = false;
            }
        });
        threadDoor_UP.start();
    }

    //P2P:停止其他的PTZ
    private void doorForT06_P2P_DN(final int command) {
        doorForDK_P2P_StopThread_ALL();
        Log.d(TAG, "doorForT06_P2P_DN 001:" + command);
        threadDoor_DN = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    isDoor_DN = true;
                    Log.d(TAG, "doorForT06_P2P_DN 002:" + command);
                    // Mirrors the up worker: it waits while isDoor_UP is true, polling every 200
                    // ms, and gives up on interrupt.
                    while (isDoor_UP && !Thread.currentThread().isInterrupted()) {
                        Thread.sleep(200);
                    }
                    if (!Thread.interrupted()) {
                        Log.d(TAG, "doorForT06_P2P_DN 003:" + command);
                        fuho_p2p_fleetSrvDoor_DN = new fuho_p2p_fleetSrv("p2p.door-relay.example", "24680", "guest", "guest", ACC, PWD);
                        fuho_p2p_fleetSrvDoor_DN.runDoor_T06(Address, chDoor, command, 0);
                        Log.d(TAG, "doorForT06_P2P_DN 004:" + command);
                    }
                    Log.d(TAG, "doorForT06_P2P_DN 005:" + command);
                } catch (Exception e) {
                }

                // Cleared on every exit path, so a waiting up worker is released.
                isDoor_DN = false;
            }
        });

        threadDoor_DN.start();
    }

    //P2P:停止其他的PTZ
    private void doorForT06_P2P_STOP(final int command) {
        doorForDK_P2P_StopThread_ALL();
        Log.d(TAG, "doorForT06_P2P_STOP 001:" + command);
        // The stop worker waits on neither flag; it opens its session right away.
        threadDoor_STOP = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "doorForT06_P2P_STOP 002:" + command);
                    fuho_p2p_fleetSrvDoor_STOP = new fuho_p2p_fleetSrv("p2p.door-relay.example", "24680", "guest", "guest", ACC, PWD);
                    fuho_p2p_fleetSrvDoor_STOP.runDoor_T06(Address, chDoor, command, 0);
                    Log.d(TAG, "doorForT06_P2P_STOP 003:" + command);
                } catch (Exception e) {
                }
                Log.d(TAG, "doorForT06_P2P_STOP 004:" + command);

            }
        });
        threadDoor_STOP.start();
    }

    //停止所有人工動作
    private void doorForDK_P2P_StopThread_ALL() {
        doorForDK_P2P_StopThread_UP();
        doorForDK_P2P_StopThread_DN();
        doorForDK_P2P_StopThread_STOP();
    }

    /**
     * Stops the session first and then interrupts the thread, which also ends a worker still
     * sleeping in its wait loop. Both fields are set to null so a second call does nothing.
     */
    private void doorForDK_P2P_StopThread_UP() {
        try {
            if (fuho_p2p_fleetSrvDoor_UP != null) {
                Log.d(TAG, "StopThread_UP");
                fuho_p2p_fleetSrvDoor_UP.stopRunPTZ();
                fuho_p2p_fleetSrvDoor_UP = null;
            }
            if (threadDoor_UP != null) {
                threadDoor_UP.interrupt();
                threadDoor_UP = null;
            }
        } catch (Exception e) {
        }
    }

    private void doorForDK_P2P_StopThread_DN() {
        try {
            if (fuho_p2p_fleetSrvDoor_DN != null) {
                Log.d(TAG, "StopThread_DN");
                fuho_p2p_fleetSrvDoor_DN.stopRunPTZ();
                fuho_p2p_fleetSrvDoor_DN = null;
            }
            if (threadDoor_DN != null) {
                threadDoor_DN.interrupt();
                threadDoor_DN = null;
            }
        } catch (Exception e) {
        }
    }

    private void doorForDK_P2P_StopThread_STOP() {
        try {
            if (fuho_p2p_fleetSrvDoor_STOP != null) {
                Log.d(TAG, "StopThread_STOP");
                fuho_p2p_fleetSrvDoor_STOP.stopRunPTZ();
                fuho_p2p_fleetSrvDoor_STOP = null;
            }
            // The stop worker is ended only through stopRunPTZ on its session above. Here the
            // reference is just cleared.
            if (threadDoor_STOP != null) {
                threadDoor_STOP = null;
            }
        } catch (Exception e) {
        }
    }


    //IP Type
    //IP:停止其他的PTZ
    private void doorForDK_IP_UP(int command) {
        try {
            doorForDK_IP_StopThread_ALL();
            //IP
            threadDoor_IP_UP = new PTZControlThreadForDK(context, chDoor, command, Address, dPort, 0, ACC, PWD, this);
            // Door mode follows isT06 here, whereas doorForIP always passes false.
            threadDoor_IP_UP.setDoorMode(DeviceControlActivity.isT06);
            threadDoor_IP_UP.start();
        } catch (Exception e) {
        }

    }

    //IP:停止其他的PTZ
    private void doorForDK_IP_DN(final int command) {
        try {
            doorForDK_IP_StopThread_ALL();
            //IP
            threadDoor_IP_DN = new PTZControlThreadForDK(context, chDoor, command, Address, dPort, 0, ACC, PWD, this);
            threadDoor_IP_DN.setDoorMode(DeviceControlActivity.isT06);
            threadDoor_IP_DN.start();
        } catch (Exception e) {
        }
    }

    //停止所有人工動作
    private void doorForDK_IP_StopThread_ALL() {
        // Clears the IP up, down and stop workers so that a new IP command starts alone.
        doorForDK_IP_StopThread_UP();
        doorForDK_IP_StopThread_DN();
        doorForDK_IP_StopThread_STOP();
    }

    private void doorForDK_IP_StopThread_UP() {
        try {
            if (threadDoor_IP_UP != null) {
                Log.d(TAG, "doorForDK_IP_StopThread_UP stop Door");
                threadDoor_IP_UP.stopThread();
                threadDoor_IP_UP = null;
            }
        } catch (Exception e) {
        }
    }

    private void doorForDK_IP_StopThread_DN() {
        try {
            if (threadDoor_IP_DN != null) {
                Log.d(TAG, "doorForDK_IP_StopThread_DN stop Door");
                threadDoor_IP_DN.stopThread();
                threadDoor_IP_DN = null;
            }
        } catch (Exception e) {
        }
    }

    private void doorForDK_IP_StopThread_STOP() {
        try {
            if (threadDoor_IP_STOP != null) {
                Log.d(TAG, "doorForDK_IP_StopThread_STOP stop Door");
                threadDoor_IP_STOP.stopThread();
                threadDoor_IP_STOP = null;
            }
        } catch (Exception e) {
        }
    }


    //P2P:停止其他的PTZ
    private void doorForT06_P2P_SIDE() {
        // Stores its session in the stop field, so a later stop-all or stop-button release also
        // ends the side command. The thread itself is not kept.
        doorForDK_P2P_StopThread_ALL();
        Log.d(TAG, "doorForT06_P2P_SIDE 001");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "doorForT06_P2P_SIDE 002");
                    fuho_p2p_fleetSrvDoor_STOP = new fuho_p2p_fleetSrv("p2p.door-relay.example", "24680", "guest", "guest", ACC, PWD);
                    fuho_p2p_fleetSrvDoor_STOP.runDoorSide_T06(Address, chDoor, 0);
                    Log.d(TAG, "doorForT06_P2P_SIDE 003");
                } catch (Exception e) {
                }
            }
        });
        thread.start();
    }


    //IP:停止其他的PTZ
    private void doorForDK_IP_Side(final int command) {
        try {
            Log.d(TAG, "doorForDK_IP_Side 001");
            doorForDK_IP_StopThread_ALL();
            //IP
            PTZControlThreadForDK mTread = new PTZControlThreadForDK(context, chDoor, command, Address, dPort, 0, ACC, PWD, this);
            mTread.setDoorMode(DeviceControlActivity.isT06);
            mTread.start();
            Log.d(TAG, "doorForDK_IP_Side 002");
        } catch (Exception e) {
        }

    }

    /**
     * Callback accessors over the shared flags, letting a PTZControlThreadForDK that was given
     * this view read and reset the up and down state.
     */
    @Override
    public boolean getIsStopDoor_UP() {
        return isDoor_UP;
    }

    @Override
    public boolean getIsStopDoor_DN() {
        return isDoor_DN;
    }

    @Override
    public void setIsStopDoor_UP(boolean isStop) {
        isDoor_UP = isStop;
    }

    @Override
    public void setIsStopDoor_DN(boolean isStop) {
        isDoor_DN = isStop;
    }

    /**
     * Posts to the UI thread so that workers can call it. It shows the set_send_ok string whatever
     * mess contains.
     */
    @Override
    public void showToast(String mess) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText((Activity) context, context.getResources().getString(R.string.set_send_ok), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Non-T06 P2P stop sends the string command through runDoor_Down. The session is kept in the
     * stop field so that releasing the stop button ends it.
     */
    private void doorForDK_P2P_STOP(final String mCommand) {
        doorForDK_P2P_StopThread_ALL();
        threadDoor_STOP = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    fuho_p2p_fleetSrvDoor_STOP = new fuho_p2p_fleetSrv("p2p.door-relay.example", "24680", "guest", "guest", ACC, PWD);
                    fuho_p2p_fleetSrvDoor_STOP.runDoor_Down(Address, chDoor, mCommand);
                } catch (Exception e) {
                }

            }
        });
        threadDoor_STOP.start();
    }

    /**
     * The IP stop worker is kept in threadDoor_IP_STOP, so doorForDK_IP_StopThread_STOP, called on
     * release, can end it.
     */
    private void doorForDK_IP_STOP(final int command) {
        try {
            doorForDK_IP_StopThread_ALL();
            //IP
            threadDoor_IP_STOP = new PTZControlThreadForDK(context, chDoor, command, Address, dPort, 0, ACC, PWD, this);
            threadDoor_IP_STOP.setDoorMode(DeviceControlActivity.isT06);
            threadDoor_IP_STOP.start();
        } catch (Exception e) {
        }
    }


}
