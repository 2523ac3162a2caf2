package com.jalviria.vacroncam3.connect.p2p;
import android.util.Log;
import com.jalviria.vacroncam3.tool.Util;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;

// Holds the socket connection state and the routines that talk to the relay and device servers
// for relay address lookup, door and PTZ commands, and GPS queries.
public class fuho_p2p_fleetSrv {
	String account;
	String password;

	String port;
	String ipaddress;

	boolean bGetDeviceListEnd;

	String timestamp;
	private Socket clientSocket = null;
	private InputStream is = null;
	private OutputStream os = null;

	/**
	 * Closes output, input, then socket, nulling each so the next call opens a fresh connection.
	 * If one close throws, the rest are skipped and those fields stay set.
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
	 * Turns each byte into two uppercase hex digits, e.g. {0x0A, (byte) 0xFF} gives "0AFF".
	 * Masking with 0xFF keeps negative bytes in 0..255 so the table index never goes negative.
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

	String device_account;
	String device_password;
	boolean isRelay;

	public boolean runVDVR_GetRelaySrvAddr(String deviceAccount, long requestNo, byte[] realIP, byte[] realPort) {
		int tempLen = 0;
		boolean isNeedPass = false;
		byte[] tempBytes208 = new byte[208];

		Log.i("TAG", "runVDVR_GetRelaySrvAddr 001-0");
		// The body runs once. The loop only exists so continue and break can leave it, and hh = 10
		// at the bottom ends it when no 208-byte reply came.
		for (int hh = 0; hh < 1; hh++) {
			try {
				int mTimeOut = 3000;
				// The request is only written when this call opens the socket. If a socket is
				// already open, the method just reads the next reply from it.
				if (clientSocket == null) {
					clientSocket = new Socket();
					clientSocket.setReceiveBufferSize(1024);
					clientSocket.setSoTimeout(mTimeOut);
					SocketAddress address = new InetSocketAddress(ipaddress, Integer.valueOf(port));
					clientSocket.connect(address, 2 * 1000);
					is = clientSocket.getInputStream();
					os = clientSocket.getOutputStream();

					// Keeps at most the last 8 digits of the epoch seconds, e.g. 1234567890
					// becomes "34567890", giving "<device_account>-34567890".
					timestamp = String.valueOf(System.currentTimeMillis() / 1000);
					if (timestamp.length() > 8) {
						timestamp = timestamp.substring(timestamp.length() - 8);
					}
					timestamp = device_account + "-" + timestamp;
					byte[] command = InitRequest_VDVR_GetRelaySrvAddr(requestNo, account, password, deviceAccount,
							timestamp, device_account, device_password, isRelay, realIP, realPort);
					os.write(command);
				}
				tempLen = Util.readInputDataWithTimeout(is, tempBytes208, 3000);

				Log.i("TAG", "runVDVR_GetRelaySrvAddr 001 len = " + tempLen);

				// A 124-byte reply ends the attempt. hh++ plus the loop increment leave hh at 2,
				// so the method returns false.
				if (tempLen == 124) {
					Log.i("TAG", "runVDVR_GetRelaySrvAddr 001 tempBytes208 = " + new String(tempBytes208));
					hh++;
					CloseConnection();
					continue;
				}

				// a 208-byte reply carries the device id, token id, relay ip and relay port
				if (tempLen == 208) {
					// Reply layout: device id at 132, token id at 196, ip at 200, port at 204. The
					// target arrays must already exist and fit inside 208 bytes (token id, ip and
					// port at most 4 bytes each). Otherwise arraycopy throws and the method
					// returns false.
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
				// CloseConnection skips null fields, so closing again after the try or catch is
				// harmless.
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
	 * Same exchange as runVDVR_GetRelaySrvAddr, but with an int request number, a 1500 ms socket
	 * timeout and a 1000 ms read wait.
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
	 * Resends the command for as long as isRunPTZ is true, so only stopRunPTZ or an exception
	 * outside the inner try ends it. It returns false on every path.
	 */
	public boolean runDoor_Down(String deviceAccount, int mCH, String CMDType) {
		int tempLen_readTimeOut = 500;
		boolean isNeedPass = false;

		byte[] tempBytes = new byte[50];

		try {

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

					// The buffer is zeroed before each read so bytes from an earlier, longer reply
					// do not leak into this parse. Success is any field starting "R:" whose value
					// trims to "1".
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
					// A read timeout is not fatal; the loop keeps the connection and writes the
					// command again.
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
	 * Sends the command repeatedly until stopRunPTZ is called, then sends one STOP and returns.
	 * Movement reads wait 1500 / 3 = 500 ms; the STOP read waits 1500 ms.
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
							// A shorter read timeout here keeps each resend cycle short while the
							// move is running.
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

	boolean isRunPTZ;

	public void stopRunPTZ() {
		isRunPTZ = false;
	}

	/**
	 * Single move: sends the command on one connection, closes it, waits 300 ms, then sends STOP
	 * on a new connection. It returns true only if the STOP reply carries "R:1".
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
				// The first reply is parsed only while isRunPTZ is set, and its result does not
				// affect the return value.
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
				// This pause separates the move command from the STOP command.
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

	boolean isGetGPS;

	/**
	 * Returns STATUS, UPDATE_TIME and GPS from the reply's "E:", "F:" and "G:" fields. The map is
	 * empty on any failure or when isGetGPS is false. The request is only written when this call
	 * opens the socket.
	 */
	public HashMap<String, String> getGPS(String deviceAccount) {
		byte[] tempBytes = new byte[500];
		HashMap<String, String> tempHashMap = new HashMap<String, String>();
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

				byte[] command = InitRequest_GPS(deviceAccount, device_account, device_password);
				os.write(command);
			}

			for (int i = 0; i < 500; i++)
				tempBytes[i] = 0;

			// Only one read of up to 500 bytes is parsed. Fields arriving in a later packet are
			// not seen.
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
	 * Filled from a 208-byte relay address reply. They must be allocated with their final lengths
	 * before runVDVR_GetRelaySrvAddr is called.
	 */
	byte[] bAPP_CtrlItem_deviceid;
	byte[] bAPP_CtrlItem_ip;
	byte[] bAPP_CtrlItem_port;
	byte[] bAPP_CtrlItem_tokenid;
}
