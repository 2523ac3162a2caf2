/*
 * Custom constraint layout that inflates a panel of four image buttons and four title buttons and
 * attaches a click listener to each of them. Device details arrive later through setInitData,
 * which copies the type, P2P flag and credentials into fields and picks either the UID or the IP
 * and port as the address. setChannel stores the channel separately. Until these two are called,
 * the fields hold their defaults.
 */
package com.jalviria.vacroncam3.ui.home.control;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;

public class IOControlView extends ConstraintLayout {
    final String TAG= "TAG_T06_IO";
    /**
     * Assigned only by the two-argument constructor, and only after the delegated three-argument
     * constructor has returned.
     */
    Context ct;
    ImageButton ib_IO1;
    ImageButton ib_IO2;
    ImageButton ib_IO3;
    ImageButton ib_IO4;

    Button b_title_1;
    Button b_title_2;
    Button b_title_3;
    Button b_title_4;
    /**
     * Stays -1 until setChannel stores a channel.
     */
    int chIO = -1;
    int deviceType = -1;
    /**
     * "Y" makes setInitData take the UID as Address; any other value makes it take the IP and
     * port.
     */
    String bISP2P = "N";
    String Address = "";
    String ACC = "";
    String PWD = "";
    /**
     * Keeps "80" for P2P devices, since setInitData reads a port only on the IP branch.
     */
    String dPort = "80";
    DeviceManagement deviceManagement;

    public IOControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.ct = context;
    }

    public IOControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with this view as root attaches the layout to it, so the lookups below search
        // the new children.
        View view = LayoutInflater.from(context).inflate(R.layout.io_layout, this);
        ib_IO1 = view.findViewById(R.id.ib_io_1);
        ib_IO2 = view.findViewById(R.id.ib_io_2);
        ib_IO3 = view.findViewById(R.id.ib_io_3);
        ib_IO4 = view.findViewById(R.id.ib_io_4);

        b_title_1 = view.findViewById(R.id.b_title_1);
        b_title_2 = view.findViewById(R.id.b_title_2);
        b_title_3 = view.findViewById(R.id.b_title_3);
        b_title_4 = view.findViewById(R.id.b_title_4);

        // Must come after the lookups. The listener fields it attaches are already set, because
        // field initializers run right after super() and before the rest of this body.
        setListener();

        Log.i(TAG, "IOControlView 001");
    }

    /**
     * Integer.valueOf throws NumberFormatException when the type string is not numeric.
     */
    void setInitData(DeviceManagement deviceManagement) {
        this.deviceManagement = deviceManagement;
        deviceType = Integer.valueOf(deviceManagement.getType());
        bISP2P = deviceManagement.getIs_P2P();
        ACC = deviceManagement.getAcc();
        PWD = deviceManagement.getPwd();

        Log.i(TAG, "IOControlView setInitData 001: is t06b" + DeviceControlActivity.isT06b);
        // The flag is compared with "Y" exactly, so a lowercase "y" takes the IP branch.
        if (bISP2P.equals("Y")) {
            Address = deviceManagement.getUid();
        } else {
            Address = deviceManagement.getIp();
            dPort = deviceManagement.getPort();
        }
    }

    /**
     * Only stores the channel; nothing is sent here.
     */
    void setChannel(int chIO) {
        this.chIO = chIO;
    }

    void setListener()
    {
        ib_IO1.setOnClickListener(ib_IO_1Listener);
        ib_IO2.setOnClickListener(ib_IO_2Listener);
        ib_IO3.setOnClickListener(ib_IO_3Listener);
        ib_IO4.setOnClickListener(ib_IO_4Listener);
        b_title_1.setOnClickListener(b_Title_1Listener);
        b_title_2.setOnClickListener(b_Title_2Listener);
        b_title_3.setOnClickListener(b_Title_3Listener);
        b_title_4.setOnClickListener(b_Title_4Listener);
    }


    private View.OnClickListener ib_IO_1Listener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {

        }
    };

    private View.OnClickListener ib_IO_2Listener= new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {

        }
    };

    private View.OnClickListener ib_IO_3Listener= new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {

        }
    };

    private View.OnClickListener ib_IO_4Listener= new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {

        }
    };
    private View.OnClickListener b_Title_1Listener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        }
    };
    private View.OnClickListener b_Title_2Listener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        }
    };
    private View.OnClickListener b_Title_3Listener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        }
    };
    private View.OnClickListener b_Title_4Listener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        }
    };
}
