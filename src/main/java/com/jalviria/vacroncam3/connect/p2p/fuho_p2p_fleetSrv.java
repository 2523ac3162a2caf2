package com.jalviria.vacroncam3.connect.p2p;
import android.os.Handler;
import com.jalviria.vacroncam3.tool.Util;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client for a server that speaks fixed-layout packets tagged "3GAP" over one TCP socket;
 * runVDVR_GetDeviceList fetches the device list once, or keeps re-fetching it with GPS data while
 * mFlag is set.
 */
public class fuho_p2p_fleetSrv {

    String ipaddress 	= "";
    String port 		= "";
    String account 		= "";
    String password 	= "";
    String device_account   = "";
    String device_password	= "";
    String relayHost 	= "";
    int relayPort	= 8900;
    String DeviceId = "";
    String DeviceID 	= "";
    String VehicleID = "";
    String Remote = "";
    boolean bGetDeviceListEnd = false;
    private Map<String, String[]> vGpsMAp = null;
    private Map<String, String[]> vGetGPS = null;
    private boolean m_running = true;
    protected byte[] m_out_bytes;
    private Socket clientSocket = null;
    private InputStream is = null;
    private OutputStream os = null;
    private List<Map<String,String>> vDvrList = null;
    
    static final String APP_PACKET_TAG = "3GAP";
    static final String APP_PACKET_VERSION = "V105";
    
    static final int APP_SMALL_TXTSIZ = 32;
    static final int APP_LARGE_TXTSIZ = 64;
    static final int APP_Start_VideoStream = 1;
    static final int APP_Client_Auth = 28;   // 28 0x1C
    static final int APP_Client_Stop = 29;
    static final int APP_Client_Relay_Auth = 30;
    static final int APP_Client_PB_List = 31;
    static final int APP_Client_PB_RecordSummary = 32;
    static final int APP_Client_QueryOnlineDeviceInfo = 130;   // 0x82  获取主机列表
    static final int APP_Client_ControlDevice = 134;
    static final int APP_Server_ReplyResult = 32769; // 0x8001
    static final int APP_DevInfoInte = 284;  // 0x11C  获取主机列表包长

    private static final int TXService_Type_AppLogin = 2;
    private static final String TXSERVICE_TAG = "3GTX";
    private static final String TXSERVICE_VERSION = "V100";
    private static final int TXSERVICE_LARGE_TXTSIZ = 64;
    private static final int TXSERVICE_SMALL_TXTSIZ = 32;
    int state = 0;
    final int FIND_HEADER=201;
    final int RECONNECT=100;
    
    final int FIND_DATA=202;  
    
    boolean mFlag = false;    
    
    byte[] bAPP_CtrlItem_deviceid = new byte[64];
    byte[] bAPP_CtrlItem_ip = new byte[4]; 
    byte[] bAPP_CtrlItem_port = new byte[4]; 
    byte[] bAPP_CtrlItem_tokenid = new byte[4]; 
    boolean isRelay = false;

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
        // Index 0 receives the lowest byte, so the result is least significant byte first: 284
        // (0x11C) gives {0x1C, 0x01, 0x00, 0x00}.
        byte[] bLocalArr = new byte[4];
        for( int i = 3; i >= 0; i-- ) {
                bLocalArr[i] = (Integer.valueOf(iSource >>> 24)).byteValue();
                iSource <<= 8;
        }
        return bLocalArr;
    }
    
    /**
     * Prints each byte to stderr, then returns each byte as 8 bits, high bit first, followed by a
     * space: "A" (65) gives "01000001 ".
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
    
    private byte[] InitRequest_VDVR_GetDeviceList(String account,String password,String apptokenid)
    {
    	// Layout: tag at 0, version at 4, flag 1 at 8, type 130 at 12, length 284 at 16, account
    	// at 20, password at 52, token at 84, zero int at 116; the rest up to 500 stays zero.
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
    		  // Text fields are copied at their full byte length but the cursor moves a fixed 32,
    		  // so each value must be at most 32 bytes to stay out of the next field.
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
     * Returns true once a list has been read without mFlag; returns false when that mode fails or
     * when m_running turns false. bGetDeviceListEnd is set on every exit.
     */
    public boolean runVDVR_GetDeviceList() { 
    			int iCurDeviceNums = 0;
    			byte[] bInitSubBuf = new byte[8];
    			byte[] bInit1Byte = new byte[1];
    			byte[] bInitLenBuf = new byte[4];
    			byte[] bBuf=new byte[200];
    			vGpsMAp = new HashMap<String, String[]>();
    			vGetGPS = new HashMap<String, String[]>();	
        while (m_running) { 	 		    			
    			int ignore, k, l, between, i;
                    		
                 try {  
            			  if (clientSocket == null) {
                 			 vDvrList = new ArrayList<Map<String,String>>();

                 			 state = FIND_HEADER;
                          	  clientSocket = new Socket();
                          	  // The polling mode (mFlag) allows 5000 ms to connect, the one-shot
                          	  // mode 3000 ms. A non-numeric port throws here and goes to the catch
                          	  // below.
                          	  if (!mFlag)
                          	  clientSocket.connect(new InetSocketAddress(ipaddress, Integer.valueOf(port).intValue()),3000);
                          	  else
                              clientSocket.connect(new InetSocketAddress(ipaddress, Integer.valueOf(port).intValue()),5000);
                              is = clientSocket.getInputStream();
                              os = clientSocket.getOutputStream();
                              
                              // Keeps the last 8 digits of the epoch seconds: "1234567890" becomes
                              // "34567890", sent as account + "-34567890". The account therefore
                              // needs at most 23 bytes to fit the 32-byte field.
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
                     
                     case FIND_HEADER:                       
                            // The header is searched one byte at a time, so leading bytes that are
                            // not a header are skipped. The 8-byte window lives outside the loop
                            // and still holds bytes from a previous connection.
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
  	                                        // Any packet type other than the server reply drops
  	                                        // the connection.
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
  	                                                    // A single read may return fewer bytes than asked
  	                                                    // even on a live stream; every short read here is
  	                                                    // treated like a broken connection.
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
  	                                                            // Number of device records that follow; zero gives
  	                                                            // an empty list.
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
	                          	                 
   		    		  case FIND_DATA:	        {
                            vDvrList.clear();
                          vGpsMAp.clear();
                         // Each record is a 4-byte length that counts itself, a 64-byte device id,
                         // a 32-byte vehicle id, then LenThis - 100 further bytes. Both ids are
                         // cut at their first zero byte.
                         for (i = 0; i < iCurDeviceNums; i++) {
                                DeviceID ="";VehicleID="";Remote="";
								Thread.sleep(30);
								// Waits 30 ms and needs at least the next length field already
								// buffered; otherwise the list pass stops.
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
                                    if(!mFlag)
	    							{
                                     // The rest of the record must fit bBuf: LenThis from 100 to
                                     // 300.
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
	    							if(mFlag)
	    							{
                                     // Polling record tail: 40 bytes skipped, 12 bytes into
                                     // bDevTime, then 128 bytes of comma-separated GPS text.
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
		 	 			   		// The fields at 4 and 6 are not read, so no sign is applied to
		 	 			   		// latitude or longitude.
		 	 			   		gpsTmp[0]=gps[3];
		 	 			   		gpsTmp[1]=gps[5];
		 	 			   		gpsTmp[2]=gps[8];
		 	 			   		// degrees and minutes to decimal degrees
		 	 			   		if(gpsTmp[0].indexOf(".")==4)
		 	 			   			gpsTmp[0] = String.valueOf(Double.parseDouble(gpsTmp[0].substring(0,2))+(Double.parseDouble(gpsTmp[0].substring(2))/60));
		 	 			   		// Latitude "2233.5000" becomes 22 + 33.5/60 = 22.558333; longitude
		 	 			   		// keeps three degree digits, so "11405.1000" becomes 114 + 5.1/60
		 	 			   		// = 114.085. A field in another form is kept as received; a
		 	 			   		// non-numeric one throws to the catch below.
		 	 			   		if( gpsTmp[1].indexOf(".")==5)
		 	 			   			gpsTmp[1] = String.valueOf(Double.parseDouble(gpsTmp[1].substring(0,3))+(Double.parseDouble(gpsTmp[1].substring(3))/60));
		 	 			   		// Only stored when at least 9 fields exist; a repeated DeviceID
		 	 			   		// replaces the earlier entry.
		 	 			   		vGpsMAp.put(DeviceID, gpsTmp);
		 	 			   		}
		 	 			   		if(ignore<12)
		 							   {state = RECONNECT;
		 								break;}
		 	 				  // A 284-byte record is 280 bytes read so far plus 4 more: LenThis
		 	 				  // 284 reads 4 bytes, and anything above 284 must add no more than 4,
		 	 				  // the size of bInitLenBuf.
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
		 			   	  Map<String, String> vtmp = new HashMap<String, String> ();
		  				  // Each entry is a one-key map from VehicleID to DeviceID, so duplicate
		  				  // ids appear as separate entries.
		  				  vtmp.put(VehicleID, DeviceID);
		  				  vDvrList.add(vtmp);
		 			   }
                   }
                    // In polling mode a completed pass also goes to RECONNECT, which drops the
                    // socket and waits before the next request.
                    if(mFlag)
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
                             // With mFlag the loop goes on after about 3 s; without it the first
                             // failure ends the method.
                             if (mFlag) {
                                 CloseConnection();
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
                    // Any exception closes the connection; without mFlag the method returns false,
                    // while in polling mode it retries after 2000 ms. bGetDeviceListEnd is set
                    // either way.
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
                // Reached only after m_running becomes false.
                bGetDeviceListEnd = true;
            CloseConnection();	  
            return false;
	}
    /**
     * Null until the first connection is made; the same list is cleared at the start of every data
     * pass.
     */
    public List<Map<String,String>> getvDvrList() {

    	return vDvrList;
    }
    private static final int TXAudio = 0x20;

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
   
    private GetVideoThread_P2P gt=null;

    private boolean isH265 = false;



    byte[] bAPP_CtrlItem_List_Count = new byte[4]; 
    byte[] bAPP_CtrlItem_List_Length = new byte[4]; 
    private GetDKP2PList gList=null;
    boolean isGetPBList = false;

    private Handler handler=null;


    boolean isLiveVideo = true;
    private String saveFileNameLead="";
    boolean isDownloadFinish = false;
    FileOutputStream fos = null;
    FileOutputStream fos_Audio = null;
    String fileName = "";
    String audioFileName = "";
    int iVideoFrameRate=25;    

    boolean isRunPTZ = true;
    boolean isGetGPS = true;
    
    
    String timestamp;
}
