package com.jalviria.vacroncam3.connect.p2p;
import android.util.Log;
import com.jalviria.vacroncam3.tool.Util;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * All calls share the socket, the streams and the header arrays, so two calls must not run at the
 * same time. Each call closes the connection before it returns.
 */
public class fuho_p2p_fleetSrv {
	String timestamp;
	
	String account;
	String password;
	String device_account;
	String device_password;
	
	String ipaddress;
	String port;
	
	private Socket clientSocket = null;
	private InputStream is = null;
	private OutputStream os = null;
	private GetDKP2PList gList;
	byte[] bAPP_CtrlItem_List_Count;
	byte[] bAPP_CtrlItem_List_Length;
	byte[] bAPP_CtrlItem_ip;

	// 分批获取回放列表：一批满60条时，从最后的结束时间继续请求下一批
	public ArrayList<HashMap<String, Object>> runVDVR_GetP2PPBList_new(String datatype, int channel, String startDate,
			String endDate, String szDate, String sendDate) {
		ArrayList<HashMap<String, Object>> returnList = new ArrayList<HashMap<String, Object>>();
		byte[] request;
		int response;
		byte[] buffer = new byte[208];
		String[] patoms;
		HashMap<String, Object> oneMap = new HashMap<String, Object>();
		Log.i("TAG", "runVDVR_GetP2PPBList 001-0");
		boolean needSearchLastDate = true;
		// There are at most two attempts, and they stop early once gList is no longer running. Any
		// exception breaks out, so only a continue moves to the next attempt.
		for (int errcount = 0; errcount < 2 && gList.isRunning(); errcount++) {
			try {
				if (clientSocket == null) {
					clientSocket = new Socket();
					// The socket times out on reads after 1500 ms and on connect after 3000 ms.
					// The readers pass their own waits of 2000 ms or 3000 ms.
					clientSocket.setReceiveBufferSize(1024);
					clientSocket.setSoTimeout(1500);
					clientSocket.connect(new InetSocketAddress(ipaddress, Integer.valueOf(port)), 3000);
					is = clientSocket.getInputStream();
					os = clientSocket.getOutputStream();

					// 生成时间戳
					timestamp = String.valueOf(System.currentTimeMillis() / 1000);
					// Only the last 8 digits of the epoch seconds are kept, so 1712345678 becomes
					// "12345678". The tag is then sent as "<device_account>-12345678".
					if (timestamp.length() > 8) {
						timestamp = timestamp.substring(timestamp.length() - 8);
					}
					timestamp = device_account + "-" + timestamp;
				}

				while (gList.isRunning() && needSearchLastDate) {
					request = InitRequest_VDVR_getP2P_PBList(channel, account, password, datatype, timestamp,
							device_account, device_password, sendDate, endDate);
					os.write(request);

					int dwTemp = Util.readInputDataWithTimeout(is, buffer, 2000);
					String tmpString = new String(buffer);

					response = dwTemp;
					if (response == 124) {
						CloseConnection();
						continue;
					} else if (response == 208) {
						// The count and the length are taken from offsets 200 and 204 of the
						// 208-byte header. Both arrays must be allocated before any list call, and
						// their lengths decide how many bytes are copied.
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
								// Paging rule: with 60 or more lines, the end time of the last
								// line is checked against startDate. If the check passes, this
								// batch is dropped whole and the same request is sent again from
								// that end time.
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
										if (Util.compare(startDate, sEND)) {
											continue;
										}
										// The day part of the start is compared numerically with
										// szDate. An entry that starts on another day is kept only
										// if the startDate checks pass, and then its start is
										// clipped to startDate.
										if (Integer.valueOf(szDate) != Integer
												.valueOf(Util.byteAryToDate(patoms[0])[1])) {
											if (!Util.compare(startDate, sSTART)||
 !Util.compare(sEND, startDate)) {
												continue;
											} else if (Util.compare(startDate, sSTART)) {
												sSTART = startDate;
											}
										}
										// An entry that ends on another day than szDate has its
										// end clipped to endDate.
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
										// Type flag mapping: "1" becomes "M", and "2" or "4"
										// become "A". "0" and any other value become "0".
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
								// Only a batch with fewer than 60 lines stops paging. If the read
								// length did not match listlength, the flag stays set and the same
								// range is requested again.
								if (aPBCfgs.length < 60) {
									needSearchLastDate = false;
								}
								Log.d("TAG", "");
							}
						}
					}
				}
				break;
			} catch (Exception e) {
				Log.i("TAG", "runVDVR_GetP2PPBList 001-2:" + e.getMessage());
				e.printStackTrace();
				break;
			} finally {
				// Each attempt passes through this close, including one that ends by continue. A
				// later attempt therefore opens a fresh connection.
				CloseConnection();
			}
		}
		Log.i("TAG", "runVDVR_GetP2PPBList 001-1");
		return returnList;
	}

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

				// The request is written only when a connection is opened. After a continue, the
				// finally closes the socket, so the next attempt reconnects and sends the request
				// again.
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
									// Unlike the list variants, this one stores the raw type flag
									// without mapping it.
									tmpMap.put("RESERVER", patoms[2]);

									Log.d("TAG", "START:" + Util.byteAryToDate(patoms[0])[0] + " ~~~ END:"
											+ Util.byteAryToDate(patoms[1])[0]);
									Log.d("TAG", "BYTE_START:" + patoms[0] + " ~~~ BYTE_END:" + patoms[1]);

									// Every entry goes under one key, szDate padded to two digits,
									// so "7" becomes "07". If no line matches, the map is returned
									// empty.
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
	 * The stop request is sent only on a fresh connection, and no reply is read. This method
	 * returns false on every path.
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

	private byte[] readListData(int length) throws Exception {
		// A negative length throws here. The caller's catch block then ends all of its attempts.
		if (length < 0) {
			throw new IllegalArgumentException("list length " + length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		int remaining = length;
		while (remaining > 0) {
			// Every read except the last reuses the 1024-byte chunk, and the last one is sized to
			// what remains, so no bytes past the list are consumed. For example, a length of 2500
			// reads 1024, 1024, then 452.
			byte[] part = remaining < chunk.length ? new byte[remaining] : chunk;
			int n = Util.readInputDataWithTimeout(is, part, 3000);
			if (n <= 0) {
				break;
			}
			out.write(part, 0, n);
			remaining -= n;
			// A short read or an empty read ends the loop. The array returned can then be shorter
			// than length, and callers compare its size with listlength and discard the batch on a
			// mismatch.
			if (n < part.length) {
				break;
			}
		}
		return out.toByteArray();
	}

	/**
	 * This returns false only when bAPP_CtrlItem_ip reads as 401 or 404. Any other value,
	 * including 0, counts as success.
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
}
