package com.jalviria.vacroncam3.connect.p2p;

import android.app.Activity;
import android.os.Handler;
import android.view.SurfaceView;
import com.jalviria.audio.G711UCodec;
import com.jalviria.vacroncam3.tool.MediaDecoder;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import com.jalviria.vacroncam3.ui.home.DeviceListView;
import com.jalviria.vacroncam3.ui.home.pb.PlayBackVideoActivity;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.avcodec;
import org.bytedeco.javacpp.avformat;
import org.bytedeco.javacpp.avutil;
import org.bytedeco.javacpp.swscale;

public class GetVideoThread_P2P extends TimerTask
{
	boolean isDecoderP = true;

	Activity		 m_MainActivity = null;
	private boolean			 m_running      = false;
	int[]		 mViewIdxAry = null;
	private boolean			 bisPlayAudio = false,bisPlayAudioPB = false;
	final int	 FIND_00dcH264 = 1;
	final int	 FIND_00dcH264_01dcH264 = 2;
	final int	 FIND_I_FRAME_LEN = 3;
	final int	 FIND_P_FRAME_LEN = 4;
	final int	 FIND_AUDIO_FRAME_LEN = 5;
	final int   RECONNECT=100;
	final int   FIND_FRAME_LEN=101;
	final int   FIND_HEADER=201;
	final int   FIND_DATA=202;
	final int	FIND_IPCAM_BOUNDARY_STR=301;
	final int	FIND_IPCAM_BOUNDARY=302;
	final int	FIND_IPCAM_FRAME_SIZE=303;
	final int	FIND_IPCAM_FRAME=304;
	final int	FIND_NVR_BOUNDARY_STR=401;
	final int	FIND_NVR_BOUNDARY=402;
	final int	FIND_NVR_FRAME_SIZE=403;
	final int	FIND_NVR_FRAME=404;
	final int   FIND_AUDIO_NVR_FRAME=405;
	final int	FIND_CLOUD_BOUNDARY_STR=501;
	final int	FIND_CLOUD_BOUNDARY=502;
	final int	FIND_CLOUD_FRAME_SIZE=503;
	final int	FIND_CLOUD_FRAME=504;
	final int	FIND_PC200_BOUNDARY_STR=601;
	final int	FIND_PC200_BOUNDARY=602;
	final int	FIND_PC200_FRAME_SIZE=603;
	final int	FIND_PC200_FRAME=604;
	final String H265_HEAD_I = "0000000140";
	final String H265_HEAD_P = "0000000102";
	long			mLCH=0;
	int				mViewIdx;
	String 				DeviceID="",VehicleID="",Remote="";
	List<Map<String, String>> vDvrList = null;
	List<Map<String, String[]>> vWinNVRList = null;
	Map<String, String[]> vGpsMAp = null;
	Map<String, String[]> vGetGPS = null;
	List<String> cloudList = null;
	boolean bGetDeviceList= false;
	boolean bGetDeviceListEnd= false;
	boolean bSetWH=false;
	boolean mFlag = false;
	int state = 2;
	Socket clientSocket = null;
	InputStream is=null;  
	OutputStream os=null;
	Socket clientSocketXMStreaming = null;
	InputStream isXMStreaming=null;
	OutputStream osXMStreaming=null;
	DeviceManagement deviceManagement=null;
	private boolean bNVR = false;
	boolean initAV = false;
	private avformat.AVFormatContext avFormatContext = null;
	private boolean isRecording = false;
	boolean XM_login = false;
	String XM_SessionID = "";
	boolean XM_isShowVideo = false;
	String sMacAddress = "";
	long frameCount=0;
	Date d1=null;
	Date d2=null;
	long IFrame_DiffTime=0;
	int Device_FPS = 0;
	long PFrameCount = 0;
	int PFrame_Gap=2;
	boolean isCalFPS = false;
	long IFrameCount=0;
	int frameResolution=0;
	int widthForDxDVR=352;
	int heightForDxDVR=288;

	public boolean HWDecoder = false;
	private MediaDecoder mDecoder = null;
	private FileOutputStream fos = null;
	private SurfaceView mSurfaceView = null;
	private String h264FileName = "";
	boolean haveIFrame = false;
	int HW_w=0,HW_h=0;
	Handler handler=null;
	Handler handDownload;
	int HWDecoderInitDelayTime = 1500;
	G711UCodec G711Decoder = null;
	boolean bIsFocusView=false;
	boolean bIsNVRAudioOpen=false;

	boolean isIPCAM_P2P = true;
	
	int windotype1=0;
	int windotype2=0;
	
	avcodec.AVCodecContext c = null;
	avutil.AVFrame picture = null;
	PointerPointer pic= null,apic = null;
	PointerPointer point2 = null;
	avcodec.AVCodec codec = null;
	avcodec.AVPicture avPicture = null;
    swscale.SwsContext img_convert_ctx = null;

    boolean isDK_P2P = false;
    int						offsetCH = 0;
    int						streamQuilaty = 1;
    
    boolean isLiveVideo = true;
    String playBack_StartTime = "",playBack_EndTime="";
	boolean isDK_Relay=false;
	boolean isDownload=false;
	boolean isPushVideo=false;
	private boolean isChangeCH = false;
	fuho_p2p1 p2p1 = null;
	boolean isHomePlay=false;
	DeviceListView deviceListView;
	String serverIP="p2p.example";
	String deviceName;
	boolean isGetGPS=false;
	boolean  isErrRunRealy=true;

	boolean ischangSub_P2P = false;
	private int frames = 0;

	/**
	 * Used without a handler or view index. Audio starts enabled and isDK_P2P is false.
	 */
	public GetVideoThread_P2P(Activity m_MainActivity, long LCH, DeviceManagement deviceManagement){
		isDK_P2P = false;
		this.m_MainActivity= m_MainActivity;
		m_running      = true;
		this.bisPlayAudio=true;
		// Stored one lower than the value passed in, so LCH 1 gives mLCH 0.
		mLCH=LCH-1;
		this.deviceManagement=deviceManagement;
	}

	public GetVideoThread_P2P(Activity m_MainActivity, int[] mViewIdxAry, long mLCH, DeviceManagement deviceManagement, 
			Handler h, int windotype1, int windotype2, boolean isLiveVideo, String playBack_StartTime,
			String playBack_EndTime, boolean isDK_Relay,
			int cTime_type, boolean isDownload, boolean isGetGPS){
		this.windotype1 = windotype1;
		this.windotype2 = windotype2;
		this.bisPlayAudio=false;
		this.bisPlayAudioPB=false;
		bIsNVRAudioOpen=false;
		this.m_MainActivity= m_MainActivity;
		isHomePlay=false;
		this.isLiveVideo=isLiveVideo;
		this.deviceManagement=deviceManagement;
		this.isDownload=isDownload;
		this.isDK_Relay=isDK_Relay;
		this.isGetGPS=isGetGPS;
		
		// In this constructor isDK_P2P is always the opposite of isDK_Relay.
		if(!isDK_Relay)
			isDK_P2P=true;
		else isDK_P2P = false;
		
		this.m_MainActivity= m_MainActivity;
		m_running      = true;
		this.mViewIdxAry=mViewIdxAry;
		// mViewIdx comes from cTime_type, not from mViewIdxAry.
		this.mViewIdx=cTime_type;
		this.mLCH=mLCH;
		
		// In live mode the playback start and end times are left as empty strings.
		if(!isLiveVideo) {
			this.playBack_StartTime=playBack_StartTime;
			this.playBack_EndTime=playBack_EndTime;
		}
		this.handler=h;
		// A download requires m_MainActivity to be a PlayBackVideoActivity, or the cast throws
		// ClassCastException. deviceManagement must be non-null here.
		if(isDownload){
			handDownload = ((PlayBackVideoActivity)m_MainActivity).getHandDownload();
			deviceName=this.deviceManagement.getName();
		}

		// When the task only fetches GPS, no control list is built. Otherwise the P2P or relay
		// variant is picked from isDK_P2P and given windotype2.
		if(!isGetGPS) {
			if(isDK_P2P)
				initCtrlList_P2P(this.windotype2);
			else initCtrlList_Relay(this.windotype2);
		}
	}


	/**
	 * Used for home-screen playback. It is always live, starts with audio off, and uses stream
	 * quality 1.
	 */
	public GetVideoThread_P2P(DeviceListView deviceListView, int cType, DeviceManagement deviceManagement, Handler h, boolean isDK_Relay) {
		this.streamQuilaty=1;
		this.windotype1 = 0;
		this.windotype2 = 0;
		this.bisPlayAudio=false;
		this.bisPlayAudioPB=false;
		bIsNVRAudioOpen=false;
		isHomePlay=true;
		this.deviceListView=deviceListView;
		isLiveVideo=true;
		this.deviceManagement=deviceManagement;
		this.isDK_Relay=isDK_Relay;
		m_running      = true;
		this.mViewIdx=cType;
		this.handler=h;

		// Integer.valueOf throws NumberFormatException if getPlayCH is not numeric.
		if(!isDK_Relay) {
			isDK_P2P=true;
			// On the P2P path, mLCH comes from chToP2PchLong, while initCtrlList receives the raw
			// play channel.
			mLCH= chToP2PchLong(deviceManagement.getPlayCH());
			initCtrlList(Integer.valueOf(deviceManagement.getPlayCH()));
		} else {
			isDK_P2P = false;
			// On the relay path both mLCH and initCtrlList use the play channel minus one, so "3"
			// gives 2.
			mLCH = Integer.valueOf(deviceManagement.getPlayCH())-1;
			initCtrlList((int) (mLCH));
		}
		
	}

	/**
	 * Channel is taken from the device's play channel minus one, with audio enabled and isDK_P2P
	 * false. No handler or control list is set up.
	 */
	public GetVideoThread_P2P(DeviceListView deviceListView, DeviceManagement deviceManagement) {
		this.isDK_P2P = false;
		this.deviceListView=deviceListView;
		m_running      = true;
		this.bisPlayAudio=true;
		mLCH=Integer.valueOf(deviceManagement.getPlayCH())-1;
		this.deviceManagement=deviceManagement;
	}

}
