/*
 * Talks to remote servers over one TCP connection, shared through clientSocket, is and os, in
 * three wire formats. Binary "3GAP"/"V105" packets handle the device list, relay lookups and
 * recording lists. Text "VCP" messages, joined by Util.VCP_SPLIT_CHAR, drive PTZ, door relays, GPS
 * and I/O queries. "3GTX"/"V100" requests get streams back, framed by "3GTSV100" or "3GDCV100".
 * Each network method opens and closes that connection itself, so calls on one instance must not
 * overlap; relay lookups leave device id, token, ip, port and timestamp in fields that the getters
 * decode and the stream requests send.
 */
package com.jalviria.vacroncam3.connect.p2p;
import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;
import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;
import com.jalviria.audio.G711UCodec;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.ui.home.pb.PlayBackVideoActivity;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;

/**
 * Client for a server that speaks fixed-layout packets tagged "3GAP" over one TCP socket;
 * runVDVR_GetDeviceList fetches the device list once, or keeps re-fetching it with GPS data while
 * mFlag is set.
 *
 * All calls share the socket, the streams and the header arrays, so two calls must not run at the
 * same time. Each call closes the connection before it returns.
 *
 * This class builds fixed-layout request packets. Each one starts with the "3GAP" and "V105"
 * markers, followed by command fields and 32-byte string slots at fixed offsets. The offsets must
 * not move, so zero gaps are kept even where nothing is written.
 *
 * Talks to the fleet server over one TCP socket. It builds fixed 264-byte request packets and
 * collects GPS records for the player thread `gt`.
 *
 * Reads the "3GTSV100" framed relay stream for playback, live view or download.
 */
// Holds the socket connection state and the routines that talk to the relay and device servers
// for relay address lookup, door and PTZ commands, and GPS queries.
public class fuho_p2p_fleetSrv {

    /**
     * Server address and port of every connection made through this instance. The port stays a
     * string and is parsed with Integer.valueOf on each connect, so a non-numeric value throws
     * NumberFormatException inside the callers' try blocks.
     */
    String ipaddress 	= "";
    String port 		= "";
    /**
     * Credentials written into the binary request packets. The device-list request sends account
     * and password directly, and the relay, playback-list and summary requests pass them as the
     * second and third builder arguments, which land at offsets 20 and 52.
     */
    String account 		= "";
    String password 	= "";
    /**
     * Credentials of the text VCP commands (their U: and P: fields) and of the 3GTX stream
     * requests. The relay lookups also write them into the two trailing 32-byte slots at offsets
     * 196 and 228.
     */
    String device_account   = "";
    String device_password	= "";
    /**
     * Cache of the last values decoded by getrelayHost and getrelayPort; 8900 is only the starting
     * value until getrelayPort runs.
     */
    String relayHost 	= "";
    int relayPort	= 8900;
    String DeviceId = "";
    /**
     * Scratch values for the record being parsed in runVDVR_GetDeviceList; they are reset at the
     * start of every record and overwritten by the next one.
     */
    String DeviceID 	= "";
    String VehicleID = "";
    String Remote = "";
    /**
     * Set true on each way out of runVDVR_GetDeviceList, success or failure, so another thread can
     * poll isGetDeviceListEnd. It is also set when a polling pass fails and the loop goes on to
     * retry.
     */
    boolean bGetDeviceListEnd = false;
    /**
     * Device id to {latitude, longitude, field 8} parsed in polling mode. It is recreated on every
     * call of runVDVR_GetDeviceList and cleared whenever a new record block starts.
     */
    private Map<String, String[]> vGpsMAp = null;
    private Map<String, String[]> vGetGPS = null;
    /**
     * Loop condition of runVDVR_GetDeviceList; apart from it the loop ends only by return.
     */
    private boolean m_running = true;
    /**
     * Allocated afresh with the payload length of every audio packet handled in runVDVRAudio.
     */
    protected byte[] m_out_bytes;
    /**
     * Shared connection: null means not connected. Every loop reconnects when it finds
     * clientSocket null, which is the state CloseConnection leaves behind.
     */
    private Socket clientSocket = null;
    private InputStream is = null;
    private OutputStream os = null;
    /**
     * One single-key map per device, vehicle id to device id, built by runVDVR_GetDeviceList
     * outside polling mode; null until the first connect.
     */
    private List<Map<String,String>> vDvrList = null;
    
    /**
     * Tag and version that start every binary request. The device-list reader also accepts replies
     * whose version is V104.
     */
    static final String APP_PACKET_TAG = "3GAP";
    static final String APP_PACKET_VERSION = "V105";
    
    /**
     * Fixed string slot sizes of the 3GAP packets. Strings are copied at their full length and the
     * write offset then moves by the slot size, so a longer string runs into the following slot.
     */
    static final int APP_SMALL_TXTSIZ = 32;
    static final int APP_LARGE_TXTSIZ = 64;
    static final int APP_Start_VideoStream = 1;
    static final int APP_Client_Auth = 28;   // 28 0x1C
    static final int APP_Client_Stop = 29;
    static final int APP_Client_Relay_Auth = 30;
    static final int APP_Client_PB_List = 31;
    static final int APP_Client_PB_RecordSummary = 32;
    /**
     * Command code and length field of the device-list request. The same 284 appears in the
     * record-length test used when polling.
     */
    static final int APP_Client_QueryOnlineDeviceInfo = 130;   // 0x82  获取主机列表
    static final int APP_Client_ControlDevice = 134;
    /**
     * Reply type the device-list reader requires right after the flag field; any other type ends
     * the attempt.
     */
    static final int APP_Server_ReplyResult = 32769; // 0x8001
    static final int APP_DevInfoInte = 284;  // 0x11C  获取主机列表包长

    /**
     * Same value as the 0x02 type field that the 3GTX request builders write.
     */
    private static final int TXService_Type_AppLogin = 2;
    private static final String TXSERVICE_TAG = "3GTX";
    private static final String TXSERVICE_VERSION = "V100";
    private static final int TXSERVICE_LARGE_TXTSIZ = 64;
    private static final int TXSERVICE_SMALL_TXTSIZ = 32;
    //0=初始, 2=已連線, 101=接收封包, 100=斷線
    /**
     *   狀態：
     *   2: searching for the "3GTSV100" header, 101: header found, 100: reconnect
     */
    int state = 0;
    /**
     * Codes of the shared state field as runVDVR_GetDeviceList uses it. The stream loops keep
     * their own literal codes 2, 101 and 100 in the same field, and their 100 coincides with
     * RECONNECT.
     */
    final int FIND_HEADER=201;
    final int RECONNECT=100;
    
    final int FIND_DATA=202;  
    
    /**
     * Switches runVDVR_GetDeviceList into polling mode: 5000 ms timeouts instead of 3000, a GPS
     * block per record, and a reconnect about every three seconds instead of returning.
     */
    boolean mFlag = false;    
    
    /**
     * Filled from a 208-byte relay reply. The device id comes from offset 132 (64 bytes, up to
     * 196), the token id from 196..199, the relay ip from 200..203 and the relay port from
     * 204..207. The ip slot can also carry the codes 401 and 404 that isGetRelayHost tests.
     */
    byte[] bAPP_CtrlItem_deviceid = new byte[64];
    byte[] bAPP_CtrlItem_ip = new byte[4]; 
    byte[] bAPP_CtrlItem_port = new byte[4]; 
    byte[] bAPP_CtrlItem_tokenid = new byte[4]; 
    /**
     * Passed to the relay builders, where it picks request type 0x1E or 0x1C and, when set, lets
     * the caller's data-type byte into the packet. In the old builders it chooses between that
     * byte and an audio code.
     */
    boolean isRelay = false;

    /**
     * Used by the relay lookups and text commands; sets isGetPBList but leaves gList and gt null.
     */
    public fuho_p2p_fleetSrv(String ip, String port, String account, String password, String device_account, String device_password)
    {  	    
		this.ipaddress = ip;
		this.port = port;
		this.account = account;
		this.password = password;
		this.device_account = device_account;
		this.device_password = device_password;
		isGetPBList=true;
    }
    
    /**
     * Variant for playback listing. The list and summary methods test gList.isRunning() before and
     * during every attempt, so they need the gList given here.
     */
    public fuho_p2p_fleetSrv(String ip, String port, String account, String password, String device_account, String device_password, GetDKP2PList gList)
    {    
		this.ipaddress = ip;
		this.port = port;
		this.account = account;
		this.password = password;
		this.device_account = device_account;
		this.device_password = device_password;
		isGetPBList=true;
		this.gList=gList;
    }
    
    /**
     * Variant that fixes isRelay, which selects the request type of every relay lookup made later.
     */
    public fuho_p2p_fleetSrv(String ip, String port, String account, String password, String device_account, String device_password, boolean isRelay)
    {    
		this.ipaddress = ip;
		this.port = port;
		this.account = account;
		this.password = password;
		this.device_account = device_account;
		this.device_password = device_password;        
		this.isRelay = isRelay;
    }
    
    /**
     * Variant for the stream loops, which read their run flag, times, handlers and audio channel
     * from gt and hand every frame to it. The relay builders also read gt's audio settings when it
     * is set.
     */
    public fuho_p2p_fleetSrv(String ip, String port, String account, String password, String device_account, String device_password, boolean isRelay,GetVideoThread_P2P gt)
    {    
		this.ipaddress = ip;
		this.port = port;
		this.account = account;
		this.password = password;
		this.device_account = device_account;
		this.device_password = device_password;        
		this.isRelay = isRelay;
		this.gt=gt;
    }
    
    // big-endian bytes of an int
    private byte[] toByteArray2(int iSource) {
        byte[] bLocalArr = new byte[4];
        for( int i = 3; i >= 0; i-- ) {
                bLocalArr[i] = (Integer.valueOf(iSource >>> 24)).byteValue();
                iSource <<= 8;
        }
        return bLocalArr;
    }
    
    /**
     * Prints each byte to standard error, then renders it as eight bits, most significant first,
     * with each group followed by a space; "A" (65) gives "01000001 ".
     */
    private static String toBinary(String str) {
        byte[] bytes = str.getBytes();
        System.err.println("byte[] bytes = ");
        for (byte b : bytes) {
            System.err.println(b);
                }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            for (int i = 0; i < 8; i++) {
                sb.append((b & 128) == 0 ? 0 : 1);
                        b <<= 1;
                }
            sb.append(' ');
        }
        return sb.toString();
    }
    
    /**
     * Lays out the device-list request in a 500-byte zeroed buffer. The tag goes at 0, the version
     * at 4, flag 1 at 8, command 130 at 12, length 284 at 16, account at 20, password at 52, the
     * token at 84 and a zero int at 116. Bytes 120 and on stay zero, and the whole 500 bytes are
     * sent.
     */
    private byte[] InitRequest_VDVR_GetDeviceList(String account,String password,String apptokenid)
    {
    	byte[] bOut = new byte[500];
    	for(int i = 0; i < bOut.length;i++)
    		 bOut[i] = 0;
    		  byte[] bAPP_PACKET_TAG =APP_PACKET_TAG.getBytes();
    		  int iCurNdx = 0;
    		  System.arraycopy(bAPP_PACKET_TAG, 0, bOut, iCurNdx, bAPP_PACKET_TAG.length);
    		  iCurNdx += bAPP_PACKET_TAG.length;
    		  byte[] bAPP_PACKET_VERSION =APP_PACKET_VERSION.getBytes();
    		  System.arraycopy(bAPP_PACKET_VERSION, 0, bOut, iCurNdx, bAPP_PACKET_VERSION.length);
    		  iCurNdx += bAPP_PACKET_VERSION.length;
    		  byte[] bAPP_PktItem_dataflag =toByteArray2(1);
    		  System.arraycopy(bAPP_PktItem_dataflag, 0, bOut, iCurNdx,4);
    		  iCurNdx +=4;
    		  byte[] bAPP_CtrlItem_type = toByteArray2(APP_Client_QueryOnlineDeviceInfo);	
    		  System.arraycopy(bAPP_CtrlItem_type, 0, bOut, iCurNdx,4);
    		  iCurNdx +=4;
    		  byte[] bAPP_CtrlItem_len = toByteArray2(APP_DevInfoInte); 
    		  System.arraycopy(bAPP_CtrlItem_len, 0, bOut, iCurNdx,4);
    		  iCurNdx +=4;
    		  // These locals shadow the fields of the same name, so the relay results stored in
    		  // the fields are untouched.
    		  byte[] bAPP_CtrlItem_deviceid = account.getBytes();
    		  System.arraycopy(bAPP_CtrlItem_deviceid, 0, bOut, iCurNdx,bAPP_CtrlItem_deviceid.length);
    		  iCurNdx += APP_SMALL_TXTSIZ;
    		  byte[] bAPP_CtrlItem_ip = password.getBytes();
    		  System.arraycopy(bAPP_CtrlItem_ip, 0, bOut, iCurNdx,bAPP_CtrlItem_ip.length);
    		  iCurNdx += APP_SMALL_TXTSIZ;     				  
    		  String token=apptokenid;
    		  byte[] bApptokenid = token.getBytes();
    		  System.arraycopy(bApptokenid, 0, bOut, iCurNdx,bApptokenid.length);
    		  iCurNdx += APP_SMALL_TXTSIZ;
    		  byte[] bAPP_CtrlItem_port = toByteArray2(0);
    		  System.arraycopy(bAPP_CtrlItem_port, 0, bOut, iCurNdx,4);
    		  iCurNdx += 4;	  		  
    	return bOut;
    }
    
    /**
     * Returns true with getvDvrList filled after one complete reply, or false on any failure. In
     * polling mode it never returns true and keeps refreshing vGpsMAp until the loop condition
     * fails. A reply is found by scanning bytes for its 8-byte header, then a fixed run of fields
     * is checked, then the announced number of records is read.
     */
    public boolean runVDVR_GetDeviceList() { 
    			// Device count announced by the reply header. It survives across loop passes so
    			// that FIND_DATA can use it.
    			int iCurDeviceNums = 0;
    			// Sliding window of the last 8 bytes read, compared with "3GAPV104" and
    			// "3GAPV105". It is not cleared between reconnects.
    			byte[] bInitSubBuf = new byte[8];
    			byte[] bInit1Byte = new byte[1];
    			byte[] bInitLenBuf = new byte[4];
    			// Shared read buffer for the 100-byte header block and the record fields. Its 200
    			// bytes bound the variable tail read outside polling mode.
    			byte[] bBuf=new byte[200];
    			vGpsMAp = new HashMap<String, String[]>();
    			vGetGPS = new HashMap<String, String[]>();	
        while (m_running) { 	 		    			
    			int ignore, k, l, between, i;
                    		
                 try {  
            			  // A null socket starts a new pass: a fresh list, a header search and a
            			  // new request. Connect and read timeouts are 3000 ms normally and 5000
            			  // ms when polling.
            			  if (clientSocket == null) {
                 			 vDvrList = new ArrayList<Map<String,String>>();

                 			 state = FIND_HEADER;
                          	  clientSocket = new Socket();
                          	  if (!mFlag)
                          	  clientSocket.connect(new InetSocketAddress(ipaddress, Integer.valueOf(port).intValue()),3000);
                          	  else
                              clientSocket.connect(new InetSocketAddress(ipaddress, Integer.valueOf(port).intValue()),5000);
                              clientSocket.setSoTimeout(mFlag ? 5000 : 3000);
                              is = clientSocket.getInputStream();
                              os = clientSocket.getOutputStream();
                              
                              // The token is the current Unix time in seconds cut to its last 8
                              // digits and prefixed with the account; 1234567890 gives
                              // "<account>-34567890".
                              String Apptoken=String.valueOf(System.currentTimeMillis() / 1000);
                              if(Apptoken.length()>8)
                       	   Apptoken=Apptoken.substring(Apptoken.length()-8);              
                              Apptoken=account+"-"+Apptoken;
                              Thread.sleep(200);
                           byte[] bOut = InitRequest_VDVR_GetDeviceList(account,password,Apptoken);
                           os.write(bOut);
                           os.flush();
             			  }
  	                 switch (state) {
                     
                     // Reads one byte per pass, so the loop returns here until the window matches
                     // or the stream ends. A read timeout between bytes throws into the catch
                     // below.
                     case FIND_HEADER:                       
                            ignore = is.read(bInit1Byte, 0, 1);
  	                        if(ignore<0)
  	                        {
  	                          state = RECONNECT;
  	                        }
  	                        else if (ignore == 1) {
  	                            // slide the last 8 bytes to find the packet tag and version
  	                            for (k = 0; k < 7; k++)
  	                                bInitSubBuf[k] = bInitSubBuf[(k + 1)];
  	                            bInitSubBuf[7] = bInit1Byte[0];
  	                            boolean isVer104 = Arrays.equals(bInitSubBuf,  (APP_PACKET_TAG + "V104").getBytes());	
  	                            boolean isVer105 = Arrays.equals(bInitSubBuf,  (APP_PACKET_TAG + "V105").getBytes());
  	                            // After the header come a 4-byte flag, a 4-byte type that must
  	                            // equal 0x8001, a 4-byte length of at least 8, a skipped 100-byte
  	                            // block and the 4-byte device count. A short read of any of them
  	                            // is treated like a closed stream.
  	                            if ((isVer104)  || (isVer105))
  	                            {
  	                                //dwFlag, dwType
  	                                ignore = is.read(bBuf, 0, 4);
  	                                if(ignore!=4)
  	                                {
  	                                    state = RECONNECT;
  	                                }
  	                                else
  	                                {
  	                                    ignore = is.read(bInitLenBuf, 0, 4);
  	                                    if(ignore!=4)
  	                                    {
  	                                        state = RECONNECT;
  	                                    }
  	                                    else
  	                                    {
  	                                        int dwType = Util.toInt2(bInitLenBuf);              
  	                                        if(dwType == APP_Server_ReplyResult)
  	                                        {
  	                                            ignore = is.read(bInitLenBuf, 0, 4);
  	                                            if(ignore!=4)
  	                                            {
  	                                                state = RECONNECT;
  	                                            }
  	                                            else
  	                                            {
  	                                                int LenThis = Util.toInt2(bInitLenBuf);
  	                                                if(LenThis < 8)
  	                                                {
  	                                                    state = RECONNECT;
  	                                                }
  	                                                else
  	                                                {
  	                                                    ignore = is.read(bBuf, 0, 100);
  	                                                    if(ignore<100)
  	                                                    {
  	                                                        state = RECONNECT;
  	                                                    }
  	                                                    else
  	                                                    {
  	                                                        ignore = is.read(bInitLenBuf, 0, 4);
  	                                                        if(ignore!=4)
  	                                                        {
  	                                                            state = RECONNECT;
  	                                                        }
  	                                                        else
  	                                                        {
  	                                                            iCurDeviceNums = Util.toInt2(bInitLenBuf);
  	                                                            state = FIND_DATA;
  	                                                        }
  	                                                    }
  	                                                }
  	                                            }
  	                                        }
  	                                        else {state = RECONNECT;}
  	                                    }
  	                                }
  	                            }
  	                        }
	                          break;  
	                          	                 
   		    		  // Each record is a 4-byte length, a 64-byte device id and a 32-byte vehicle
   		    		  // id, both ending at their first zero byte. A tail follows whose layout
   		    		  // depends on polling mode.
   		    		  case FIND_DATA:	        {
                            vDvrList.clear();
                          vGpsMAp.clear();
                         for (i = 0; i < iCurDeviceNums; i++) {
                                DeviceID ="";VehicleID="";Remote="";
								// Waits 30 ms, then requires at least 4 bytes already buffered. A
								// record that has not arrived yet aborts the pass. Outside polling
								// the whole call then returns false, while vDvrList keeps the
								// records parsed so far.
								Thread.sleep(30);
								between = is.available();
                     		    	if (between < 4) {
                     						state = RECONNECT;
                     						break;
                     					   }
									is.read(bInitLenBuf, 0, 4);
	    							int LenThis = Util.toInt2(bInitLenBuf);
	                                for(l=0;l<bBuf.length;l++)
                                      bBuf[l]=0;
                                    ignore = is.read(bBuf, 0, 64);
                        // Because bBuf was zeroed and only 64 bytes were read, index 64 is always
                        // zero, so the id is at most 64 bytes long.
                        int iSDeviceId=bBuf.length;
								if(ignore!=64) 
								   {
									 state = RECONNECT;
									 break;
                                   } 
								else
								{m:for(k=0;k<bBuf.length;k++)
								{ if(bBuf[k]==0)
								  { iSDeviceId = k;
								    break m;
                                  }
								}
                                    DeviceID = new String(bBuf, 0, iSDeviceId, "UTF-8");
	    							}
	    							for(l=0;l<bBuf.length;l++)
	    								bBuf[l]=0;
	    							ignore = is.read(bBuf, 0, 32);
	    							// The same bound holds here: byte 32 is a cleared zero, so the
	    							// vehicle id is at most 32 bytes.
	    							int len,AppTokenid=bBuf.length;
	    							if(ignore!=32)
	    							{ state = RECONNECT;
	    							  break;
	    							}	 
									else
									{m:for(len=0;len<bBuf.length;len++)
	  								{ if(bBuf[len]==0)
								       { AppTokenid = len;
								         break m;
                                       }
								    }
                                    VehicleID = new String(bBuf, 0, AppTokenid, "UTF-8");
									}
                                    // Outside polling the length counts its own 4 bytes plus the
                                    // 96 id bytes, so LenThis - 100 bytes remain; 284 leaves 184
                                    // to skip. The remainder must fit the 200-byte buffer or the
                                    // pass fails.
                                    if(!mFlag)
	    							{
                                     if(LenThis-100 < 0 || LenThis-100 > bBuf.length)
                                     {
                                         state = RECONNECT;
                                         break;
                                     }
                                     ignore = is.read(bBuf, 0, LenThis-100);
	    							 if(ignore<(LenThis-100))
	    							{
                                         state = RECONNECT;
	    								 break;
                                     }
	    							}
	    							// Polling records add 40 skipped bytes, a 12-byte time and a
	    							// 128-byte GPS text, 280 bytes in all with the length field. A
	    							// record of 284 or more carries LenThis - 280 further bytes,
	    							// and that count must be at most 4.
	    							if(mFlag)
	    							{
                                     ignore = is.read(bBuf, 0, 40);
	    							if(ignore<40)
	    								{state = RECONNECT;
										 break;
                                        }
	    							byte[] bDevTime= new byte[12];
	    							ignore = is.read(bDevTime, 0, 12); if(ignore<12) {state = RECONNECT;  break;}
	    							for(int ii=0;ii<bBuf.length;ii++)  bBuf[ii]=0;
	    							ignore = is.read(bBuf, 0, 128);
	    							String[] gpsTmp =new String[3];
	    							if(ignore<128) 
		 	 			 		    {state = RECONNECT;   
		 	 			 		     break;
                                   }
		 	 			 		    // The GPS text ends at the first zero byte, at most 128 bytes
		 	 			 		    // since byte 128 was cleared.
		 	 			 		    String gpsInfo="";int gpsLen=bBuf.length;
		 	 			 		    m:for(k=0;k<bBuf.length;k++)
		 	 			 		    {
		 	 			 		    	if(bBuf[k]==0)
		 	 			 		            {
		 	 			 		             gpsLen = k;
		 	 			 		             break m;
		 	     						   }
		 	 			 		    }
                                        gpsInfo = new String(bBuf, 0, gpsLen,"UTF-8");
		 	 			   		  String[] gps=gpsInfo.split(",");
		 	 			   		// latitude, longitude and one more field of the GPS sentence
		 	 			   		if(gps.length>=9)
		 	 			   		{	
		 	 			   		// Field 3 "2503.1234" has its dot at index 4, so it becomes 25 +
		 	 			   		// 3.1234/60 = 25.0520567. Field 5 "12130.5000" has its dot at
		 	 			   		// index 5 and becomes 121 + 30.5/60 = 121.5083333. Fields of other
		 	 			   		// shapes are stored unchanged, and no sign is applied for
		 	 			   		// hemisphere.
		 	 			   		gpsTmp[0]=gps[3];
		 	 			   		gpsTmp[1]=gps[5];
		 	 			   		gpsTmp[2]=gps[8];
		 	 			   		// degrees and minutes to decimal degrees
		 	 			   		if(gpsTmp[0].indexOf(".")==4)
		 	 			   			gpsTmp[0] = String.valueOf(Double.parseDouble(gpsTmp[0].substring(0,2))+(Double.parseDouble(gpsTmp[0].substring(2))/60));
		 	 			   		if( gpsTmp[1].indexOf(".")==5)
		 	 			   			gpsTmp[1] = String.valueOf(Double.parseDouble(gpsTmp[1].substring(0,3))+(Double.parseDouble(gpsTmp[1].substring(3))/60));
		 	 			   		// A record whose GPS text has fewer than 9 comma-separated fields
		 	 			   		// leaves no entry for its device.
		 	 			   		vGpsMAp.put(DeviceID, gpsTmp);
		 	 			   		}
		 	 			   		if(ignore<12)
		 							   {state = RECONNECT;
		 								break;}
		 	 				  if(LenThis>=284)
		 						{
		 	 			 	      LenThis=LenThis-284+4;
		 	 			 	      if(LenThis > bInitLenBuf.length)
		 	 			 	      {state = RECONNECT;
		 	 			 	       break;
		 	 			 	      }
		 	 			 	      ignore = is.read(bInitLenBuf, 0, LenThis);  
		 	 				      if(ignore<LenThis)
		 	 				      {state = RECONNECT;
		 	 				       break;
		 	 				      }
		 	 					}
	    							}
							else {
		 			   	  // Outside polling each record becomes its own one-key map, so repeated
		 			   	  // vehicle ids stay as separate list entries and do not overwrite each
		 			   	  // other.
		 			   	  Map<String, String> vtmp = new HashMap<String, String> ();
		  				  vtmp.put(VehicleID, DeviceID);
		  				  vDvrList.add(vtmp);
		 			   }
                   }
                    // Polling always closes and reconnects after a full block, which re-sends the
                    // request; only a clean non-polling pass returns true.
                    if(mFlag || state == RECONNECT)
                    	state = RECONNECT;
                    else
                    {
                     bGetDeviceListEnd = true;
                     CloseConnection();
					 return true;
                    }
	    		}
            break;	    	

                     default:
                         // RECONNECT: retry when polling, otherwise give up
                         try {
                             if (mFlag) {
                                 CloseConnection();
                                 // Together with the 200 ms pause before sending, this gives a new
                                 // request roughly every three seconds.
                                 Thread.sleep(2940);
                             } else {
                                 CloseConnection();
                                 bGetDeviceListEnd = true;
                                 return false;
                             }
                         } catch (Exception e2) {
                             e2.printStackTrace();
                         }
                         break;
	  		}
	  	}
                  catch (Exception e) {
                    // Any exception, a read timeout included, ends a non-polling call with false.
                    // When polling the loop waits 2 s and reconnects.
                    bGetDeviceListEnd = true;
                 	e.printStackTrace();
	 	 			 CloseConnection();
                    if(!mFlag)
                 	      return false;
                    else
			            try {
                          Thread.sleep(2000);
			            } catch (Exception e3) {
                          e3.printStackTrace();
			            }
                } 	
        }
                // Reached only when m_running is false.
                bGetDeviceListEnd = true;
            CloseConnection();	  
            return false;
	}
    /**
     * Returns the live list, not a copy; it is cleared again whenever a new record block starts.
     */
    public List<Map<String,String>> getvDvrList() {

    	return vDvrList;
    }
    private static final int TXAudio = 0x20;

    /**
     * The stream loops compare the frame-type byte with these values as literals. 0x01 and 0x10
     * frames are shown without a sequence check and mark a channel ready. 0x03 and 0x12 frames
     * must continue the sequence numbering. 0x10 and 0x12 lead to gt.changeAV_265 or
     * changeAV_265_P2P being called.
     */
    private static final int TXVideo_H264_FULLIVOP = 0x01;
    private static final int TXVideo_H265_FULLIVOP = 0x10;
    private static final int TXVideo_H264_PVOP = 0x03;
    private static final int TXVideo_H265_PVOP = 0x12;

    final int FIND_IPCAM_BOUNDARY_STR = 301;
    final int FIND_IPCAM_BOUNDARY=302;
    final int FIND_IPCAM_FRAME_SIZE=303;
    final int FIND_IPCAM_FRAME=304;

    final int FIND_NVR_BOUNDARY_STR = 401;
    final int FIND_NVR_BOUNDARY=402;
    final int FIND_NVR_FRAME_SIZE=403;
    final int FIND_NVR_FRAME=404;

    private final int FIND_00dcH264_01dcH264 	= 2;

    private final int FIND_FRAME_LEN 		= 101;
   
    /**
     * Player thread that supplies the run flag, playback range, handlers and audio channel. The
     * stream loops call it without a null check, so it must be given through the matching
     * constructor.
     */
    private GetVideoThread_P2P gt=null;

    /**
     * Set once the first H.265 frame type is seen in runVDVR or runVDVR_PB_old and never cleared,
     * so later calls on this instance keep passing true to the frame callback.
     */
    private boolean isH265 = false;



    /**
     * Record count and byte length of a playback list or summary, copied from offsets 200 and 204
     * of the 208-byte reply.
     */
    byte[] bAPP_CtrlItem_List_Count = new byte[4]; 
    byte[] bAPP_CtrlItem_List_Length = new byte[4]; 
    private GetDKP2PList gList=null;
    boolean isGetPBList = false;

    /**
     * Taken from gt at the start of each GPS or playback run. Progress, end and download messages
     * go here.
     */
    private Handler handler=null;


    /**
     *   判別為遠端錄像還是即時影像 (ture 即時)
     */
    boolean isLiveVideo = true;
    /**
     * Prefix of download files: the device name, "_", and the start time with "+" turned into "_"
     * and ":" into "-". A start of the form YYYY-MM-DD+hh:mm:ss yields
     * "<name>_YYYY-MM-DD_hh-mm-ss".
     */
    private String saveFileNameLead="";
    /**
     * Latches after the finish messages 10 and 7 are sent, so a later end check or a disconnect
     * does not send them again.
     */
    boolean isDownloadFinish = false;
    /**
     * Raw stream writers for createFile, wirteToFile and saveToMP4; runVDVRAudio also closes fos
     * when it stops.
     */
    FileOutputStream fos = null;
    FileOutputStream fos_Audio = null;
    String fileName = "";
    String audioFileName = "";
    /**
     * Frame rate last used by saveToMP4, replaced by each call's argument.
     */
    int iVideoFrameRate=25;    

    /**
     * Run flag of the hold-style loops: runDoor_Down, runPTZ_new and runDoor_T06 repeat while it
     * is true, and the last two then send their stop commands. runPTZ and runDoor also require it
     * before accepting a reply. Only setisRunPTZ(true) sets it again after a stop.
     */
    boolean isRunPTZ = true;
    /**
     * When false, getGPS still reads the reply but discards it and returns an empty map.
     */
    boolean isGetGPS = true;
    
    
    /**
     * Token of the form <device_account>-<8 digits>, set by the relay and playback-list calls. The
     * stream, stop and GPS requests send whatever value was stored last.
     */
    String timestamp;

	/**
	 * Closes output, input and socket and sets each to null, so the next loop pass reconnects.
	 * Calling it again does nothing because the fields are already null, and close errors are only
	 * printed.
	 */
	private void CloseConnection() {
		try {
			if (os != null) {
				os.close();
				os = null;
			}
			if (is != null) {
				is.close();
				is = null;
			}
			if (clientSocket != null) {
				if (!clientSocket.isClosed())
					clientSocket.close();
				clientSocket = null;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public boolean isGetDeviceListEnd() {
		return bGetDeviceListEnd;
	}

	/**
	 * Each byte is masked with 0xFF before its two nibbles index the table, so 0xFF gives "FF"
	 * rather than a negative index; {0x0A,(byte)0xFF} yields "0AFF".
	 */
	private String byteArrayToHexString(byte[] bSrc) {
		char[] sHex = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		int value;
		char[] cTmp = new char[bSrc.length * 2];
		for (int i = 0; i < bSrc.length; i++) {
			value = ((int) bSrc[i]) & 0xFF;
			cTmp[i * 2] = (char) sHex[value >>> 4];
			cTmp[i * 2 + 1] = (char) sHex[value & 0x0F];
		}
		return new String(cTmp);
	}

	/**
	 * Asks the server for the relay of deviceAccount with one request and returns true only for a
	 * reply of exactly 208 bytes, after storing its fields for the getters. The loop body runs at
	 * most once: a 124-byte reply pushes hh past the bound, and any other outcome breaks or sets
	 * hh to 10.
	 */
	public boolean runVDVR_GetRelaySrvAddr(String deviceAccount, long requestNo, byte[] realIP, byte[] realPort) {
		int tempLen = 0;
		boolean isNeedPass = false;
		byte[] tempBytes208 = new byte[208];

		Log.i("TAG", "runVDVR_GetRelaySrvAddr 001-0");
		for (int hh = 0; hh < 1; hh++) {
			try {
				int mTimeOut = 3000;
				if (clientSocket == null) {
					clientSocket = new Socket();
					clientSocket.setReceiveBufferSize(1024);
					clientSocket.setSoTimeout(mTimeOut);
					SocketAddress address = new InetSocketAddress(ipaddress, Integer.valueOf(port));
					clientSocket.connect(address, 2 * 1000);
					is = clientSocket.getInputStream();
					os = clientSocket.getOutputStream();

					// Sets the shared timestamp field that later stream and stop requests reuse.
					timestamp = String.valueOf(System.currentTimeMillis() / 1000);
					if (timestamp.length() > 8) {
						timestamp = timestamp.substring(timestamp.length() - 8);
					}
					timestamp = device_account + "-" + timestamp;
					// Arguments map by position onto the builder's parameters. account lands at
					// offset 20, password at 52, the token at 84 and deviceAccount at 128. The
					// device credentials go at 196 and 228. realIP gives the single byte at 260
					// and realPort the one at 261, the latter only when isRelay is set.
					byte[] command = InitRequest_VDVR_GetRelaySrvAddr(requestNo, account, password, deviceAccount,
							timestamp, device_account, device_password, isRelay, realIP, realPort);
					os.write(command);
				}
				// Fills the 208-byte buffer; only the returned count is used to classify the
				// reply, and 124 and 208 are the two sizes handled.
				tempLen = Util.readInputDataWithTimeout(is, tempBytes208, 3000);

				Log.i("TAG", "runVDVR_GetRelaySrvAddr 001 len = " + tempLen);

				// A 124-byte reply is logged as text and counts as failure.
				if (tempLen == 124) {
					Log.i("TAG", "runVDVR_GetRelaySrvAddr 001 tempBytes208 = " + new String(tempBytes208));
					hh++;
					CloseConnection();
					continue;
				}

				// a 208-byte reply carries the device id, token id, relay ip and relay port
				if (tempLen == 208) {
					System.arraycopy(tempBytes208, 132, bAPP_CtrlItem_deviceid, 0, bAPP_CtrlItem_deviceid.length);// device
					System.arraycopy(tempBytes208, 196, bAPP_CtrlItem_tokenid, 0, bAPP_CtrlItem_tokenid.length);
					System.arraycopy(tempBytes208, 200, bAPP_CtrlItem_ip, 0, bAPP_CtrlItem_ip.length);// ip
					System.arraycopy(tempBytes208, 204, bAPP_CtrlItem_port, 0, bAPP_CtrlItem_port.length);// port
					Log.i("TAG", "runVDVR_GetRelaySrvAddr 002 tempBytes208 = " + new String(tempBytes208));

					isNeedPass = true;
				}
				CloseConnection();
			} catch (Exception e) {
				Log.i("TAG", "runVDVR_GetRelaySrvAddr 001-2:" + e.getMessage());
				e.printStackTrace();
				CloseConnection();
			} finally {
				CloseConnection();
			}

			if (isNeedPass)
				break;
			hh = 10;
		}
		Log.i("TAG", "runVDVR_GetRelaySrvAddr 001-1");
		return isNeedPass;
		
	}

	/**
	 * Same exchange as runVDVR_GetRelaySrvAddr with shorter timeouts (1500 ms socket, 1000 ms
	 * read). It uses the older 264-byte layout, where the channel is a 4-byte int rather than an
	 * 8-byte value.
	 */
	public boolean runVDVR_GetRelaySrvAddr_old(String deviceAccount, int requestNo, byte[] realIP, byte[] realPort) {
		int tempLen = 0;
		boolean isNeedPass = false;
		byte[] tempBytes208 = new byte[208];

		Log.i("TAG", "runVDVR_GetRelaySrvAddr 001-0");
		for (int hh = 0; hh < 1; hh++) {
			try {
				if (clientSocket == null) {
					int mTimeOut = 1500;
					clientSocket = new Socket();
					clientSocket.setReceiveBufferSize(1024);
					clientSocket.setSoTimeout(mTimeOut);
					SocketAddress address = new InetSocketAddress(ipaddress, Integer.valueOf(port));
					clientSocket.connect(address, 2 * 1000);
					is = clientSocket.getInputStream();
					os = clientSocket.getOutputStream();

					timestamp = String.valueOf(System.currentTimeMillis() / 1000);
					if (timestamp.length() > 8) {
						timestamp = timestamp.substring(timestamp.length() - 8);
					}
					timestamp = device_account + "-" + timestamp;
					// Positional mapping into the old builder. account and password fill offsets
					// 20 and 52, and timestamp fills 84. deviceAccount takes the 64-byte id slot
					// at 128, and the device credentials go at 196 and 228. realIP and realPort
					// give the single bytes at 260 and 261.
					byte[] command = InitRequest_VDVR_GetRelaySrvAddr_old(requestNo, account, password, deviceAccount,
							timestamp, device_account, device_password, isRelay, realIP, realPort);
					os.write(command);
				}
				tempLen = Util.readInputDataWithTimeout(is, tempBytes208, 1000);

				if (tempLen == 124) {
					hh++;
					CloseConnection();
					continue;
				}

				if (tempLen == 208) {
					System.arraycopy(tempBytes208, 132, bAPP_CtrlItem_deviceid, 0, bAPP_CtrlItem_deviceid.length);// device
					System.arraycopy(tempBytes208, 196, bAPP_CtrlItem_tokenid, 0, bAPP_CtrlItem_tokenid.length);
					System.arraycopy(tempBytes208, 200, bAPP_CtrlItem_ip, 0, bAPP_CtrlItem_ip.length);// ip
					System.arraycopy(tempBytes208, 204, bAPP_CtrlItem_port, 0, bAPP_CtrlItem_port.length);// port
					isNeedPass = true;
				}
				CloseConnection();
			} catch (Exception e) {
				Log.i("TAG", "runVDVR_GetRelaySrvAddr 001-2:" + e.getMessage());
				e.printStackTrace();
				CloseConnection();
			} finally {
				CloseConnection();
			}

			if (isNeedPass)
				break;
			hh = 10;
		}
		Log.i("TAG", "runVDVR_GetRelaySrvAddr 001-1");
		return isNeedPass;
	}

	/**
	 * Repeats the D12 command for deviceAccount and mCH over one kept connection for as long as
	 * isRunPTZ stays true, and always returns false; a reply with "R:1" is only logged. With a 500
	 * ms read timeout the command goes out again after each reply or timeout, so a silent device
	 * receives it about every half second.
	 */
	public boolean runDoor_Down(String deviceAccount, int mCH, String CMDType) {
		int tempLen_readTimeOut = 500;
		boolean isNeedPass = false;

		byte[] tempBytes = new byte[50];

		try {

			// Built once before the loop, so every repetition sends identical bytes.
			byte[] command = InitRequest_DKPTZ(deviceAccount, mCH, CMDType, device_account, device_password);

			while (isRunPTZ) {
				try {
					if (clientSocket == null) {
						try {
							clientSocket = new Socket();
							clientSocket.setReceiveBufferSize(1024);
							clientSocket.setSoTimeout(tempLen_readTimeOut);
							SocketAddress address = new InetSocketAddress(ipaddress, Integer.valueOf(port));
							clientSocket.connect(address, 1000);
							is = clientSocket.getInputStream();
							os = clientSocket.getOutputStream();
						} catch (Exception e) {
							// When connecting fails, the half-made socket is closed and the loop
							// retries at once. The 200 ms pause applies only after a success has
							// been seen.
							Log.d("TAG_Door", " create Exception action = " + CMDType + "  mCH=" + mCH);
							if (clientSocket != null) {
								CloseConnection();
								if (isNeedPass) {
									Thread.sleep(200);
								}
								continue;
							}
						}
					}

					os.write(command);

					for (int i = 0; i < 50; i++)
						tempBytes[i] = 0;

					// The reply is split on Util.VCP_SPLIT_CHAR, and an "R:" field equal to 1
					// counts as success. trim() also removes the zero padding of the 50-byte
					// buffer, so "R:1" followed by zeros still matches.
					if (is.read(tempBytes, 0, 50) > 0) {
						if (isRunPTZ) {
							String re = new String(tempBytes);
							if (!re.equals("")) {
								String[] msgList = re.split(new String(Util.VCP_SPLIT_CHAR));
								for (int i = 0; i < msgList.length; i++) {
									if (msgList[i].startsWith("R:")) {
										if (msgList[i].substring("R:".length(), msgList[i].length()).trim().equals("1")) {
											Log.i("TAG_Door", "isResult GO OK  action = " + CMDType + "  mCH=" + mCH);
											isNeedPass = true;
										}
									}
								}
							}
						}
					}
				} catch (SocketTimeoutException e) {
					// A read timeout keeps the connection and simply loops to send again. Any
					// other error drops the connection so the next pass reconnects.
					Log.i("TAG_Door", "e_readTimeout action = " + CMDType + "  mCH=" + mCH);
				} catch (Exception e1) {
					Log.d("TAG_Door", "Rrning err action = " + CMDType + "  mCH=" + mCH);
					CloseConnection();
					if (isNeedPass) {
						Thread.sleep(200);
					}
				}
			}
		} catch (Exception e2) {
			Log.d("TAG_Door", "Rrning err action = " + CMDType + "  mCH=" + mCH);
			CloseConnection();
		}

		CloseConnection();
		return false;
	}

	/**
	 * Sends the D12 command repeatedly while isRunPTZ is true. Once it is cleared, it sends one
	 * STOP for the same channel and leaves, always returning false. The move phase uses a 500 ms
	 * read timeout, a third of the 1500 ms used for the STOP exchange.
	 */
	public boolean runPTZ_new(String deviceAccount, int mCH, String CMDType) {
		int tempLen_readTimeOut = 1500;
		boolean isNeedPass = false;

		byte[] tempBytes = new byte[50];

		try {

			byte[] command = InitRequest_DKPTZ(deviceAccount, mCH, CMDType, device_account, device_password);

			while (true) {
				// once stopped, send STOP; any failure here ends the run
				if (!isRunPTZ) {
					if (clientSocket == null) {
						clientSocket = new Socket();
						clientSocket.setReceiveBufferSize(1024);
						clientSocket.setSoTimeout(tempLen_readTimeOut);
						SocketAddress address = new InetSocketAddress(ipaddress, Integer.valueOf(port));
						clientSocket.connect(address, 1000);
						is = clientSocket.getInputStream();
						os = clientSocket.getOutputStream();
					}

					// The STOP goes over the connection already open, or over a new one made with
					// the 1500 ms timeout; its reply is only logged.
					byte[] commandstop = InitRequest_DKPTZ(deviceAccount, mCH, "STOP", device_account, device_password);
					os.write(commandstop);

					for (int i = 0; i < 50; i++)
						tempBytes[i] = 0;

					if (is.read(tempBytes, 0, 50) > 0) {
						String re = new String(tempBytes);
						if (!re.equals("")) {
							String[] msgList = re.split(new String(Util.VCP_SPLIT_CHAR));
							for (int i = 0; i < msgList.length; i++) {
								if (msgList[i].startsWith("R:")) {
									if (msgList[i].substring("R:".length(), msgList[i].length()).trim().equals("1")) {
										Log.i("TAG_PTZ", "isResult STOP OK action = " + CMDType + "  mCH=" + mCH);
									}
								}
							}
						}
					}

					break;
				}

				try {
					if (clientSocket == null) {
						try {
							clientSocket = new Socket();
							clientSocket.setReceiveBufferSize(1024);
							// 1500 / 3 = 500 ms, so a silent device gets the command again every
							// half second.
							clientSocket.setSoTimeout(tempLen_readTimeOut / 3);
							SocketAddress address = new InetSocketAddress(ipaddress, Integer.valueOf(port));
							clientSocket.connect(address, 1000);
							is = clientSocket.getInputStream();
							os = clientSocket.getOutputStream();
						} catch (Exception e) {
							Log.d("TAG_PTZ", " create Exception action = " + CMDType + "  mCH=" + mCH);
							if (clientSocket != null) {
								CloseConnection();
								Thread.sleep(200);
								continue;
							}
						}
					}

					os.write(command);

					for (int i = 0; i < 50; i++)
						tempBytes[i] = 0;

					if (is.read(tempBytes, 0, 50) > 0) {
						if (isRunPTZ) {
							String re = new String(tempBytes);
							if (!re.equals("")) {
								String[] msgList = re.split(new String(Util.VCP_SPLIT_CHAR));
								for (int i = 0; i < msgList.length; i++) {
									if (msgList[i].startsWith("R:")) {
										if (msgList[i].substring("R:".length(), msgList[i].length()).trim().equals("1")) {
											Log.i("TAG_PTZ", "isResult GO OK  action = " + CMDType + "  mCH=" + mCH);
											isNeedPass = true;
										}
									}
								}
							}
						}
					}
				} catch (SocketTimeoutException e) {
					Log.i("TAG_PTZ", "e_readTimeout action = " + CMDType + "  mCH=" + mCH);
				} catch (Exception e1) {
					Log.d("TAG_PTZ", "Rrning err action = " + CMDType + "  mCH=" + mCH);
					CloseConnection();
					if (isNeedPass) {
						Thread.sleep(200);
					}
				}
			}
		}

		catch (Exception e2) {
			Log.d("TAG_PTZ", "Rrning err action = " + CMDType + "  mCH=" + mCH);
			CloseConnection();
		}
		CloseConnection();
		return false;
	}

	/**
	 * Called from another thread to end runDoor_Down, runPTZ_new or runDoor_T06; the last two then
	 * send their stop commands.
	 */
	public void stopRunPTZ() {
		isRunPTZ = false;
	}

	/**
	 * Sends one D12 command, then, after a 300 ms pause, a STOP over a new connection. It returns
	 * true only if the STOP reply carries "R:1"; the first reply is read but does not affect the
	 * result.
	 */
	public boolean runPTZ(String deviceAccount, int mCH, String CMDType) {
		int tempLen_readTimeOut = 1500;
		boolean isNeedPass = false;

		byte[] tempBytes = new byte[50];

		try {

			clientSocket = new Socket();
			clientSocket.setReceiveBufferSize(1024);
			clientSocket.setSoTimeout(tempLen_readTimeOut);
			SocketAddress address = new InetSocketAddress(ipaddress, Integer.valueOf(port));
			clientSocket.connect(address, 2 * 1000);
			is = clientSocket.getInputStream();
			os = clientSocket.getOutputStream();

			byte[] command = InitRequest_DKPTZ(deviceAccount, mCH, CMDType, device_account, device_password);
			os.write(command);

			for (int i = 0; i < 50; i++)
				tempBytes[i] = 0;

			if (is.read(tempBytes, 0, 50) > 0) {
				if (isRunPTZ) {
					String re = new String(tempBytes);
					if (!re.equals("")) {
						String[] msgList = re.split(new String(Util.VCP_SPLIT_CHAR));
						for (int i = 0; i < msgList.length; i++) {
							if (msgList[i].startsWith("R:")) {
								msgList[i].substring("R:".length(), msgList[i].length()).trim().equals("1");
							}
						}
					}
				}
			}

			try {
				for (int i = 0; i < 50; i++)
					tempBytes[i] = 0;

				if (clientSocket != null)
					CloseConnection();
				Thread.sleep(300);

				clientSocket = new Socket();
				clientSocket.setReceiveBufferSize(1024);
				clientSocket.setSoTimeout(tempLen_readTimeOut);
				address = new InetSocketAddress(ipaddress, Integer.valueOf(port));
				clientSocket.connect(address, 2 * 1000);
				is = clientSocket.getInputStream();
				os = clientSocket.getOutputStream();

				byte[] commandA = InitRequest_DKPTZ(deviceAccount, mCH, "STOP", device_account, device_password);
				os.write(commandA);
				if (is.read(tempBytes, 0, 50) > 0) {
					String re = new String(tempBytes);
					if (!re.equals("")) {
						String[] msgList = re.split(new String(Util.VCP_SPLIT_CHAR));
						for (int i = 0; i < msgList.length; i++) {
							if (msgList[i].startsWith("R:")) {
								if (msgList[i].substring("R:".length(), msgList[i].length()).trim().equals("1")) {
									isNeedPass = true;
									break;
								}
							}
						}
						Log.d("TAG", "");
					}
				}

				CloseConnection();

			} catch (Exception e) {
				e.printStackTrace();
				CloseConnection();
			} finally {
				CloseConnection();
			}
		} catch (Exception e) {
			CloseConnection();
		}
		CloseConnection();
		return isNeedPass;
	}

	/**
	 * Sends one Q05 query for deviceAccount and parses a single read of up to 500 bytes; fields
	 * E:, F: and G: become STATUS, UPDATE_TIME and GPS. Any failure or silence yields an empty
	 * map, and a field missing from the reply is simply absent.
	 */
	public HashMap<String, String> getGPS(String deviceAccount) {
		byte[] tempBytes = new byte[500];
		HashMap<String, String> tempHashMap = new HashMap<String, String>();
		try {
			// A request is sent only when no connection is open. With an open one, the reply is
			// read from it as it stands.
			if (clientSocket == null) {
				int mTimeOut = 1500;
				clientSocket = new Socket();
				clientSocket.setReceiveBufferSize(1024);
				clientSocket.setSoTimeout(mTimeOut);
				SocketAddress address = new InetSocketAddress(ipaddress, Integer.valueOf(port));
				clientSocket.connect(address, 2 * 1000);
				is = clientSocket.getInputStream();
				os = clientSocket.getOutputStream();

				byte[] command = InitRequest_GPS(deviceAccount, device_account, device_password);
				os.write(command);
			}

			for (int i = 0; i < 500; i++)
				tempBytes[i] = 0;

			// Only this one read is parsed, so a reply longer than 500 bytes, or one split across
			// reads, loses its tail.
			if (is.read(tempBytes, 0, 500) > 0) {
				if (isGetGPS) {
					String re = new String(tempBytes);
					if (!re.equals("")) {
						String[] msgList = re.split(new String(Util.VCP_SPLIT_CHAR));
						for (int i = 0; i < msgList.length; i++) {
							if (msgList[i].startsWith("E:")) {
								String state = msgList[i].substring("E:".length(), msgList[i].length()).trim();
								tempHashMap.put("STATUS", state);
							} else if (msgList[i].startsWith("F:")) {
								String time_ = msgList[i].substring("F:".length(), msgList[i].length()).trim();
								tempHashMap.put("UPDATE_TIME", time_);
							} else if (msgList[i].startsWith("G:")) {
								String temp = msgList[i].substring("G:".length(), msgList[i].length()).trim();
								tempHashMap.put("GPS", temp);
							}
						}
					}
				}

			}
			CloseConnection();
		} catch (Exception e) {
			e.printStackTrace();
			CloseConnection();
		} finally {
			CloseConnection();
		}
		return tempHashMap;
	}

	/**
	 * Sends the D12 command with item as device id, value as channel and cmd as the action, and
	 * returns true when the reply has "R:1". A non-STOP reply counts only while isRunPTZ is true;
	 * a STOP gets retries.
	 */
	public boolean runDoor(String item, int value, String cmd){
		boolean rtn = false;
		byte[] aryResult = new byte[50];
		int reValue;
		try {
			clientSocket = new Socket();
			clientSocket.setReceiveBufferSize(1024);
			clientSocket.setSoTimeout(1500);
			clientSocket.connect(new InetSocketAddress(ipaddress, Integer.valueOf(port).intValue()), 2000);
			is = clientSocket.getInputStream();
			os = clientSocket.getOutputStream();
			byte[] writeBuf = InitRequest_DKPTZ(item,value,cmd,this.device_account,this.device_password);
			os.write(writeBuf);
			for (int i = 0; i < aryResult.length; i++) {
				aryResult[i] = 0;
			}
			reValue = is.read(aryResult, 0, aryResult.length);
			if(cmd.equals("STOP")){
				// retry up to 3 times while the device sends no reply
				for(int i = 0; i < 3; i++){
					// The first pass reuses the reply already read, and later passes reconnect and
					// resend. Only a read returning 0 or -1 leads to a retry; a read timeout
					// throws and ends the loop through the catch.
					try{
						if(clientSocket==null){
							clientSocket = new Socket();
							clientSocket.setReceiveBufferSize(1024);
							clientSocket.setSoTimeout(1500);
							clientSocket.connect(new InetSocketAddress(ipaddress, Integer.valueOf(port).intValue()), 2000);
							is = clientSocket.getInputStream();
							os = clientSocket.getOutputStream();
							writeBuf = InitRequest_DKPTZ(item,value,cmd,this.device_account,this.device_password);
							os.write(writeBuf);
							reValue = is.read(aryResult, 0, aryResult.length);
						}
						if (reValue > 0) {
							String respond = new String(aryResult);
							if (!respond.equals("")) {
								String[] aryItem = respond.split(new String(Util.VCP_SPLIT_CHAR));
								for (int j = 0; j < aryItem.length; j++) {
									if (aryItem[j].startsWith("R:")) {
										String strValue = aryItem[j].substring(2, aryItem[j].length()).trim();
										if (strValue.equals("1")) {
											Log.i("TAGPTZ", "rtnValue OK");
											rtn = true;
											break;
										}
									}
								}
								Log.d("TAG", "");
							}
							CloseConnection();
							break;
						}else{
							CloseConnection();
							Log.i("TAGPTZ", "rtnValue Stop NG count" + (i + 1));
						}
					} catch (Exception e) {
						e.printStackTrace();
						CloseConnection();
						break;
					} finally {
						this.CloseConnection();
					}
				}
			}else if(reValue > 0 && this.isRunPTZ){
				String respond = new String(aryResult);
				if (!respond.equals("")) {
					String[] aryItem = respond.split(new String(Util.VCP_SPLIT_CHAR));
					for (int j = 0; j < aryItem.length; j++) {
						if (aryItem[j].startsWith("R:")) {
							String strValue = aryItem[j].substring(2, aryItem[j].length()).trim();
							if (strValue.equals("1")) {
								rtn = true;
								break;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			this.CloseConnection();
		}
		CloseConnection();
		return rtn;
	}

	/**
	 * Playback relay lookup with the same single-request pattern as runVDVR_GetRelaySrvAddr, but
	 * the packet also carries a start and end time. By position, devicePassword and devicePlayName
	 * reach the builder as the time strings it converts to seconds, and rootPassword and
	 * rootPlayName supply the bytes at 260 and 261.
	 */
	public boolean runVDVR_GetRelaySrvAddr_PB(String uid, long sessionId, byte[] rootPassword, byte[] rootPlayName, String devicePassword, String devicePlayName) {
		boolean result = false;
		byte[] aryResult = new byte[208];
		Log.i("TAG", "runVDVR_GetRelaySrvAddr 001-0");
		int times = 0;
		while (times < 1) {
			try {
				if (clientSocket == null) {
					clientSocket = new Socket();
					clientSocket.setReceiveBufferSize(1024);
					clientSocket.setSoTimeout(1500);
					clientSocket.connect(new InetSocketAddress(ipaddress, Integer.valueOf(port).intValue()), 2000);
					is = clientSocket.getInputStream();
					os = clientSocket.getOutputStream();
					timestamp = String.valueOf(System.currentTimeMillis() / 1000);
					// Cuts the seconds to their last 8 digits. The body runs at most once since
					// the result has 8 characters.
					while(timestamp.length()> 8){
						timestamp = timestamp.substring(timestamp.length() - 8);
					}
					timestamp = device_account+"-"+timestamp;
					byte[] writeBuf = InitRequest_VDVR_GetRelaySrvAddr_PB(sessionId,account,password,uid,timestamp,this.device_account,this.device_password, isRelay,rootPassword,rootPlayName,devicePassword,devicePlayName);
					os.write(writeBuf);
				}
				int listCountSize = Util.readInputDataWithTimeout(is, aryResult, 1000);
				// A 124-byte reply raises times to 1 and ends the loop with false. A 208-byte
				// reply stores the fields and gives true. Any other size gives false.
				if(listCountSize==124){
					times++;
					CloseConnection();
					continue;
				}
				if (listCountSize == 208) {
					// device id, token id, relay ip and relay port from the reply
					System.arraycopy(aryResult, 132, this.bAPP_CtrlItem_deviceid, 0, this.bAPP_CtrlItem_deviceid.length);
					System.arraycopy(aryResult, 196, this.bAPP_CtrlItem_tokenid, 0, this.bAPP_CtrlItem_tokenid.length);
					System.arraycopy(aryResult, 200, this.bAPP_CtrlItem_ip, 0, this.bAPP_CtrlItem_ip.length);
					System.arraycopy(aryResult, 204, this.bAPP_CtrlItem_port, 0, this.bAPP_CtrlItem_port.length);
					result = true;
				}
				CloseConnection();
				break;
			} catch (Exception e) {
				Log.i("TAG", "runVDVR_GetRelaySrvAddr 001-2:" + e.getMessage());
				e.printStackTrace();
				CloseConnection();
				break;
			} finally {
				CloseConnection();
			}
		}
		Log.i("TAG", "runVDVR_GetRelaySrvAddr 001-1");
		return result;
	}

	/**
	 * Same as runVDVR_GetRelaySrvAddr_PB with the older layout, whose channel is a 4-byte int at
	 * offset 192.
	 */
	public boolean runVDVR_GetRelaySrvAddr_PB_old(String uid, int sessionId, byte[] rootPassword, byte[] rootPlayName, String devicePassword, String devicePlayName) {
		boolean result = false;
		byte[] aryResult = new byte[208];
		Log.i("TAG", "runVDVR_GetRelaySrvAddr 001-0");
		int times = 0;
		while (times < 1) {
			try {
				if (clientSocket == null) {
					clientSocket = new Socket();
					clientSocket.setReceiveBufferSize(1024);
					clientSocket.setSoTimeout(1500);
					clientSocket.connect(new InetSocketAddress(ipaddress, Integer.valueOf(port).intValue()), 2000);
					is = clientSocket.getInputStream();
					os = clientSocket.getOutputStream();
					timestamp = String.valueOf(System.currentTimeMillis() / 1000);
					while(timestamp.length()> 8){
						timestamp = timestamp.substring(timestamp.length() - 8);
					}
					timestamp = device_account+"-"+timestamp;
					byte[] writeBuf = InitRequest_VDVR_GetRelaySrvAddr_PB_old(sessionId,account,password,uid,timestamp,this.device_account,this.device_password, isRelay,rootPassword,rootPlayName,devicePassword,devicePlayName);
					os.write(writeBuf);
				}
				int listCountSize = Util.readInputDataWithTimeout(is, aryResult, 1000);
				if(listCountSize==124){
					times++;
					CloseConnection();
					continue;
				}
				if (listCountSize == 208) {
					// device id, token id, relay ip and relay port from the reply
					System.arraycopy(aryResult, 132, this.bAPP_CtrlItem_deviceid, 0, this.bAPP_CtrlItem_deviceid.length);
					System.arraycopy(aryResult, 196, this.bAPP_CtrlItem_tokenid, 0, this.bAPP_CtrlItem_tokenid.length);
					System.arraycopy(aryResult, 200, this.bAPP_CtrlItem_ip, 0, this.bAPP_CtrlItem_ip.length);
					System.arraycopy(aryResult, 204, this.bAPP_CtrlItem_port, 0, this.bAPP_CtrlItem_port.length);
					result = true;
				}
				CloseConnection();
				break;
			} catch (Exception e) {
				Log.i("TAG", "runVDVR_GetRelaySrvAddr 001-2:" + e.getMessage());
				e.printStackTrace();
				CloseConnection();
				break;
			} finally {
				CloseConnection();
			}
		}
		Log.i("TAG", "runVDVR_GetRelaySrvAddr 001-1");
		return result;
	}



	/**
	 * Fetches a record summary and returns a map holding "SELECT_DATE" plus one entry per
	 * comma-separated code, keyed "1", "2" and so on. It makes up to two attempts while gList
	 * runs: a 124-byte reply drops the connection and tries again, while a 208-byte reply gives
	 * the body length and the body is read in one call.
	 */
	public HashMap<String, Object> runVDVR_GetP2P_Recoed_Summary(String date, int tv, String stateDate, int type){
		HashMap<String, Object> map = new HashMap<String, Object>();
		byte[] aryResult = new byte[208];
		int times = 0;
		while (times < 2 && gList.isRunning()) {
			try {
				if (clientSocket == null) {
					clientSocket = new Socket();
					clientSocket.setReceiveBufferSize(1024);
					clientSocket.setSoTimeout(1500);
					clientSocket.connect(new InetSocketAddress(ipaddress, Integer.valueOf(port).intValue()), 3000);
					is = clientSocket.getInputStream();
					os = clientSocket.getOutputStream();
					timestamp = String.valueOf(System.currentTimeMillis() / 1000);
					while(timestamp.length()> 8){
						timestamp = timestamp.substring(timestamp.length() - 8);
					}
					timestamp = device_account+"-"+timestamp;
					// By position, date lands in the slot at 128, stateDate becomes the start
					// seconds at 160 and type the 4-byte count at 164.
					byte[] writeBuf = InitRequest_VDVR_GetP2P_Recoed_Summary(tv,account,password,date, timestamp, this.device_account,this.device_password,stateDate,type);
					os.write(writeBuf);
				}
				int listCountSize = Util.readInputDataWithTimeout(is, aryResult, 2000);
				String st = new String(aryResult);
				if(listCountSize==124){
					times++;
					CloseConnection();
					continue;
				}
				if (listCountSize == 208) {
					System.arraycopy(aryResult, 200, this.bAPP_CtrlItem_List_Count, 0, this.bAPP_CtrlItem_List_Count.length);
					System.arraycopy(aryResult, 204, this.bAPP_CtrlItem_List_Length, 0, this.bAPP_CtrlItem_List_Length.length);
					int count = Util.toInt2(this.bAPP_CtrlItem_List_Count);
					int len = Util.toInt2(this.bAPP_CtrlItem_List_Length);
					Log.d("TAG", "listcount = "+(count) + "   listlength = "+len);
					// The body length comes from the server and the body is read in a single call.
					// A body that arrives short leaves the map empty, and a negative length throws
					// into the catch with the same result.
					aryResult = new byte[len];
					listCountSize = Util.readInputDataWithTimeout(is, aryResult, 1000);
					if (listCountSize == len && gList.isRunning()) {
						String[] strs = new String(aryResult).split(",");
					
						// The SELECT_DATE entry always reads "N" and "000000" and carries
						// stateDate. Each code then becomes an entry with IS_SUMMARY "N" for
						// "000000" and "Y" otherwise; "000000,010203" gives "1"→N and "2"→Y.
						HashMap<String, Object> map1 = new HashMap<String, Object>();
						map1.put("IS_SUMMARY", "N");
						map1.put("RECORD_SUMMARY", "000000");
						map1.put("SUMMARY", stateDate);
						map.put("SELECT_DATE", map1);
						for(int i = 0; i< strs.length; i++){
							map1 = new HashMap<String, Object>();
							map1.put("IS_SUMMARY", strs[i].equals("000000")?"N":"Y");
							map1.put("RECORD_SUMMARY", strs[i]);
							map.put((i+1)+"", map1);
						}
						Log.d("TAG", "");
					}
				}
				CloseConnection();
				break;
			} catch (Exception e) {
				Log.i("TAG", "runVDVR_GetP2PPBList 001-2:" + e.getMessage());
				e.printStackTrace();
				CloseConnection();
				break;
			} finally {
				CloseConnection();
			}
		}
		Log.i("TAG", "runVDVR_GetP2PPBList 001-1");
		return map;
	}

	// 分批获取回放列表：一批满60条时，从最后的结束时间继续请求下一批
	public ArrayList<HashMap<String, Object>> runVDVR_GetP2PPBList_new(String datatype, int channel, String startDate,
			String endDate, String szDate, String sendDate) {
		// Collects recordings between sendDate and endDate in batches over one connection. Each
		// batch is a request, a 208-byte reply with count and length, and a body of
		// "start,end,type" lines. A batch of 60 or more lines makes the next request start at the
		// end time of its last line, and a shorter batch ends the search.
		ArrayList<HashMap<String, Object>> returnList = new ArrayList<HashMap<String, Object>>();
		byte[] request;
		int response;
		byte[] buffer = new byte[208];
		String[] patoms;
		HashMap<String, Object> oneMap = new HashMap<String, Object>();
		Log.i("TAG", "runVDVR_GetP2PPBList 001-0");
		// Stays true while batches come back with 60 lines or more; a shorter batch clears it.
		boolean needSearchLastDate = true;
		// At most two connections are used. A 124-byte reply closes the connection and moves to
		// the next attempt, which reconnects and makes a new timestamp; every other outcome leaves
		// after the inner loop.
		attempts: for (int errcount = 0; errcount < 2 && gList.isRunning(); errcount++) {
			try {
				if (clientSocket == null) {
					clientSocket = new Socket();
					clientSocket.setReceiveBufferSize(1024);
					clientSocket.setSoTimeout(1500);
					clientSocket.connect(new InetSocketAddress(ipaddress, Integer.valueOf(port)), 3000);
					is = clientSocket.getInputStream();
					os = clientSocket.getOutputStream();

					// 生成时间戳
					timestamp = String.valueOf(System.currentTimeMillis() / 1000);
					if (timestamp.length() > 8) {
						timestamp = timestamp.substring(timestamp.length() - 8);
					}
					timestamp = device_account + "-" + timestamp;
				}

				// The request is rebuilt for each batch because sendDate moves forward; datatype
				// lands in the slot at 128.
				while (gList.isRunning() && needSearchLastDate) {
					request = InitRequest_VDVR_getP2P_PBList(channel, account, password, datatype, timestamp,
							device_account, device_password, sendDate, endDate);
					os.write(request);

					int dwTemp = Util.readInputDataWithTimeout(is, buffer, 2000);
					String tmpString = new String(buffer);

					response = dwTemp;
					if (response == 124) {
						CloseConnection();
						continue attempts;
					} else if (response == 208) {
						System.arraycopy(buffer, 200, bAPP_CtrlItem_List_Count, 0,
								bAPP_CtrlItem_List_Count.length);
						System.arraycopy(buffer, 204, bAPP_CtrlItem_List_Length, 0,
								bAPP_CtrlItem_List_Length.length);

						int listcount = Util.toInt2(bAPP_CtrlItem_List_Count);
						int listlength = Util.toInt2(bAPP_CtrlItem_List_Length);
						Log.d("TAG0910", "listcount = " + listcount + "   listlength = " + listlength);
						byte[] pblistraw0 = readListData(listlength);

						int result = pblistraw0.length;
						tmpString = new String(pblistraw0);

						String aPBCfgs[] = tmpString.split("\n");
						if (gList.isRunning()) {
							if (result == listlength) {
								// When the last line of a full batch already satisfies
								// Util.compare(startDate, end), the batch is dropped unparsed and
								// the request is repeated from that end time.
								if (aPBCfgs.length >= 60) {
									patoms = aPBCfgs[aPBCfgs.length - 1].split(",");
									String sEND = Util.byteAryToDate(patoms[1])[0];
									if (patoms.length >= 3 && Util.compare(startDate, sEND)) {
										Log.d("TAG0910", "listcount = " + listcount + "   sEND1 = " + sEND);
										sendDate = sEND;
										continue;
									}
								}
								for (int pi = 0; pi < aPBCfgs.length; pi++) {
									HashMap<String, Object> tmpMap = new HashMap<String, Object>();
									patoms = aPBCfgs[pi].split(",");

									if (patoms.length >= 3) {
										String sSTART = Util.byteAryToDate(patoms[0])[0];
										String sEND = Util.byteAryToDate(patoms[1])[0];
										// 第60条起的结束时间作为下一批请求的起点
										if (pi >= 59) {
											sendDate = sEND;
										}
										// Lines whose end satisfies Util.compare(startDate, end)
										// are skipped.
										if (Util.compare(startDate, sEND)) {
											continue;
										}
										// When the second part of Util.byteAryToDate for the start
										// differs from szDate, the line is kept only if both
										// Util.compare(startDate, start) and Util.compare(end,
										// startDate) hold. Its start is then replaced by
										// startDate.
										if (Integer.valueOf(szDate) != Integer
												.valueOf(Util.byteAryToDate(patoms[0])[1])) {
											if (!Util.compare(startDate, sSTART)||
 !Util.compare(sEND, startDate)) {
												continue;
											} else if (Util.compare(startDate, sSTART)) {
												sSTART = startDate;
											}
										}
										// An end whose second part differs from szDate is cut to
										// endDate when Util.compare(end, endDate) holds.
										if (Integer.valueOf(szDate) != Integer
												.valueOf(Util.byteAryToDate(patoms[1])[1])) {
											if (Util.compare(sEND, endDate)) {
												sEND = endDate;
											}
										}

										tmpMap.put("BYTE_START", patoms[0]);
										tmpMap.put("START", sSTART);
										tmpMap.put("BYTE_END", patoms[1]);
										tmpMap.put("END", sEND);
										// Type codes map to "0" for 0, "M" for 1, "A" for 2 and 4,
										// and "0" for anything else.
										if (patoms[2].equals("0")) {
											tmpMap.put("RESERVER", "0");
										} else if (patoms[2].equals("1")) {
											tmpMap.put("RESERVER", "M");
										} else if (patoms[2].equals("2")) {
											tmpMap.put("RESERVER", "A");
										} else if (patoms[2].equals("4")) {
											tmpMap.put("RESERVER", "A");
										} else {
											tmpMap.put("RESERVER", "0");
										}
										returnList.add(tmpMap);
									}
								}
								if (aPBCfgs.length < 60) {
									needSearchLastDate = false;
								}
								Log.d("TAG", "");
							}
						}
					}
				}
				// Leaving the inner loop, normally or because gList stopped, ends all attempts;
				// the finally closes the connection each time.
				break;
			} catch (Exception e) {
				Log.i("TAG", "runVDVR_GetP2PPBList 001-2:" + e.getMessage());
				e.printStackTrace();
				break;
			} finally {
				CloseConnection();
			}
		}
		Log.i("TAG", "runVDVR_GetP2PPBList 001-1");
		return returnList;
	}

	/**
	 * Single-batch variant: one request when connecting, one reply, one body. It has no 60-line
	 * continuation and does not skip lines whose end satisfies Util.compare(startDate, end); the
	 * start and end adjustments are the same.
	 */
	public ArrayList<HashMap<String, Object>> runVDVR_GetP2PPBList_new_1(String datatype, int channel, String startDate,
			String endDate, String szDate, String sendDate) {
		String patoms[];
		ArrayList<HashMap<String, Object>> returnList = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> oneMap = new HashMap<String, Object>();
		byte[] request;
		int response = 124;
		byte[] buffer = new byte[208];

		Log.i("TAG", "runVDVR_GetP2PPBList 001-0");
		for (int errcount = 0; errcount < 2 && gList.isRunning(); errcount++) {
			try {

				if (clientSocket == null) {
					clientSocket = new Socket();
					clientSocket.setReceiveBufferSize(1024);
					clientSocket.setSoTimeout(1500);
					clientSocket.connect(new InetSocketAddress(ipaddress, Integer.valueOf(port)), 3000);
					is = clientSocket.getInputStream();
					os = clientSocket.getOutputStream();

					// 生成时间戳
					timestamp = String.valueOf(System.currentTimeMillis() / 1000);
					if (timestamp.length() > 8) {
						timestamp = timestamp.substring(timestamp.length() - 8);
					}
					timestamp = device_account + "-" + timestamp;
					request = InitRequest_VDVR_getP2P_PBList(channel, account, password, datatype, timestamp,
							device_account, device_password, sendDate, endDate);
					os.write(request);
				}

				int dwTemp = Util.readInputDataWithTimeout(is, buffer, 2000);
				String tmpString = new String(buffer);

				response = dwTemp;
				if (response == 124) {
					// The continue still runs the finally, which closes the connection, so the
					// second attempt reconnects and resends.
					continue;
				} else if (response == 208) {
					System.arraycopy(buffer, 200, bAPP_CtrlItem_List_Count, 0, bAPP_CtrlItem_List_Count.length);
					System.arraycopy(buffer, 204, bAPP_CtrlItem_List_Length, 0, bAPP_CtrlItem_List_Length.length);
					int listcount = Util.toInt2(bAPP_CtrlItem_List_Count);
					int listlength = Util.toInt2(bAPP_CtrlItem_List_Length);
					Log.d("TAG0910", "listcount = " + listcount + "   listlength = " + listlength);
					byte[] pblistraw = readListData(listlength);

					int result = pblistraw.length;

					String aPBCfgs[] = new String(pblistraw).split("\n");
					if (gList.isRunning()) {
						if (result == listlength) {

							for (int pi = 0; pi < aPBCfgs.length; pi++) {
								HashMap<String, Object> tmpMap = new HashMap<String, Object>();
								patoms = aPBCfgs[pi].split(",");

								if (patoms.length >= 3) {
									String sSTART = Util.byteAryToDate(patoms[0])[0];
									String sEND = Util.byteAryToDate(patoms[1])[0];
									if (Integer.valueOf(szDate) != Integer.valueOf(Util.byteAryToDate(patoms[0])[1])) {
										if (!Util.compare(startDate, sSTART)||!Util.compare(sEND, startDate)) {
											continue;
										}else if(Util.compare(startDate, sSTART)) {
											sSTART = startDate;
										}
									}
									if (Integer.valueOf(szDate) != Integer.valueOf(Util.byteAryToDate(patoms[1])[1])) {
										if (Util.compare(sEND, endDate)) {
											sEND = endDate;
										}
									}
									tmpMap.put("BYTE_START", patoms[0]);
									tmpMap.put("START", sSTART);
									tmpMap.put("BYTE_END", patoms[1]);
									tmpMap.put("END", sEND);
									if (patoms[2].equals("0")) {
										tmpMap.put("RESERVER", "0");
									} else if (patoms[2].equals("1")) {
										tmpMap.put("RESERVER", "M");
									} else if (patoms[2].equals("2")) {
										tmpMap.put("RESERVER", "A");
									} else if (patoms[2].equals("4")) {
										tmpMap.put("RESERVER", "A");
									} else {
										tmpMap.put("RESERVER", "0");
									}

									returnList.add(tmpMap);
								}
							}

							Log.d("TAG", "");
						}
					}
				}
				break;
			} catch (Exception e) {
				Log.i("TAG", "runVDVR_GetP2PPBList 001-2:" + e.getMessage());
				e.printStackTrace();
				break;
			} finally {
				CloseConnection();
			}
		}
		Log.i("TAG", "runVDVR_GetP2PPBList 001-1");
		return returnList;
	}

	/**
	 * Returns a map with one key, szDate padded to two digits ("7" becomes "07"), holding every
	 * accepted line of a single batch, or an empty map when nothing was accepted. Lines keep their
	 * raw type code, and only the start-part test is applied, without clamping.
	 */
	public HashMap<String, Object> runVDVR_GetP2PPBList(String datatype, int channel, String startDate, String endDate,
			String szDate, String eDate) {
		HashMap<String, Object> returnList = new HashMap<String, Object>();
		byte[] request;
		int response = 124;
		byte[] buffer = new byte[208];
		String[] patoms;
		Log.i("TAG", "runVDVR_GetP2PPBList 001-0");
		for (int errcount = 0; errcount < 2&& gList.isRunning(); errcount++) {
			try {
				if (clientSocket == null) {
					clientSocket = new Socket();
					clientSocket.setReceiveBufferSize(1024);
					clientSocket.setSoTimeout(1500);
					clientSocket.connect(new InetSocketAddress(ipaddress, Integer.valueOf(port)), 3000);
					is = clientSocket.getInputStream();
					os = clientSocket.getOutputStream();

					// 生成时间戳
					timestamp = String.valueOf(System.currentTimeMillis() / 1000);
					if (timestamp.length() > 8) {
						timestamp = timestamp.substring(timestamp.length() - 8);
					}
					timestamp = device_account + "-" + timestamp;
					// eDate is sent as the request's start time and endDate as its end.
					request = InitRequest_VDVR_getP2P_PBList(channel, account, password, datatype, timestamp,
							device_account, device_password, eDate, endDate);
					os.write(request);
				}
				int dwTemp = Util.readInputDataWithTimeout(is, buffer, 2000);
				String tmpString = new String(buffer);
				response = dwTemp;
				if (response == 124) {
					continue;
				} else if (response == 208) {
					System.arraycopy(buffer, 200, bAPP_CtrlItem_List_Count, 0, bAPP_CtrlItem_List_Count.length);
					System.arraycopy(buffer, 204, bAPP_CtrlItem_List_Length, 0,
							bAPP_CtrlItem_List_Length.length);
					int listcount = Util.toInt2(bAPP_CtrlItem_List_Count);
					int listlength = Util.toInt2(bAPP_CtrlItem_List_Length);
					Log.d("TAG", "listcount = " + listcount + "   listlength = " + listlength);
					byte[] pblistraw = readListData(listlength);

					int result = pblistraw.length;
					if (gList.isRunning()) {
						if (result == listlength) {
							ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
							String aPBCfgs[] = (new String(pblistraw)).split("\n");
							for (int pi = 0; pi < aPBCfgs.length; pi++) {
								HashMap<String, Object> tmpMap = new HashMap<String, Object>();
								patoms = aPBCfgs[pi].split(",");
								if (patoms.length >= 3) {
									String sSTART = Util.byteAryToDate(patoms[0])[0];
									String sEND = Util.byteAryToDate(patoms[1])[0];
									if (Integer.valueOf(szDate) != Integer
											.valueOf(Util.byteAryToDate(patoms[0])[1])) {
										if (!Util.compare(startDate, sSTART)||!Util.compare(sEND, startDate)) {

											continue;
										}
									}
									tmpMap.put("BYTE_START", patoms[0]);
									tmpMap.put("START", sSTART);
									tmpMap.put("BYTE_END", patoms[1]);
									tmpMap.put("END", sEND);
									tmpMap.put("RESERVER", patoms[2]);

									Log.d("TAG", "START:" + Util.byteAryToDate(patoms[0])[0] + " ~~~ END:"
											+ Util.byteAryToDate(patoms[1])[0]);
									Log.d("TAG", "BYTE_START:" + patoms[0] + " ~~~ BYTE_END:" + patoms[1]);

									// The first accepted line creates the list under the key;
									// later lines are added to that same list object.
									if (returnList.get(String.format("%02d", Integer.valueOf(szDate))) == null) {
										list.add(tmpMap);
										returnList.put(String.format("%02d", Integer.valueOf(szDate)), list);
									} else {
										((ArrayList<HashMap<String, Object>>) (returnList
												.get(String.format("%02d", Integer.valueOf(szDate)))))
														.add(tmpMap);
									}
								}
							}
							Log.d("TAG", "");
						}
					}

				}
				break;
			} catch (Exception e) {
				Log.i("TAG", "runVDVR_GetP2PPBList 001-2:" + e.getMessage());
				e.printStackTrace();
				break;
			} finally {
				CloseConnection();
			}
		}
		Log.i("TAG", "runVDVR_GetP2PPBList 001-1");
		return returnList;
	}

	/**
	 * Sends one stop packet and closes without reading any reply, always returning false. The
	 * packet reuses the timestamp left by an earlier lookup, and only the first byte of ip and of
	 * useport is copied.
	 */
	public boolean runVDVR_SetP2PStopr(String datatype, int channel, byte[] ip, byte[] useport) {
		byte[] request;
		Log.i("TAG", "runVDVR_GetRelaySrvAddr 001-0");
		for (int errcount = 0; errcount < 2; errcount++) {
			try {
				if (clientSocket == null) {
					clientSocket = new Socket();
					clientSocket.setReceiveBufferSize(1024);
					clientSocket.setSoTimeout(1500);
					clientSocket.connect(new InetSocketAddress(ipaddress, Integer.valueOf(port)), 2000);
					is = clientSocket.getInputStream();
					os = clientSocket.getOutputStream();
					// Positional mapping into the stop builder. channel becomes the channel number
					// at 192, datatype the 64-byte id at 128 and timestamp the slot at 84. The
					// device credentials go into the slots at 196 and 228.
					request = InitRequest_VDVR_SetP2PStop(channel, account, password, datatype, timestamp,
							device_account, device_password, ip, useport);
					os.write(request);
				}
				break;
			} catch (Exception e) {
				Log.i("TAG", "runVDVR_GetRelaySrvAddr 001-2:" + e.getMessage());
				e.printStackTrace();
				break;
			} finally {
				CloseConnection();
			}
		}
		Log.i("TAG", "runVDVR_GetRelaySrvAddr 001-1");
		return false;
	}

	/**
	 * Reads up to length bytes in pieces of at most 1024 and returns what arrived. A piece that
	 * comes back empty or short stops the loop, so callers compare the result length with the
	 * expected one. For length 2500 the pieces are 1024, 1024 and 452. Zero gives an empty array,
	 * and a negative length throws.
	 */
	private byte[] readListData(int length) throws Exception {
		if (length < 0) {
			throw new IllegalArgumentException("list length " + length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		int remaining = length;
		while (remaining > 0) {
			// The full-size chunk is reused while at least 1024 bytes remain. Only the last piece
			// gets its own exactly sized array, so no read goes past the list.
			byte[] part = remaining < chunk.length ? new byte[remaining] : chunk;
			int n = Util.readInputDataWithTimeout(is, part, 3000);
			if (n <= 0) {
				break;
			}
			out.write(part, 0, n);
			remaining -= n;
			if (n < part.length) {
				break;
			}
		}
		return out.toByteArray();
	}

	/**
	 * The ip field doubles as an error code: when Util.toInt2 decodes it to 401 or 404, no relay
	 * was given and false is returned.
	 */
	public boolean isGetRelayHost() {
		int errtype = Util.toInt2(bAPP_CtrlItem_ip);
		if (errtype == 401 || errtype == 404) {
			return false;
		} else {
			return true;
		}
	}

    public int getErrType() {
    	return Util.toInt2(bAPP_CtrlItem_ip);
    }

	/**
	 * Formats the four ip bytes as a dotted quad, each masked with 0xFF so that 0xC0 prints as 192
	 * rather than -64. The error codes 401 and 404 are returned as their decimal text instead.
	 */
	public String getrelayHost(){
		if(Util.toInt2(bAPP_CtrlItem_ip)==401||Util.toInt2(bAPP_CtrlItem_ip)==404)
			relayHost=String.valueOf(Util.toInt2(bAPP_CtrlItem_ip));
		else
			relayHost=String.format("%d.%d.%d.%d",(int)(bAPP_CtrlItem_ip[0]&0xFF),(int)(bAPP_CtrlItem_ip[1]&0xFF),(int)(bAPP_CtrlItem_ip[2]&0xFF),(int)(bAPP_CtrlItem_ip[3]&0xFF));
		return relayHost;

	}

	public int getrelayPort(){
		relayPort=Util.toInt2(bAPP_CtrlItem_port);
		return relayPort;
	}

	public int getTokenID(){
		return Util.toInt2(bAPP_CtrlItem_tokenid);
	}

	/**
	 * Copies the id bytes up to the first zero; for bytes 'A','B',0,... the result has length 2.
	 */
	public byte[] getrelayDeviceId(){
		int i;
		int len = 0;
		byte []id = null;
		//an id without a terminating zero gives an empty array
		for(i=0; i<bAPP_CtrlItem_deviceid.length; i++){
			if(bAPP_CtrlItem_deviceid[i] == 0){
				len = i;
				break;
			}
		}
		id=new byte[len];
		for(int j=0;j<len;j++)
		{
			id[j]=bAPP_CtrlItem_deviceid[j];
		}
		Log.i("TAG","id length:"+len+","+Util.byteArrayToHexString(id));
		return id;
	}

	/**
	 * Builds the 300-byte summary request. Tag, version, 1, 0x86 (134, APP_Client_ControlDevice)
	 * and 0x90 (144) fill 0..19. mDid goes at 20, user at 52 and token at 84. 1, 0x90 and request
	 * type 0x20 (32, APP_Client_PB_RecordSummary) fill 116..127, pwd goes at 128, the start
	 * seconds at 160 and the count at 164. fleetID goes at 196 and owner at 228, ending at 260.
	 */
	private byte []InitRequest_VDVR_GetP2P_Recoed_Summary(int CMD, String mDid, String user, String pwd, String token,String fleetID,String owner,String timestr,int count)
	{
		int pLen = 300;
		int i;
		int thisLen;

		byte [] mBytes = new byte[pLen];
		for(i=0; i<pLen; i++){
			mBytes[i] = 0;
		}

		thisLen = 0;
		System.arraycopy("3GAP".getBytes(), 0, mBytes, thisLen, "3GAP".getBytes().length);
		thisLen +="3GAP".getBytes().length;

		//version
		System.arraycopy("V105".getBytes(), 0, mBytes, thisLen, "V105".getBytes().length);
		thisLen +="V105".getBytes().length;

		//client ID
		System.arraycopy(toByteArray2(1), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//command PVD type
		System.arraycopy(toByteArray2(0x86), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//command id
		System.arraycopy(toByteArray2(0x90), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//client ID
		System.arraycopy(mDid.getBytes(), 0, mBytes, thisLen, mDid.getBytes().length);
		thisLen +=32;

		//User Name
		System.arraycopy(user.getBytes(), 0, mBytes, thisLen, user.getBytes().length);
		thisLen +=32;

		//client token
		System.arraycopy(token.getBytes(), 0, mBytes, thisLen, token.getBytes().length);
		thisLen +=32;

		//thread id
		System.arraycopy(toByteArray2(1), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//command id
		System.arraycopy(toByteArray2(0x90), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//request type
		System.arraycopy(toByteArray2(0x20), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//password
		System.arraycopy(pwd.getBytes(), 0, mBytes, thisLen, pwd.getBytes().length);
		thisLen +=32;

		long start_time=Util.dateToLon(timestr)/1000;
		System.arraycopy(Util.fromUnsignedInt(start_time), 0, mBytes, thisLen, 4);
		thisLen +=4;

		System.arraycopy(Util.fromUnsignedInt(count), 0, mBytes, thisLen, 4);
		thisLen +=4;


		// These 28 bytes stay zero so that fleetID starts at 196, the same offset the relay
		// packets use.
		thisLen +=24;
		thisLen +=4;




		System.arraycopy(fleetID.getBytes(), 0, mBytes, thisLen, fleetID.getBytes().length);
		thisLen +=32;

		System.arraycopy(owner.getBytes(), 0, mBytes, thisLen, owner.getBytes().length);
		thisLen +=32;

		return mBytes;
	}

	/**
	 * Same 300-byte layout as the summary request, with request type 0x1F (31, APP_Client_PB_List)
	 * and the end seconds at 164 in place of the count.
	 */
	private byte []InitRequest_VDVR_getP2P_PBList(int CMD, String mDid, String user, String pwd, String token,String fleetID,String owner,String timestr,String timestr2)
	{
		int pLen = 300;
		int i;
		int thisLen;

		byte [] mBytes = new byte[pLen];
		for(i=0; i<pLen; i++){
			mBytes[i] = 0;
		}

		thisLen = 0;
		System.arraycopy("3GAP".getBytes(), 0, mBytes, thisLen, "3GAP".getBytes().length);
		thisLen +="3GAP".getBytes().length;

		//version
		System.arraycopy("V105".getBytes(), 0, mBytes, thisLen, "V105".getBytes().length);
		thisLen +="V105".getBytes().length;

		//client ID
		System.arraycopy(toByteArray2(1), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//command PVD type
		System.arraycopy(toByteArray2(0x86), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//command id
		System.arraycopy(toByteArray2(0x90), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//client ID
		System.arraycopy(mDid.getBytes(), 0, mBytes, thisLen, mDid.getBytes().length);
		thisLen +=32;

		//User Name
		System.arraycopy(user.getBytes(), 0, mBytes, thisLen, user.getBytes().length);
		thisLen +=32;

		//client token
		System.arraycopy(token.getBytes(), 0, mBytes, thisLen, token.getBytes().length);
		thisLen +=32;

		//thread id
		System.arraycopy(toByteArray2(1), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//command id
		System.arraycopy(toByteArray2(0x90), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//request type
		System.arraycopy(toByteArray2(0x1F), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//password
		System.arraycopy(pwd.getBytes(), 0, mBytes, thisLen, pwd.getBytes().length);
		thisLen +=32;
		long start_timestr,end_timestr;

		start_timestr= Util.dateToLon(timestr)/1000;
		end_timestr=Util.dateToLon(timestr2)/1000;

		System.arraycopy(Util.fromUnsignedInt(start_timestr), 0, mBytes, thisLen, 4);
		thisLen +=4;
		System.arraycopy(Util.fromUnsignedInt(end_timestr), 0, mBytes, thisLen, 4);
		thisLen +=4;

		thisLen +=24;
		thisLen +=4;

		System.arraycopy(fleetID.getBytes(), 0, mBytes, thisLen, fleetID.getBytes().length);
		thisLen +=32;
		System.arraycopy(owner.getBytes(), 0, mBytes, thisLen, owner.getBytes().length);
		thisLen +=32;

		return mBytes;
	}

	/**
	 * Same layout as the playback-list request but with request type 0x20, the summary code.
	 */
	private byte []InitRequest_VDVR_getP2P_RecordSummary(int CMD, String mDid, String user, String pwd, String token,String fleetID,String owner,String timestr,String timestr2)
	{
		int pLen = 300;
		int i;
		int thisLen;

		byte [] mBytes = new byte[pLen];
		for(i=0; i<pLen; i++){
			mBytes[i] = 0;
		}

		thisLen = 0;
		System.arraycopy("3GAP".getBytes(), 0, mBytes, thisLen, "3GAP".getBytes().length);
		thisLen +="3GAP".getBytes().length;

		//version
		System.arraycopy("V105".getBytes(), 0, mBytes, thisLen, "V105".getBytes().length);
		thisLen +="V105".getBytes().length;

		//client ID
		System.arraycopy(toByteArray2(1), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//command PVD type
		System.arraycopy(toByteArray2(0x86), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//command id
		System.arraycopy(toByteArray2(0x90), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//client ID
		System.arraycopy(mDid.getBytes(), 0, mBytes, thisLen, mDid.getBytes().length);
		thisLen +=32;

		//User Name
		System.arraycopy(user.getBytes(), 0, mBytes, thisLen, user.getBytes().length);
		thisLen +=32;

		//client token
		System.arraycopy(token.getBytes(), 0, mBytes, thisLen, token.getBytes().length);
		thisLen +=32;

		//thread id
		System.arraycopy(toByteArray2(1), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//command id
		System.arraycopy(toByteArray2(0x90), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//request type
		System.arraycopy(toByteArray2(0x20), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//password
		System.arraycopy(pwd.getBytes(), 0, mBytes, thisLen, pwd.getBytes().length);
		thisLen +=32;
		long start_timestr,end_timestr;

		start_timestr= Util.dateToLon(timestr)/1000;
		end_timestr=Util.dateToLon(timestr2)/1000;

		System.arraycopy(Util.fromUnsignedInt(start_timestr), 0, mBytes, thisLen, 4);
		thisLen +=4;
		System.arraycopy(Util.fromUnsignedInt(end_timestr), 0, mBytes, thisLen, 4);
		thisLen +=4;

		thisLen +=24;
		thisLen +=4;

		System.arraycopy(fleetID.getBytes(), 0, mBytes, thisLen, fleetID.getBytes().length);
		thisLen +=32;
		System.arraycopy(owner.getBytes(), 0, mBytes, thisLen, owner.getBytes().length);
		thisLen +=32;

		return mBytes;
	}

	/**
	 * Text request made of "VCP", then "L:" with the character count of everything after the
	 * length field, then "M:Q05" and the I, U and P fields, all joined by Util.VCP_SPLIT_CHAR. L
	 * counts characters, which equals the byte count only for single-byte text. The request is
	 * copied into a zeroed 500-byte buffer that is sent whole, so a longer request throws.
	 */
	private byte []InitRequest_GPS(String app_id,String app_user,String app_pass){
		String splitChars=new String(Util.VCP_SPLIT_CHAR);
		String request="";
		String msgClass="M:Q05";
		String msgProp="I:"+app_id+splitChars+"U:"+app_user+splitChars+"P:"+app_pass;
		String Temp_msg=msgClass+splitChars+msgProp;
		int msgLength=Temp_msg.length();
		request= "VCP"+splitChars;
		request+="L:"+ msgLength+splitChars+Temp_msg;
		Log.i("TAG","request:"+msgClass);
		byte[] bufMsg=new byte[500];
		for(int i=0;i<bufMsg.length;i++){
			bufMsg[i]=0;
		}
		System.arraycopy(request.getBytes(),0,bufMsg,0, request.getBytes().length);
		return bufMsg;
	}

	/**
	 * Same framing as the GPS request with class D12 and the fields I, C (channel), A (action), U
	 * and P; the PTZ and door callers pass their command or "STOP" as the action.
	 */
	private byte []InitRequest_DKPTZ(String app_id, int channel, String command, String app_user, String app_pass){
		String splitChars=new String(Util.VCP_SPLIT_CHAR);
		String request="";
		String msgClass="M:D12";
		String msgProp="I:"+app_id+splitChars+"C:"+channel+splitChars+"A:"+command+splitChars+"U:"+app_user+splitChars+"P:"+app_pass;
		String Temp_msg=msgClass+splitChars+msgProp;
		int msgLength=Temp_msg.length();
		request= "VCP"+splitChars;
		request+="L:"+ msgLength+splitChars+Temp_msg;
		Log.i("TAG","request:"+msgClass);
		byte[] bufMsg=new byte[500];
		for(int i=0;i<bufMsg.length;i++){
			bufMsg[i]=0;
		}
		System.arraycopy(request.getBytes(),0,bufMsg,0, request.getBytes().length);
		return bufMsg;
	}

	/**
	 * Builds the 264-byte playback relay request. The common fields run through offset 159, with
	 * request type 0x1E when isSub is set and 0x1C otherwise. Start and end seconds go at 160 and
	 * 164. Unless isSub, an 8-byte audio mask follows at 176. The 8-byte channel sits at 184, cid
	 * at 196, owner at 228, and four single bytes fill 260..263.
	 */
	private byte []InitRequest_VDVR_GetRelaySrvAddr_PB(long CHANNEL,String mDid, String app_id, String app_pass, String token,String cid,String owner,boolean isSub, byte[] bAPP_CtrlItem_tcpOrUdp, byte[] bAPP_CtrlItem_data_type,String timestr,String timestr2)
	{
		int pLen = 264;
		int i;
		int thisLen;

		byte [] mBytes = new byte[pLen];
		for(i=0; i<pLen; i++){
			mBytes[i] = 0;
		}

		byte[] bAPP_CtrlItem_P2P_ID={0x00};

		thisLen = 0;
		System.arraycopy("3GAP".getBytes(), 0, mBytes, thisLen, "3GAP".getBytes().length);
		thisLen +="3GAP".getBytes().length;

		//version
		System.arraycopy("V105".getBytes(), 0, mBytes, thisLen, "V105".getBytes().length);
		thisLen +="V105".getBytes().length;

		//client ID
		System.arraycopy(toByteArray2(1), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//command PVD type
		System.arraycopy(toByteArray2(0x86), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//command id
		System.arraycopy(toByteArray2(0x90), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//client ID
		System.arraycopy(mDid.getBytes(), 0, mBytes, thisLen, mDid.getBytes().length);
		thisLen +=32;

		//User Name
		System.arraycopy(app_id.getBytes(), 0, mBytes, thisLen, app_id.getBytes().length);
		thisLen +=32;

		//client token
		System.arraycopy(token.getBytes(), 0, mBytes, thisLen, token.getBytes().length);
		thisLen +=32;

		//thread id
		System.arraycopy(toByteArray2(1), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//command id
		System.arraycopy(toByteArray2(0x90), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//request type
		System.arraycopy(toByteArray2((isSub==true)?0x1E:0x1C), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//password
		System.arraycopy(app_pass.getBytes(), 0, mBytes, thisLen, app_pass.getBytes().length);
		thisLen +=32;
		long start_timestr,end_timestr;

		start_timestr= Util.dateToLon(timestr)/1000;
		end_timestr= Util.dateToLon(timestr2)/1000;

		System.arraycopy(Util.fromUnsignedInt(start_timestr), 0, mBytes, thisLen, 4);
		thisLen +=4;
		System.arraycopy(Util.fromUnsignedInt(end_timestr), 0, mBytes, thisLen, 4);
		thisLen +=4;

		// Both branches reach offset 184, so the channel and everything after it sit at the same
		// place either way.
		if(isSub) {
			thisLen +=16;
		}
		else{
			thisLen +=8;
			long audioId=1;
			//audio channel as a 64 bit mask
			if(gt!=null&&gt.getIsOpenAudio()){
				// Sets bit n of the mask for audio channel n: channel 0 gives 1, channel 2 gives
				// 4. Channel 63 puts a 1 in the first position; Long.parseLong cannot take a
				// 64-digit value with the top bit set, so the other 63 digits are parsed and the
				// sign bit ORed in. With audio off the mask stays 1.
				StringBuilder strCH=new StringBuilder("0000000000000000000000000000000000000000000000000000000000000000");
				strCH.replace(strCH.length() -(Integer.valueOf(gt.getAudioCH())+1),strCH.length()  - Integer.valueOf(gt.getAudioCH()), "1");
				String strData=strCH.toString();
				if (strData.charAt(0) == '1') {
					audioId = 0x8000000000000000L | Long.parseLong(strData.substring(1), 2);
				}else{
					audioId = Long.parseLong(strData, 2);
				}
			}
			byte[] bAudioCH=Util.longToBytes(audioId);
			System.arraycopy(bAudioCH, 0, mBytes, thisLen, 8);
			thisLen +=8;
		}

		System.arraycopy(Util.longToBytes(CHANNEL), 0, mBytes, thisLen, 8);
		thisLen +=8;


		thisLen +=4;

		//cid
		System.arraycopy(cid.getBytes(), 0, mBytes, thisLen, cid.getBytes().length);
		thisLen +=32;

		System.arraycopy(owner.getBytes(), 0, mBytes, thisLen, owner.getBytes().length);
		thisLen +=32;

		// TCP/UDP
		System.arraycopy(bAPP_CtrlItem_tcpOrUdp, 0, mBytes, thisLen, 1);
		thisLen +=1;

		// With isRelay unset the data-type byte stays zero; bytes 262 and 263 get the zero of
		// bAPP_CtrlItem_P2P_ID.
		if(isRelay)
			System.arraycopy(bAPP_CtrlItem_data_type, 0, mBytes, thisLen, 1);
		thisLen +=1;

		System.arraycopy(bAPP_CtrlItem_P2P_ID, 0, mBytes, thisLen, 1);
		thisLen +=1;


		System.arraycopy(bAPP_CtrlItem_P2P_ID, 0, mBytes, thisLen, 1);
		thisLen +=1;

		return mBytes;
	}

	/**
	 * Older playback relay layout. After the times come 24 zero bytes, then a 4-byte channel at
	 * 192, written low byte first and incremented by one when isSub is set. The tail bytes at
	 * 260..263 follow as in the newer version.
	 */
	private byte []InitRequest_VDVR_GetRelaySrvAddr_PB_old(int CHANNEL,String mDid, String app_id, String app_pass, String token,String cid,String owner,boolean isSub, byte[] bAPP_CtrlItem_tcpOrUdp, byte[] bAPP_CtrlItem_data_type,String timestr,String timestr2)
	{
		int pLen = 264;
		int i;
		int thisLen;

		byte [] mBytes = new byte[pLen];
		for(i=0; i<pLen; i++){
			mBytes[i] = 0;
		}

		byte[] bAPP_CtrlItem_P2P_ID={0x00};

		thisLen = 0;
		System.arraycopy("3GAP".getBytes(), 0, mBytes, thisLen, "3GAP".getBytes().length);
		thisLen +="3GAP".getBytes().length;

		//version
		System.arraycopy("V105".getBytes(), 0, mBytes, thisLen, "V105".getBytes().length);
		thisLen +="V105".getBytes().length;

		//client ID
		System.arraycopy(toByteArray2(1), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//command PVD type
		System.arraycopy(toByteArray2(0x86), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//command id
		System.arraycopy(toByteArray2(0x90), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//client ID
		System.arraycopy(mDid.getBytes(), 0, mBytes, thisLen, mDid.getBytes().length);
		thisLen +=32;

		//User Name
		System.arraycopy(app_id.getBytes(), 0, mBytes, thisLen, app_id.getBytes().length);
		thisLen +=32;

		//client token
		System.arraycopy(token.getBytes(), 0, mBytes, thisLen, token.getBytes().length);
		thisLen +=32;

		//thread id
		System.arraycopy(toByteArray2(1), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//command id
		System.arraycopy(toByteArray2(0x90), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//request type
		System.arraycopy(toByteArray2((isSub==true)?0x1E:0x1C), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//password
		System.arraycopy(app_pass.getBytes(), 0, mBytes, thisLen, app_pass.getBytes().length);
		thisLen +=32;
		long start_timestr,end_timestr;

		start_timestr= Util.dateToLon(timestr)/1000;
		end_timestr= Util.dateToLon(timestr2)/1000;

		System.arraycopy(Util.fromUnsignedInt(start_timestr), 0, mBytes, thisLen, 4);
		thisLen +=4;
		System.arraycopy(Util.fromUnsignedInt(end_timestr), 0, mBytes, thisLen, 4);
		thisLen +=4;

		thisLen +=24;
		int sub_flag=isSub?CHANNEL+1:CHANNEL;
		System.arraycopy(toByteArray2(sub_flag), 0, mBytes, thisLen, 4);
		thisLen +=4;

		System.arraycopy(cid.getBytes(), 0, mBytes, thisLen, cid.getBytes().length);
		thisLen +=32;

		System.arraycopy(owner.getBytes(), 0, mBytes, thisLen, owner.getBytes().length);
		thisLen +=32;

		// TCP/UDP
		System.arraycopy(bAPP_CtrlItem_tcpOrUdp, 0, mBytes, thisLen, 1);
		thisLen +=1;

		if(isRelay)
			System.arraycopy(bAPP_CtrlItem_data_type, 0, mBytes, thisLen, 1);
		else{
			// Outside relay mode the byte at 261 is an audio code: 1 with audio off, otherwise 2
			// to the power of the channel. Inserting "1" before the last n zeros and parsing with
			// Integer.parseInt gives 8 for channel 3. Only the low byte is copied, so channel 8
			// (256) sends 0, and channels above 30 overflow int and throw.
			String bCH="1";
			if(gt!=null&&gt.getIsOpenAudio()){
				StringBuilder strCH=new StringBuilder("0000000000000000000000000000000000000000000000000000000000000000");
				strCH.insert(strCH.length()-Integer.valueOf(gt.getAudioCH()), "1");
				bCH=Integer.parseInt(strCH.toString(), 2)+"";
			}
			System.arraycopy(toByteArray2(Integer.parseInt(bCH)), 0, mBytes, thisLen,1);
		}
		thisLen +=1;

		System.arraycopy(bAPP_CtrlItem_P2P_ID, 0, mBytes, thisLen, 1);
		thisLen +=1;


		System.arraycopy(bAPP_CtrlItem_P2P_ID, 0, mBytes, thisLen, 1);
		thisLen +=1;

		return mBytes;
	}

	/**
	 * Live relay request of 264 bytes. The common fields run through offset 159. The main stream
	 * then has a 16-byte gap and an 8-byte audio mask at 176, and isSub a 24-byte gap. The 8-byte
	 * channel sits at 184, cid at 196, owner at 228, and the single bytes fill 260..263. For isSub
	 * the channel number is first turned into a one-bit mask.
	 */
	private byte []InitRequest_VDVR_GetRelaySrvAddr(long CHANNEL,String mDid, String app_id, String app_pass, String token,String cid,String owner,boolean isSub, byte[] bAPP_CtrlItem_tcpOrUdp, byte[] bAPP_CtrlItem_data_type)
	{
		int pLen = 264;
		int i;
		int thisLen;

		byte [] mBytes = new byte[pLen];
		for(i=0; i<pLen; i++){
			mBytes[i] = 0;
		}

		byte[] bAPP_CtrlItem_P2P_ID={0x00};

		thisLen = 0;
		System.arraycopy("3GAP".getBytes(), 0, mBytes, thisLen, "3GAP".getBytes().length);
		thisLen +="3GAP".getBytes().length;

		//version
		System.arraycopy("V105".getBytes(), 0, mBytes, thisLen, "V105".getBytes().length);
		thisLen +="V105".getBytes().length;

		//client ID
		System.arraycopy(toByteArray2(1), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//command PVD type
		System.arraycopy(toByteArray2(0x86), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//command id
		System.arraycopy(toByteArray2(0x90), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//client ID
		System.arraycopy(mDid.getBytes(), 0, mBytes, thisLen, mDid.getBytes().length);
		thisLen +=32;

		//User Name
		System.arraycopy(app_id.getBytes(), 0, mBytes, thisLen, app_id.getBytes().length);
		thisLen +=32;

		//client token
		System.arraycopy(token.getBytes(), 0, mBytes, thisLen, token.getBytes().length);
		thisLen +=32;

		//thread id
		System.arraycopy(toByteArray2(1), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//command id
		System.arraycopy(toByteArray2(0x90), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//request type
		System.arraycopy(toByteArray2((isSub==true)?0x1E:0x1C), 0, mBytes, thisLen, 4);
		thisLen +=4;

		//password
		System.arraycopy(app_pass.getBytes(), 0, mBytes, thisLen, app_pass.getBytes().length);
		thisLen +=32;

		long audioId=1;
		if(!isSub){
			thisLen +=16;
			//audio channel as a 64 bit mask
			if(gt!=null&&gt.getIsOpenAudio()){
				StringBuilder strCH=new StringBuilder("0000000000000000000000000000000000000000000000000000000000000000");
				strCH.replace(strCH.length() -(Integer.valueOf(gt.getAudioCH())+1),strCH.length()  - Integer.valueOf(gt.getAudioCH()), "1");
				String strData=strCH.toString();
				if (strData.charAt(0) == '1') {
					audioId = 0x8000000000000000L | Long.parseLong(strData.substring(1), 2);
				}else{
					audioId = Long.parseLong(strData, 2);
				}
			}
			byte[] bAudioCH=Util.longToBytes(audioId);
			System.arraycopy(bAudioCH, 0, mBytes, thisLen, 8);
			thisLen +=8;
		}
		else{
			thisLen +=24;
			//the sub stream channel is sent as a 64 bit mask
			StringBuilder strCH=new StringBuilder("0000000000000000000000000000000000000000000000000000000000000000");
			// Channel n becomes 1 shifted left by n, so 2 gives 4. The same sign-bit handling as
			// for the audio mask covers n = 63, and a channel outside 0..63 makes the replace
			// indexes invalid and throws.
			strCH.replace(strCH.length() -(((int)(CHANNEL))+1),strCH.length()  - (int)CHANNEL, "1");
			String strData=strCH.toString();
			if (strData.charAt(0) == '1') {
				CHANNEL = 0x8000000000000000L | Long.parseLong(strData.substring(1), 2);
			}else{
				CHANNEL = Long.parseLong(strData, 2);
			}
			Log.d("TAG","channel = "+CHANNEL);
		}
		byte[] bCH=Util.longToBytes(CHANNEL);
		System.arraycopy(bCH, 0, mBytes, thisLen,8);
		thisLen +=8;

		thisLen +=4;

		//cid
		System.arraycopy(cid.getBytes(), 0, mBytes, thisLen, cid.getBytes().length);
		thisLen +=32;

		System.arraycopy(owner.getBytes(), 0, mBytes, thisLen, owner.getBytes().length);
		thisLen +=32;

		// TCP/UDP
		System.arraycopy(bAPP_CtrlItem_tcpOrUdp, 0, mBytes, thisLen, 1);
		thisLen +=1;

		if(isRelay)
			System.arraycopy(bAPP_CtrlItem_data_type, 0, mBytes, thisLen, 1);
		thisLen +=1;

		System.arraycopy(bAPP_CtrlItem_P2P_ID, 0, mBytes, thisLen, 1);
		thisLen +=1;


		System.arraycopy(bAPP_CtrlItem_P2P_ID, 0, mBytes, thisLen, 1);
		thisLen +=1;

		return mBytes;
	}

    /**
     * Older 264-byte relay request. The header carries command 134 and length 144. Scan type 30 or
     * 28 at 124 follows IsTCP, and the 64-byte id sits at 128. The channel is at 192 (plus one for
     * TCP), the token at 196 and the UID at 228, with four single bytes at 260..263.
     */
    private byte[] InitRequest_VDVR_GetRelaySrvAddr_old(int SessionNo,String device_account,String device_password,String _SerialNo,String fuho_user_account,String device_id,String _es,boolean IsTCP,byte[] Verify_Code, byte[] sCtrType) {
        byte[] pkts = new byte[264];
        //Initial
        for(int i = 0; i < 264; i++) {
            pkts[i] = 0;
        }
        //空訊號
        byte[] sz1=new byte[1];
        sz1[0]=0;
        int offset = 0;
        //======================Packet Header================================
        //Header[4]="3GAP"--定死的
        System.arraycopy("3GAP".getBytes(), 0, pkts, offset, "3GAP".getBytes().length);
        offset += "3GAP".getBytes().length;
        //Version[4]="V105", ='P2P的版本號
        System.arraycopy("V105".getBytes(), 0, pkts, offset, "V105".getBytes().length);
        offset += "V105".getBytes().length;
        //Function code[4]
        System.arraycopy(toByteArray2(1), 0, pkts, offset, 4);//request
        offset += 4;
        //Command[4]=134
        System.arraycopy(toByteArray2(134), 0, pkts, offset, 4);
        offset += 4;
        //Length[4]=144
        System.arraycopy(toByteArray2(144), 0, pkts, offset, 4);
        offset += 4;
        //user account [32]
        System.arraycopy(device_account.getBytes(), 0, pkts, offset, device_account.getBytes().length);
        offset += 32;
        //user password [32]
        System.arraycopy(device_password.getBytes(), 0, pkts, offset, device_password.getBytes().length);
        offset += 32;
        //user name [32]
        System.arraycopy(fuho_user_account.getBytes(), 0, pkts, offset, fuho_user_account.getBytes().length);
        offset += 32;
        //Device function code [4]=1
        System.arraycopy(toByteArray2(1), 0, pkts, offset, 4);
        offset += 4;
        //Device function [4]=144
        System.arraycopy(toByteArray2(144), 0, pkts, offset, 4);
        offset += 4;
        //Scan type [4]
        if(IsTCP) {
            System.arraycopy(toByteArray2(30), 0, pkts, offset, 4);//TCP 0x1E
        }
        else {
            System.arraycopy(toByteArray2(28), 0, pkts, offset, 4);//UDP 0x1C
        }
        offset += 4;
        //sGuid[64]=被查詢UID
        System.arraycopy(_SerialNo.getBytes(), 0, pkts, offset, _SerialNo.getBytes().length);
        offset += 64;
        //Channel no[4]
        if(IsTCP){
            System.arraycopy(toByteArray2(SessionNo+1), 0, pkts, offset, 4);
        }
        else {
            System.arraycopy(toByteArray2(SessionNo), 0, pkts, offset, 4);
        }
        offset += 4;
        //Verify code Token[32]
        System.arraycopy(device_id.getBytes(), 0, pkts, offset, device_id.getBytes().length);
        offset += 32;
        //Guid[32]=裝置UID
        System.arraycopy(_es.getBytes(), 0, pkts, offset, _es.getBytes().length);
        offset += 32;
        //Verify code[1]
        System.arraycopy(Verify_Code, 0, pkts, offset, 1);
        offset += 1;
        //Control code[1]
        if (isRelay){
            System.arraycopy(sCtrType, 0, pkts, offset, 1);//中轉
        }else {
            // Outside relay mode the control byte is 2 to the power of the audio channel, low byte
            // only. Channel 0 gives 1, the same value as audio off.
            if (gt!=null&&gt.getIsOpenAudio()){
                StringBuilder builder = new StringBuilder("0000000000000000000000000000000000000000000000000000000000000000");
                builder.insert(builder.length()-Integer.valueOf(gt.getAudioCH()), "1");
                System.arraycopy(toByteArray2(Integer.parseInt(builder.toString(), 2)), 0, pkts, offset, 1);//咪音
            }
            else System.arraycopy(toByteArray2(1), 0, pkts, offset, 1);//未開聲音
        }
        offset += 1;
        //Wait for connection[1]
        System.arraycopy(sz1, 0, pkts, offset, 1);
        offset += 1;
        //預留1byte
        System.arraycopy(sz1, 0, pkts, offset, 1);

        return pkts;
    }

    /**
     * Same layout as the old relay request with scan type 29 (APP_Client_Stop). The channel is
     * written without the TCP adjustment, and the control byte always comes from sCtrType.
     */
    private byte[] InitRequest_VDVR_SetP2PStop(int SessionNo,String device_account,String device_password,String _SerialNo,String fuho_user_account,String device_id,String _es,byte[] Verify_Code, byte[] sCtrType) {
        byte[] pkts = new byte[264];
        //Initial
        for(int i = 0; i < 264; i++) {
            pkts[i] = 0;
        }
        //空訊號
        byte[] sz1=new byte[1];
        sz1[0]=0;
        int offset = 0;
        //======================Packet Header================================
        //Header[4]="3GAP"--定死的
        System.arraycopy("3GAP".getBytes(), 0, pkts, offset, "3GAP".getBytes().length);
        offset += "3GAP".getBytes().length;
        //Version[4]="V105", ='P2P的版本號
        System.arraycopy("V105".getBytes(), 0, pkts, offset, "V105".getBytes().length);
        offset += "V105".getBytes().length;
        //Function code[4]
        System.arraycopy(toByteArray2(1), 0, pkts, offset, 4);//request
        offset += 4;
        //Command[4]=134
        System.arraycopy(toByteArray2(134), 0, pkts, offset, 4);
        offset += 4;
        //Length[4]=144
        System.arraycopy(toByteArray2(144), 0, pkts, offset, 4);
        offset += 4;
        //user account [32]
        System.arraycopy(device_account.getBytes(), 0, pkts, offset, device_account.getBytes().length);
        offset += 32;
        //user password [32]
        System.arraycopy(device_password.getBytes(), 0, pkts, offset, device_password.getBytes().length);
        offset += 32;
        //user name [32]
        System.arraycopy(fuho_user_account.getBytes(), 0, pkts, offset, fuho_user_account.getBytes().length);
        offset += 32;
        //Device function code [4]=1
        System.arraycopy(toByteArray2(1), 0, pkts, offset, 4);
        offset += 4;
        //Device function [4]=144
        System.arraycopy(toByteArray2(144), 0, pkts, offset, 4);
        offset += 4;
        //Scan type [4]
        System.arraycopy(toByteArray2(29), 0, pkts, offset, 4);
        offset += 4;
        //sGuid[64]=被查詢UID
        System.arraycopy(_SerialNo.getBytes(), 0, pkts, offset, _SerialNo.getBytes().length);
        offset += 64;
        //Channel no[4]
        System.arraycopy(toByteArray2(SessionNo), 0, pkts, offset, 4);
        offset += 4;
        //Verify code Token[32]
        System.arraycopy(device_id.getBytes(), 0, pkts, offset, device_id.getBytes().length);
        offset += 32;
        //Guid[32]=裝置UID
        System.arraycopy(_es.getBytes(), 0, pkts, offset, _es.getBytes().length);
        offset += 32;
        //Verify code[1]
        System.arraycopy(Verify_Code, 0, pkts, offset, 1);
        offset += 1;
        //Control code[1]
        System.arraycopy(sCtrType, 0, pkts, offset, 1);
        offset += 1;
        //Wait for connection[1]
        System.arraycopy(sz1, 0, pkts, offset, 1);
        offset += 1;
        //預留1byte
        System.arraycopy(sz1, 0, pkts, offset, 1);

        return pkts;
    }

    /**
     * Streams GPS records for a playback range and posts them once, as message 204 with the list,
     * when the loop ends. Each record is framed by "3GDCV100" and carries a serial, a time and a
     * "G" block whose comma-separated text is parsed into position, speed and angle.
     */
    public void runVDVR_GetGPS(String getGPS_ServerIP,int getGPS_ServerPort,String gps_device_id, String gps_user_account, String gps_user_password, long time_getDate, boolean isPreVideoMode){

        //[0]=封包時間, [1]與[2]=回放時間
        String[] da=new String[3];
        // TimeDiff is sent in the postfix slot of the request; "3600_4" is used when the range
        // cannot be parsed.
        String TimeDiff="3600_4",CurrDate= "0000-00-00+00:00:00";
        byte[] network_cmd = new byte[8];
        byte[] gps_header = new byte[1];
        byte[] gps_serial = new byte[4];
        byte[] gps_data = new byte[80];
        is=null;os=null;
        ArrayList<Map<String, String>> ListData = new ArrayList<>();

        int Req_len, nRd;
        boolean isRunning =true;
        int isTryTimes=0;
        try {
            // da[1] takes the range's second value and da[2] its first, so TimeDiff below is
            // second minus first in seconds; values an hour apart give "3600_4".
            String[] userdate=gt.getPBTime_SE();
            handler = gt.getHand();
            if(userdate!=null){
                da = new String[]{
                        "0000-00-00+00:00:00",userdate[1],userdate[0]
                };
                CurrDate=userdate[0];
            }
            else da = new String[]{"0000-00-00+00:00:00","0000-00-00+00:00:00","0000-00-00+00:00:00"};
        }
        catch (Exception ex){
            // 取不到回放時間時以預設值連線
        }

        // The loop ends when gt stops, when a "3GDE" marker clears isRunning, or once the
        // connection counter passes 10; the counter rises only when a new connection is made.
        while(gt.getIsRunning()&& isRunning&& isTryTimes<=10){
            try {
                if(clientSocket==null){
                    isTryTimes++;
                    try {
                        Log.i("TAG_GPS"," 連線！！！！！！");
                        // Records from a dropped connection are discarded on reconnect, so the
                        // posted list holds only the last connection's records.
                        ListData.clear();
                        state = 2;
                        clientSocket = new Socket(getGPS_ServerIP, getGPS_ServerPort);
                        clientSocket.setSoTimeout(10000);
                        is = clientSocket.getInputStream();
                        os = clientSocket.getOutputStream();

                        try {
                            long l = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss").parse(da[1]).getTime();
                            long l2 = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss").parse(da[2]).getTime();
                            long l_Diff = l / 1000 - l2 / 1000;
                            TimeDiff = l_Diff+"_4";
                        } catch (Exception timeException) {
                            TimeDiff = "3600_4";
                        }

                        // Uses the playback request layout: time_getDate as the 8-byte offset,
                        // gps_device_id in the file-name slot, CurrDate as the start time and
                        // TimeDiff as the postfix.
                        byte b_request[] = InitRequest_VDVR_GPS(time_getDate, device_account, device_password, gps_device_id, timestamp, CurrDate, TimeDiff);
                        os.write(b_request);
                    }
                    catch (SocketException socketException){
                        socketException.printStackTrace();
                        CloseConnection();
                        continue;
                    } catch (Exception exception_1){
                        exception_1.printStackTrace();
                        CloseConnection();
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ee) {
                        }
                        continue;
                    }
                }
                /////////// DataStream  ///////////////
                switch (state) {
                    // Slides an 8-byte window over the stream. "3GDCV100" starts a record, while
                    // "3GDE" in the first four window bytes ends the run normally.
                    case 2:
                        nRd = is.read(gps_header, 0, 1);
                        if (nRd != 1) {
                            if (nRd < 0) state = 100;
                            continue;
                        }
                        // 左移一格後放入新收到的 byte
                        for (int i = 0; i < 7; i++) {
                            network_cmd[i] = network_cmd[i + 1];
                        }
                        network_cmd[7] = gps_header[0];
                        System.arraycopy(network_cmd, 0, gps_serial, 0, 4);
                        if (Arrays.equals(network_cmd, "3GDCV100".getBytes()))
                            this.state = 101; //收到封包開頭
                        else if(Arrays.equals(gps_serial, "3GDE".getBytes()))
                            isRunning=false; //判斷是否正常離開GPS

                        break;
                    case 101:
                        // After the header come a 4-byte serial, a 4-byte time and 12 bytes whose
                        // first must be 'G', then up to 80 bytes of GPS text read into the same
                        // buffer. Any other first byte forces a reconnect.
                        if (is.read(gps_serial, 0, 4) < 0) {
                            state = 100;
                            continue;
                        }
                        Req_len = Util.toInt2(gps_serial);//序號
                        if(is.read(gps_serial, 0, 4)<0){
                            state = 100;
                            continue;
                        }
                        long nRecordVideoTime = Util.byte4ToLong(gps_serial);// 封包時間
                        da[0] = Util.longToDate2(nRecordVideoTime);//再記錄Receive時間
                        if(is.read(gps_data,0,12)<0){
                            state = 100;
                            continue;
                        }
                        else {
                            System.arraycopy(gps_data,0,gps_header,0,1);
                            if (Arrays.equals(gps_header, "G".getBytes())) {
                                if(is.read(gps_data)<0){
                                    state = 100;
                                    continue;
                                }
                            }
                            else {
                                state = 100;
                                continue;
                            }
                        }
                        //解析GPS內容
                        Map<String,String> data = new HashMap<>();
                        String gps = new String(gps_data);
                        String[] s = gps.split(",");
                        // Only sentences with more than 10 fields and status "A" in field 2 are
                        // used. "2503.1234" with "N" gives 25 + 3.1234/60 ≈ 25.0521, and S or W
                        // negates the value.
                        if(s.length >10&&s[2].equals("A")){
                            try {
                                String M_LatDeg = s[3].substring(0, 2);
                                String M_LatMin = s[3].substring(2, s[3].length());
                                String M_LngDeg = s[5].substring(0, 3);
                                String M_LngMin = s[5].substring(3, s[5].length());
                                String M_NS = s[4];
                                String M_EW = s[6];
                                String Speed = s[7];
                                //座標解析
                                float F_LAT;
                                F_LAT = Float.parseFloat(M_LatDeg);
                                F_LAT += Float.parseFloat(M_LatMin) / 60;// 分數點位
                                if (M_NS.equals("S")) F_LAT *= -1;
                                float F_LON;
                                F_LON = Float.parseFloat(M_LngDeg);
                                F_LON += Float.parseFloat(M_LngMin) / 60;// 分數點位
                                if (M_EW.equals("W")) F_LON *= -1;
                                if (F_LAT <= 0 || F_LON <= 0) Log.d("TAG", 0.0 + "");
                                //GPS speed is knots, to km/h
                                double Va = 0;
                                try {
                                    Va = Float.parseFloat(s[8]);
                                } catch (Exception eeee) {
                                    // 無角度時為0
                                }
                                // Field 7 is multiplied by 1.852, so 10 becomes 18.52. A bad speed
                                // drops the record, while a bad field 8 just leaves the angle at
                                // 0.
                                try {
                                    double Va_kmh = Double.valueOf(Speed) * 1.852;
                                    data.put("TIME",nRecordVideoTime+"");
                                    data.put("SERIAL_NO", Req_len + "");
                                    data.put("GPS", new String(gps));
                                    data.put("F_LON", (double) F_LAT + "");
                                    data.put("F_LAT", (double) F_LON + "");
                                    data.put("V_ANGLE", Va + "");
                                    data.put("N_SPEED", Va_kmh + "");
                                    ListData.add(data);
                                } catch (Exception ee) {
                                    // 資料不完整時不加入
                                }
                            } catch (Exception exxx) {
                                // 座標格式錯誤時略過此筆
                            }
                        }
                        state = 2;
                        continue;
                    // Reconnect path: closes, waits 500 ms, and the next pass counts another
                    // connection attempt.
                    default:
                        CloseConnection();
                        try {
                            Thread.sleep(500);
                        } catch (Exception ee) {
                        }
                        continue;
                }
            } catch (SocketException socketException){
                socketException.printStackTrace();
                CloseConnection();
            } catch (Exception exception_1){
                exception_1.printStackTrace();
                CloseConnection(); // 需要重啟連線
                try {
                    Thread.sleep(1000);
                } catch (Exception ee){
                }
            }
        }
        // Posted even when nothing was received; the shared state is left at 100.
        Message msg=new Message();
        msg.what=204;
        msg.obj= ListData;
        handler.sendMessage(msg);
        state = 100;
        CloseConnection();
    }

    /**
     * Plays back or downloads recordings from one relay connection. Packets are framed by
     * "3GTSV100" and carry a serial, a time, a payload length and a 16-byte info block. Video goes
     * to gt for display or to the DownLoad_P2P recorder, G.711 audio of the chosen channel is
     * played or recorded, and progress and end messages go to handler. Per-channel state lives in
     * 64-element arrays indexed by info byte 2 minus 1.
     */
    public void runVDVR_PB(String HOST, int PORT, String device_id,
                           String user_account, String user_token, long starttime, boolean use_fps) {
        Boolean isRun = true;
        // Holds one payload. 128 KiB bounds the frame size, and larger frames are skipped by
        // resynchronizing.
        byte[] Rbuf = new byte[1024 * 128];
        byte[] nowByte = new byte[8];
        byte[] S1 = new byte[1];
        byte[] Blength = new byte[4];
        byte[] ByteInfo = new byte[50];
        is = null;
        this.os = null;
        this.isLiveVideo = gt.getIsLiveVideo();
        SimpleDateFormat normalFormat = new SimpleDateFormat();
        String normalPattern = "yyyy-MM-dd HH:mm:ss.SSS";
        normalFormat.applyPattern(normalPattern);

        SimpleDateFormat Format = new SimpleDateFormat();
        //指定文字格式
        String pbSaveFormat = "yyyy-MM-dd+HH:mm:ss";
        Format.applyPattern(pbSaveFormat);
        // Per channel, firstFlag holds until the first video frame is delivered and isInitVideo is
        // set once H.265 is seen. isSpsPpsFlag is set after a full frame (0x01 or 0x10) since the
        // last gap or reconnect, and framerates keeps the rate from the first video frame.
        boolean[] firstFlag = new boolean[64];
        Arrays.fill(firstFlag, true);
        boolean[] isInitVideo = new boolean[64];
        boolean[] isSpsPpsFlag = new boolean[64];
        int[] framerates = new int[64];

        // Tdata[0] is the time of the current frame, Tdata[1] the range end and Tdata[2] the range
        // start.
        String Tdata[] = new String[3];
        String PB_SE_Str[] = new String[3];

        final String initPlayTime = "0000-00-00+00:00:00";
        boolean isPushVideo = false;
        boolean isDownload = false;
        // Start time sent in the request. It advances to the newest frame time seen, so a
        // reconnect resumes near where playback stopped instead of at the range start.
        String endTime = initPlayTime;
        Date startDate = null;
        double allValue = 0;
        DownLoad_P2P dk_downLoad_new = null;
        try {
            PB_SE_Str = gt.getPBTime_SE();
            isPushVideo = gt.getIsPushVideo();
            isDownload = gt.getIsDownload();
            handler = gt.getHand();
            if (isDownload) {
                handler = gt.getHandDownload();
            }
            Tdata[0] = initPlayTime;
            if (PB_SE_Str != null) {
                Tdata[1] = PB_SE_Str[1];
                Tdata[2] = PB_SE_Str[0];
                endTime = PB_SE_Str[0];
            } else {
                Tdata[1] = initPlayTime;
                Tdata[2] = initPlayTime;
            }

            // allValue is the range length in milliseconds, the denominator of the download
            // percentage.
            if (isDownload) {
                try {
                    String ymd = gt.getDevuceName() + "_";
                    saveFileNameLead = ymd + PB_SE_Str[0].replace("+", "_");
                    saveFileNameLead = saveFileNameLead.replace(":", "-");
                    Date stopDate = Format.parse(PB_SE_Str[1]);
                    startDate = Format.parse(PB_SE_Str[0]);
                    long stopTime = stopDate.getTime();
                    long startTime = startDate.getTime();
                    allValue = stopTime - startTime;
                    dk_downLoad_new = new DownLoad_P2P(saveFileNameLead, gt.m_MainActivity);
                } catch (Exception e) {
                    // without a valid range the download runs without a recorder
                }
            }
        } catch (Exception e) {
            // keep the defaults when the playback settings cannot be read
        }

        long delayTime = 0;
        byte FrameRate_old = 0;
        int lastSerialNo = 0;
        int nowCH = -1;
        long nowFrameTime = 0;
        long playPresent = 0;
        G711UCodec g711_pb = null;
        AudioTrack atrk = null;
        // recorder for the download has been created
        boolean downVideoInit = false;
        // "start push" message already sent
        boolean pushStarted = false;

        while (gt.getIsRunning()) {
            try {
                // After the sub stream reaches the range end, the loop idles in 500 ms steps until
                // gt stops, with the connection left open.
                if (!isRun) {
                    Thread.sleep(500);
                    continue;
                }
                if (clientSocket == null) {
                    Log.i("TAG counntion", " 連線！！！！！！");
                    // A new connection clears every channel's ready flag, so follow-on frames wait
                    // for a fresh full frame.
                    Arrays.fill(isSpsPpsFlag, false);
                    this.state = 2;
                    clientSocket = new Socket(HOST, PORT);
                    clientSocket.setSoTimeout(10000);
                    is = clientSocket.getInputStream();
                    this.os = clientSocket.getOutputStream();
                    // starttime is sent as the 8-byte offset, device_id in the file-name slot, and
                    // endTime as the request's start time.
                    byte[] ini_requst = InitRequest_VDVR_PB(starttime,
                            this.device_account, this.device_password,
                            device_id, timestamp,
                            endTime, "300_2");

                    this.os.write(ini_requst);
                }
                if (this.state == 2) {
                    // search the stream byte by byte for the packet header
                    int cc = is.read(S1, 0, 1);
                    if (cc == 1) {
                        for (int i = 0; i < 7; i++) {
                            nowByte[i] = nowByte[i + 1];
                        }
                        nowByte[7] = S1[0];
                        if (Arrays.equals(nowByte, "3GTSV100".getBytes())) {
                            this.state = 101;
                        }
                    } else if (cc < 0) {
                        this.state = 100;
                    }
                    continue;
                }
                // Any state other than 2 and 101, such as 100 after a closed stream, closes and
                // reconnects after one second.
                if (this.state != 101) {
                    CloseConnection();
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e4) {
                    }
                    continue;
                }

                // Packet body after the header: 4-byte serial, 4-byte time, 4-byte payload length,
                // the 16-byte info block, then the payload.
                if (this.is.read(Blength, 0, 4) < 0) {
                    this.state = 100;
                    continue;
                }
                int serialNo = Util.toInt2(Blength);

                if (this.is.read(Blength, 0, 4) < 0) {
                    this.state = 100;
                    continue;
                }

                long TimeV = Util.byte4ToLong(Blength);

                Tdata[0] = Util.longToDate2(TimeV);

                //----------------datalen
                if (this.is.read(Blength, 0, 4) < 0) {
                    this.state = 100;
                    continue;
                }
                int list__size = Util.toInt2(Blength);

                // In the info block, byte 1 must be 2 for audio, byte 2 is the channel plus one,
                // byte 5 the resolution code, byte 6 the frame rate and byte 13 the frame type. A
                // channel byte of 0, or one with the top bit set, resynchronizes. One above 64
                // indexes past the arrays, and the resulting exception reconnects.
                int cc = this.is.read(ByteInfo, 0, 16);
                if (cc < 0) {
                    this.state = 100;
                    continue;
                }
                byte FrameRate = ByteInfo[1];
                nowCH = ByteInfo[2] - 1;
                byte FrameRate1 = ByteInfo[6];
                if (nowCH < 0) {
                    Arrays.fill(isSpsPpsFlag, false);
                    this.state = 2;
                    continue;
                }

                if (FrameRate_old == ByteInfo[5]) {
                    ;
                } else {
                    FrameRate_old = ByteInfo[5];
                }
                byte FrameType = ByteInfo[13];

                // The first H.265 frame of a channel, before any of its video was shown, marks
                // that channel as H.265 and calls gt.changeAV_265_P2P for it once.
                if (FrameType == 16 || FrameType == 0x12) {
                    if (isInitVideo[nowCH] == false) {
                        if (firstFlag[nowCH]) {
                            gt.changeAV_265_P2P(nowCH);
                            isInitVideo[nowCH] = true;
                        }
                    }
                }
                if (FrameType == 16 || FrameType == 0x12 || FrameType == 0x01 || FrameType == 0x03) {
                    Log.i("TAG framerate", " nowCH = " + nowCH + "    nowFramerate=" + FrameRate1);
                    // The rate is fixed by the first video frame: its byte 6 with use_fps,
                    // otherwise 1, which also paces display at one frame per second. A zero byte 6
                    // leaves the rate unset until a later frame supplies one.
                    if (framerates[nowCH] <= 0) {
                        if (use_fps) {
                            framerates[nowCH] = FrameRate1;
                        } else {
                            framerates[nowCH] = 1;
                        }
                    }
                    if (isSpsPpsFlag[nowCH] == false && (FrameType == 16 || FrameType == 0x01)) {
                        isSpsPpsFlag[nowCH] = true;
                    }
                    // A follow-on frame whose serial is not the previous one plus one clears the
                    // ready flag of every channel. lastSerialNo is shared by all channels and
                    // updated by every video frame.
                    if (FrameType == 0x03 || FrameType == 0x12) {
                        //checkSerialNo
                        int nowSerialNo = lastSerialNo + 1;
                        if (serialNo != nowSerialNo) {
                            Arrays.fill(isSpsPpsFlag, false);
                            Log.d("TAGserialNo", "serialNo " + serialNo + "  lastSerialNo" + nowSerialNo);
                        }
                    }
                    lastSerialNo = serialNo;
                }

                int avalue = 0;
                int list_read_size = list__size;

                boolean EE = false;
                // Reads the payload in pieces until the announced length is in the buffer. A
                // length above the buffer size is not read at all and sets EE, so the next header
                // search scans through the skipped payload.
                while (list_read_size > 0 && cc >= 0) {
                    if (list_read_size <= Rbuf.length) {
                        cc = is.read(Rbuf, avalue, list_read_size);
                        list_read_size -= cc;
                        avalue += cc;
                    } else {
                        EE = true;
                        Log.d("TAG", "資料長度異常!!  dataLength = " + list__size);
                        cc = -1;
                        break;
                    }
                }

                if (cc < 0) {
                    if (EE) {
                        Arrays.fill(isSpsPpsFlag, false);
                        this.state = 2;
                    } else {
                        this.state = 100;
                    }
                    continue;
                }

                // Only complete payloads are used, and a zero-length packet is dropped.
                if (avalue > 0 && avalue == list__size) {
                    if (firstFlag[nowCH]) {
                        Log.i("CCC", "IPCAM Run Relay device_id:"
                                + device_id);
                    }
                    // P frames are only shown with use_fps and after an I frame of this channel
                    boolean isVideoFrame = FrameType == 0x01 || FrameType == 0x10
                            || (use_fps && (FrameType == 0x03 || FrameType == 0x12) && isSpsPpsFlag[nowCH]);
                    if (!isVideoFrame) {
                        // Audio is used only when the frame type is 0, the channel is gt's audio
                        // channel, info byte 1 is 2 and gt allows audio. During a download the
                        // bytes go to the recorder instead of the speaker.
                        if (FrameType == 0 && nowCH == gt.getAudioCH() && FrameRate == 2 && gt.getIsPlayAudio()) {
                            if (dk_downLoad_new != null && isDownload) {
                                byte[] f = new byte[avalue];
                                System.arraycopy(Rbuf, 0, f, 0, avalue);
                                dk_downLoad_new.setAudioDate(f, avalue);
                            } else if (!isDownload) {
                                //播放音訊
                                if (g711_pb == null) {
                                    g711_pb = new G711UCodec();
                                }
                                if (atrk == null) {
                                    // 8000 Hz, mono, 16-bit PCM on the music stream in streaming
                                    // mode (the constants 3, 2, 2 and 1), with six times the
                                    // minimum buffer. The track is created once and reused.
                                    int bufferSize = AudioTrack.getMinBufferSize(8000, 2, 2) * 6;
                                    atrk = new AudioTrack(3, 8000, 2, 2, bufferSize, 1);
                                    atrk.setStereoVolume(3.0F, 3.0F);
                                    atrk.play();
                                }
                                if (g711_pb != null) {
                                    short[] g711Buf = new short[avalue];
                                    // Each u-law byte decodes to one 16-bit sample, so avalue
                                    // bytes give avalue samples.
                                    g711_pb.decode(g711Buf, Rbuf, avalue, 0);
                                    atrk.write(g711Buf, 0, avalue);
                                }
                            }
                        }
                    } else if (!isDownload) {
                        // isInitVideo is passed as the H.265 flag and framerates as the pacing
                        // rate; firstFlag is true only for a channel's first delivered frame.
                        gt.UpdatFrame_DK_P2P(Rbuf, avalue,
                                firstFlag[nowCH], isInitVideo[nowCH],
                                getAvCodecContextWHForDK(FrameRate_old), nowCH, true, framerates[nowCH], Tdata);
                        firstFlag[nowCH] = false;
                        if (gt.getIsRunning()) {
                            if (Util.compare(Tdata[0], endTime)) {
                                endTime = Tdata[0];
                            }
                        }
                        if (gt.getIsMainStream()) {
                            Message msg = new Message();
                            // On the main stream, message 5 is sent when Util.isPlayEnd reports
                            // the range end, otherwise message 8 with the frame times. Message 3
                            // is sent once when pushing an H.264 channel.
                            if (Util.isPlayEnd(Tdata[0], PB_SE_Str[1], false)) {
                                msg = new Message();
                                msg.what = 5;
                                handler.sendMessage(msg);
                            } else {
                                msg.what = 8;
                                msg.obj = Tdata;
                                handler.sendMessage(msg);
                                if (isPushVideo && !pushStarted && (!isInitVideo[nowCH] && gt.getIsRunning())) {
                                    msg = new Message();
                                    msg.what = 3;
                                    handler.sendMessage(msg);
                                    pushStarted = true;
                                }
                            }
                            // pace the frames by the channel's frame rate
                            if (nowFrameTime > 0 && framerates[nowCH] > 0) {
                                // Adds the frame interval minus the real time since the last
                                // frame: at 25 fps the interval is 40 ms, so 15 ms elapsed means a
                                // 25 ms sleep. Integer division makes 30 fps 33 ms, and a lag
                                // beyond one second is dropped rather than caught up.
                                delayTime += Math.round(1000 / framerates[nowCH]) - (new Date().getTime() - nowFrameTime);
                                if (delayTime > 0) {
                                    Thread.sleep(delayTime);
                                    delayTime = 0;
                                } else if (delayTime < -1000) {
                                    delayTime = 0;
                                }
                            }
                            nowFrameTime = new Date().getTime();

                        } else if (Util.isPlayEnd2(Tdata[0], PB_SE_Str[1], 1000)) {
                            isRun = false;
                            Log.d("TAG", "isPlayEnd Tdata1[0] = " + Tdata[0]);
                            continue;
                        }
                    } else {
                        //下載時
                        Log.d("TAGTime", "isDownload");
                        if (gt.getIsRunning()) {
                            if (Util.compare(Tdata[0], endTime)) {
                                endTime = Tdata[0];
                            }
                        }
                        // Progress is the newest frame time minus the range start, over the range
                        // length. With a 600000 ms range and a frame 150000 ms in, 25 % is
                        // reached. Only the increase over the last report is sent with message 3,
                        // so "5" follows 20.
                        Date nowDate = Format.parse(endTime);
                        long needTime = nowDate.getTime() - startDate.getTime();
                        double Per = needTime / allValue * 100;
                        long pp = Math.round(Per);
                        if (playPresent < pp) {
                            Message msg = new Message();
                            msg.what = 3;
                            msg.obj = String.valueOf(pp - playPresent);
                            handler.sendMessage(msg);
                            playPresent = pp;
                        }

                        // The recorder is created on the first usable full frame of the channel
                        // and then receives every later frame; frames before that are not
                        // recorded.
                        if (isInitVideo[nowCH]) {
                            // H.265: size from the decoder context
                            if (dk_downLoad_new != null) {
                                if (downVideoInit) {
                                    dk_downLoad_new.UpdateFrame(Rbuf, avalue);
                                } else if (isSpsPpsFlag[nowCH]) {
                                    try {
                                        String[] wh = getAvCodecContextWHForDK(FrameRate_old);
                                        if (wh != null && (Integer.valueOf(wh[0]) > 0
                                                && Integer.valueOf(wh[1]) > 0)) {
                                            dk_downLoad_new.initAV(true);
                                            int w = Integer.valueOf(wh[0]);
                                            int h = Integer.valueOf(wh[1]);
                                            if (w > 0 && h > 0) {
                                                dk_downLoad_new.setCH(nowCH);
                                                if (dk_downLoad_new.createRecorder(w, h, framerates[nowCH], true)) {
                                                    dk_downLoad_new.UpdateFrame(Rbuf, avalue);
                                                    downVideoInit = true;
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } else if (dk_downLoad_new != null) {
                            if (downVideoInit) {
                                dk_downLoad_new.UpdateFrame(Rbuf, avalue);
                            } else if (isSpsPpsFlag[nowCH]) {
                                // H.264: size from the SPS, 640x480 when none is found
                                try {
                                    dk_downLoad_new.initAV(false);
                                    int h = 480;
                                    int w;
                                    ByteBuffer buffer = H264Utils.nextNALUnit(ByteBuffer.wrap(Rbuf));
                                    // Width and height come from the first NAL unit when it is an
                                    // SPS (type 7). Width is (pic_width_in_mbs_minus1 + 1) × 16,
                                    // so 79 gives 1280, and a height value of 44 gives 720 the
                                    // same way.
                                    if (buffer != null && NALUnit.read(buffer).type.getValue() == 7) {
                                        SeqParameterSet sps = SeqParameterSet.read(buffer);
                                        w = (sps.pic_width_in_mbs_minus1 + 1) << 4;
                                        h = (sps.pic_height_in_map_units_minus1 + 1) << 4;
                                    } else {
                                        w = 640;
                                    }
                                    if (w > 0 && h > 0) {
                                        dk_downLoad_new.setCH(nowCH);
                                        if (dk_downLoad_new.createRecorder(w, h, framerates[nowCH], false)) {
                                            dk_downLoad_new.UpdateFrame(Rbuf, avalue);
                                            downVideoInit = true;
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }

                        // On download end, message 10 goes out, then stopDown runs and, if it
                        // succeeds, the file path is handed to the activity's getSaveMp4; message
                        // 7 follows. isDownloadFinish keeps this from repeating, and both branches
                        // of the H.265 test do the same.
                        if (Util.isPlayEnd(Tdata[0], PB_SE_Str[1], false) && !isDownloadFinish) {
                            Message msg = new Message();
                            msg.what = 10;
                            handler.sendMessage(msg);
                            if (isInitVideo[nowCH]) {
                                if (dk_downLoad_new != null && dk_downLoad_new.stopDown()) {
                                    ((PlayBackVideoActivity) gt.m_MainActivity).getSaveMp4(dk_downLoad_new.getFile_path());
                                }
                            } else {
                                if (dk_downLoad_new != null && dk_downLoad_new.stopDown()) {
                                    ((PlayBackVideoActivity) gt.m_MainActivity).getSaveMp4(dk_downLoad_new.getFile_path());
                                }
                            }
                            msg = new Message();
                            msg.what = 7;
                            handler.sendMessage(msg);
                            isDownloadFinish = true;
                        }
                    }
                }
                // look for the next packet header
                this.state = 2;
            } catch (SocketException e) {
                // During playback, not live view, a dropped connection may mean the range was
                // played out. At the end it reports message 5, or runs the download finish
                // sequence. A download that is not at its end, or already finished, deletes
                // "<fileName>.h264" from the video folder.
                try {
                    if (!isLiveVideo && gt.getIsRunning()) {
                        if (!isDownload) {
                            if (!Tdata[0].equals("0000-00-00+00:00:00") && Util.isPlayEnd(Tdata[0], PB_SE_Str[1], true)) {
                                Message msg = new Message();
                                msg.what = 5;
                                handler.sendMessage(msg);
                            }
                        } else if (Util.isPlayEnd(Tdata[0], PB_SE_Str[1], true) && !isDownloadFinish) {
                            Message msg = new Message();
                            msg.what = 10;
                            handler.sendMessage(msg);
                            if (isInitVideo[nowCH]) {
                                if (dk_downLoad_new != null && dk_downLoad_new.stopDown()) {
                                    ((PlayBackVideoActivity) gt.m_MainActivity).getSaveMp4(dk_downLoad_new.getFile_path());
                                }
                            } else {
                                if (dk_downLoad_new != null && dk_downLoad_new.stopDown()) {
                                    ((PlayBackVideoActivity) gt.m_MainActivity).getSaveMp4(dk_downLoad_new.getFile_path());
                                }
                            }
                            msg = new Message();
                            msg.what = 7;
                            handler.sendMessage(msg);
                            isDownloadFinish = true;
                        } else {
                            String videoPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VacronLink/video";
                            File videoFolder = new File(videoPath);
                            String t = fileName + ".h264";
                            File videoFile = new File(videoFolder, t);
                            videoFile.delete();
                        }
                    }
                } catch (Exception e1) {
                }
                e.printStackTrace();
                CloseConnection();
            } catch (Exception e) {
                e.printStackTrace();
                CloseConnection();
                try {
                    Thread.sleep(1000);
                } catch (Exception e4) {
                }
            }
        }
        CloseConnection();
    }

    /**
     * Older single-channel playback reader: the same "3GTSV100" framing, shown through gt for
     * channel iChannelNO - 1, with its own sequence check, pacing by info byte 6, and end or
     * progress messages to gt's playback handler.
     */
    public void runVDVR_PB_old(String server_ip, int port, String device_id, String resolution, String url_addr, int channelID, boolean isVGA, int iChannelNO) {
        byte[] OutPutBuffer = new byte[1024 * 128];
        byte[] msgTag = new byte[8];
        byte[] cByte = new byte[1];
        byte[] buffer = new byte[4];
        byte[] p2pHead = new byte[50];
        is = null;
        os = null;
        isLiveVideo = gt.getIsLiveVideo();
        int i, j;
        String[] playbackTime = new String[3];
        String[] fleetPlaybackTime = new String[3];
        int curChannelID = iChannelNO - 1;
        try {
            fleetPlaybackTime = gt.getPBTime_SE();
            handler = gt.getHandPB();
            playbackTime[0] = "0000-00-00+00:00:00";
            if (fleetPlaybackTime != null) {
                playbackTime[1] = fleetPlaybackTime[1];
                playbackTime[2] = fleetPlaybackTime[0];
            } else {
                playbackTime[1] = "0000-00-00+00:00:00";
                playbackTime[2] = "0000-00-00+00:00:00";
            }
        } catch (Exception e) { }
        long timeDiff = 0;
        long lastMilliseconds = 0;
        byte frameSpeed = 1;
        byte lastFrameSpeed = 0;
        int frameSEQ = 0;
        int lastSeq = 0;
        boolean isFirstFrame = true;

        while (gt.getIsRunning()) {
            try {
                if (clientSocket == null) {
                    state = 2;
                    clientSocket = new Socket(server_ip, port);
                    clientSocket.setSoTimeout(10000);
                    is = clientSocket.getInputStream();
                    os = clientSocket.getOutputStream();
                    // channelID is sent as the 8-byte offset and playbackTime[2], the range start,
                    // as the request's start time, so a reconnect starts again from the range
                    // start.
                    byte[] iniPB = InitRequest_VDVR_PB(channelID, device_account, device_password, device_id, timestamp, playbackTime[2], "300_2");
                    os.write(iniPB);
                }
                // state 2: scan the stream for the frame tag; state 101: read one frame
                if (state == 2) {
                    int len = is.read(cByte, 0, 1);
                    if (len == 1) {
                        for (int k = 0; k < 7; k++) {
                            msgTag[k] = msgTag[k + 1];
                        }
                        msgTag[7] = cByte[0];
                        if (Arrays.equals(msgTag, "3GTSV100".getBytes())) {
                            state = 101;
                        }
                    } else if (len < 0) {
                        state = 100;
                    }
                    continue;
                } else if (state == 101) {
                    if (is.read(buffer, 0, 4) >= 0) {
                        frameSEQ = Util.toInt2(buffer);
                        if (is.read(buffer, 0, 4) >= 0) {
                            String datatime = Util.longToDate2(Util.byte4ToLong(buffer));
                            playbackTime[0] = datatime;
                            if (is.read(buffer, 0, 4) >= 0) {
                                j = Util.toInt2(buffer);
                                // A length outside 0..128 KiB returns to the header search before
                                // the info block is read, so the info and payload bytes are
                                // scanned as ordinary stream bytes.
                                if (j < 0 || j > OutPutBuffer.length) {
                                    state = 2;
                                    continue;
                                }
                                i = j; // full payload length
                                int len = is.read(p2pHead, 0, 16);
                                if (len >= 0) {
                                    frameSpeed = p2pHead[6];
                                    byte type = p2pHead[5];
                                    int base = 0;
                                    if (lastFrameSpeed == type) {
                                        type = lastFrameSpeed;
                                    }
                                    // The first H.265 type seen before any frame was shown
                                    // switches this instance to H.265 for good through
                                    // gt.changeAV_265.
                                    if ((p2pHead[13] == 18 || p2pHead[13] == 16) && !isH265 && isFirstFrame) {
                                        gt.changeAV_265();
                                        isH265 = true;
                                    }
                                    if (p2pHead[13] == 18 || p2pHead[13] == 16 || p2pHead[13] == 3 || p2pHead[13] == 1) {
                                        // A kind 3 or 18 frame must follow the previous sequence
                                        // number exactly. A dropped one leaves lastSeq unchanged,
                                        // so later kind 3 or 18 frames keep being dropped until a
                                        // kind 1 or 16 frame updates it.
                                        if ((p2pHead[13] == 3 || p2pHead[13] == 18) && frameSEQ != lastSeq + 1) {
                                            state = 2;
                                            lastFrameSpeed = type;
                                            continue;
                                        }
                                        lastSeq = frameSEQ;
                                    }
                                    while (j > 0 && len >= 0) {
                                        len = is.read(OutPutBuffer, base, j);
                                        j -= len;
                                        base += len;
                                    }
                                    if (len < 0) {
                                        state = 100;
                                        lastFrameSpeed = type;
                                        continue;
                                    } else if (base > 0 && base == i) {
                                        if (isFirstFrame) {
                                            Log.i("CCC", "IPCAM Run Relay device_id:" + device_id);
                                        }
                                        // Full frames are always shown; follow-on frames only when
                                        // isVGA is set.
                                        if ((p2pHead[13] == 1 || p2pHead[13] == 16 || (isVGA && (p2pHead[13] == 3 || p2pHead[13] == 18)))) {
                                            gt.UpdatFrame_DK_P2P(OutPutBuffer, base, isFirstFrame, isH265, getAvCodecContextWHForDK(type), curChannelID, true, 0, playbackTime);
                                            isFirstFrame = false;
                                            if (gt.getIsRunning()) {
                                                Message msg = new Message();
                                                if (Util.isPlayEnd(playbackTime[0], fleetPlaybackTime[1], false)) {
                                                    msg.what = 5;
                                                    handler.sendMessage(msg);
                                                } else {
                                                    msg.what = 8;
                                                    msg.obj = playbackTime;
                                                    handler.sendMessage(msg);
                                                }
                                            }
                                            // Same pacing as the newer reader, with info byte 6 as
                                            // frames per second. A value above 127 reads as
                                            // negative and skips pacing.
                                            if (lastMilliseconds > 0 && frameSpeed > 0) {
                                                timeDiff += Math.round(1000/frameSpeed) - (new Date().getTime() - lastMilliseconds);
                                                if (timeDiff > 0) {
                                                    Thread.sleep(timeDiff);
                                                    timeDiff = 0;
                                                } else if (timeDiff < -1000) {
                                                    timeDiff = 0;
                                                }
                                            }
                                            lastMilliseconds = new Date().getTime();
                                            isFirstFrame = false;
                                        }
                                    }
                                    state = 2;
                                    lastFrameSpeed = type;
                                    continue;
                                } else {
                                    state = 100;
                                    continue;
                                }
                            } else {
                                state = 100;
                                continue;
                            }
                        } else {
                            state = 100;
                            continue;
                        }
                    } else {
                        state = 100;
                        continue;
                    }
                } else {
                    CloseConnection();
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e1) { }
                    continue;
                }
            } catch (SocketException e) {
                try {
                    // On a dropped connection during playback, message 5 reports the end when a
                    // frame time was received and Util.isPlayEnd says the range is over.
                    if (!isLiveVideo) {
                        if (gt.getIsRunning()) {
                            if (!playbackTime[0].equals("0000-00-00+00:00:00")) {
                                if (Util.isPlayEnd(playbackTime[0], fleetPlaybackTime[1], true)) {
                                    Message msg = new Message();
                                    msg.what = 5;
                                    handler.sendMessage(msg);
                                }
                            }
                        }
                    }
                } catch (Exception ignored) { }
                e.printStackTrace();
                CloseConnection();
            } catch (Exception e3) {
                e3.printStackTrace();
                CloseConnection();
                try {
                    Thread.sleep(1000);
                } catch (Exception e4) { }
                continue;
            }
        }
        CloseConnection();
    }


    /**
     * Plays the G.711 audio of channel playbytes until gt stops. Each packet is a 36-byte header
     * read as one block, then its payload. The header must start with "3GTSV100" and byte 24 must
     * be 'A', while bytes 16..19 give the payload length. Only a codec byte 25 of 5 sets up the
     * decoder and track.
     */
    public void runVDVRAudio( String address, int port, String p2p_id, String account, String password, int playbytes) {

        is = null;
        os = null;

        byte[] m_in_bytes = new byte[36];
        byte[] m_fuho_com = new byte[8];
        byte[] m_byt_copy = new byte[4];
        byte[] m_byt_rsv = new byte[4];
        byte[] m_byt_times = new byte[4];
        byte[] m_audio = new byte[1];
        byte[] m_audio_V = new byte[1];
        byte[] m_audio_out = new byte[960];
        byte[] audio_Buff = new byte[1];//read buffer

        int m_byt_copynum = 0;
        int m_audio_codec = 0;

        G711UCodec g711u = null;
        AudioTrack audioTrack = null;

        int setBufferSize =1;
        int rc = -1;

        boolean bAudio_init = false;


        while (gt.getIsRunning()) {
            try {
                if (clientSocket == null)

                {
                    state = 2;


                    clientSocket = new Socket(address, port);
                    clientSocket.setSoTimeout(10 * 1000);
                    is = clientSocket.getInputStream();
                    os = clientSocket.getOutputStream();
                    //=========send request======

                    byte[] outBytes = InitRequest_VDVR(playbytes, device_account, device_password, p2p_id, timestamp, true);
                    // Requested with the listen flag, so byte 177 of the request is 2; the 16-byte
                    // answer read right after is not examined.
                    os.write(outBytes);
                    //=========check request======
                    byte[] m_byt_p2p = new byte[16];
                    rc = is.read(m_byt_p2p);

                }
                // state: 2 = read a packet header, 101 = read the payload, anything else = reconnect
                switch (state) {
                    case 2:

                        // Repeats the read until all 36 header bytes are in or the stream ends.
                        rc = is.read(m_in_bytes, 0, m_in_bytes.length);
                        while (rc > 0 && rc < m_in_bytes.length) {
                            int more = is.read(m_in_bytes, rc, m_in_bytes.length - rc);
                            if (more < 0) break;
                            rc += more;
                        }

                        for (int i = 0; i < m_fuho_com.length; i++) m_fuho_com[i] = m_in_bytes[i + 0];
                        for (int i = 0; i < m_byt_copy.length; i++) m_byt_copy[i] = m_in_bytes[i + 8];
                        for (int i = 0; i < m_byt_rsv.length; i++) m_byt_rsv[i] = m_in_bytes[i + 12];
                        for (int i = 0; i < m_byt_times.length; i++) m_byt_times[i] = m_in_bytes[i + 16];
                        Util.toInt2(m_byt_copy);
                        m_byt_copynum = Util.toInt2(m_byt_times);


                        m_audio[0] = m_in_bytes[24];
                        m_audio_V[0] = m_in_bytes[25];

                        // A header that is not 36 bytes forces a reconnect. One with the right tag
                        // goes on to its payload in the same pass by falling through.
                        if (rc == 36) {
                            String real_com = new String(m_fuho_com);
                            if (real_com.equals("3GTSV100")) {
                                state = 101;
                                if (!bAudio_init) {

                                    // Audio is set up only for codec 5; with any other codec the
                                    // payloads are still read but dropped.
                                    if (m_audio_V[0] == 5) { //g711u
                                        m_audio_codec = 5;
                                        if (g711u==null) {
                                            g711u = new G711UCodec();
                                            Log.i("TAG", "002 init G711-Ulaw");
                                        }
                                        if (audioTrack==null) {
                                            // 8000 Hz mono 16-bit PCM with twice the minimum
                                            // buffer, started once and reused across reconnects.
                                            int minBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                                            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 2 * minBufferSize, AudioTrack.MODE_STREAM);
                                            audioTrack.setStereoVolume(1.0f, 1.0f);
                                            audioTrack.play();
                                            Log.i("TAG", "004 audio_track_size:" + minBufferSize);
                                        }
                                        bAudio_init = true;
                                    }



                                }
                            }
                        } else {
                            state = 100;
                            Log.i("TAG", "AAA103~~"  );
                            break;
                        }

                        // fall through: the payload is handled in the same pass



                    case 101:
                        try {
                            if (m_byt_copynum > 0 && new String(m_audio).equals("A")) {

                                // The read buffer only grows: it is reallocated when a payload is
                                // larger than any before.
                                if (setBufferSize <m_byt_copynum ) {
                                    setBufferSize = m_byt_copynum;
                                    audio_Buff = new byte[m_byt_copynum];
                                }
                                m_out_bytes = new byte[m_byt_copynum];
                                int dsize = m_byt_copynum;

                                int m_2pcm =0;

                                while (((dsize > 0) && (rc >= 0))){
                                    rc = is.read(audio_Buff,m_2pcm, dsize);
                                    m_2pcm += rc;
                                    dsize -= rc;
                                }

                                if (rc >= 0) {
                                    if (bAudio_init && m_2pcm > 0 && m_2pcm == m_byt_copynum) {
                                        // The 996-byte case yields 960 samples, 120 ms at 8000 Hz;
                                        // any other size is decoded whole.
                                        if (m_byt_copynum != 996) {
                                            m_audio_out = null;
                                            m_audio_out = new byte[m_byt_copynum];
                                            System.arraycopy(audio_Buff, 0, m_audio_out, 0, m_byt_copynum);
                                        } else {
                                            // 996-byte packet: 480 bytes from offset 4 and 480 bytes from offset 500
                                            if (m_audio_out == null || m_audio_out.length != 960) {
                                                m_audio_out = new byte[960];
                                            }
                                            System.arraycopy(audio_Buff, 4, m_audio_out, 0, 480);
                                            System.arraycopy(audio_Buff, 500, m_audio_out, 480, 480);
                                        }
                                        if (audioTrack!=null&&m_audio_codec==5&&g711u!=null) {
                                            short[] decode_short = new short[m_audio_out.length];
                                            g711u.decode(decode_short,m_audio_out,m_audio_out.length,0);
                                            audioTrack.write(decode_short, 0, decode_short.length);
                                        }
                                    }
                                    state = 2;
                                } else {
                                    state = 100;
                                }
                            } else {
                                state = 2;
                            }
                        } catch (SocketException e) {
                            // Socket errors go to the outer handler, which reconnects. Other
                            // errors here are only logged, and the next header is read.
                            throw e;
                        } catch (Exception e) {
                            Log.d("TAG", e.getMessage());
                        }
                        m_byt_copynum = 0;

                        break;

                    default:
                        CloseConnection();
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                        break;
                }
            } catch (SocketException e) {
                e.printStackTrace();
                CloseConnection();
            } catch (Exception e) {



                e.printStackTrace();
                CloseConnection();
                try {
                    Thread.sleep(100);
                } catch (Exception e2) {
                }
            }
        }//end of while loop
        // On exit the track is flushed, stopped and released, and any open file writer is closed.
        CloseConnection();
        if (audioTrack != null) {
            audioTrack.flush();
            audioTrack.stop();
            audioTrack.release();
        }
        if (fos != null) {
            try {
                fos.close();
                fos = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shows the live stream of channel len until gt stops. Each "3GTSV100" frame carries a
     * sequence number, a time, a length and a 16-byte info block. Full frames always go to gt,
     * other frames only when onlyMainStrim is set and a full frame was shown first.
     */
    public void runVDVR(String address, int port, String username, String passwd, String timestamp, int len, boolean onlyMainStrim) {
        byte[] prequest = null;
        byte[] buf = new byte[131072];
        byte[] header = new byte[8];
        byte[] bb = new byte[1];
        byte[] b4 = new byte[4];
        byte[] head_buf = new byte[50];
        this.is = null;
        this.os = null;
        byte frameType = 0;
        int DataLen = 0, mSeq = 0;
        boolean IsFristI = true;
        int readc;
        while (gt.getIsRunning()) {
            try {
                if (clientSocket == null) {
                    state = 2;
                    clientSocket = new Socket(address, port);
                    clientSocket.setSoTimeout(10000);
                    is = clientSocket.getInputStream();
                    os = clientSocket.getOutputStream();
                    // The request sends this.timestamp, the token left by an earlier lookup, not
                    // the parameter of the same name. username fills the 64-byte slot and len the
                    // channel byte.
                    prequest = InitRequest_VDVR(len, device_account, device_password, username, this.timestamp, false);
                    os.write(prequest);
                }
                if (state == 2) {//read header
                    readc = is.read(bb, 0, 1);
                    if (readc == 1) {
                        // keep the last 8 bytes received and look for the stream header
                        for (int i = 0; i < 7; i++) {
                            header[i] = header[i + 1];
                        }
                        header[7] = bb[0];
                        if (Arrays.equals(header, "3GTSV100".getBytes())) {
                            state = 101;
                        }
                    } else if (readc < 0) {
                        state = 100;
                    }
                } else if (state == 101) {//read head
                    if (is.read(b4, 0, 4) >= 0) {
                        int mFrame = Util.toInt2(b4);
                        if (is.read(b4, 0, 4) >= 0) {
                            if (is.read(b4, 0, 4) >= 0) {
                                DataLen = Util.toInt2(b4);
                                if ((readc = is.read(head_buf, 0, 16)) >= 0) {
                                    byte mResolution = head_buf[5];
                                    frameType = head_buf[13];
                                    // switch the decoder to H.265 before the first frame
                                    if (frameType == (byte) 0x12 || frameType == (byte) 0x10) {
                                        if (!isH265 && IsFristI) {
                                            gt.changeAV_265_P2P(len);
                                            isH265 = true;
                                        }
                                    }
                                    // A follow-on frame that does not continue mSeq is dropped and
                                    // the header search resumes. mSeq then stays put, so later
                                    // follow-on frames are dropped too until another frame updates
                                    // it.
                                    if (frameType == (byte) 0x03 || frameType == (byte) 0x12) {
                                        if (mFrame != mSeq + 1) {//判断是否有丢弃帧
                                            state = 2;// wait for the next frame header
                                            continue;
                                        }
                                    }
                                    mSeq = mFrame;
                                    // A length outside the buffer reconnects here instead of
                                    // resynchronizing as the playback reader does.
                                    if (DataLen < 0 || DataLen > buf.length) {
                                        state = 100;
                                        continue;
                                    }
                                    int mReadLen = DataLen;
                                    int mNowPos = 0;
                                    while (mReadLen > 0 && readc >= 0) {//读取数据
                                        readc = is.read(buf, mNowPos, mReadLen);
                                        mReadLen -= readc;
                                        mNowPos += readc;
                                    }
                                    if (readc >= 0) {
                                        if (mNowPos > 0 && mNowPos == DataLen) {
                                            if (IsFristI)
                                                Log.i("CCC", "IPCAM Run Relay device_id:" + username);
                                            if (frameType == 0x01 || frameType == 0x10 || (onlyMainStrim && !IsFristI)) {
                                                gt.UpdatFrame_DK_P2P(buf, mNowPos, IsFristI, isH265, getAvCodecContextWHForDK(mResolution), len, true, 0, new String[3]);
                                                IsFristI = false;
                                            } else {
                                                Log.i("TAG20210915", "mCH = " + len + "   isH265 = " + isH265 + "no Frist I frameType =" + frameType);
                                            }
                                        }
                                        state = 2;
                                    } else state = 100;
                                } else state = 100;
                            } else state = 100;
                        } else {
                            state = 100;
                        }
                    } else {
                        state = 100;
                    }
                } else {
                    // State 100: close, wait one second and reconnect on the next pass.
                    CloseConnection();
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                }
            } catch (SocketException e) {
                e.printStackTrace();
                CloseConnection();
            } catch (Exception e) {
                e.printStackTrace();
                CloseConnection();
                try {
                    Thread.sleep(1000);
                } catch (Exception e2) {
                }
            }
        }
        CloseConnection();
    }


    // playback request: account, password, two 32-byte fields, start time and postfix, offset
    private byte[] InitRequest_VDVR_PB(long offset, String device_id, String device_pwd, String fileName, String currentTime, String startTime, String File_postfix) throws ParseException {
        // Offsets: "3GTX" and "V100", type 2 and length 176, then 32-byte slots for id at 16,
        // password at 48, currentTime at 80 and fileName at 112. "<seconds>_<postfix>" goes at
        // 144, a 0x01 byte at 177 and the 8-byte offset at 184. The 16 header bytes plus 176 give
        // the 192 bytes in use, and the zero rest of the 500-byte buffer is sent too.
        byte id[] = device_id.getBytes();
        byte psd[] = device_pwd.getBytes();
        byte cur[] = currentTime.getBytes();
        byte fcc[] = fileName.getBytes();
        byte packet[] = new byte[500];
        byte temp[] = null;
        for (int i = 0; i < 500; i++)
            packet[i] = 0;

        temp = "3GTX".getBytes();
        System.arraycopy(temp, 0, packet, 0, temp.length);
        int offset0 = 0 + temp.length;

        temp = "V100".getBytes();
        System.arraycopy(temp, 0, packet, offset0, temp.length);
        int offset1 = offset0 + temp.length;

        temp = toByteArray2(0x02);//指令类型
        System.arraycopy(temp, 0, packet, offset1, 4);
        int offset2 = offset1 + 4;

        temp = toByteArray2(0xb0);//数据长度176
        System.arraycopy(temp, 0, packet, offset2, 4);
        int offset3 = offset2 + 4;

        temp = id;
        System.arraycopy(temp, 0, packet, offset3, temp.length);
        int offset4 = offset3 + 32;

        temp = psd;
        System.arraycopy(temp, 0, packet, offset4, temp.length);
        int offset5 = offset4 + 32;

        temp = cur;
        System.arraycopy(temp, 0, packet, offset5, temp.length);
        int offset6 = offset5 + 32;

        temp = fcc;
        System.arraycopy(temp, 0, packet, offset6, temp.length);
        int offset7 = offset6 + 32;

        String s = "";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
        // The start time is parsed as yyyy-MM-dd+HH:mm:ss in the default time zone and sent as
        // Unix seconds; seconds 1234567890 with postfix "300_2" give "1234567890_300_2". A bad
        // time string throws ParseException, which the calling loop catches before retrying.
        long l = simpleDateFormat.parse(startTime).getTime();
        temp = (s += String.valueOf(l / 1000) + "_" + File_postfix).getBytes();
        System.arraycopy(temp, 0, packet, offset7, temp.length);
        int offset8 = offset7 + 32 + 1;

        temp = ByteBuffer.allocate(1).put((byte) 0x01).array();
        System.arraycopy(temp, 0, packet, offset8, temp.length);
        int offset9 = offset8 + 1 + 2 + 4;

        temp = Util.longToBytes(offset);
        System.arraycopy(temp, 0, packet, offset9, Long.SIZE / 8);

        return packet;
    }

    // same layout as the playback request
    private byte[] InitRequest_VDVR_GPS(long offset, String device_id, String device_pwd, String fileName, String currentTime, String startTime, String file_post) throws ParseException {
        // The GPS reader passes TimeDiff, such as "3600_4", as the postfix.
        byte id[] = device_id.getBytes();
        byte psd[] = device_pwd.getBytes();
        byte cur[] = currentTime.getBytes();
        byte fcc[] = fileName.getBytes();
        byte packet[] = new byte[500];
        byte temp[] = null;
        for (int i = 0; i < 500; i++)
            packet[i] = 0;

        temp = "3GTX".getBytes();
        System.arraycopy(temp, 0, packet, 0, temp.length);
        int offset0 = 0 + temp.length;

        temp = "V100".getBytes();
        System.arraycopy(temp, 0, packet, offset0, temp.length);
        int offset1 = offset0 + temp.length;

        temp = toByteArray2(0x02);//指令类型
        System.arraycopy(temp, 0, packet, offset1, 4);
        int offset2 = offset1 + 4;

        temp = toByteArray2(0xb0);//数据长度176
        System.arraycopy(temp, 0, packet, offset2, 4);
        int offset3 = offset2 + 4;

        temp = id;
        System.arraycopy(temp, 0, packet, offset3, temp.length);
        int offset4 = offset3 + 32;

        temp = psd;
        System.arraycopy(temp, 0, packet, offset4, temp.length);
        int offset5 = offset4 + 32;

        temp = cur;
        System.arraycopy(temp, 0, packet, offset5, temp.length);
        int offset6 = offset5 + 32;

        temp = fcc;
        System.arraycopy(temp, 0, packet, offset6, temp.length);
        int offset7 = offset6 + 32;

        String s = "";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
        long l = simpleDateFormat.parse(startTime).getTime();
        temp = (s += String.valueOf(l / 1000) + "_" + file_post).getBytes();
        System.arraycopy(temp, 0, packet, offset7, temp.length);
        int offset8 = offset7 + 32 + 1;

        temp = ByteBuffer.allocate(1).put((byte) 0x01).array();
        System.arraycopy(temp, 0, packet, offset8, temp.length);
        int offset9 = offset8 + 1 + 2 + 4;

        temp = Util.longToBytes(offset);
        System.arraycopy(temp, 0, packet, offset9, Long.SIZE / 8);

        return packet;
    }

    /**
     * Older 500-byte playback layout with length 164. id goes at 16, password at 48, endTime at
     * 80, currentTime at 112 and startTime at 144. "_" follows at 163, the postfix at 164, 0x01 at
     * 177 and the channel at 178, low byte first. startTime must have the 19 characters of the
     * yyyy-MM-dd+HH:mm:ss form for "_" to follow it directly.
     */
    private byte[] InitRequest_VDVR_PB_old(int mCH, String device_id, String device_pwd, String currentTime, String endTime, String startTime, String File_postfix) {
        byte id[] = device_id.getBytes();
        byte psd[] = device_pwd.getBytes();
        byte st[] = startTime.getBytes();
        byte et[] = endTime.getBytes();
        byte cur[] = currentTime.getBytes();
        byte fp[] = File_postfix.getBytes();
        byte packet[] = new byte[500];
        byte temp[] = null;
        for (int i = 0; i < 500; i++)
            packet[i] = 0;

        temp = "3GTX".getBytes();
        System.arraycopy(temp, 0, packet, 0, temp.length);
        int offset0 = 0 + temp.length;

        temp = "V100".getBytes();
        System.arraycopy(temp, 0, packet, offset0, temp.length);
        int offset1 = offset0 + temp.length;

        temp = toByteArray2(0x02);//指令类型
        System.arraycopy(temp, 0, packet, offset1, 4);
        int offset2 = offset1 + 4;

        temp = toByteArray2(0xA4);//数据长度164
        System.arraycopy(temp, 0, packet, offset2, 4);
        int offset3 = offset2 + 4;

        temp = id;
        System.arraycopy(temp, 0, packet, offset3, temp.length);
        int offset4 = offset3 + 32;

        temp = psd;
        System.arraycopy(temp, 0, packet, offset4, temp.length);
        int offset5 = offset4 + 32;

        temp = et;
        System.arraycopy(temp, 0, packet, offset5, temp.length);
        int offset6 = offset5 + 32;

        temp = cur;
        System.arraycopy(temp, 0, packet, offset6, temp.length);
        int offset7 = offset6 + 32;

        temp = st;
        System.arraycopy(temp, 0, packet, offset7, temp.length);
        int offset8 = offset7 + 19;

        temp = "_".getBytes();
        System.arraycopy(temp, 0, packet, offset8, temp.length);
        int offset9 = offset8 + 1;

        temp = fp;
        System.arraycopy(temp, 0, packet, offset9, temp.length);
        int offset10 = offset9 + 12 + 1;

        temp = ByteBuffer.allocate(1).put((byte) 0x01).array();
        System.arraycopy(temp, 0, packet, offset10, temp.length);
        int offset11 = offset10 + 1;

        temp = toByteArray2(mCH);
        System.arraycopy(temp, 0, packet, offset11, 4);

        return packet;
    }

    /**
     * Live or listen request with type 2 and length 164. id goes at 16, password at 48, timestamp
     * at 80 and username in a 64-byte slot at 112. Then come 2 at 176, the mode byte at 177 (2 to
     * listen, 1 for video), the channel plus one at 178 and a zero at 179. 16 + 164 = 180 bytes in
     * use.
     */
    private byte[] InitRequest_VDVR(int mCH, String device_id, String device_pwd, String username, String timestamp, boolean mIsListen) {
        byte id[] = device_id.getBytes();
        byte psd[] = device_pwd.getBytes();
        byte rid[] = username.getBytes();
        byte ts[] = timestamp.getBytes();
        byte packet[] = new byte[500];
        byte temp[] = null;
        for (int i = 0; i < 500; i++) {
            packet[i] = 0;
        }

        temp = "3GTX".getBytes();
        System.arraycopy(temp, 0, packet, 0, temp.length);
        int offset0 = 0 + temp.length;

        temp = "V100".getBytes();
        System.arraycopy(temp, 0, packet, offset0, temp.length);
        int offset1 = offset0 + temp.length;

        temp = toByteArray2(0x02);
        System.arraycopy(temp, 0, packet, offset1, 4);
        int offset2 = offset1 + 4;
        temp = toByteArray2(0xa4);
        System.arraycopy(temp, 0, packet, offset2, 4);
        int offset3 = offset2 + 4;
        temp = id;
        System.arraycopy(temp, 0, packet, offset3, temp.length);
        int offset4 = offset3 + 32;
        temp = psd;
        System.arraycopy(temp, 0, packet, offset4, temp.length);
        int offset5 = offset4 + 32;
        temp = ts;
        System.arraycopy(temp, 0, packet, offset5, temp.length);
        int offset6 = offset5 + 32;
        temp = rid;
        System.arraycopy(temp, 0, packet, offset6, temp.length);
        int offset7 = offset6 + 64;
        temp = ByteBuffer.allocate(1).put((byte) 0x02).array();
        System.arraycopy(temp, 0, packet, offset7, temp.length);
        int offset8 = offset7 + 1;
        if (mIsListen) {
            temp = ByteBuffer.allocate(1).put((byte) 0x02).array();
            System.arraycopy(temp, 0, packet, offset8, temp.length);
        } else {
            temp = ByteBuffer.allocate(1).put((byte) 0x01).array();
            System.arraycopy(temp, 0, packet, offset8, temp.length);
        }
        int offset9 = offset8 + 1;
        // Channel 0 is sent as 1; the cast keeps only the low 8 bits.
        temp = ByteBuffer.allocate(1).put((byte) (mCH + 1)).array();
        System.arraycopy(temp, 0, packet, offset9, temp.length);
        temp = ByteBuffer.allocate(1).put((byte) 0x00).array();
        System.arraycopy(temp, 0, packet, offset9 + 1, temp.length);
        return packet;
    }

    //====AddMP4 START==========
    String[] getAvCodecContextWHForDK(int resolution) {
        // Values are strings because callers convert them with Integer.valueOf; the initial
        // 352x288 is always overwritten by the switch.
        String rWH[] = {"352", "288"};
        try {//resolution 1:352*240 2:352*288 3:640*480 4:720*480 5:1280*720 13:480*270 19:640*360 other:320*240
            switch (resolution) {
                case 1:
                    rWH[0] = "352";
                    rWH[1] = "240";
                    break;
                case 2:
                    rWH[0] = "352";
                    rWH[1] = "288";
                    break;
                case 3:
                    rWH[0] = "640";
                    rWH[1] = "480";
                    break;
                case 4:
                    rWH[0] = "720";
                    rWH[1] = "480";
                    break;
                case 5:
                    rWH[0] = "1280";
                    rWH[1] = "720";
                    break;
                case 13:
                    rWH[0] = "480";
                    rWH[1] = "270";
                    break;
                case 19:
                    rWH[0] = "640";
                    rWH[1] = "360";
                    break;
                default:
                    rWH[0] = "320";
                    rWH[1] = "240";
                    break;
            }//end SWICH
        }catch(Exception e) {
            e.getStackTrace();
            Log.i("Err", "SetAvCodecContextWHForVDVR err");
        }
        return rWH;
    }

    /**
     * Creates the video folder if needed, closes any open writer and opens
     * "<saveFileNameLead>_ch<n>_D.h264" with n one above iCH. fileName keeps the name without its
     * extension for saveToMP4.
     */
    private void createFile(boolean isRec, int iCH) {
        String mp4OutputDirectory = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/VacronLink/video";
        File f = new File(mp4OutputDirectory);
        if (!f.exists()) {
            f.mkdirs();
        }
        try {
                if(fos != null) {
                    fos.close();
                    fos = null;
                }
        } catch (Exception ex) {
        }
        String h264FileName = saveFileNameLead + "_ch" + (iCH+1) +"_D";
            File fileH264 = new File(f, h264FileName + ".h264");
        if (fos == null) {
            fileName = h264FileName;
            Log.i("TAG","Create H264 File:"+fileName + ".h264 265");
            try {
                if (fos != null) {
                    fos.close();
                    fos = null;
                }
                fos = new FileOutputStream(fileH264);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }//end createFile

    /**
     * Writes and flushes on every call. With no open file it does nothing, and write errors are
     * only logged.
     */
    private void wirteToFile(byte[] pT, int iLen) {
        try {

            if (fos != null) {
                fos.write(pT, 0, iLen);
                fos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TAG","wirteToFile:"+e.getMessage());
        }
    }//end wirteToFile

    /**
     * Closes the writers, wraps the raw .h264 file named by fileName into an MP4 beside it, and
     * deletes the raw file whether or not that worked. Returns true only when the MP4 was written;
     * a missing source gives false.
     */
    private boolean saveToMP4(boolean isHasAudio, int iFPS) {
        int rCode=0;
        String saveMp4FileName = "";
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VacronLink/video";
        File H264Source = new File(path+"/", fileName+ ".h264");
        Log.i("TAG","saveToMP4 002:"+fileName);
        Log.i("TAG","saveToMP4 004:"+path);
        try {
            if (fos != null) {
                fos.flush();
                fos.close();
                fos = null;
            }
            if (fos_Audio != null) {
                fos_Audio.flush();
                fos_Audio.close();
                fos_Audio = null;
            }
            if (H264Source.exists()) {
                FileDataSourceImpl h264Channel = new FileDataSourceImpl(H264Source);
                long dTmpA1 = 500;
                Log.i("TAG","iVideoFrameRate:"+iVideoFrameRate);
                iVideoFrameRate = iFPS;
                // Timescale is fps × 1000 with 1000 ticks per sample, so each sample lasts 1/fps
                // s: 25 fps gives 25000 and 40 ms per frame. Rates under 5 are raised to 15.
                if(iVideoFrameRate<5) { iVideoFrameRate = 15; }
                dTmpA1 = (long)( (float)iVideoFrameRate*1000f );
                Log.i("TAG","dTmpA1:"+dTmpA1);
                H264TrackImpl h264Track = new H264TrackImpl(h264Channel, "eng", dTmpA1, 1000);
                saveMp4FileName = fileName + ".mp4";
                Log.i("TAG","fileName:"+path+"/"+fileName+ ".h264 265");
                Movie Videom = new Movie();
                Videom.addTrack(h264Track);
                Container out = new DefaultMp4Builder().build(Videom);
                Log.i("TAG","mp4FileName:"+path+"/"+saveMp4FileName);
                // This local writer shadows the fos field, which was already closed above.
                FileOutputStream fos = new FileOutputStream(new File(path+"/"+ saveMp4FileName));
                out.writeContainer(fos.getChannel());
                fos.close();
                h264Channel.close();
                H264Source.delete();
                rCode = 1;
                Log.i("TAG","saveToMP4 Success!!");
            } else {
                rCode = 0;
                Log.i("TAG","saveToMP4 filename:"+fileName + ".264 265 Not Found!!");
            }
        } catch (Exception e) {
            rCode = 0;
            e.printStackTrace();
            Log.e("TAG","saveToMP4:"+e.getMessage());
            try { Thread.sleep(500); } catch (Exception exw){ }
        } finally {
            H264Source.delete();
        }
        return (rCode==1)?true:false;
    }//end saveToMP4

    //====AddMP4 END==========
    public void setisRunPTZ(boolean disisRunPTZ){
        this.isRunPTZ = disisRunPTZ;
    }//end setisRunPTZ

    public void setIsGetGPS(boolean disIsGetGPS){
        this.isGetGPS = disIsGetGPS;
    }//end setIsGetGPS

    public String getTimestamp(){
        return timestamp;
    }//end getTimestamp

    //======================================================
    public String[] getDeviceType(String sCH,String sMODE) {
        // Sends a Q05 query with sMODE in the X field and expects "VCP" first, then reads up to
        // 1024 bytes in one call. Lines containing "B:" and "X:" fill index 0 and 1 of the result,
        // and both stay empty on any failure.
        byte[] _cmd = new byte[3];
        byte[] _pCMD = new byte[1024];
        String[] retTypeStr = {"",""};
        try{
            clientSocket = new Socket();
            clientSocket.setReceiveBufferSize(1024);
            clientSocket.setSoTimeout(5000);
            clientSocket.connect(new InetSocketAddress(ipaddress, Integer.valueOf(port).intValue()), 5000);
            is = clientSocket.getInputStream();
            os = clientSocket.getOutputStream();
            //=== START ==== Tag VCP ===================
            byte[] request = InitRequest_GetDeviceData(sCH,device_account, device_password, sMODE);
            os.write(request);
            if(is.read(_cmd, 0, 3)>0 && new String(_cmd).equals("VCP")){
                    for(int iii=0;iii<1024;iii++){_pCMD[iii] = 0;}
                    int realLen = is.read(_pCMD, 0, 1024);
                    if(realLen>0) {
                        byte[] bytContents = new byte[realLen];
                        System.arraycopy(_pCMD, 0, bytContents, 0, realLen);
                        String[] retStr = new String(bytContents).split("\n");
                        Log.d("TAG_T06","str = "+new String(bytContents));
                        for(int j=0;j<retStr.length;j++) {
                            // The value is taken from index 2 on, which matches the field only
                            // when the marker starts the line.
                            if(retStr[j].indexOf("B:")>=0){retTypeStr[0] = retStr[j].substring("B:".length());}
                            else if(retStr[j].indexOf("X:")>=0){retTypeStr[1] = retStr[j].substring("X:".length());}
                        }//end for loop
                    }
            }else{
                    Log.d("TAG_T06","get type err 1");
            }
            Log.d("TAG_T06","type = "+retTypeStr[0]+"  "+retTypeStr[1]);
        }catch (Exception e){
            CloseConnection();//关闭本地Socket
            Log.d("TAG_T06","get type err 2");
        }
        CloseConnection();//关闭本地Socket
        return retTypeStr;
    }//end getDeviceType

    /**
     * Reads one byte at a time until a newline. End of stream returns -1, which as a char is
     * 0xFFFF; it is appended and then ends the loop. An exception gives the text "-1".
     */
    private String readLine(InputStream inputStream) {
        String lineStr = "";
        try {
            while (true) {
                char c = (char) inputStream.read();
                if (c == '\n')
                    break;
                lineStr = lineStr + c;
                // read() returned -1 (end of stream)
                if( (char)c == (char)-1) break;
            }
        } catch (Exception e) {
            lineStr = "-1";
        }
        return lineStr;
    }//end readLine

    //------------------------------------------------------------
    private byte[] InitRequest_GetDeviceData(String sCH, String user,String pwd,String millis) {
        // Q05 query with an X field. The buffer is exactly the request's byte length, with no zero
        // padding.
        String _Barray = new String(Util.VCP_SPLIT_CHAR);
        String strOP = "M:Q05"+_Barray+
                "I:"+sCH+_Barray+
                "U:"+user+_Barray+
                "P:"+pwd+_Barray+
                "X:"+millis;
        String request = "VCP"+_Barray+"L:"+strOP.length()+_Barray+strOP;//VCP_ + VCP_SPLIT_CHAR + len.lenght + VCP_SPLIT_CHAR
        Log.i("TAG","request: L:"+strOP.length()+" M:Q05 I:"+sCH+" U:"+user+" X:"+millis);
        byte b[]= new byte[request.getBytes().length];
        for (int temp=0; temp< request.getBytes().length; temp++){
            b[temp]=0;
        }
        System.arraycopy(request.getBytes(),0,b,0,request.getBytes().length);
        return b;
    }

    //*********************************************************
    public String setIO_T06(String sCH, int iCH, int iState, int iActionCode, String iDTime) {
        // Sends one D18 relay command and returns "Y" if the reply holds "R:1", else "N". By
        // position, iState is the relay number, iDTime the action text and iActionCode the X
        // token.
        String ret = "N";
        byte[] _cmd = new byte[50];
        try{
            clientSocket = new Socket();
            clientSocket.setReceiveBufferSize(1024);
            clientSocket.setSoTimeout(2000);
            clientSocket.connect(new InetSocketAddress(ipaddress, Integer.valueOf(port).intValue()), 1000);
            is = clientSocket.getInputStream();
            os = clientSocket.getOutputStream();
        }catch (Exception e){
            try {
                Log.d("TAG_T06b_IO", " create Socket Exception ch =" + iCH + "  relay =" + iState + "  state =" + iDTime);
                if(clientSocket!=null)CloseConnection();//关闭本地Socket
            }catch (Exception exx){
                CloseConnection();//关闭本地Socket
                Log.i("TAG_T06b_IO", "isResult OK action = ON Exception Err");
                CloseConnection();//关闭本地Socket
                return "N";
            }
        }
        // If connecting failed, os is null here and the write throws, which ends the call with
        // "N".
        try{
            //=== START ==== Tag VCP ===================
            byte[] request = InitRequest_T06Door(sCH, iCH,iState, iDTime, device_account, device_password,iActionCode);
            os.write(request);//发送
            Log.d("TAG_T06b_IO", "action = ON  mCH=" + iCH + "   token =" + iActionCode + "  relay =" + iState + "  state =" + iDTime);
            for(int jjj=0;jjj< 50;jjj++){_cmd[jjj] = 0;}
            if (is.read(_cmd, 0, 50) > 0) {
                String strRet = new String(_cmd);
                if (strRet.equals("")) {
                } else {
                    String[] retStr = strRet.split(new String(Util.VCP_SPLIT_CHAR));
                    for (int j = 0; j < retStr.length; j++) {
                        if (retStr[j].startsWith("R:")) {
                            if (retStr[j].substring("R:".length(), retStr[j].length()).trim().equals("1")) {
                                ret = "Y";
                                Log.i("TAG_T06b_IO", "isResult OK action = ON mCH=" + iCH + "   token =" + iActionCode + "  relay =" + iState + "  state =" + iDTime);
                            } else {
                                Log.i("TAG_T06b_IO", "isResult NG action = ON mCH=" + iCH + "   token =" + iActionCode + "  relay =" + iState + "  state =" + iDTime);
                                ret = "N";
                            }
                        }
                    }//NEXT
                }
            }
        }catch (Exception e){
            CloseConnection();//关闭本地Socket
            Log.i("TAG_T06b_IO", "isResult OK action = ON Exception Err");
        }
        CloseConnection();//关闭本地Socket
        return ret;
    }//end setIO_T06

    /**
     * Sends a D19 query and returns the F: value. It returns "-1" when the reply has no F: field,
     * on any failure, or when R: is not 1, in which case a later F: is not read.
     */
    public String getIO_T06State(String sCH,  int iCH, int iActionCode) {
        String ret = "-1";
        byte[] _cmd = new byte[50];
        try{
            clientSocket = new Socket();
            clientSocket.setReceiveBufferSize(1024);
            clientSocket.setSoTimeout(2000);
            clientSocket.connect(new InetSocketAddress(ipaddress, Integer.valueOf(port).intValue()), 1000);
            is = clientSocket.getInputStream();
            os = clientSocket.getOutputStream();
        }catch (Exception e){
            try {
                Log.d("TAG_T06b_IO", " create Socket Exception getIO_T06 ch =" + iCH);
                if(clientSocket!=null)CloseConnection();//关闭本地Socket
            }catch (Exception exx){
                CloseConnection();//关闭本地Socket
                Log.i("TAG_T06b_IO", "getIO_T06 Exception Err");
                CloseConnection();//关闭本地Socket
                return ret;
            }
        }
        try{
            //=== START ==== Tag VCP ===================
            byte[] request = InitRequest_T06GetIO(sCH, iCH, device_account, device_password,iActionCode);
            os.write(request);//发送
            Log.d("TAG_T06b_IO", "getIO_T06 action = ON  mCH=" + iCH + "   token =" + iActionCode);
            for(int jjj=0;jjj< 50;jjj++){_cmd[jjj] = 0;}
            if (is.read(_cmd, 0, 50) > 0) {
                String strRet = new String(_cmd);
                if (strRet.equals("")) {
                } else {
                    String[] retStr = strRet.split(new String(Util.VCP_SPLIT_CHAR));
                    for (int j = 0; j < retStr.length; j++) {
                        if (retStr[j].startsWith("R:")) {
                            if (!retStr[j].substring("R:".length(), retStr[j].length()).trim().equals("1")) {
                                ret = "-1";
                                break;
                            }
                        }else if(retStr[j].startsWith("F:")){//(0/1)
                            ret = retStr[j].substring("F:".length(), retStr[j].length()).trim();
                        }//判斷是否有取得狀態
                    }//NEXT
                }
            }
        }catch (Exception e){
            CloseConnection();//关闭本地Socket
            Log.i("TAG_T06b_IO", "getIO_T06 Exception Err");
        }
        CloseConnection();//关闭本地Socket
        return ret;
    }//end getIO_T06State

	/**
	 * Holds a relay on: sends D18 ON every 200 ms plus reply time while isRunPTZ is true. It then
	 * sends OFF to the same relay and finally ON to relay 1, each up to two tries until "R:1".
	 * Every message carries the next token value, so X differs each time, and the method always
	 * returns false.
	 */
	public boolean runDoor_T06(final String strDIP, final int strMCH, final int relay ,int token)
	{
		boolean isResult = false;
		byte[] byteBuf = new byte[50];
		try {
			byte on_request_buf[] = InitRequest_T06Door(strDIP, strMCH, relay ,"ON", device_account, device_password ,  token);

			// keep sending ON to the relay while isRunPTZ is set
			while (isRunPTZ == true) {
				try {
					try {
						if (isRunPTZ && clientSocket == null) {
							clientSocket = new Socket();
							clientSocket.setReceiveBufferSize(1024);
							clientSocket.setSoTimeout(500);
							clientSocket.connect(new InetSocketAddress(ipaddress, Integer.valueOf(port)), 1000);
							is = clientSocket.getInputStream();
							os = clientSocket.getOutputStream();

						}
					} catch (Exception e) {
						Log.d("TAG_T06"," create Socket Exception ch ="+strMCH+"  relay ="+relay);
						if (clientSocket != null) {
							CloseConnection();
							if (isResult) {
								Thread.sleep(200);
							}
						}
					}

					if (clientSocket != null && isRunPTZ ) {
						// The token is raised before each send, so a token of 10 sends 11, then 12
						// and so on.
						token++;
						on_request_buf = InitRequest_T06Door(strDIP, strMCH, relay, "ON", device_account, device_password, token);
						os.write(on_request_buf);
						Log.d("TAG_T06", "action = ON  mCH=" + strMCH + "   token =" +  token +"  relay ="+relay);
						for (int i = 0; i < 50; i++) {
							byteBuf[i] = (byte) 0x00;
						}
						if (is.read(byteBuf, 0, 50) > 0 && isRunPTZ) {
							String response = new String(byteBuf);
							if (!response.equals("")) {
								String strarray[] = response.split(new String(Util.VCP_SPLIT_CHAR));
								for (int i = 0; i < strarray.length; i++) {
									if (strarray[i].startsWith("R:")) {
										if (strarray[i].substring(2, strarray[i].length()).trim().equals("1")) {
											isResult = true;
											Log.i("TAG_T06", "isResult OK action = ON mCH=" + strMCH + "   token =" + token + "  relay ="+relay);
										}
									}
								}
							}
						}

						Thread.sleep(200);
					}
				} catch (SocketTimeoutException e) {
					Log.i( "TAG_T06","e_readTimeout 1 mCH=" + strMCH+"  token = "+token+"  relay ="+relay);
				} catch (Exception e) {
					Log.d("TAG_T06","Rrning err  2 mCH=" + strMCH+"  token = "+token+"  relay ="+relay);
					CloseConnection();
				}
			}
			// send OFF to the same relay, up to two tries
			isResult = false;
			for (int i = 0; i < 2; i++) {
				if (isResult) {
					break;
				}
				// The token rises even for a try that fails to connect.
				token++;
				try {
					if (clientSocket == null) {
						clientSocket = new Socket();
						clientSocket.setReceiveBufferSize(1024);
						clientSocket.setSoTimeout(1000);
						clientSocket.connect(new InetSocketAddress(ipaddress, Integer.valueOf(port)), 1000);
						is = clientSocket.getInputStream();
						os = clientSocket.getOutputStream();
					}
					byte[] request = InitRequest_T06Door(strDIP, strMCH, relay, "OFF", device_account, device_password, token);


					os.write(request);
					Log.d("TAG_T06", "action = OFF  mCH=" + strMCH + "   token =" + token + "  relay =" + relay);
					for (int ix = 0; ix < 50; ix++) {
						byteBuf[ix] = (byte) 0x00;
					}
					if (is.read(byteBuf, 0, 50) > 0) {
						String response = new String(byteBuf);
						if (!response.equals("")) {
							String strarray[] = response.split(new String(Util.VCP_SPLIT_CHAR));
							for (int ix = 0; ix < strarray.length; ix++) {
								if (strarray[ix].startsWith("R:")) {
									if (strarray[ix].substring(2, strarray[ix].length()).trim().equals("1")) {
										isResult = true;
										Log.i("TAG_T06", "isResult OK action = OFF mCH=" + strMCH + "   token =" + token + "  relay ="+relay);
									} else {
										Log.i("TAG_T06", "isResult action = OFF NG mCH=" + strMCH + "   token =" + token + "  relay ="+relay);
									}
								}
							}
						}
					}

				} catch (Exception e) {
					Log.d("TAG_T06", "e_off Rrning err mCH=" + strMCH + "   token =" + token + "  count =" + i + "  relay ="+relay);
					CloseConnection();
				}
			}
			// send ON to relay 1 (stop), up to two tries
			isResult = false;
            for (int i = 0; i < 2; i++) {
                if (isResult) {
                    break;
                }
                try {

                    // Reuses the connection left open by the OFF phase, with whatever read timeout
                    // that connection was made with.
                    if (clientSocket == null  ) {
                            clientSocket = new Socket();
                            clientSocket.setReceiveBufferSize(1024);
                            clientSocket.setSoTimeout(1000);
                        clientSocket.connect(new InetSocketAddress(ipaddress, Integer.valueOf(port)), 1000);
                        is = clientSocket.getInputStream();
                        os = clientSocket.getOutputStream();
                    }
                    token++;
                    Log.d("TAG_T06", "action = ON  mCH= stop  token =" + token+"  relay =1");
                    byte[] request = InitRequest_T06Door(strDIP, strMCH,  1, "ON", device_account, device_password, token);

                    os.write(request);
                    for (int ix = 0; ix < 50; ix++) {
                        byteBuf[ix] = (byte) 0x00;
                    }
                    if (is.read(byteBuf, 0, 50) > 0) {
                        String response = new String(byteBuf);
                        if (!response.equals("")) {
                            String strarray[] = response.split(new String(Util.VCP_SPLIT_CHAR));
                            for (int ix = 0; ix < strarray.length; ix++) {
                                if (strarray[ix].startsWith("R:")) {
                                    if (strarray[ix].substring(2, strarray[ix].length()).trim().equals("1")) {
                                        isResult = true;
                                        Log.i("TAG_T06", "isResult STOP OK mCH=" + strMCH + "   token =" + token + "  relay =1");
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {

                    Log.d("TAG_T06", "e_stop Rrning err mCH=" + strMCH + "   token =" + token + "  count =" + i + "  relay ="+relay);
                    CloseConnection();
                }
            }

			CloseConnection();
			return false;
		}catch(Exception e){
		  Log.d("TAG_T06", "Exception Rrning err mCH=" + strMCH + "   token =" + token + "  relay ="+relay);
		  CloseConnection();
		}

        CloseConnection();

		return false;
	}

	/**
	 * D19 query body with M, I, U, P and X fields. The length header counts the body's characters,
	 * and the array is exactly the request's byte length.
	 */
	private byte[] InitRequest_T06GetIO(final String strDIP, final int strMCH, final String username,final String password , final int time) {
		String VCP_SPLIT_CHAR_String = new String(Util.VCP_SPLIT_CHAR);

		String SubBody = "M:D19" + VCP_SPLIT_CHAR_String + "I:" + strDIP + VCP_SPLIT_CHAR_String + "U:" + username + VCP_SPLIT_CHAR_String + "P:" + password
				+ VCP_SPLIT_CHAR_String + "X:" + time;

		// header, body length, then the body
		String HeaderBody = "VCP" + VCP_SPLIT_CHAR_String + "L:" + SubBody.length() + VCP_SPLIT_CHAR_String + SubBody;

		byte[] request = new byte[HeaderBody.getBytes().length];

		for (int i = 0; i < HeaderBody.getBytes().length; i++)
			request[i] = (byte) 0x00;
		System.arraycopy(HeaderBody.getBytes(), 0, request, 0, HeaderBody.getBytes().length);

		return request;

	}

	/**
	 * D18 body with M, I (device), C (channel), F (relay), A (ON or OFF), U, P and X (token)
	 * fields, framed like the other VCP requests.
	 */
	private byte[] InitRequest_T06Door(final String strDIP, final int strMCH, final int strDoor,final String onoff ,
									   final String username,final String password , final int time) {
		String VCP_SPLIT_CHAR_String = new String(Util.VCP_SPLIT_CHAR);

		String SubBody = "M:D18" + VCP_SPLIT_CHAR_String
				+ "I:" + strDIP + VCP_SPLIT_CHAR_String
				+ "C:" + strMCH + VCP_SPLIT_CHAR_String
				+ "F:" + strDoor + VCP_SPLIT_CHAR_String
				+ "A:" + onoff + VCP_SPLIT_CHAR_String + "U:"
				+ username + VCP_SPLIT_CHAR_String + "P:"
				+ password + VCP_SPLIT_CHAR_String
				+ "X:" + time;

		// header, body length, then the body
		String HeaderBody = "VCP" + VCP_SPLIT_CHAR_String + "L:" + SubBody.length() + VCP_SPLIT_CHAR_String + SubBody;

		byte[] request = new byte[HeaderBody.getBytes().length];

		for (int i = 0; i < HeaderBody.getBytes().length; i++)
			request[i] = (byte) 0x00;
		System.arraycopy(HeaderBody.getBytes(), 0, request, 0, HeaderBody.getBytes().length);

		return request;

	}

	/**
	 * Sends D18 ON to relay 3 about every 200 ms for roughly one second, without reading replies,
	 * and shows a toast after the first send. When no connection is open, the first pass only
	 * connects, so sending starts on the next pass; mtoken rises with each send.
	 */
	public void runDoorSide_T06(final String strDIP, final int strMCH, int mtoken)
	{


		try
		{

			boolean isON = true;
			long msTime = new Date().getTime();
			int sspTime =1000;
			long msNow = msTime;
			{
				// keep sending ON to relay 3 for about one second
				while( msNow < ( msTime + sspTime))
				{
					try {
						if(clientSocket == null ){
							try {
								{
									clientSocket = new Socket();
									clientSocket.setReceiveBufferSize(1024);
									clientSocket.setSoTimeout(500);
									clientSocket.connect(new InetSocketAddress(ipaddress, Integer.valueOf(port)), 1000);
									is = clientSocket.getInputStream();
									os = clientSocket.getOutputStream();

								}
							} catch (Exception e) {
								Log.d("TAG_T06"," create Exception action = ON  relay =3");
								if (clientSocket !=null) {
									CloseConnection();
									continue;
								}
							}
						}else{
							mtoken++;
							byte  request[] = InitRequest_T06Door(strDIP, strMCH, 3, "ON", device_account , device_password, mtoken);
							os.write(request);
							if(isON){
								// Util.getActivity supplies the activity; the toast is posted to
								// its UI thread because Toast needs a thread with a Looper.
								final Activity activity = Util.getActivity();
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
                                         Toast.makeText(activity,activity.getResources().getString(R.string.set_send_ok),Toast.LENGTH_SHORT).show();
									}
								});
								isON = false;
							}
                            Log.d("TAG_T06", "action = ON  relay = 3  token ="+mtoken+"  ch="+strMCH);
                            Thread.sleep(200);
                        }


					} catch (Exception e) {
						CloseConnection();
					}


					msNow = new Date().getTime();
                    Log.d("TAG_T06",  "側門");
				}
				Log.d("TAG_T06",  "側門 end");
			}
		}
		catch(Exception e)
		{
			Log.d( "TAG_Door","Rrning err mCH=3  token =" + mtoken);
			CloseConnection();
		}


		CloseConnection();
	}
}
