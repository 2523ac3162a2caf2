package com.jalviria.vacroncam3.ui.home.control;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import com.jalviria.vacroncam3.connect.ip.GetVideoThread_DK_IP;
import com.jalviria.vacroncam3.connect.ip.GetVideoThread_IP;
import com.jalviria.vacroncam3.connect.ip.GetVideoThread_WiFi_Simple_Connect;
import com.jalviria.vacroncam3.connect.p2p.GetVideoThread_P2P;
import com.jalviria.vacroncam3.connect.p2p.fuho_p2p_fleetSrv;
import com.jalviria.vacroncam3.tool.ADD_DEVICE_DBService;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.tool.device.T06b_IO_Callback;
import java.util.ArrayList;
import java.util.Timer;

public class DeviceControlActivity extends AppCompatActivity implements
        T06b_IO_Callback {

	int currWindowsType;
	int currWundowPage;

	DeviceManagement deviceManagement;

	String bIsP2P;
	int[] mChOfView;
	boolean isRunRelay;
	ArrayList<String[]> lvViewIOControlDate;
	int deviceType;

	Handler MsgHandlerP2P;
	ADD_DEVICE_DBService addDevideDB;
	public GetVideoThread_P2P m_videoThread_P2P, m_audioThread_Relay;
	public Timer m_audioTimer_Relay;
	public GetVideoThread_IP m_VideoThread_IP_Audio;
	public GetVideoThread_DK_IP m_VideoThread_DK_IP_Audio;
	public Timer m_videoTimerIP;
	Boolean isOpenAudio;
	Boolean isOpenVoice;
	int currSelectCH;
	int openAudioCH;
	private Handler handlerT06;
	public GetVideoThread_WiFi_Simple_Connect[] m_SCvideoThread_Ary;

	/**
	 * Reads the T06 IO state off the UI thread, rewrites each row of lvViewIOControlDate as
	 * {label, "Y", state}, then posts message 2 to handlerT06. Any exception drops the whole
	 * update without notice.
	 */
	public void getIO_State_P2P() {
		new Thread(new Runnable() {

			public void run() {
				try {

					fuho_p2p_fleetSrv fuhoP2PSrv = new fuho_p2p_fleetSrv(
							"p2p.example", "24680",
							"guest", "guest",
							deviceManagement.getAcc(), deviceManagement.getPwd());
					String ChState = fuhoP2PSrv.getIO_T06State(
							deviceManagement.getUid(), 0, 0);

					String obj[] = new String[lvViewIOControlDate.size()];

					for (int i = 0; i < lvViewIOControlDate.size(); i++) {
						String item = lvViewIOControlDate.get(i)[0];
						// "-1" from the server marks every row "N". Otherwise character i of the
						// state string gives row i, e.g. "10" with three rows gives Y, N, N.
						if (ChState.equals("-1")) {
							obj[i] = "N";
						} else {
							try {
								// A state string shorter than the list makes charAt throw, which
								// leaves that row "N".
								if (String.valueOf(ChState.charAt(i)).equals("1")) {
									obj[i] = "Y";
								} else {
									obj[i] = "N";
								}
							} catch (Exception e) {
								try {
									obj[i] = "N";
								} catch (Exception err1) {
									return;
								}
							}
						}
						try {
							lvViewIOControlDate.set(i, new String[] { item,
									"Y", obj[i] });
						} catch (Exception err) {
							return;
						}
					}

					Message rtnmsg = new Message();
					rtnmsg.what = 2;
					handlerT06.sendMessage(rtnmsg);

				} catch (Exception err) {
				}

			}

		}).start();
	}

	/**
	 * Does nothing unless isOpenAudio is already true. Channels here are 1-based, so thread
	 * constructors get openAudioCH - 1.
	 */
	public void openAudio() {
		if (isOpenAudio) {
			switch (deviceType) {
			case 1:
			case 2:
			case 6:
				// Type 6 without P2P plays audio over a direct DK IP connection
				if (deviceType == 6 && bIsP2P.equalsIgnoreCase("N")) {
					openAudioCH = this.currSelectCH;
					// The previous audio source is stopped before a new one is created, so only
					// one source plays at a time.
					stopAudio();
					m_VideoThread_DK_IP_Audio = new GetVideoThread_DK_IP(this,
							mChOfView, openAudioCH - 1, deviceManagement,
							MsgHandlerP2P, currWundowPage, currWindowsType,
							true, "", "", 1, false, false, "", false, 0, null,
							true, false);
					m_videoTimerIP = new Timer("VideoTimer99");
					// The task starts after a 100 ms delay, and audio is switched on just after
					// scheduling.
					m_videoTimerIP.schedule(m_VideoThread_DK_IP_Audio, 100);
					m_VideoThread_DK_IP_Audio.setAudio(true);
				} else {
					// Without a relay, audio is switched on the running P2P video thread. A relay
					// thread is rebuilt only when none exists or the selected channel changed, so
					// the same channel is never restarted.
					if (!isRunRelay && m_videoThread_P2P != null) {
						openAudioCH = this.currSelectCH;
						m_videoThread_P2P.changeAudio();
					} else if (this.m_audioThread_Relay == null
							|| openAudioCH != this.currSelectCH) {
						openAudioCH = this.currSelectCH;
						stopAudio();
						m_audioThread_Relay = new GetVideoThread_P2P(
								DeviceControlActivity.this, openAudioCH,
								deviceManagement);
						m_audioTimer_Relay = new Timer("AudioTimer");
						m_audioTimer_Relay.schedule(m_audioThread_Relay, 100);
					}
				}
				break;
			case 8:
				Log.i("TAG", "openAudio 001:" + openAudioCH + "," + currSelectCH);
				openAudioCH = this.currSelectCH;
				stopAudio();
				// openAudioCH is passed twice: once as the 0-based index and once as the 1-based
				// channel.
				m_VideoThread_IP_Audio = new GetVideoThread_IP(this, mChOfView,
						openAudioCH - 1, deviceManagement, MsgHandlerP2P,
						currWundowPage, currWindowsType, true, "", "",
						openAudioCH, false, false, "", false, 0, null, true);
				m_videoTimerIP = new Timer("VideoTimer99");
				m_videoTimerIP.schedule(m_VideoThread_IP_Audio, 100);
				m_VideoThread_IP_Audio.setAudio(true);
				Log.i("TAG", "openAudio 003:" + openAudioCH);
				break;
			case 9:
				try {
					// Only the first simple-connect thread carries audio. A null or empty array is
					// ignored.
					if (this.m_SCvideoThread_Ary[0] != null) {
						this.m_SCvideoThread_Ary[0].setAudio(true);
					}
				} catch (Exception err) {
				}
				break;
			case 10:
				if (!isRunRelay && m_videoThread_P2P != null) {
					openAudioCH = this.currSelectCH;
					m_videoThread_P2P.changeAudio();
				} else if (this.m_audioThread_Relay == null
						|| openAudioCH != this.currSelectCH) {
					openAudioCH = this.currSelectCH;
					stopAudio();
					m_audioThread_Relay = new GetVideoThread_P2P(
							DeviceControlActivity.this, openAudioCH,
							deviceManagement);
					m_audioTimer_Relay = new Timer("AudioTimer");
					m_audioTimer_Relay.schedule(m_audioThread_Relay, 100);
				}
			default:
				break;
			}
			isOpenAudio = true;
		}
	}

	void stopAudio() {
		if (this.m_audioThread_Relay != null) {
			this.m_audioThread_Relay.SetRunning(false);

			try {
				// The 50 ms pause lets the relay task see the stop flag before it is cancelled.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			this.m_audioThread_Relay.cancel();
			this.m_audioThread_Relay = null;
		}

		// The relay thread is always null by this point, so the timer is cancelled whenever it
		// exists.
		if (this.m_audioTimer_Relay != null && this.m_audioThread_Relay == null) {
			this.m_audioTimer_Relay.cancel();
			this.m_audioTimer_Relay = null;
		}

		try {
			if (this.m_SCvideoThread_Ary[0] != null) {
				this.m_SCvideoThread_Ary[0].setAudio(false);
			}
		} catch (Exception err) {
		}
		try {
			if (this.m_VideoThread_DK_IP_Audio != null) {
				this.m_VideoThread_DK_IP_Audio.setAudio(false);
				this.m_VideoThread_DK_IP_Audio.SetRunning(false);
				this.m_VideoThread_DK_IP_Audio = null;
			}
		} catch (Exception err) {
		}
		try {
			if (this.m_VideoThread_IP_Audio != null) {
				this.m_VideoThread_IP_Audio.setAudio(false);
				this.m_VideoThread_IP_Audio.SetRunning(false);
				this.m_VideoThread_IP_Audio = null;
			}
		} catch (Exception err) {
		}
		if (this.m_videoTimerIP != null) {
			this.m_videoTimerIP.cancel();
			this.m_videoTimerIP = null;
		}
	}

	public int audioCH() {
		// Converts to 0-based, e.g. 3 gives 2. A value of 0 or less is returned unchanged.
		int ret = openAudioCH > 0 ? openAudioCH - 1 : openAudioCH;
		return ret;
	}

	public boolean getIsPlayAudio() {
		return isOpenAudio;
	}

	public boolean getIsOpenVoice() {
		return isOpenVoice;
	}

	private void openDB() {
		addDevideDB = new ADD_DEVICE_DBService(this);
	}

	private void closeDB() {
		if (addDevideDB != null) {
			addDevideDB.close();
		}
	}

	/**
	 * Each update opens its own DB service and closes it afterwards. It returns false if the
	 * statement throws.
	 */
	public boolean updateDB_name(String id, String name) {
		openDB();
		boolean result = true;
		try {
			Object[] arrayOfObject = { name, id };
			addDevideDB.executeUpdate("update add_devices_data "
					+ "set name = ? where id = ? ", arrayOfObject);
		} catch (Exception e) {
			result = false;
		}
		closeDB();
		return result;
	}

	public boolean updateDB(String id, String name, String type, String address,
			String sport, String isP2P, String uid, String dAcc, String dPwd,
			String totCh, String isAudio, String isMain, String mac,
			String isConnWifi, String wifiName, String wifiPwd) {
		openDB();
		boolean result = true;
		try {
			// Values must follow the placeholder order in the SQL, with id last for the where
			// clause.
			Object[] arrayOfObject = { name, type, address, sport, isP2P, uid,
					dAcc, dPwd, totCh, isAudio, isMain, mac, isConnWifi,
					wifiName, wifiPwd, id };
			addDevideDB.executeUpdate("update add_devices_data "
					+ "set name = ?, type = ?, address = ?, sport = ?, is_p2p = ?, "
					+ "uid = ?, d_acc = ?, d_pwd = ?, tot_ch = ?, is_audio = ?, "
					+ "is_main = ?, mac = ?, is_conn_wifi = ?, wifi_name = ?, "
					+ "wifi_pwd=? where id = ? ", arrayOfObject);
		} catch (Exception e) {
			Log.d("TAG", "updateDB err");
			result = false;
		}
		closeDB();
		return result;
	}

}
