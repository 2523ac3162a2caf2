/*
 * Runs the app's tabbed main screen: a pager linked to a TabLayout, with swiping turned off, so
 * pages change only by tapping a tab or through the static switch methods. Static fields carry
 * state between this activity and its pages: event-jump values set by switchToEvent_Fragment,
 * share-link values parsed from a VIEW intent in onCreate, and home-list flags that onDestroy
 * resets. onPause stamps the time in Util.AppToBackgroudTime, and onResume uses it to send the
 * user to LoginActivity after a long absence. onResume then clears the stamp and checks the stored
 * login flags.
 */
package com.jalviria.vacroncam3.ui.tabbed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.AccountManagementUtil;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.ui.login.LoginActivity;
import com.jalviria.vacroncam3.ui.main.SectionsPagerAdapter;
import com.google.android.material.tabs.TabLayout;

import java.util.Date;

public class TabbedActivity extends AppCompatActivity{
	private static final String TAG = "Log_Tabbed";
	/**
	 * Static so that switchTab and switchToEvent_Fragment work without an instance; it holds the
	 * pager from the latest onCreate, and calling either method before any onCreate throws
	 * NullPointerException.
	 */
	private static CustomViewPaget viewPager;
	private TabLayout tabs;
	/**
	 * Set to the most recently created instance in onCreate.
	 */
	public static Activity activity=null;
	/**
	 * onDestroy puts this back to true and the list position back to 0, so the next instance
	 * starts from the top.
	 */
	public static boolean ReloadHome_Fragment_Activity_Data = true;
	public static int Hone_Fragment_ListView_POS=0;

	/**
	 * switchToEvent_Fragment fills these four before it moves the pager, so the target page finds
	 * them already set; nothing in this class clears them.
	 */
	public static String GoToEvent_Fragment_Activity_Device_ID="";
	public static String GoToEvent_Fragment_Activity_Event_Type="";
	public static String GoToEvent_Fragment_Activity_Event_Time="";
	public static String GoToEvent_Fragment_Activity_GMS_SERIAL_NO="";
	//shared device parameter
	public static boolean isShareDevice;
	/**
	 * Emptied in onCreate, then filled from the link's query parameters; getQueryParameter returns
	 * null for a missing key, so these can be null afterwards.
	 */
	public static String share_email="";
	public static String share_serial_no="";
	public static String share_name="";
	public static String share_count="";
	public static String share_type="";

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setConfigurationChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake while this window is visible.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_tabbed);
		// A share link (VIEW intent) carries no extras, and the fragments read them unchecked.
		if (getIntent().getExtras() == null) getIntent().putExtras(new Bundle());
		Util.CurrentActivityType = "TABBED";
		Util.CurrentActivity = this;
		activity=this;

		Window window = getWindow();
		// Together these let content draw under a transparent status bar; LAYOUT_STABLE keeps the
		// insets steady when system bars change.
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(ContextCompat.getColor(this,android.R.color.transparent));
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

		SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());

		// The view_pager element in the layout must be a CustomViewPaget, or this assignment
		// throws ClassCastException.
		viewPager = findViewById(R.id.view_pager);
		viewPager.setAdapter(sectionsPagerAdapter);
		//pages are switched only through the tabs
		viewPager.setSlidingEnable(false);

		tabs = findViewById(R.id.tabs);
		// setupWithViewPager builds one tab per adapter page, so icons can only be set after this
		// call.
		tabs.setupWithViewPager(viewPager);

		// The indicator is hidden; the selected tab is shown by swapping to its "_on" icon
		// instead.
		tabs.setSelectedTabIndicatorHeight(0);

		// Static values outlive an instance, so they are cleared before the new intent is parsed;
		// isShareDevice is not reset here.
		share_email="";
		share_serial_no="";
		share_name="";
		share_count="";
		share_type="";
		getDeviceShare_Parameter();

		setListener();

		Util.isShowLog = false;
		// Bounded by getTabCount, so getTabAt never returns null here; positions above 3 get no
		// icon. Tab 0 starts "on" to match the pager's first page.
		for (int i = 0; i < tabs.getTabCount(); i++) {
			switch (i) {
				case 0:
					tabs.getTabAt(i).setIcon(getResources().getDrawable(R.drawable.tap_icon_h_on));
					break;
				case 1:
					tabs.getTabAt(i).setIcon(getResources().getDrawable(R.drawable.tap_icon_g));
					break;
				case 2:
					tabs.getTabAt(i).setIcon(getResources().getDrawable(R.drawable.tap_icon_e));
					break;
				case 3:
					tabs.getTabAt(i).setIcon(getResources().getDrawable(R.drawable.tap_icon_s));
					break;
			}
		}
	}

	/**
	 * Reads the current resource configuration: landscape hides the tab bar and portrait shows it;
	 * any other orientation value leaves it as it was.
	 */
	private void setConfigurationChanged() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			tabs.setVisibility(View.GONE);
		}else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			tabs.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Example: at density 2.0, 24 dp gives 48 px.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		return dp * getDensity(context);
	}

	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	private void setListener(){
		tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Because the tabs follow the pager, switchTab and switchToEvent_Fragment also
				// reach this callback and update the icons.
				setTabSelected(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {

			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});
	}




	/**
	 * Exactly one of the four icons is the "_on" variant. If there are fewer than four tabs,
	 * getTabAt returns null and this throws; positions above 3 change nothing.
	 */
	private void setTabSelected(int tab_postion){
		switch (tab_postion){
			case 0:
				tabs.getTabAt(0).setIcon(getResources().getDrawable(R.drawable.tap_icon_h_on));
				tabs.getTabAt(1).setIcon(getResources().getDrawable(R.drawable.tap_icon_g));
				tabs.getTabAt(2).setIcon(getResources().getDrawable(R.drawable.tap_icon_e));
				tabs.getTabAt(3).setIcon(getResources().getDrawable(R.drawable.tap_icon_s));
				break;
			case 1:
				tabs.getTabAt(0).setIcon(getResources().getDrawable(R.drawable.tap_icon_h));
				tabs.getTabAt(1).setIcon(getResources().getDrawable(R.drawable.tap_icon_g_on));
				tabs.getTabAt(2).setIcon(getResources().getDrawable(R.drawable.tap_icon_e));
				tabs.getTabAt(3).setIcon(getResources().getDrawable(R.drawable.tap_icon_s));
				break;
			case 2:
				tabs.getTabAt(0).setIcon(getResources().getDrawable(R.drawable.tap_icon_h));
				tabs.getTabAt(1).setIcon(getResources().getDrawable(R.drawable.tap_icon_g));
				tabs.getTabAt(2).setIcon(getResources().getDrawable(R.drawable.tap_icon_e_on));
				tabs.getTabAt(3).setIcon(getResources().getDrawable(R.drawable.tap_icon_s));
				break;
			case 3:
				tabs.getTabAt(0).setIcon(getResources().getDrawable(R.drawable.tap_icon_h));
				tabs.getTabAt(1).setIcon(getResources().getDrawable(R.drawable.tap_icon_g));
				tabs.getTabAt(2).setIcon(getResources().getDrawable(R.drawable.tap_icon_e));
				tabs.getTabAt(3).setIcon(getResources().getDrawable(R.drawable.tap_icon_s_on));
				break;
		}

	}

	/**
	 * Must run on the UI thread; the index is passed to the pager unchecked.
	 */
	public static void switchTab(int index) {
		viewPager.setCurrentItem(index);
	}
	
	/**
	 * The parameters are stored before the page changes, so the page reads the new values when it
	 * is shown.
	 */
	public static void switchToEvent_Fragment(int index,String Device_ID,String Event_Time,String Event_Type, String GMSSERIALNO){
		GoToEvent_Fragment_Activity_Device_ID = Device_ID;
		GoToEvent_Fragment_Activity_Event_Type= Event_Type;
		GoToEvent_Fragment_Activity_Event_Time= Event_Time;
		GoToEvent_Fragment_Activity_GMS_SERIAL_NO=GMSSERIALNO;
		viewPager.setCurrentItem(index);
	}


	@Override
	public void onResume() {
		super.onResume();
		Util.CurrentActivityType = "TABBED";
		Util.CurrentActivity = this;
		Log.i("TAG01","TabbedActivity onResume");

		// -1 means no stamp. Example: paused at t and resumed at t+660000 ms; 660000 > 600000, so
		// the login screen opens.
		if(Util.AppToBackgroudTime >= 0 )
		{
			long TimeDifference = new Date().getTime() - Util.AppToBackgroudTime;
			if(TimeDifference > 10*60*1000)//more than 10 minutes in background: back to login
			{
				// Util is marked as being at login before LoginActivity starts.
				Util.CurrentActivityType = "LOGIN";
				Util.CurrentActivity=null;
				Intent intent = new Intent();
				intent.setClass(this, LoginActivity.class);
				startActivity(intent);
				// The finish is sent about 100 ms later through myHandler, which runs it on the
				// thread that created the handler rather than on this worker thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(100);
							Message message=new Message();
							message.what = 101;//101:finish
							myHandler.sendMessage(message);
						} catch (Exception e) {

						}
					}
				}).start();
			}
		}

		// If any one flag equals "Y" (in any case), the user stays; otherwise a dialog that cannot
		// be cancelled appears, and its only button closes this activity.
		String IsLogin = AccountManagementUtil.getIsLogin(this);
		String IsWiFi_SimpleLogin = AccountManagementUtil.getIsWiFi_SimpleLogin(this);
		String isGuestLogin = AccountManagementUtil.getIsGuestLogin(this);
		if(!IsLogin.equalsIgnoreCase("Y") && !IsWiFi_SimpleLogin.equalsIgnoreCase("Y") && !isGuestLogin.equalsIgnoreCase("Y"))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setCancelable(false);
			builder.setTitle(getResources().getString(R.string.share_device));
			builder.setMessage(getResources().getString(R.string.share_msg03));
			builder.setPositiveButton(getResources().getString(R.string.ok),new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			builder.create().show();
		}

		// Cleared after the check, so a later resume with no pause in between does not repeat the
		// timeout.
		Util.AppToBackgroudTime = -1;
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i("TAG01","TabbedActivity onPause");
		// The next onResume reads this stamp to measure the time spent away.
		Util.AppToBackgroudTime = new Date().getTime();
	}


	/**
	 * A Handler built with no arguments uses the looper of the thread that creates this activity.
	 * Case 15 expects a two-element String[] with a non-empty first entry; anything else clears
	 * the Wi-Fi simple-login flag and returns to LoginActivity. Cast errors are swallowed.
	 */
	private Handler myHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 15:
					try {
						String result[] = (String[]) msg.obj;
						if (result.length != 2 || result[0].equals("")) {
							AccountManagementUtil.saveIsWiFi_SimpleLogin(TabbedActivity.this, "N");
							finish();
							Intent intent = new Intent(TabbedActivity.this, LoginActivity.class);
							startActivity(intent);
						}
					} catch (Exception ignored) {}
					break;
				case 101://101:finish
					finish();
					break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		Log.i("TAG","TabbedActivity onDestroy()");
		super.onDestroy();
		// Resets the home-list state and marks Util as back at login for the next instance.
		ReloadHome_Fragment_Activity_Data = true;
		Hone_Fragment_ListView_POS=0;
		Util.CurrentActivityType = "LOGIN";
		Util.CurrentActivity=null;
	}

	/**
	 * Only a VIEW intent that carries a data Uri sets the share fields and isShareDevice; any
	 * exception is swallowed and the fields keep their current values.
	 */
	private void getDeviceShare_Parameter(){
		try {
			Intent intent = getIntent();
			String action = intent.getAction();

			// shared device link opened through a VIEW intent
			if (Intent.ACTION_VIEW.equals(action)) {
				Uri uri = intent.getData();
				if (uri != null) {
					share_email = uri.getQueryParameter("d1");
					share_serial_no = uri.getQueryParameter("d2");
					share_name = uri.getQueryParameter("name");
					share_count = uri.getQueryParameter("count");
					share_type = uri.getQueryParameter("share_type");

					isShareDevice=true;
					Log.d("TAG","TabbedActivity getDeviceShare_Parameter:"+share_email+","+share_serial_no+","+share_name+","+share_count+","+share_type);
				}
			}
		}catch (Exception ex){}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for request 10001 closes this screen and opens LoginActivity; all other
        // results go to super only.
        if(resultCode== Activity.RESULT_OK && requestCode==10001){
            Log.d("TAG", "");
            TabbedActivity.this.finish();
            startActivity(new Intent(TabbedActivity.this, LoginActivity.class));
        }
    }

}
