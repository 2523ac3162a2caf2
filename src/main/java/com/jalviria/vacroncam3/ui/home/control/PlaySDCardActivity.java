/*
 * Lists the files stored on a network camera's SD card and lets the user browse them as JPEG
 * snapshots or play and download WAV recordings, chosen by the PLAY_TYPE extra (1 for images,
 * other values for audio). getFileList asks WiFiDeviceSetting for the list on a worker thread and
 * binds it to the adapter. selectPosition indexes the filtered list lvViewControlDateShow, which
 * the previous, next, row-click and search handlers all read and keep in step with the row
 * highlight. Images arrive through DownloadImageTask, and audio through PlayAudioThread, which
 * fills a local file and then either hands it to a MediaPlayer or saves it. Worker threads report
 * back through the main-looper handler. onCreate must call initData before initUI and getFileList,
 * because those two read playType and deviceManagement.
 */
package com.jalviria.vacroncam3.ui.home.control;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.MyBaseAdapterFileName;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.WiFiDeviceSetting;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

@SuppressWarnings("ALL")
public class PlaySDCardActivity extends AppCompatActivity {

    TextView tv_title, tvTotalTime;
    LinearLayout ll_search, llPlayBack;
    ImageButton ib_back, ib_download, ib_previous, ib_play, ib_next, ib_audio, ib_full, ib_search;
    EditText etSearch;
    SeekBar seekBar;
    ListView lv_fileName_list = null;
    MyBaseAdapterFileName mbaControl;
    /**
     * lvViewControlDate holds the full list returned by the device, and lvViewControlDateShow
     * holds the filtered subset the adapter displays. Each map stores the device-side path under
     * the key "fname".
     */
    ArrayList<HashMap<String, String>> lvViewControlDate, lvViewControlDateShow;
    ImageView iv_view, iv_bg;
    String searchKey;
    DeviceManagement deviceManagement;
    /**
     * 1 selects image mode. Any other value selects audio mode, and the search filter strips audio
     * paths only when the value is 2.
     */
    int playType = 1;
    /**
     * Index into lvViewControlDateShow, not into the full list. -1 means nothing is selected yet;
     * getFileList sets it to 0 once a non-empty list arrives.
     */
    int selectPosition = -1;
    /**
     * Mute state set by the audio button. playOnlineSound applies it to each newly created
     * MediaPlayer, so it survives the player being replaced.
     */
    boolean isOpenAudio;
    /**
     * Whether playback is wanted. The seek-bar timer keeps reposting itself only while this is
     * true and a player exists.
     */
    boolean isPlayRecording;
    /**
     * Set when playback is paused by a download or by onStop. While set, the next play tap leaves
     * isPlayRecording as it is instead of flipping it, then clears the flag.
     */
    boolean isPause = false;
    MediaPlayer mPlayer;
    /**
     * The most recently started fetch thread. stopAudio on it only clears its running flag, so the
     * transfer runs on but the play or save step after it is skipped.
     */
    PlayAudioThread playAudioThread;
    /**
     * App-private folder for the audio files fetched for playback, and for downloads on API above
     * 29. It is wiped in onCreate and onDestroy.
     */
    String file_path = "";
    /**
     * Download progress dialog. PlayAudioThread updates it while reading and the handler dismisses
     * it. Setting it to null makes the thread stop reporting progress.
     */
    ProgressDialog progressDialog = null;
    private ProgressDialog progdialog = null;

    private View.OnClickListener ib_backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    private View.OnClickListener ib_searchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openKeyboard();
        }
    };

    /**
     * Steps the selection back one row, wrapping from the first to the last (size 5, position 0
     * becomes 4), then shows the image or restarts audio for the new row. Failures, including an
     * empty list, are swallowed by the empty catch.
     */
    private View.OnClickListener ib_previousListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeKeyboard();
            try {
                // Only the rows currently attached to the ListView exist as children, so only
                // those can be un-highlighted here.
                for (int i = 0; i < lv_fileName_list.getChildCount(); i++) {
                    View v1 = lv_fileName_list.getChildAt(i);
                    MyBaseAdapterFileName.ViewGolder holder = (MyBaseAdapterFileName.ViewGolder) v1.getTag();
                    holder.rLayout.setBackgroundResource(R.drawable.background_table_track_off);
                }
                selectPosition--;
                if (selectPosition < 0) {
                    selectPosition = lvViewControlDateShow.size() - 1;
                }

                //Select On
                View selectedView = getViewByPosition(selectPosition, lv_fileName_list, true);
                MyBaseAdapterFileName.ViewGolder holder = (MyBaseAdapterFileName.ViewGolder) selectedView.getTag();
                holder.rLayout.setBackgroundResource(R.drawable.background_table_track_on);
                Log.d("TAG_20230509", "selectPosition = " + selectPosition);
                if (playType == 1) {
                    showJPEG(lvViewControlDateShow.get(selectPosition).get("fname"));
                } else {
                    // stopAudio releases the old player and flags the old fetch thread before a
                    // new non-download fetch of the chosen file starts.
                    isPlayRecording = true;
                    ib_play.setImageResource(R.drawable.btn_play_pb);
                    stopAudio();
                    playAudio(lvViewControlDateShow.get(selectPosition).get("fname"), false);
                }
            } catch (Exception e) {
            }
        }
    };

    private View.OnClickListener ib_nextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeKeyboard();
            try {
                for (int i = 0; i < lv_fileName_list.getChildCount(); i++) {
                    View v1 = lv_fileName_list.getChildAt(i);
                    MyBaseAdapterFileName.ViewGolder holder = (MyBaseAdapterFileName.ViewGolder) v1.getTag();
                    holder.rLayout.setBackgroundResource(R.drawable.background_table_track_off);
                }
                // Wraps past the last row back to the first, for example size 5, position 4
                // becomes 0.
                selectPosition++;
                if (selectPosition >= lvViewControlDateShow.size()) {
                    selectPosition = 0;
                }

                //Select On
                View selectedView = getViewByPosition(selectPosition, lv_fileName_list, true);
                MyBaseAdapterFileName.ViewGolder holder = (MyBaseAdapterFileName.ViewGolder) selectedView.getTag();
                holder.rLayout.setBackgroundResource(R.drawable.background_table_track_on);
                Log.d("TAG_20230509", "selectPosition = " + selectPosition);
                if (playType == 1) {
                    showJPEG(lvViewControlDateShow.get(selectPosition).get("fname"));
                } else {
                    isPlayRecording = true;
                    ib_play.setImageResource(R.drawable.btn_play_pb);
                    stopAudio();
                    playAudio(lvViewControlDateShow.get(selectPosition).get("fname"), false);
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * In image mode, saves the bitmap currently shown. In audio mode, fetches the selected
     * recording again with isDownload set, behind a progress dialog.
     */
    private View.OnClickListener ib_downloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeKeyboard();
            try {
                if (playType == 1) {
                    // download jpg
                    String fileName = "image.jpg";
                    try {
                        String str = lvViewControlDateShow.get(selectPosition).get("fname");
                        String[] str_split = str.split("\\/");
                        if (str_split.length == 3) {
                            int jpg_index = str_split[2].indexOf(".jpg");
                            if (jpg_index > 0) {
                                fileName = str_split[2];
                            }
                        }
                    } catch (Exception e) {
                    }
                    // No new network request is made: the bytes come from whatever iv_view
                    // currently displays, so the saved file matches the on-screen image.
                    saveImageViewSnapshot(iv_view, fileName);
                } else {
                    //download audio
                    progressDialog = new ProgressDialog(PlaySDCardActivity.this);
                    progressDialog.setMax(100);
                    progressDialog.setCancelable(false);
                    progressDialog.setIcon(null);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setTitle(getResources().getString(R.string.Download_audio));
                    // Cancel dismisses the dialog and nulls the field so the thread stops updating
                    // it. stopAudio then flags playAudioThread, which by now refers to this
                    // download, so its save step is skipped.
                    progressDialog.setButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            stopAudio();
                        }
                    });
                    progressDialog.show();
                    progressDialog.setProgress(0);
                    // Playback is paused rather than released, and isPause is set, so a later play
                    // tap does not flip isPlayRecording before acting.
                    isPlayRecording = false;
                    ib_play.setImageResource(R.drawable.btn_pause_pb);
                    if (mPlayer != null) {
                        // check for already playing
                        if (mPlayer.isPlaying()) {
                            mPlayer.pause();
                            isPause = true;
                        }
                    }
                    ib_play.setImageResource(R.drawable.btn_pause_pb);
                    // playAudio replaces playAudioThread with the download thread without stopping
                    // the previous thread.
                    playAudio(lvViewControlDateShow.get(selectPosition).get("fname"), true);
                }

            } catch (Exception e) {
            }
        }
    };

    /**
     * The bar's max is the duration in whole seconds (see setSeekBarTime), so progress is
     * converted back to milliseconds; for example progress 75 seeks to 75000 ms. Only user drags
     * seek, so the timer's own setProgress calls cause no feedback loop.
     */
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int process, boolean fromUser) {
            if (mPlayer != null) {
                if (fromUser) {
                    mPlayer.seekTo(seekBar.getProgress() * 1000);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            //滑动开始时移除自通信
            if (mPlayer != null) {
                // Removing the timer during a drag keeps it from moving the thumb under the user's
                // finger.
                mHandler.removeCallbacks(runnableSeekBar_Timer);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            //恢复自通信
            if (mPlayer != null) {
                // The timer restarts 200 ms after the drag ends, matching its normal interval.
                mHandler.postDelayed(runnableSeekBar_Timer, 200);
            }
        }
    };

    /**
     * Muting sets the volume to 0 instead of stopping playback. The flag is kept so
     * playOnlineSound can apply it to the next player.
     */
    private View.OnClickListener ib_audioListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeKeyboard();
            try {
                isOpenAudio = !isOpenAudio;
                if (isOpenAudio) {
                    ib_audio.setImageResource(R.drawable.df_bar_btn_audio_on);
                    openVolume();
                } else {
                    ib_audio.setImageResource(R.drawable.df_bar_btn_audio_off);
                    //Mask sound
                    closeVolume();
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Toggles play and pause. With no selection it falls back to the stopped state. It resumes an
     * existing player, or fetches the selected file if the player was released, and restarts the
     * 200 ms seek timer.
     */
    private View.OnClickListener ib_playListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeKeyboard();
            try {
                // After a pause caused by a download or onStop, isPause makes this tap keep the
                // stored state. For example, after onStop isPlayRecording is still true, so one
                // tap resumes.
                if (!isPause) {
                    isPlayRecording = !isPlayRecording;
                }
                isPause = false;
                if (isPlayRecording) {
                    if (selectPosition < 0) {
                        isPlayRecording = false;
                        // The icons are used inversely: btn_play_pb is shown while playing and
                        // btn_pause_pb while stopped, consistently across this class.
                        ib_play.setImageResource(R.drawable.btn_pause_pb);
                    } else {
                        ib_play.setImageResource(R.drawable.btn_play_pb);
                        if (mPlayer != null) {
                            mPlayer.start();
                        } else {
                            playAudio(lvViewControlDateShow.get(selectPosition).get("fname"), false);
                        }
                        mHandler.removeCallbacks(runnableSeekBar_Timer);
                        mHandler.postDelayed(runnableSeekBar_Timer, 200);
                    }
                } else {
                    ib_play.setImageResource(R.drawable.btn_pause_pb);
                    if (mPlayer != null) {
                        mPlayer.pause();
                    }

                }
            } catch (Exception e) {
            }
        }
    };

    private View.OnTouchListener ib_llsearchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            openKeyboard();

            // Returning false lets the touch continue to the views under the search area after the
            // keyboard opens.
            return false;
        }
    };

    /**
     * Handles a row tap. It resets the preview to the placeholder first, so that
     * saveImageViewSnapshot can tell that no image has loaded yet, and then moves the highlight
     * and loads the new row's image or audio.
     */
    private android.widget.AdapterView.OnItemClickListener onItemClickListener = new android.widget.AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(android.widget.AdapterView<?> parent, View itemView, int position, long id) {
            closeKeyboard();
            iv_view.setImageDrawable(getResources().getDrawable(R.drawable.home_no_device));
            selectPosition = position;
            for (int i = 0; i < lv_fileName_list.getChildCount(); i++) {
                View v = lv_fileName_list.getChildAt(i);
                MyBaseAdapterFileName.ViewGolder holder = (MyBaseAdapterFileName.ViewGolder) v.getTag();
                holder.rLayout.setBackgroundResource(R.drawable.background_table_track_off);
            }
            // The tapped itemView is attached, so it can be highlighted directly without
            // getViewByPosition.
            MyBaseAdapterFileName.ViewGolder holder = (MyBaseAdapterFileName.ViewGolder) itemView.getTag();
            holder.rLayout.setBackgroundResource(R.drawable.background_table_track_on);

            if (playType == 1) {
                showJPEG(lvViewControlDateShow.get(position).get("fname"));
            } else {
                stopAudio();
                isPlayRecording = true;
                ib_play.setImageResource(R.drawable.btn_play_pb);
                playAudio(lvViewControlDateShow.get(selectPosition).get("fname"), false);
            }
        }
    };

    /**
     * When scrolling settles, the selected row's highlight is applied again, because recycled rows
     * may have lost it. Scrolling is disabled here so this call cannot start another scroll.
     */
    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // Select On
                View v = getViewByPosition(selectPosition, lv_fileName_list, false);
                MyBaseAdapterFileName.ViewGolder holder = (MyBaseAdapterFileName.ViewGolder) v.getTag();
                holder.rLayout.setBackgroundResource(R.drawable.background_table_track_on);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    private TextWatcher TextWatcher_search = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // Filters the full list into lvViewControlDateShow using a case-insensitive substring
        // match, and puts back a copy of the full list when the key is empty. If no list has
        // arrived yet, empty lists are created so the adapter still gets valid data.
        @Override
        public void afterTextChanged(Editable s) {
            try {
                searchKey = s.toString();
                if (lvViewControlDate != null && lvViewControlDate.size() > 0) {
                    if (!searchKey.equals("")) {
                        // Clears the list in place; it may be the same instance the adapter
                        // currently holds.
                        lvViewControlDateShow.clear();
                        for (int i = 0; i < lvViewControlDate.size(); i++) {
                            String str = lvViewControlDate.get(i).get("fname");
                            if (playType == 1) {
                                // Each path is reduced to its bare name before matching. For
                                // example "disk/audio/front_door.wav" becomes "front door", which
                                // the key "Door" matches.
                                str = str.replace("disk/jpeg/", "");
                                str = str.replace(".jpg", "");
                            } else if (playType == 2) {
                                str = str.replace("disk/audio/", "");
                                str = str.replace(".wav", "");
                            }
                            str = str.replaceAll("\\/", "");

                            if (str.replaceAll("_", " ").toLowerCase().indexOf(searchKey.toLowerCase()) >= 0) {
                                lvViewControlDateShow.add(lvViewControlDate.get(i));
                            }
                        }
                    } else {
                        // A copy, so that a later clear() during filtering cannot empty the full
                        // list.
                        lvViewControlDateShow = new ArrayList<HashMap<String, String>>(lvViewControlDate);
                    }
                } else {
                    if (lvViewControlDate == null) {
                        lvViewControlDate = new ArrayList<HashMap<String, String>>();
                        lvViewControlDateShow = new ArrayList<HashMap<String, String>>();
                    }
                }

                mbaControl.setArrayData(lvViewControlDateShow);
                mbaControl.notifyDataSetChanged();

            } catch (Exception e) {
                e.printStackTrace();

                Log.d("TAG", "afterTextChanged err");
            }
        }
    };
    /**
     * Created while the activity is being built on the main thread, so the seek timer's runnable
     * touches views on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Every 200 ms while a player exists and playback is wanted, shows the position in whole
     * seconds; for example 125400 ms shows 125, displayed as 02:05. When paused it keeps reposting
     * without updating, and it stops once the player is gone or isPlayRecording is false.
     */
    private Runnable runnableSeekBar_Timer = new Runnable() {
        @Override
        public void run() {
            if (mPlayer != null && isPlayRecording) {
                if (mPlayer.isPlaying()) {
                    int position = mPlayer.getCurrentPosition() / 1000;
                    seekBar.setProgress(position);
                    setSeekBarTime(mPlayer.getDuration() / 1000, position);
                }
                mHandler.postDelayed(runnableSeekBar_Timer, 200);
            }
        }
    };

    /**
     * Receives results from worker threads on the main looper. what == 1 carries toast text in obj
     * and also dismisses any open progress dialog.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String errMessage = (String) msg.obj;
            if (msg.what == 1) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                Toast.makeText(PlaySDCardActivity.this, errMessage, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Sets a keep-screen-on, transparent-status-bar, portrait window and records this activity in
     * Util's current-activity fields. It binds the views and adapter, clears any audio left in the
     * private folder, and then runs the init steps in the order their data needs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_playback_sd_card);

        //-------Status Bar & Title Bar
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //-------

        Util.CurrentActivityType = "SD_CARD";
        Util.CurrentActivity = PlaySDCardActivity.this;

        tv_title = (TextView) this.findViewById(R.id.tv_title);
        ll_search = (LinearLayout) this.findViewById(R.id.ll_search);
        lv_fileName_list = (ListView) this.findViewById(R.id.lv_list);
        ib_back = (ImageButton) this.findViewById(R.id.ib_back);
        llPlayBack = (LinearLayout) this.findViewById(R.id.llPlayBack);
        seekBar = (SeekBar) this.findViewById(R.id.seekBar1);
        ib_audio = (ImageButton) this.findViewById(R.id.ib_audio);
        ib_previous = (ImageButton) this.findViewById(R.id.ib_previous);
        ib_play = (ImageButton) this.findViewById(R.id.ib_play);
        ib_next = (ImageButton) this.findViewById(R.id.ib_next);
        etSearch = (EditText) this.findViewById(R.id.etSearch);
        ib_search = (ImageButton) this.findViewById(R.id.ib_search);
        iv_bg = (ImageView) this.findViewById(R.id.iv_bg);
        iv_view = (ImageView) this.findViewById(R.id.iv_view);
        tvTotalTime = (TextView) this.findViewById(R.id.tvTotalTime);

        lvViewControlDateShow = new ArrayList<HashMap<String, String>>();
        mbaControl = new MyBaseAdapterFileName(this, lvViewControlDateShow);
        lv_fileName_list.setAdapter(mbaControl);
        lv_fileName_list.setDividerHeight(0);
        lv_fileName_list.setOnItemClickListener(onItemClickListener);
        lv_fileName_list.setOnScrollListener(onScrollListener);
        ib_download = (ImageButton) this.findViewById(R.id.ib_download);

        // Leftover files from an earlier run are deleted before any playback can write new ones.
        file_path = getFilesDir().getAbsolutePath() + "/VL/wavs";
        deleteAudioFile(file_path);
        initData();
        initUI();
        setListener();
        getFileList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity again as the current one after returning from another screen.
        Util.CurrentActivityType = "SD_CARD";
        Util.CurrentActivity = PlaySDCardActivity.this;
    }

    /**
     * If playback is wanted, the player is paused and isPause is set, so that one play tap resumes
     * it. Otherwise the player is released.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (isPlayRecording) {
            ib_play.setImageResource(R.drawable.btn_pause_pb);
            if (mPlayer != null) {
                // check for already playing
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    isPause = true;
                }
            }
        } else {
            closeMedia();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player before its temporary source files are deleted.
        closeMedia();
        deleteAudioFile(file_path);
    }

    /**
     * If the intent carries no device, a placeholder DeviceManagement is used so later getters do
     * not hit null. PLAY_TYPE defaults to 1, meaning images. Any exception is swallowed, leaving
     * the earlier values in place.
     */
    private void initData() {
        try {
            isOpenAudio = true;
            deviceManagement = (DeviceManagement) getIntent().getSerializableExtra("DeviceManagement");
            if (deviceManagement == null) {
                deviceManagement = new DeviceManagement("-1", "", "", "", "-1", "", "N", "N");
            }
            playType = getIntent().getIntExtra("PLAY_TYPE", 1);
        } catch (Exception e) {
        }
    }

    private void initUI() {
        // Tints only the seek-bar thumb. Image mode hides every playback control, and audio mode
        // starts with the stopped icon.
        seekBar.getThumb().setColorFilter(getResources().getColor(R.color.setting_title), PorterDuff.Mode.SRC_IN);
        seekBar.invalidate();
        seekBar.setProgress(0);
        if (playType == 1) {
            llPlayBack.setVisibility(View.INVISIBLE);
            seekBar.setVisibility(View.INVISIBLE);
            ib_audio.setVisibility(View.INVISIBLE);
            ib_play.setVisibility(View.INVISIBLE);
            iv_bg.setVisibility(View.INVISIBLE);
        } else {
            ib_play.setImageResource(R.drawable.btn_pause_pb);
        }
        tv_title.setText(deviceManagement.getName());
    }

    private void setListener() {
        ib_back.setOnClickListener(ib_backListener);
        ib_previous.setOnClickListener(ib_previousListener);
        ib_next.setOnClickListener(ib_nextListener);
        etSearch.addTextChangedListener(TextWatcher_search);
        ll_search.setOnTouchListener(ib_llsearchListener);
        ib_search.setOnClickListener(ib_searchListener);
        ib_play.setOnClickListener(ib_playListener);
        ib_audio.setOnClickListener(ib_audioListener);
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        ib_download.setOnClickListener(ib_downloadListener);
    }

    /**
     * Fetches the SD-card list off the main thread and applies it on the UI thread. If the list is
     * null or empty, the earlier empty list stays bound. A failure is swallowed, leaving the list
     * empty with no message.
     */
    private void getFileList() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final ArrayList<HashMap<String, String>> sdList = WiFiDeviceSetting.getSDList(deviceManagement.getIp(), deviceManagement.getPort(), playType);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lvViewControlDate = sdList;
                            if (lvViewControlDate != null && lvViewControlDate.size() > 0) {
                                lvViewControlDateShow = new ArrayList<HashMap<String, String>>(lvViewControlDate);
                            }
                            mbaControl.setArrayData(lvViewControlDateShow);
                            mbaControl.notifyDataSetChanged();
                            // Selects the first row. Image mode shows its picture at once, while
                            // audio mode waits for the user to press play.
                            if (lvViewControlDateShow != null && lvViewControlDateShow.size() > 0) {
                                selectPosition = 0;
                                if (playType == 1) {
                                    try {
                                        lv_fileName_list.setSelection(selectPosition);
                                        showJPEG(lvViewControlDateShow.get(selectPosition).get("fname"));
                                        View v = getViewByPosition(selectPosition, lv_fileName_list, true);
                                        MyBaseAdapterFileName.ViewGolder holder = (MyBaseAdapterFileName.ViewGolder) v.getTag();
                                        holder.rLayout.setBackgroundResource(R.drawable.background_table_track_on);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    });

                } catch (Exception e) {
                }
            }
        });
        thread.start();
    }

    private void showJPEG(String url) {
        // The device path is appended to the sdget.cgi URL as is. Each call starts a new
        // DownloadImageTask that loads into iv_view.
        url = "http://" + deviceManagement.getIp() + ":" + deviceManagement.getPort() + "/sdget.cgi?fn=" + url;
        new DownloadImageTask(iv_view, deviceManagement.getAcc(), deviceManagement.getPwd()).execute(url);
    }

    /**
     * Chooses a local file for the fetched audio and starts PlayAudioThread on it. The name comes
     * from the last path segment when the path has three parts and ".wav" occurs after its first
     * character, otherwise "audio.wav".
     */
    private void playAudio(String url, boolean isDownload) {
        String mUrl = "http://" + deviceManagement.getIp() + ":" + deviceManagement.getPort() + "/sdget.cgi?fn=" + url;
        try {
            String file_name = "audio.wav";
            String[] str_split = url.split("\\/");
            if (str_split.length == 3) {
                int wav_index = str_split[2].indexOf(".wav");
                if (wav_index > 0) {
                    file_name = str_split[2];
                }
            }

            // Path to file
            File filePath = null;
            // Equivalent to SDK above 29 or not a download. Playback copies get a "play_" prefix
            // so they cannot overwrite a downloaded file of the same name. For example "x.wav"
            // plays from file_path/play_x.wav.
            if (android.os.Build.VERSION.SDK_INT > 29 || (android.os.Build.VERSION.SDK_INT <= 29 && !isDownload)) {
                filePath = new File(file_path);
                if (!filePath.exists()) {
                    filePath.mkdirs();
                }
                file_name = isDownload ? file_name : "play_" + file_name;
            } else {
                // On API 29 and below, downloads go straight to a public Music subfolder, so no
                // later copy into the media store is needed.
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music/VacronLink/Recording";
                filePath = new File(path);
                if (!filePath.exists()) {
                    filePath.mkdirs();
                }
            }

            File file = new File(filePath, file_name);

            playAudioThread = new PlayAudioThread(mUrl, file.getPath(), deviceManagement.getAcc(), deviceManagement.getPwd(), isDownload);
            playAudioThread.start();
        } catch (Exception e) {
            Log.d("TAG", "");
        }
    }

    /**
     * Get ListView's item view by position.
     *
     * @param pos      start count is 0
     * @param listView param
     * @param isScrool scroll to the position when it is not visible
     * @return View
     */
    public View getViewByPosition(int pos, ListView listView, boolean isScrool) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            if (isScrool) {
                listView.smoothScrollToPosition(pos);
            }
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    private void openKeyboard() {
        try {
            etSearch.requestFocus();
            InputMethodManager inputMgr = (InputMethodManager) etSearch.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput flips the keyboard's visibility, so calling this while the keyboard
            // is already shown may hide it.
            inputMgr.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            Log.d("TAG", "openKeyboard err");
        }
    }

    /**
     * Called at the start of most handlers so that the keyboard does not cover the list or
     * controls after a tap.
     */
    private void closeKeyboard() {
        try {
            etSearch.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        } catch (Exception e) {
            Log.d("TAG", "closeKeyboard err");
        }
    }

    /**
     * Plays the local file path handed over by PlayAudioThread, which calls this from its own
     * thread. Any previous player is released first, and the mute state is applied to the new one.
     * prepareAsync then leads to onPrepared, which starts playback, sizes the seek bar and starts
     * the timer.
     */
    private void playOnlineSound(String url) {
        try {
            if (mPlayer != null) {
                closeMedia();
            }
            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            //If it is open sound, turn on the sound
            if (isOpenAudio) {
                openVolume();
            } else {
                //Mask sound
                closeVolume();
            }

            mPlayer.setDataSource(url);
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();

                    setSeekBarTime(mPlayer.getDuration() / 1000, 0);
                    mHandler.removeCallbacks(runnableSeekBar_Timer);
                    mHandler.postDelayed(runnableSeekBar_Timer, 200);
                }
            });
            // On completion the player is released and the state reset, so that the next play tap
            // finds mPlayer null and fetches the file again.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    mHandler.removeCallbacks(runnableSeekBar_Timer);
                    if (mp != null) {
                        closeMedia();
                        isPlayRecording = false;
                        ib_play.setImageResource(R.drawable.btn_pause_pb);
                    }
                    Log.d("TAG", "onCompletion: play sound.");
                }
            });

            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d("TAG", "Play online sound onError: " + what + ", " + extra);
                    // Returning true marks the error handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
            mPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e("TAG", "url: ", e);
        }
    }

    /**
     * Formats both values as mm:ss; for example max 185 and progress 65 give 01:05/03:05. Nothing
     * changes when no player exists, which is why stopAudio zeroes the bar before releasing the
     * player.
     */
    private void setSeekBarTime(int max, int progress) {
        if (mPlayer != null) {
            seekBar.setMax(max);
            String times = String.format("%02d:%02d/%02d:%02d", progress / 60, progress % 60, max / 60, max % 60);
            tvTotalTime.setText(times);
        }
    }

    /**
     * The order matters: the bar is zeroed while mPlayer still exists, the fetch thread is flagged
     * so it will neither play nor save, and then the player is released.
     */
    private void stopAudio() {
        setSeekBarTime(0, 0);
        if (playAudioThread != null) {
            playAudioThread.stopAudio();
            playAudioThread = null;
        }
        closeMedia();
    }

    /**
     * The null check and the final null assignment make repeated calls harmless.
     */
    private void closeMedia() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void closeVolume() {
        if (mPlayer != null) {
            mPlayer.setVolume(0, 0);
        }
    }

    private void openVolume() {
        if (mPlayer != null) {
            mPlayer.setVolume(1, 1);
        }
    }

    /**
     * Deletes depth-first, because File.delete fails on a directory that is not empty. The folder
     * itself is removed too, and playAudio recreates it with mkdirs. Errors, such as listFiles
     * returning null, are swallowed.
     */
    private void deleteAudioFile(String deletePath) {
        try {
            File file = new File(deletePath);
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteAudioFile(files[i].getAbsolutePath()); //Call itself for recursion
                }
                file.delete();
            } else if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
        }
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    private class PlayAudioThread extends Thread {

        /**
         * Cleared by stopAudio and checked once, after the transfer ends, to decide whether to
         * play or save.
         */
        boolean isRunning = false;
        final String targetFileAbsPath;
        String AdminBase64DecodedStr = Util.AdminBase64DecodedStr;
        String urlStr;
        boolean isDownload = false;

        public PlayAudioThread(String urlStr, String path, String account, String password) {
            this.urlStr = urlStr;
            this.targetFileAbsPath = path;

            // Builds the value for the Basic Authorization header: the Base64 of
            // "account:password". NO_WRAP keeps a line break out of the header.
            String AdminStr = account + ":" + password;
            AdminBase64DecodedStr = new String(Base64.encode(AdminStr.getBytes(),
                    Base64.NO_WRAP));
        }

        public PlayAudioThread(String urlStr, String path, String account, String password, boolean isDownload) {
            this.urlStr = urlStr;
            this.targetFileAbsPath = path;

            String AdminStr = account + ":" + password;
            AdminBase64DecodedStr = new String(Base64.encode(AdminStr.getBytes(),
                    Base64.NO_WRAP));
            this.isDownload = isDownload;
        }

        @Override
        public void run() {
            super.run();
            isRunning = true;
            File localFile = new File(targetFileAbsPath);
            // For downloads on API 29 and below, an existing file is not deleted first.
            // FileOutputStream still truncates it when the download opens it for writing.
            if (android.os.Build.VERSION.SDK_INT <= 29 && isDownload) {
                // nothing
            } else {
                if (localFile.exists()) {
                    localFile.delete();
                }
            }
            try {
                boolean isSuccess = localFile.createNewFile();
                Log.d("TAG", "Create new file: " + isSuccess + ", " + localFile);
            } catch (IOException e) {
                Log.e("TAG", "run: ", e);
            }

            HttpURLConnection conn = null;
            InputStream in = null;
            OutputStream output = null;
            try {
                URL url = new URL(urlStr);

                conn = (HttpURLConnection) url.openConnection();
                // Sends a bodiless POST with Basic auth. The 3 s timeout covers connecting only,
                // since no read timeout is set.
                conn.setRequestMethod("POST");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
                conn.setRequestProperty("Authorization", "Basic " + AdminBase64DecodedStr);
                conn.setConnectTimeout(3000);
                conn.setDoInput(true);
                conn.connect();
                in = conn.getInputStream();
                int fileLength = conn.getContentLength();
                output = new FileOutputStream(targetFileAbsPath);
                byte data[] = new byte[1024];

                long total = 0;

                int count = 0;
                while ((count = in.read(data)) != -1) {
                    total += count;
                    if (progressDialog != null && isDownload) {
                        // Reports percent minus one above 1%, for example 51200 of 102400 bytes
                        // shows 49, so the bar reaches 100 only after a successful save on API
                        // above 29.
                        int cal = (int) ((total / (double) fileLength) * 100D);
                        if (cal > 1) {
                            cal = cal - 1;
                        }
                        progressDialog.setProgress(cal);
                        Log.d("TAG20230529", "Download " + cal + "%");
                    }

                    // Write data to file
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                in.close();

                // A cancelled or replaced thread keeps the file it wrote but neither plays it nor
                // reports it.
                if (isRunning) {
                    if (isDownload) {
                        Message message1 = new Message();
                        try {
                            // On API above 29 the file sits in private storage and must be copied
                            // to the media store. Success is reported only if the copy works and
                            // the dialog is still open.
                            if (android.os.Build.VERSION.SDK_INT > 29) {
                                if (Util.saveAudiotoAlbum(PlaySDCardActivity.this, targetFileAbsPath) && progressDialog != null) {
                                    progressDialog.setProgress(100);
                                    message1.obj = getString(R.string.download_finish);
                                } else {
                                    message1.obj = getString(R.string.Download08);
                                }

                                Log.i("TAG", "getSaveMp4 A02:");
                            } else {
                                Log.i("TAG", "getSaveMp4 B01:" + targetFileAbsPath);
                                message1.obj = getString(R.string.download_finish);
                            }
                        } catch (Exception ex) {
                            message1.obj = getString(R.string.Download08);
                        }
                        message1.what = 1;
                        handler.sendMessage(message1);
                    } else {
                        // playOnlineSound runs on this worker thread.
                        playOnlineSound(targetFileAbsPath);
                    }
                }
            } catch (Exception err) {
                Log.e("TAG", "run: ", err);
                Message message1 = new Message();
                // On failure a toast is posted through the handler, with text chosen by mode, and
                // the handler also dismisses any progress dialog.
                if (isDownload) {
                    message1.obj = getString(R.string.Download08);
                } else {
                    message1.obj = getString(R.string.register_http_err);
                }
                message1.what = 1;
                handler.sendMessage(message1);
            } finally {
                // The streams may already be closed on the success path; closing a closed stream
                // has no effect, and any IOException is ignored.
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        public void stopAudio() {
            isRunning = false;
        }
    }

    /**
     * Fetches a file the same way as PlayAudioThread, but with progress written only to the log.
     * Afterwards it always publishes the result: to the media store on API above 29, or through a
     * media-scanner broadcast on older versions.
     */
    private class DownloadStreamThread extends Thread {

        boolean isRunning = false;
        final String targetFileAbsPath;
        String AdminBase64DecodedStr = Util.AdminBase64DecodedStr;
        String urlStr;

        public DownloadStreamThread(String urlStr, String path, String account, String password) {
            this.urlStr = urlStr;
            this.targetFileAbsPath = path;

            String AdminStr = account + ":" + password;
            AdminBase64DecodedStr = new String(Base64.encode(AdminStr.getBytes(),
                    Base64.NO_WRAP));
        }

        @Override
        public void run() {
            super.run();

            isRunning = true;
            File localFile = new File(targetFileAbsPath);
            // Any existing file is always deleted first, unlike the download path in
            // PlayAudioThread.
            if (localFile.exists()) {
                localFile.delete();
            }
            try {
                boolean isSuccess = localFile.createNewFile();
                Log.d("TAG", "Create new file: " + isSuccess + ", " + localFile);
            } catch (IOException e) {
                Log.e("TAG", "run: ", e);
            }

            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlStr);

                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
                conn.setRequestProperty("Authorization", "Basic " + AdminBase64DecodedStr);
                conn.setConnectTimeout(3000);
                conn.setDoInput(true);
                conn.connect();
                InputStream in = conn.getInputStream();
                int fileLength = conn.getContentLength();
                OutputStream output = new FileOutputStream(targetFileAbsPath);
                byte data[] = new byte[1024];

                long total = 0;
                int count = 0;
                while ((count = in.read(data)) != -1) {
                    // publish progress
                    total += count;
                    Log.d("TAG", String.format(Locale.CHINA, "Download progress: %.2f%%", total / (fileLength * 1.0) * 100d));

                    // write to file
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                in.close();

                if (isRunning) {
                    if (android.os.Build.VERSION.SDK_INT > 29) {
                        Util.saveAudiotoAlbum(PlaySDCardActivity.this, targetFileAbsPath);
                        Log.i("TAG", "getSaveMp4 A02:");
                    } else {
                        Log.i("TAG", "getSaveMp4 B01:" + targetFileAbsPath);

                        Environment.getExternalStorageDirectory().getAbsolutePath();

                        // The scan broadcast makes the new file visible to gallery and music apps
                        // on older API levels.
                        PlaySDCardActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + targetFileAbsPath)));
                    }
                }
            } catch (Exception err) {
                Log.e("TAG", "run: ", err);
            }
        }

        public void stopAudio() {
            isRunning = false;
        }
    }

    /**
     * Loads one image URL with the same authenticated POST as the audio threads. doInBackground
     * returns the decoded bitmap, or null on any failure, and onPostExecute shows it on the UI
     * thread or shows an error toast.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        String AdminBase64DecodedStr;

        public DownloadImageTask(ImageView bmImage, String account, String password) {
            this.bmImage = bmImage;

            String AdminStr = account + ":" + password;
            AdminBase64DecodedStr = new String(Base64.encode(AdminStr.getBytes(),
                    Base64.NO_WRAP));
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            URL url = null;
            HttpURLConnection conn = null;
            InputStream in = null;
            try {
                url = new URL(urldisplay);

                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
                conn.setRequestProperty("Authorization", "Basic " + AdminBase64DecodedStr);
                conn.setConnectTimeout(3000);
                conn.setDoInput(true);
                conn.connect();
                in = conn.getInputStream();
                // decodeStream returns null for data that is not an image, and that leads to the
                // same error toast as a network failure.
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
                mIcon11 = null;
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                bmImage.setImageBitmap(result);
            } else {
                Toast.makeText(PlaySDCardActivity.this, getResources().getString(R.string.register_http_err), Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Saves the displayed image as a JPEG on a worker thread and posts the result text through the
     * handler. The placeholder image, or any drawable that is not a bitmap, counts as nothing to
     * save. API 29 and above write through MediaStore to a Pictures subfolder, while older
     * versions write a file and broadcast a media scan.
     */
    void saveImageViewSnapshot(ImageView imageView, String fileName) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                FileOutputStream fos = null;
                OutputStream outputStream = null;
                Message msg = new Message();
                msg.what = 1;
                try {
                    // A drawable that is not a BitmapDrawable, or a null one, throws here and ends
                    // in the failure message.
                    Bitmap icon = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                    Bitmap handlerPic = drawableToBitmap(getResources().getDrawable(R.drawable.home_no_device));
                    // The pixel comparison blocks saving while only the placeholder set by
                    // onItemClick is showing.
                    if (isEquals(icon, handlerPic)) {
                        // nothing loaded yet, only the placeholder is shown
                        msg.obj = getResources().getString(R.string.server_register_status_save_ng);
                    } else {
                        // The success text is set before writing; the catch replaces it if any
                        // later step fails.
                        msg.obj = getResources().getString(R.string.server_register_status_save_ok);
                        if (android.os.Build.VERSION.SDK_INT >= 29) {
                            ContentResolver resolver = getContentResolver();
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/VacronLink_Snapshots" );
                            Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                            // insert returns null when the row cannot be created, and
                            // requireNonNull turns that into an exception caught below.
                            outputStream = resolver.openOutputStream(Objects.requireNonNull(imageUri));
                            icon.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        } else {
                            String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VacronLink/snapshots";
                            File filePath = new File(savePath);
                            if (!filePath.exists()) {
                                filePath.mkdirs();
                            }
                            File file = new File(filePath, fileName);
                            fos = new FileOutputStream(file);
                            icon.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.close();
                            PlaySDCardActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + savePath + "/" + fileName)));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.obj = getResources().getString(R.string.server_register_status_save_ng);
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (Exception ex) {
                    }

                    try {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (Exception ex) {
                    }
                }
                handler.sendMessage(msg);
            }
        });
        thread.start();
    }

    /**
     * A BitmapDrawable returns its own bitmap. Any other drawable is drawn onto a new ARGB_8888
     * bitmap of its intrinsic size, and createBitmap throws when that size is not positive, as it
     * is for drawables without an intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Compares the sizes first, so bitmaps of different sizes are rejected cheaply. It then checks
     * every pixel and stops at the first difference; two equal 640x480 bitmaps cost 307200
     * getPixel calls each.
     */
    public boolean isEquals(Bitmap chartBitmapOne, Bitmap chartBitmapTwo) {
        if (chartBitmapOne.getWidth() != chartBitmapTwo.getWidth()) {
            return false;
        }
        if (chartBitmapOne.getHeight() != chartBitmapTwo.getHeight()) {
            return false;
        }
        int width = chartBitmapOne.getWidth();
        int height = chartBitmapOne.getHeight();
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (chartBitmapOne.getPixel(x, y) != chartBitmapTwo.getPixel(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }
}
