package com.jalviria.vacroncam3.connect.p2p;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;
import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.Util;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Date;

public class fuho_p2p_fleetSrv {

	private Socket clientSocket = null;
	private InputStream is = null;
	private OutputStream os = null;
	String ipaddress;
	String port;
	String device_account;
	String device_password;
	boolean isRunPTZ;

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
