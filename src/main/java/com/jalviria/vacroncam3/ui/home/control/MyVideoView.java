/*
 * Custom constraint layout for one video pane: an image view and a surface view inside vertical
 * and horizontal scroll views. setViewLayoutParams picks which of the two is shown. It gives that
 * view, the outer container and the vertical scroll view the same width and height, while the
 * other view is hidden and shrunk to zero. setZoom must be called with the owning
 * DeviceControlActivity before taps do anything. It installs ViewZoom touch handlers on both views
 * and click handlers that report focus changes or single-window toggles back to the activity.
 * myIndex is the number this pane reports to the activity.
 */
package com.jalviria.vacroncam3.ui.home.control;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.video.ViewZoom;

public class MyVideoView extends ConstraintLayout {
    DeviceControlActivity act;
    /**
     * Time in ms of the last click on either view. Both click handlers read and write it, so a
     * click on one view followed quickly by a click on the other also counts as a double click.
     */
    long pressedImageViewTime = 0;
    /**
     * Reported to the activity by setCurrFocusView; -1 until setZoom or setIndex sets it.
     */
    int myIndex = -1;
    View myView;
    ConstraintLayout clView;
    ScrollView scrollView;
    HorizontalScrollView horizontalScrollView;
    RelativeLayout rl_layout;
    ImageView ivWindow;
    SurfaceView surfaceView;

    LinearLayout lltextRec;
    TextView textRec1;
    TextView textRec2;

    public MyVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with this view as root returns this container itself, so the lookups search
        // the newly attached children.
        myView = LayoutInflater.from(context).inflate(R.layout.video_view_layout, this);
        clView = (ConstraintLayout) myView.findViewById(R.id.clView);
        scrollView = (ScrollView) myView.findViewById(R.id.scrollView);
        horizontalScrollView = (HorizontalScrollView) myView.findViewById(R.id.horizontalScrollView);
        rl_layout = (RelativeLayout) myView.findViewById(R.id.rl_layout);
        ivWindow = (ImageView) myView.findViewById(R.id.ivWindow);
        surfaceView = (SurfaceView) myView.findViewById(R.id.surfaceView);
        lltextRec = (LinearLayout) myView.findViewById(R.id.lltextRec);
        textRec1 = (TextView) myView.findViewById(R.id.textRec1);
        textRec2 = (TextView) myView.findViewById(R.id.textRec2);
    }

    /**
     * Creates a separate ViewZoom for each content view; both receive the same two scroll views.
     * The click handlers are installed afterwards.
     */
    public void setZoom(DeviceControlActivity act, int index) {
        this.myIndex = index;

        ivWindow.setOnTouchListener(
                new ViewZoom(act, ivWindow, scrollView, horizontalScrollView));
        surfaceView.setOnTouchListener(
                new ViewZoom(act, surfaceView, scrollView, horizontalScrollView));

        setViewClickListener(act);
        this.act = act;

    }

    private void setViewClickListener(final DeviceControlActivity act) {
        ivWindow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: a first click at 1000, with pressedImageViewTime still 0, fails the
                // test (0 < 500) and only sets focus. A second click at 1300 passes (1000 >= 800)
                // and toggles. A third at 2000 fails (1300 < 1500).
                long nowTime = System.currentTimeMillis();

                // A second click within 500 ms toggles single-window mode
                if (pressedImageViewTime >= nowTime - 500) {
                    // Window type 1 leads to imageOutSingle; any other type leads to
                    // imageIntoSingle.
                    if (act.getiWindowsType() == 1) {
                        act.imageOutSingle();
                    } else {
                        act.imageIntoSingle();
                    }
                } else {
                    Log.i("TAG01", "ivWindow setViewClickListener 003");
                    // A single click only moves the activity's focus to this pane.
                    act.setCurrFocusView(myIndex);
                }
                pressedImageViewTime = nowTime;
            }
        });

        surfaceView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                long nowTime = System.currentTimeMillis();

                // A double click on the surface only leaves single-window mode; a single click
                // here changes nothing, not even focus.
                if (pressedImageViewTime >= nowTime - 500) {
                    if (act.getiWindowsType() == 1) {
                        act.imageOutSingle();
                    }
                }
                pressedImageViewTime = nowTime;
            }
        });
    }

    /**
     * Sizes the container and the vertical scroll view to w by h, then shows one content view at
     * that size and hides the other at 0 by 0. The horizontal scroll view's params are left as
     * they are.
     */
    public void setViewLayoutParams(int w, int h, boolean isUseSurface) {
        ViewGroup.LayoutParams params = clView.getLayoutParams();
        params.width = w;
        params.height = h;
        clView.setLayoutParams(params);

        ViewGroup.LayoutParams scrollViewParams = scrollView.getLayoutParams();
        scrollViewParams.width = w;
        scrollViewParams.height = h;
        scrollView.setLayoutParams(scrollViewParams);

        if (isUseSurface) {
            Log.i("TAG03", "setViewLayoutParams:"+w + ","+h+","+isUseSurface);

            ivWindow.setVisibility(View.GONE);
            ViewGroup.LayoutParams ivWindowParams = ivWindow.getLayoutParams();
            // Zeroing the hidden view's params keeps it at 0 by 0 if it is made visible again
            // before this method sizes it.
            ivWindowParams.width = 0;
            ivWindowParams.height = 0;
            ivWindow.setLayoutParams(ivWindowParams);

            ViewGroup.LayoutParams surfaceViewParams = surfaceView.getLayoutParams();
            surfaceViewParams.width = w;
            surfaceViewParams.height = h;
            surfaceView.setLayoutParams(surfaceViewParams);

            surfaceView.setVisibility(View.VISIBLE);
            // bringToFront moves the shown view above its sibling in their shared parent.
            surfaceView.bringToFront();
        } else {
            surfaceView.setVisibility(View.GONE);
            ViewGroup.LayoutParams surfaceViewParams = surfaceView.getLayoutParams();
            surfaceViewParams.width = 0;
            surfaceViewParams.height = 0;
            surfaceView.setLayoutParams(surfaceViewParams);

            ViewGroup.LayoutParams imageViewParams = ivWindow.getLayoutParams();
            imageViewParams.width = w;
            imageViewParams.height = h;
            ivWindow.setLayoutParams(imageViewParams);

            ivWindow.setVisibility(View.VISIBLE);
            ivWindow.bringToFront();
        }
    }

    /**
     * Takes a View visibility constant and applies it to the container only.
     */
    public void isVisibility(int val) {
        clView.setVisibility(val);
    }

    /**
     * Edits the params objects in place without calling setLayoutParams. The surface view's size
     * and the container's params are left unchanged.
     */
    public void resetViewLayout() {
        clView.setVisibility(View.GONE);
        scrollView.getLayoutParams().width = 0;
        scrollView.getLayoutParams().height = 0;
        ivWindow.getLayoutParams().width = 0;
        ivWindow.getLayoutParams().height = 0;
    }

    public ImageView getIvWindow() {
        return ivWindow;
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    /**
     * Resets only the image window's background to the default drawable.
     */
    public void clearView() {
        ivWindow.setBackgroundResource(R.drawable.imageview_background);
    }

    public void setIndex(int val) {
        myIndex = val;
    }

    public int getIndex() {
        return myIndex;
    }

    /**
     * Index 0 is the width and index 1 the height, both read from the container's params. Before
     * setViewLayoutParams runs, they may be MATCH_PARENT (-1) or WRAP_CONTENT (-2) rather than
     * pixels.
     */
    public int[] getViewLayoutParamsHW() {
        int[] valA = new int[2];
        valA[0] = clView.getLayoutParams().width;
        valA[1] = clView.getLayoutParams().height;
        return valA;
    }

    public void showSurfaceView()
    {
        try
        {
            surfaceView.bringToFront();
        }
        catch (Exception e){}
    }

    /**
     * Highlights and shows the surface view. If the surface has not been laid out yet, it also
     * gives the surface the image window's measured size. Any exception is ignored.
     */
    public void setSurfaceParams()
    {
        try
        {
            surfaceView.setBackgroundResource(R.drawable.imageview_background_highlight_surface);
            surfaceView.setVisibility(VISIBLE);
            ViewGroup.LayoutParams imageViewParams = ivWindow.getLayoutParams();


            // getWidth and getHeight stay 0 until a view has been laid out. Example: an image
            // window measured at 640×360 with a surface at 0×0 gives the surface 640×360; if the
            // surface already has a size, only its background and visibility change.
            int ivWindowWidth = ivWindow.getWidth();
            int ivWindowH = ivWindow.getHeight();
            int surfaceViewWidth = surfaceView.getWidth();
            int surfaceViewH = surfaceView.getHeight();

            // Give the surface the image window's size if it has not been laid out yet
            if (ivWindowWidth > 0 && ivWindowH > 0 && surfaceViewWidth == 0 && surfaceViewH == 0)
            {
                // These params come from ivWindow and now hold its measured pixel size instead of
                // any MATCH_PARENT or WRAP_CONTENT value.
                imageViewParams.width = ivWindow.getWidth();
                imageViewParams.height = ivWindow.getHeight();
                surfaceView.setLayoutParams(imageViewParams);
            }
        }
        catch (Exception e){}
    }

}
