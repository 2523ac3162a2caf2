package com.jalviria.vacroncam3.connect.p2p;

import android.util.Log;
import com.jalviria.vacroncam3.tool.Util;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;

public class fuho_p2p_fleetSrv {
	private Socket clientSocket = null;
	private InputStream is = null;
	private OutputStream os = null;

	String timestamp;
	String ipaddress;
	String port;
	String account, password;
	String device_account, device_password;
	boolean isRelay;
	byte[] bAPP_CtrlItem_ip, bAPP_CtrlItem_port, bAPP_CtrlItem_deviceid, bAPP_CtrlItem_tokenid, bAPP_CtrlItem_List_Count, bAPP_CtrlItem_List_Length;
	private GetDKP2PList gList;
	boolean isRunPTZ;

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
					while(timestamp.length()> 8){
						timestamp = timestamp.substring(timestamp.length() - 8);
					}
					timestamp = device_account+"-"+timestamp;
					byte[] writeBuf = InitRequest_VDVR_GetRelaySrvAddr_PB(sessionId,account,password,uid,timestamp,this.device_account,this.device_password, isRelay,rootPassword,rootPlayName,devicePassword,devicePlayName);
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
					aryResult = new byte[len];
					listCountSize = Util.readInputDataWithTimeout(is, aryResult, 1000);
					if (listCountSize == len && gList.isRunning()) {
						String[] strs = new String(aryResult).split(",");
					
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

}
