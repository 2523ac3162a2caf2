package com.jalviria.vacroncam3.connect.p2p;

import android.util.Log;
import com.jalviria.vacroncam3.tool.Util;
import java.io.InputStream;

/**
 * This class builds fixed-layout request packets. Each one starts with the "3GAP" and "V105"
 * markers, followed by command fields and 32-byte string slots at fixed offsets. The offsets must
 * not move, so zero gaps are kept even where nothing is written.
 */
public class fuho_p2p_fleetSrv
{
	private InputStream   					is 							= null;
	String									relayHost;
	int 									relayPort;
	byte []									bAPP_CtrlItem_ip;
	byte []									bAPP_CtrlItem_port;
	byte []									bAPP_CtrlItem_tokenid;
	byte []									bAPP_CtrlItem_deviceid;
	boolean									isRelay;
	private GetVideoThread_P2P				gt;

	public String getrelayHost(){
		// Ip bytes that read as 401 or 404 are returned as that number in decimal text instead of
		// as an address.
		if(Util.toInt2(bAPP_CtrlItem_ip)==401||Util.toInt2(bAPP_CtrlItem_ip)==404)
			relayHost=String.valueOf(Util.toInt2(bAPP_CtrlItem_ip));
		else
			relayHost=String.format("%d.%d.%d.%d",(int)(bAPP_CtrlItem_ip[0]&0xFF),(int)(bAPP_CtrlItem_ip[1]&0xFF),(int)(bAPP_CtrlItem_ip[2]&0xFF),(int)(bAPP_CtrlItem_ip[3]&0xFF));
		return relayHost;

	}
	public int getrelayPort(){
		// This caches the decoded port in relayPort as well as returning it.
		relayPort=Util.toInt2(bAPP_CtrlItem_port);
		return relayPort;
	}
	public int getTokenID(){
		return Util.toInt2(bAPP_CtrlItem_tokenid);
	}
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
	private byte []InitRequest_VDVR_GetP2P_Recoed_Summary(int CMD, String mDid, String user, String pwd, String token,String fleetID,String owner,String timestr,int count)
	{
		// The layout is the 160-byte header and password, the start time at 160 and the count at
		// 164. A 28-byte zero gap follows, then fleetID at 196 and owner at 228, ending at 260.
		// The last 40 bytes stay zero.
		int pLen = 300;
		int i;
		int thisLen;

		// Unwritten bytes stay zero, which pads every string shorter than its 32-byte slot.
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


		// These 28 bytes are skipped and left zero so that fleetID starts at offset 196.
		thisLen +=24;
		thisLen +=4;




		System.arraycopy(fleetID.getBytes(), 0, mBytes, thisLen, fleetID.getBytes().length);
		thisLen +=32;

		System.arraycopy(owner.getBytes(), 0, mBytes, thisLen, owner.getBytes().length);
		thisLen +=32;

		return mBytes;
	}
	private byte []InitRequest_VDVR_getP2P_PBList(int CMD, String mDid, String user, String pwd, String token,String fleetID,String owner,String timestr,String timestr2)
	{
		// The layout is the same as the record summary request except for request type 0x1F. An
		// end time at 164 takes the place of the count.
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

	private byte []InitRequest_GPS(String app_id,String app_user,String app_pass){
		String splitChars=new String(Util.VCP_SPLIT_CHAR);
		String request="";
		String msgClass="M:Q05";
		String msgProp="I:"+app_id+splitChars+"U:"+app_user+splitChars+"P:"+app_pass;
		String Temp_msg=msgClass+splitChars+msgProp;
		// L: counts characters, not encoded bytes. It matches the byte length only while every
		// field is single-byte in the default charset.
		int msgLength=Temp_msg.length();
		request= "VCP"+splitChars;
		request+="L:"+ msgLength+splitChars+Temp_msg;
		Log.i("TAG","request:"+msgClass);
		// The request is sent in a fixed 500-byte zero-padded buffer. A longer request throws
		// ArrayIndexOutOfBoundsException.
		byte[] bufMsg=new byte[500];
		for(int i=0;i<bufMsg.length;i++){
			bufMsg[i]=0;
		}
		System.arraycopy(request.getBytes(),0,bufMsg,0, request.getBytes().length);
		return bufMsg;
	}
	private byte []InitRequest_DKPTZ(String app_id, int channel, String command, String app_user, String app_pass){
		String splitChars=new String(Util.VCP_SPLIT_CHAR);
		String request="";
		String msgClass="M:D12";
		// The fields are joined by Util.VCP_SPLIT_CHAR in the order device, channel, command, user
		// and password.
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
	private byte []InitRequest_VDVR_GetRelaySrvAddr_PB(long CHANNEL,String mDid, String app_id, String app_pass, String token,String cid,String owner,boolean isSub, byte[] bAPP_CtrlItem_tcpOrUdp, byte[] bAPP_CtrlItem_data_type,String timestr,String timestr2)
	{
		// The fields fill all 264 bytes exactly. The header and password end at 160, the two times
		// at 168, the gap and mask at 184, and CHANNEL at 192. A 4-byte gap follows, then cid at
		// 196 to 228 and owner at 228 to 260. The last four single bytes reach 264.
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

		// The sub stream leaves 16 zero bytes. The main stream leaves 8 and then writes the 8-byte
		// audio mask. Both branches end at offset 184, so CHANNEL always starts at 184.
		if(isSub) {
			thisLen +=16;
		}
		else{
			thisLen +=8;
			long audioId=1;
			//audio channel as a 64 bit mask
			if(gt!=null&&gt.getIsOpenAudio()){
				StringBuilder strCH=new StringBuilder("0000000000000000000000000000000000000000000000000000000000000000");
				// This sets bit N of the mask for audio channel N, with the string read from the
				// right. For example, channel 2 puts the '1' at index 61 and gives 4. Only
				// channels 0 to 63 fit in the 64 characters.
				strCH.replace(strCH.length() -(Integer.valueOf(gt.getAudioCH())+1),strCH.length()  - Integer.valueOf(gt.getAudioCH()), "1");
				String strData=strCH.toString();
				// Long.parseLong takes signed values, so 64 binary digits with a leading '1' would
				// overflow. The top bit is therefore split off and ORed in as 0x8000000000000000L,
				// which channel 63 needs.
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

		// When isRelay is false, the data type byte stays zero. The offset still advances, so the
		// fields after it keep their positions.
		if(isRelay)
			System.arraycopy(bAPP_CtrlItem_data_type, 0, mBytes, thisLen, 1);
		thisLen +=1;

		System.arraycopy(bAPP_CtrlItem_P2P_ID, 0, mBytes, thisLen, 1);
		thisLen +=1;


		System.arraycopy(bAPP_CtrlItem_P2P_ID, 0, mBytes, thisLen, 1);
		thisLen +=1;

		return mBytes;
	}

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
		// The sub stream is flagged by sending CHANNEL + 1 in this 4-byte slot.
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
			String bCH="1";
			if(gt!=null&&gt.getIsOpenAudio()){
				StringBuilder strCH=new StringBuilder("0000000000000000000000000000000000000000000000000000000000000000");
				// Inserting the '1' gives 65 characters, so the result is 2 to the power of the
				// audio channel. Integer.parseInt limits this to channels 0 to 30; higher channels
				// throw NumberFormatException.
				strCH.insert(strCH.length()-Integer.valueOf(gt.getAudioCH()), "1");
				bCH=Integer.parseInt(strCH.toString(), 2)+"";
			}
			// Only the first byte of the converted value is written into this one-byte slot.
			System.arraycopy(toByteArray2(Integer.parseInt(bCH)), 0, mBytes, thisLen,1);
		}
		thisLen +=1;

		System.arraycopy(bAPP_CtrlItem_P2P_ID, 0, mBytes, thisLen, 1);
		thisLen +=1;


		System.arraycopy(bAPP_CtrlItem_P2P_ID, 0, mBytes, thisLen, 1);
		thisLen +=1;

		return mBytes;
	}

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

		// When audio is not open, the default mask of 1 selects channel 0.
		long audioId=1;
		// Both branches reach offset 184: 16 + 8 for the main stream, or 24 for the sub stream.
		// CHANNEL is then written at 184 to 192.
		if(!isSub){
			thisLen +=16;
			//audio channel as a 64 bit mask
			if(gt!=null&&gt.getIsOpenAudio()){
				StringBuilder strCH=new StringBuilder("0000000000000000000000000000000000000000000000000000000000000000");
				// This is the same bit-per-channel rule as the sub stream channel mask, which
				// allows channels 0 to 63.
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
			// The sub stream converts CHANNEL from an index into a one-bit mask, in the same way
			// as the audio mask. For example, CHANNEL 0 becomes 1 and CHANNEL 3 becomes 8. The
			// main stream sends CHANNEL unchanged.
			strCH.replace(strCH.length() -(((int)(CHANNEL))+1),strCH.length()  - (int)CHANNEL, "1");
			String strData=strCH.toString();
			// The top bit is split off because parseLong cannot read 64 binary digits that start
			// with '1'.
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
}
