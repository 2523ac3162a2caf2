/*
 * Queries a remote server for ports, device lists, settings, events, GPS data and record data over
 * three channels. The first is HTTP requests (query-string GET, or form-encoded POST and PUT) that
 * try http and then repeat over https when the reply is empty. The second is newline-separated
 * text commands framed as VCP, L:length and key:value lines over a TCP socket. The third is a
 * binary packet protocol with 4-byte little-endian integers. Most HTTP queries first ask
 * /gkserver/protocol which port to use and fall back to a fixed default. The socket methods share
 * the clientSocket, is, os, state and running fields, so calls on one instance must not overlap.
 */
package com.jalviria.vacroncam3.connect.ip;

import android.content.Context;
import android.util.Log;

import com.jalviria.vacroncam3.tool.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class GetGMS_Datas {
  /**
   * Parser states held in state. The socket loops here set only FIND_HEADER, FIND_DATA and
   * RECONNECT, and any value other than the first two lands in their default branch, which counts
   * as a failed attempt.
   */
  final int FIND_00dcH264 = 1;
  final int FIND_00dcH264_01dcH264 = 2;
  final int FIND_I_FRAME_LEN = 3;
  final int FIND_P_FRAME_LEN = 4;
  final int FIND_AUDIO_FRAME_LEN = 5;
  final int RECONNECT = 100;
  final int FIND_FRAME_LEN = 101;

  final int FIND_HEADER = 201;
  final int FIND_DATA = 202;
  final int FIND_IPCAM_BOUNDARY_STR = 301;
  final int FIND_IPCAM_BOUNDARY = 302;
  final int FIND_IPCAM_FRAME_SIZE = 303;
  final int FIND_IPCAM_FRAME = 304;
  final int FIND_NVR_BOUNDARY_STR = 401;
  final int FIND_NVR_BOUNDARY = 402;
  final int FIND_NVR_FRAME_SIZE = 403;
  final int FIND_NVR_FRAME = 404;
  final int FIND_AUDIO_NVR_FRAME = 405;
  final int FIND_CLOUD_BOUNDARY_STR = 501;
  final int FIND_CLOUD_BOUNDARY = 502;
  final int FIND_CLOUD_FRAME_SIZE = 503;
  final int FIND_CLOUD_FRAME = 504;
  final int FIND_PC200_BOUNDARY_STR = 601;
  final int FIND_PC200_BOUNDARY = 602;
  final int FIND_PC200_FRAME_SIZE = 603;
  final int FIND_PC200_FRAME = 604;

  /**
   * Every binary packet starts with this 4-byte tag plus a 4-byte version. Requests carry this
   * version, while replies are accepted with V104, V105 or V103.
   */
  final String APP_PACKET_TAG = "3GAP";
  final String APP_PACKET_VERSION = "V104";
  /**
   * Widths of the fixed text slots in binary requests and replies. The builders advance the offset
   * by the full width whatever the string length, so each string must fit its slot and is padded
   * with zeros.
   */
  final int APP_SMALL_TXTSIZ = 32;
  final int APP_LARGE_TXTSIZ = 64;
  final int TXService_Type_Unknown = 0x0000;
  final int TXService_Type_DevLogin = 0x0001;
  final int TXService_Type_AppLogin = 0x0002;
  /**
   * Command codes written into the request header. APP_Server_ReplyResult is the code a reply
   * header must carry before its payload is parsed.
   */
  final int APP_Client_QueryServerMainInfo = 0x00000070;
  final int APP_Client_QueryOnlineDeviceInfo = 0x00000082;
  final int APP_Client_ControlDevice = 0x00000086;
  final int APP_Server_ReplyResult = 0x00008001;
  final int APP_Start_VideoStream = 0x00000001;
  final int APP_Set_P_Action = 0x00000016;
  /**
   * Value that the device-list request writes into its length slot.
   */
  final int APP_DevInfoInte	= 0x0000011C; //284

  /**
   * Connection shared by the relay-address, device-list, time-zone and permission calls. Those
   * methods and CloseConnection reset each field to null, so the next call opens a fresh socket.
   */
  Socket clientSocket = null;
  InputStream is = null;
  OutputStream os = null;
  /**
   * Current parser state of the binary-protocol loops. It goes back to FIND_HEADER each time a new
   * connection is opened.
   */
  int state = FIND_HEADER;
  /**
   * Loop flag for runVDVR_GetRelaySrvAddr. It is volatile so that a stop() from another thread is
   * seen at the next loop pass.
   */
  volatile boolean running = true;

  /**
   * Target and credentials for the binary-protocol methods, set by the six-argument constructor.
   * The HTTP and text-command methods take their address and credentials as arguments instead.
   */
  String IP = "";
  String PORT = "";
  String ACC = "";
  String PWD = "";
  String DeviceID = "";

  Context cnt = null;

  /**
   * Collections filled by runVDVR_GetDeviceList, which creates both maps anew on entry. vDvrList
   * receives one single-entry map per device record, keyed by the record's 32-byte field with its
   * 64-byte field as the value.
   */
  HashMap<String, String[]> vGpsMAp = null;
  HashMap<String, String[]> vGetGPS = null;
  ArrayList<Map<String, String>> vDvrList = null;

  /**
   * Leaves address and credentials empty, so only the methods that receive the server address as
   * arguments have a target.
   */
  public GetGMS_Datas() {

  }

  /**
   * Stores the endpoint, account, password and device ID that the binary requests are built from;
   * the context is kept in cnt.
   */
  public GetGMS_Datas(String ip, String port, String acc, String pwd, String deviceID,
                      Context context) {
    IP = ip;
    PORT = port;
    ACC = acc;
    PWD = pwd;
    DeviceID = deviceID;
    cnt = context;
  }

  // =========================== 取得SMR連接阜 ======================================
  /*			DDNS 可用http port			*/
  public String getHttpPort(String sIP, String sPort) {
    // Asks the protocol endpoint for the HTTP port and parses a non-empty reply as JSON. A missing
    // key, bad JSON or an empty value leaves the default 8900. For example {"http":"8081"} yields
    // "8081" while {"http":""} yields "8900". Only an empty reply triggers the https attempt.
    String sUrl = "http://" + sIP + ":" + sPort + "/gkserver/protocol";
    String sRet = sendGet(sUrl);
    JSONObject jsonObject;
    String sTemp = "8900";
    if (sRet == null || sRet.equals("")) {
      sTemp = getHttpPort_SSL(sIP, sPort);
      return sTemp;
    }
    try {
      jsonObject = new JSONObject(sRet);
      sRet = jsonObject.getString("http");
      if (!sRet.equals("")) {
        sTemp = sRet;
      }
    } catch (Exception e) {
    }
    return sTemp;
  }

  /**
   * Same lookup over https with no further fallback. On failure sendGet returns an empty string,
   * the JSON parse then throws, and 8900 is returned.
   */
  public String getHttpPort_SSL(String sIP, String sPort) {
    String sUrl = "https://" + sIP + ":" + sPort + "/gkserver/protocol";
    String sRet = sendGet(sUrl);
    JSONObject jsonObject;
    String sTemp = "8900";
    try {
      jsonObject = new JSONObject(sRet);
      sRet = jsonObject.getString("http");
      if (!sRet.equals("")) {
        sTemp = sRet;
      }
    } catch (Exception e) {
    }
    return sTemp;
  }

  /*		DDNS RTSP,APP 可用 port			*/
  public String getStreamPort(String sIP, String sPort) {
    // Same pattern as getHttpPort but reads the streaming key. getDeviceList and getDeviceData
    // send their web.cgi queries to the port returned here.
    String sUrl = "http://" + sIP + ":" + sPort + "/gkserver/protocol";
    String sRet = sendGet(sUrl);
    JSONObject jsonObject;
    String sTemp = "8900";
    if (sRet == null || sRet.equals("")) {
      sTemp = getStreamPort_SSL(sIP, sPort);
      return sTemp;
    }
    try {
      jsonObject = new JSONObject(sRet);
      sRet = jsonObject.getString("streaming");
      if (!sRet.equals("")) {
        sTemp = sRet;
      }
    } catch (Exception e) {
    }
    return sTemp;
  }

  /**
   * https fallback of the streaming lookup, also defaulting to 8900 on any parse failure.
   */
  public String getStreamPort_SSL(String sIP, String sPort) {
    String sUrl = "https://" + sIP + ":" + sPort + "/gkserver/protocol";
    String sRet = sendGet(sUrl);
    JSONObject jsonObject;
    String sTemp = "8900";
    try {
      jsonObject = new JSONObject(sRet);
      sRet = jsonObject.getString("streaming");
      if (!sRet.equals("")) {
        sTemp = sRet;
      }
    } catch (Exception e) {
    }
    return sTemp;
  }

  /*			DDNS appcommand 可用port			*/
  private String getAppCommandPort(String sIP, String sPort) {
    // Reads the appcommand key with 24680 as the default. getDeviceCloudRecordList opens its raw
    // socket on this port.
    String sUrl = "http://" + sIP + ":" + sPort + "/gkserver/protocol";
    String sRet = sendGet(sUrl);
    JSONObject jsonObject;
    String sTemp = "24680";
    if (sRet == null || sRet.equals("")) {
      sTemp = getAppCommandPort_SSL(sIP, sPort);
      return sTemp;
    }
    try {
      jsonObject = new JSONObject(sRet);
      sRet = jsonObject.getString("appcommand");
      if (!sRet.equals("")) {
        sTemp = sRet;
      }
    } catch (Exception e) {
    }
    return sTemp;
  }

  /**
   * https fallback of the appcommand lookup, also defaulting to 24680.
   */
  private String getAppCommandPort_SSL(String sIP, String sPort) {
    String sUrl = "https://" + sIP + ":" + sPort + "/gkserver/protocol";
    String sRet = sendGet(sUrl);
    JSONObject jsonObject;
    String sTemp = "24680";
    try {
      jsonObject = new JSONObject(sRet);
      sRet = jsonObject.getString("appcommand");
      if (!sRet.equals("")) {
        sTemp = sRet;
      }
    } catch (Exception e) {
    }
    return sTemp;
  }

  // =========================== 取得連線裝置列表 ======================================
  public String getDeviceList(String sIP, String sPort, String sACC, String sPWD) {
    String style = "alllist";
    // The list is served on the streaming port, not the http port. The account is URL-encoded and
    // the password is sent in the query string as the uppercase SHA-256 hash; the https URL uses
    // the same port.
    String sTmpPort = getStreamPort(sIP, sPort);
    String sUrl = "http://" + sIP + ":" + sTmpPort + "/web.cgi?type=" + style + "&user=" + encodeParam(sACC)
        + "&password=" + Util.getSHA256(sPWD).toUpperCase();
    String sUrl_SSL = "https://" + sIP + ":" + sTmpPort + "/web.cgi?type=" + style + "&user=" + encodeParam(sACC)
        + "&password=" + Util.getSHA256(sPWD).toUpperCase();

    // sendGet returns the body for any status code, so only a transport failure or an empty body
    // moves on to https.
    String sRet = sendGet(sUrl);
    if (sRet == null || sRet.equals("")) {
      sRet = sendGet(sUrl_SSL);
    }
    return sRet;
  }

  // =========================== 取得裝置資料 =================================
  public String getDeviceData(String sIP, String sPort, String sACC, String sPWD, String sDeviceID) {
    String style = "device";
    // Same flow as getDeviceList, with type=device and the URL-encoded device ID appended to both
    // URLs.
    String sTmpPort = getStreamPort(sIP, sPort);
    String sUrl =
        "http://" + sIP + ":" + sTmpPort + "/web.cgi?type=" + style + "&user=" + encodeParam(sACC) + "&password="
            + Util.getSHA256(sPWD).toUpperCase() + "&deviceid=" + encodeParam(sDeviceID);
    String sUrl_SSL =
        "https://" + sIP + ":" + sTmpPort + "/web.cgi?type=" + style + "&user=" + encodeParam(sACC)
            + "&password=" + Util.getSHA256(sPWD).toUpperCase() + "&deviceid=" + encodeParam(sDeviceID);

    String sRet = sendGet(sUrl);
    if (sRet == null || sRet.equals("")) {
      sRet = sendGet(sUrl_SSL);
    }
    return sRet;
  }

  /**
   * Encodes in UTF-8 form style, so "a b&c" becomes "a+b%26c". If encoding throws, the value is
   * returned unchanged.
   */
  private String encodeParam(String s) {
    try {
      return URLEncoder.encode(s, "UTF-8");
    } catch (Exception e) {
      return s;
    }
  }

  // =========================== 取得紀錄資料 ==================================
  public String getDeviceEvents(String sIP, String sPort, String sACC, String sPWD,
      String sBeforeDate, String sAfterDate, String sTimeZone) {
    // Event queries go to the http port as a form POST. afterDate, beforeDate and timeZone are
    // added only when non-empty, and desc=true is always sent last.
    String sTmpPort = getHttpPort(sIP, sPort);
    String sUrl = "http://" + sIP + ":" + sTmpPort + "/gkevent/eventquery";
    String sUrl_SSL = "https://" + sIP + ":" + sTmpPort + "/gkevent/eventquery";

    List<NameValuePair> nameValuePairsh = new ArrayList<NameValuePair>();
    nameValuePairsh.add(new BasicNameValuePair("username", sACC));
    nameValuePairsh.add(new BasicNameValuePair("password", Util.getSHA256(sPWD).toUpperCase()));
    if (sAfterDate != null && !sAfterDate.equals("")) {
      nameValuePairsh.add(new BasicNameValuePair("afterDate", sAfterDate));
    }
    if (sBeforeDate != null && !sBeforeDate.equals("")) {
      nameValuePairsh.add(new BasicNameValuePair("beforeDate", sBeforeDate));
    }
    if (sTimeZone != null && !sTimeZone.equals("")) {
      nameValuePairsh.add(new BasicNameValuePair("timeZone", sTimeZone));
    }
    nameValuePairsh.add(new BasicNameValuePair("desc", "true"));

    // sendPost also yields an empty string for a non-200 reply, so an error status over http
    // triggers the https attempt with the same parameters.
    String sRet = sendPost(sUrl, nameValuePairsh);
    if (sRet == null || sRet.equals("")) {
      sRet = sendPost(sUrl_SSL, nameValuePairsh);
    }
    return sRet;
  }

  // =========================== 取得GPS 資料 ==================================
  public String getDeviceGPS(String sIP, String sPort, String sACC, String sPWD, String sDate,
      String sTimeZone, String sDeviceName) {
    // Posts to /api/gps on the http port. deviceid is added only when non-empty.
    String sTmpPort = getHttpPort(sIP, sPort);
    String sUrl = "http://" + sIP + ":" + sTmpPort + "/api/gps";
    String sUrl_SSL = "https://" + sIP + ":" + sTmpPort + "/api/gps";

    List<NameValuePair> nameValuePairsh = new ArrayList<NameValuePair>();
    nameValuePairsh.add(new BasicNameValuePair("username", sACC));
    nameValuePairsh.add(new BasicNameValuePair("password", Util.getSHA256(sPWD).toUpperCase()));
    if (sDeviceName != null && !sDeviceName.equals("")) {
      nameValuePairsh.add(new BasicNameValuePair("deviceid", sDeviceName));
    }
    // sDate is sent as start and the sTimeZone argument as end, each only when non-empty.
    if (sDate != null && !sDate.equals("")) {
      nameValuePairsh.add(new BasicNameValuePair("start", sDate));
    }
    if (sTimeZone != null && !sTimeZone.equals("")) {
      nameValuePairsh.add(new BasicNameValuePair("end", sTimeZone));
    }
    String sRet = sendPost(sUrl, nameValuePairsh);
    if (sRet == null || sRet.equals("")) {
      sRet = sendPost(sUrl_SSL, nameValuePairsh);
    }
    return sRet;
  }

  /**
   * 取得雲端可用Record list
   *
   * @param sDate           yyyyMMdd
   * @param iServerTimeZone server time zone offset in seconds
   * @return 24 entries of 60 characters each, or null
   */
  public String[] getDeviceCloudRecordList(String sIP, String sPort, String sACC, String sPWD, String sDate, String sDeviceID, int iServerTimeZone) {
    String[] carray = null;
    Socket socket = null;
    BufferedInputStream bufRead = null;
    BufferedOutputStream bufWrite = null;

    try {
      // The command-socket port comes from the appcommand lookup, so one or two HTTP requests run
      // before the socket opens.
      String sTmpPort = getAppCommandPort(sIP, sPort);

      // The day is parsed as midnight UTC. A malformed sDate throws ParseException, which the
      // catch below turns into a null result.
      SimpleDateFormat datef = new SimpleDateFormat("yyyyMMdd");
      datef.setTimeZone(TimeZone.getTimeZone("UTC"));
      Date date = null;

      date = datef.parse(sDate);

      // Shifts midnight UTC by the server offset, then drops the last three digits to turn
      // milliseconds into seconds. For example, a parsed time of 86400000 ms with an offset of
      // 3600 gives 82800000, then "82800".
      String sTime = String.valueOf(date.getTime() - (iServerTimeZone * 1000));
      sTime = sTime.substring(0, sTime.length() - 3);

      String sBody = "\n" + "M:Q06" + "\n" + "A:" + sTime + "\n" + "I:" + sDeviceID;

      // L: carries the body length minus its leading newline, counted in characters; that newline
      // then separates the length value from the first field.
      String sSendCmd = "VCP" + "\n" + "L:" + (sBody.length() - 1) + sBody;

      socket = new Socket();
      // The connect waits at most 3 seconds and each read at most 5. A read timeout throws before
      // parsing, so the method returns null.
      socket.connect(new InetSocketAddress(sIP, Integer.valueOf(sTmpPort)), 3000);
      socket.setSoTimeout(5000);
      bufWrite = new BufferedOutputStream(socket.getOutputStream());
      bufRead = new BufferedInputStream(socket.getInputStream());
      bufWrite.write(sSendCmd.getBytes());
      bufWrite.flush();
      int iRecvLen = 4096;
      byte[] recvBuf = new byte[iRecvLen];
      ByteArrayOutputStream recvData = new ByteArrayOutputStream();
      String sTempCmd = "";
      // Accumulates the reply until a B: marker has arrived with at least 24 × 60 characters after
      // it, or until the peer closes the stream. The whole buffer is decoded again as UTF-8 after
      // each chunk.
      while ((iRecvLen = bufRead.read(recvBuf)) > 0) {
        recvData.write(recvBuf, 0, iRecvLen);
        sTempCmd = recvData.toString("utf-8");
        int iB = sTempCmd.indexOf("\nB:");
        if (iB >= 0 && sTempCmd.length() - iB - 3 >= 24 * 60) {
          break;
        }
      }
      // Every line starting with B: is sliced, so if several occur the last one wins.
      String[] sArrayCmd = sTempCmd.split("\n");
      if (sArrayCmd.length >= 2) {
        for (int i = 0; i < sArrayCmd.length; i++) {
          if (sArrayCmd[i].startsWith("B:")) {
            String sData = sArrayCmd[i].substring(2, sArrayCmd[i].length());
            String[] sParts = new String[24];
            for (int j = 0; j < 24; j++) {
              // Cuts 24 consecutive 60-character slices. A B: payload shorter than 1440 characters
              // makes substring throw, leaving the result null unless an earlier B: line was
              // already sliced; characters past 1440 are ignored.
              sParts[j] = sData.substring(j * 60, (j + 1) * 60);
            }
            carray = sParts;
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Each stream and the socket are closed in separate try blocks, so one failing close does
      // not skip the others.
      if (bufRead != null) {
        try {
          bufRead.close();
        } catch (Exception e) {
        }
      }
      if (bufWrite != null) {
        try {
          bufWrite.close();
        } catch (Exception e) {
        }
      }

      if (socket != null) {
        try {
          socket.close();
        } catch (Exception e) {
        }
      }
    }
    return carray;
  }

  //	==================== 取得門號設定 ===========================================
  public String getDeviceSetting(String sIP, String sPort, String sACC, String sPWD,
      String sDeviceID) {
    // Reads settings with a form POST to /gkserver/mdvrsetting on the http port. Without a device
    // ID the request carries only the credentials.
    String sTmpPort = getHttpPort(sIP, sPort);
    String sUrl = "http://" + sIP + ":" + sTmpPort + "/gkserver/mdvrsetting";
    String sUrl_SSL = "https://" + sIP + ":" + sTmpPort + "/gkserver/mdvrsetting";
    String sRet = null;
    List<NameValuePair> nameValuePairsh = new ArrayList<NameValuePair>();
    nameValuePairsh.add(new BasicNameValuePair("username", sACC));
    nameValuePairsh.add(new BasicNameValuePair("password", Util.getSHA256(sPWD).toUpperCase()));

    if (sDeviceID != null && !sDeviceID.equals("")) {
      nameValuePairsh.add(new BasicNameValuePair("deviceid", sDeviceID));
    }

    sRet = sendPost(sUrl, nameValuePairsh);
    if (sRet == null || sRet.equals("")) {
      sRet = sendPost(sUrl_SSL, nameValuePairsh);
    }
    return sRet;
  }

  // ============ 設定門號狀態  ====================================================
  public String setDeviceSetting(String sIP, String sPort, List<NameValuePair> nameValuePairsh) {
    // Writes settings with a PUT to the same endpoint. The caller's pairs are sent as they are; no
    // credentials are added here.
    String sTmpPort = getHttpPort(sIP, sPort);
    String sUrl = "http://" + sIP + ":" + sTmpPort + "/gkserver/mdvrsetting";
    String sUrl_SSL = "https://" + sIP + ":" + sTmpPort + "/gkserver/mdvrsetting";

    String sRet = sendPut(sUrl, nameValuePairsh);
    if (sRet == null || sRet.equals("")) {
      sRet = sendPut(sUrl_SSL, nameValuePairsh);
    }
    return sRet;
  }

  //	==================== 取得UserList ===========================================
  public String getUserList(String sIP, String sPort, String sACC, String sPWD) {
    // Form POST of the hashed credentials to /gkserver/userlist, retried over https on an empty
    // result.
    String sTmpPort = getHttpPort(sIP, sPort);
    String sUrl = "http://" + sIP + ":" + sTmpPort + "/gkserver/userlist";
    String sUrl_SSL = "https://" + sIP + ":" + sTmpPort + "/gkserver/userlist";
    String sRet = null;
    List<NameValuePair> nameValuePairsh = new ArrayList<NameValuePair>();
    nameValuePairsh.add(new BasicNameValuePair("username", sACC));
    nameValuePairsh.add(new BasicNameValuePair("password", Util.getSHA256(sPWD).toUpperCase()));
    sRet = sendPost(sUrl, nameValuePairsh);
    if (sRet == null || sRet.equals("")) {
      sRet = sendPost(sUrl_SSL, nameValuePairsh);
    }
    return sRet;
  }

  /**
   * Only runVDVR_GetRelaySrvAddr checks this flag, at the top of each loop pass. That method sets
   * the flag back to true on entry, so a stop() made before the call has no effect, and a read
   * blocked on its socket is not interrupted.
   */
  public void stop() {
    running = false;
  }

  // ===============================================================================
  private String sendGet(String sUrl) {
    // Starts empty, so any exception yields an empty string rather than null.
    String sResponse = "";
    HttpClient httpclient = null;
    try {
      httpclient = new DefaultHttpClient();
      HttpGet httpget = new HttpGet(sUrl);
      HttpResponse response;

      // Sets connect and read timeouts of 5 seconds each; the client built from these params is
      // the one that executes the request.
      BasicHttpParams httpParams = new BasicHttpParams();
      HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
      HttpConnectionParams.setSoTimeout(httpParams, 5000);
      httpclient = new DefaultHttpClient(httpParams);
      response = httpclient.execute(httpget);
      // The body is returned whatever the status code.
      sResponse = EntityUtils.toString(response.getEntity());
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Shutting down the connection manager releases the client's connections after every call,
      // on success or failure.
      if (httpclient != null) httpclient.getConnectionManager().shutdown();
    }
    return sResponse;
  }

  // ===============================================================================
  private String sendPost(String sUrl, List<NameValuePair> nameValuePairsh) {
    // Sets a connect timeout of 3 seconds and a read timeout of 5 seconds on the request itself.
    HttpPost httppost = new HttpPost(sUrl);
    HttpResponse response = null;
    httppost.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);
    httppost.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
    DefaultHttpClient httpclient = new DefaultHttpClient();
    httppost.addHeader("Accept", "application/json; charset=utf-8");

    try {
      Log.i("TAG01_20240124", "sendPost 01 " + ("url " + sUrl));
      httppost.setEntity(new UrlEncodedFormEntity(nameValuePairsh, "UTF-8"));
      response = httpclient.execute(httppost);

      Log.i("TAG01", "sendPost 012:" + response.getStatusLine().getStatusCode());

      // Only a 200 reply returns its body. Every other status, and every exception, falls through
      // to the empty string at the end.
      if (response.getStatusLine().getStatusCode() == 200) {
        Log.i("TAG01_20240124", "sendPost 03 " + ("url " + sUrl));
        return EntityUtils.toString(response.getEntity());
      }
    } catch (Exception e) {
      Log.i("TAG01_20240124", "sendPost 04 " + ("url " + sUrl));
      e.printStackTrace();
    } finally {
      httpclient.getConnectionManager().shutdown();
    }
    Log.i("TAG01_20240124", "sendPost 05 " + ("url " + sUrl));

    return "";
  }

  // =============================================================================
  private String sendPut(String sUrl, List<NameValuePair> nameValuePairsh) {
    // Same setup as sendPost but as a PUT. The response starts empty and is replaced only by a 200
    // body.
    HttpPut httpPut = new HttpPut(sUrl);
    httpPut.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 3000);
    httpPut.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 5000);
    HttpResponse response = null;
    String sResponse = "";
    DefaultHttpClient httpclient = new DefaultHttpClient();
    httpPut.addHeader("Accept", "application/json; charset=utf-8");
    try {
      httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairsh, "UTF-8"));
      response = httpclient.execute(httpPut);
      if (response.getStatusLine().getStatusCode() == 200) {
        sResponse = EntityUtils.toString(response.getEntity());
      } else {
        Log.i("TAG", "sendPut 012:" + response.getStatusLine().getStatusCode());
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      httpclient.getConnectionManager().shutdown();
    }

    return sResponse;
  }

  /**
   * Asks the server for a relay address for DeviceID over the binary protocol and returns {ip,
   * port} as strings. Each loop pass either connects and sends the request or moves the reply
   * parser one step. Every failed attempt (RECONNECT state or an exception) closes the socket and
   * increments count, and the third failure returns the configured IP with port 8900. A decoded
   * reply ends the loop.
   */
  public String[] runVDVR_GetRelaySrvAddr() {
    int count = 0;
    running = true;
    int iSubNum = 0;
    // Common 比對
    boolean iCVDVRVer1 = false;
    boolean iCVDVRVer2 = false;
    boolean iCVDVRVer3 = false;

    byte[] buff = new byte[8];
    byte[] cmd = new byte[1];
    byte[] byteBuf = new byte[4];
    byte[] rtspIP = new byte[200];
    // Stays {"", ""} unless a reply is decoded, three attempts fail, or running is cleared first.
    String[] fRTSP = {"", ""};

    while (running) {
      try {
        if (clientSocket == null) {
          if (count >= 3) {
            CloseConnection();
            return fRTSP;
          }

          // Each new connection restarts header scanning. The connect waits up to 30 seconds, and
          // no read timeout is set on this socket.
          state = FIND_HEADER;
          clientSocket = new Socket();
          clientSocket.connect(new InetSocketAddress(IP, Integer.valueOf(PORT)), 30000);

          is = clientSocket.getInputStream();
          os = clientSocket.getOutputStream();
          // The account ID is ACC, a dash and the last 8 digits of the current epoch seconds; for
          // example, 9876543210 gives "ACC-76543210".
          String sTempDate = String.valueOf(System.currentTimeMillis() / 1000);
          if (sTempDate.length() > 8) {
            sTempDate = sTempDate.substring(sTempDate.length() - 8);
          }
          String sAccID = ACC + "-" + sTempDate;

          // Passing count 0 writes 1 into the request's first parameter slot.
          byte[] mByte =
              InitRequest_VDVR_GetRelaySrvAddr(0, ACC, PWD, DeviceID, sAccID);
          os.write(mByte);
        } else {
          switch (state) {
            case FIND_HEADER:
              int iRead = is.read(cmd, 0, 1);
              if (iRead == 1) {
                // Slides an 8-byte window one byte per pass until it matches the tag plus an
                // accepted version. A read of 0 bytes just tries again; end of stream forces a
                // reconnect.
                for (int i = 0; i < 7; i++) {
                  buff[i] = buff[i + 1];
                }
                buff[7] = cmd[0];
                if (Arrays.equals(buff, APP_PACKET_TAG.concat(APP_PACKET_VERSION).getBytes())) {
                  iCVDVRVer1 = true;
                  iCVDVRVer2 = false;
                  iCVDVRVer3 = false;
                } else if (Arrays.equals(buff, APP_PACKET_TAG.concat("V105").getBytes())) {
                  iCVDVRVer1 = false;
                  iCVDVRVer2 = true;
                  iCVDVRVer3 = false;
                } else if (Arrays.equals(buff, APP_PACKET_TAG.concat("V103").getBytes())) {
                  iCVDVRVer1 = false;
                  iCVDVRVer2 = false;
                  iCVDVRVer3 = true;
                } else {
                  iCVDVRVer1 = false;
                  iCVDVRVer2 = false;
                  iCVDVRVer3 = false;
                }
                // After a matching header, the parser skips 4 bytes and requires the next 4 to
                // equal APP_Server_ReplyResult. It then reads a 4-byte length iSubNum of at least
                // 8 and skips 104 bytes. A single read returning fewer bytes than asked counts as
                // a failure, since nothing here refills a short read.
                if (iCVDVRVer1 || iCVDVRVer2 || iCVDVRVer3) {
                  if (is.read(rtspIP, 0, 4) < 4) {
                    state = RECONNECT;
                    break;
                  }
                  if (is.read(byteBuf, 0, 4) < 4) {
                    state = RECONNECT;
                    break;
                  }
                  if (toInt2(byteBuf) != APP_Server_ReplyResult) {
                    state = RECONNECT;
                    break;
                  }

                  if (is.read(byteBuf, 0, 4) < 4) {
                    state = RECONNECT;
                    break;
                  }
                  iSubNum = toInt2(byteBuf);
                  if (iSubNum < 8) {
                    state = RECONNECT;
                    break;
                  }
                  if (is.read(rtspIP, 0, 104) < (104)) {
                    state = RECONNECT;
                    break;
                  }

                  state = FIND_DATA;
                }
              } else {
                if (iRead < 0) {
                  state = RECONNECT;
                  break;
                }
              }
              break;
            case FIND_DATA: {
              // Skips the remaining iSubNum - 8 payload bytes before the address, so iSubNum 8
              // skips nothing. A value beyond the 200-byte buffer makes read throw, which counts
              // as a failed attempt.
              if (is.read(rtspIP, 0, iSubNum - 8) >= iSubNum - 8) {
                // relay server address: 4 IP bytes followed by a 4-byte port
                int[] ip = new int[4];
                boolean next = true;
                // Each byte is masked with 0xFF so that values above 127 print as 128 to 255
                // instead of negative numbers.
                for (int i = 0; i < 4; i++) {
                  if (is.read(cmd, 0, 1) >= 1) {
                    ip[i] = 0xFF & cmd[0];
                  } else {
                    state = RECONNECT;
                    next = false;
                    break;
                  }
                }
                if (!next) {
                  state = RECONNECT;
                  break;
                }
                String sTmpIP = String.format("%d.%d.%d.%d", ip[0], ip[1], ip[2], ip[3]);
                int got = 0, n;
                // Unlike the other reads, the port read loops until all 4 bytes arrive or the
                // stream ends. For example, bytes 0x90 0x1F 0x00 0x00 decode little-endian to port
                // 8080.
                while (got < 4 && (n = is.read(byteBuf, got, 4 - got)) > 0) {
                  got += n;
                }
                if (got < 4) {
                  state = RECONNECT;
                  break;
                } else {
                  int iTmpPort = toInt2(byteBuf);
                  fRTSP[0] = sTmpIP;
                  fRTSP[1] = String.valueOf(iTmpPort);
                  // Clearing running ends the while loop; the CloseConnection after the loop then
                  // finds nothing left to close.
                  CloseConnection();
                  running = false;
                }


              } else {
                state = RECONNECT;
                break;
              }
            }
            break;
            // Reached in RECONNECT state: counts the attempt, drops the socket so the next pass
            // reconnects, and pauses half a second.
            default:
              count++;
              CloseConnection();
              Thread.sleep(500);
              break;
          }
        }
      } catch (Exception ex) {
        // Connect errors, an unparsable port string and buffer overruns all count as an attempt
        // here, followed by a one-second pause.
        ex.printStackTrace();
        count++;
        CloseConnection();
        try {
          Thread.sleep(1000);
        } catch (Exception e) {
        }
      }
      // After the third failed attempt, the configured IP with port 8900 is returned as the
      // fallback address.
      if (count >= 3) {
        fRTSP[0] = IP;
        fRTSP[1] = String.valueOf(8900);
        CloseConnection();
        running = false;
        return fRTSP;
      }
    }
    CloseConnection();

    return fRTSP;
  }

  /**
   * Closes input, output and socket in that order, each guarded on its own, and nulls each field
   * so the next clientSocket == null check reconnects. A field whose close throws keeps its old
   * reference.
   */
  private void CloseConnection() {
    try {
      if (is != null) {
        is.close();
        is = null;
      }
    } catch (Exception ex) {

    }
    try {
      if (os != null) {
        os.close();
        os = null;
      }
    } catch (Exception ex) {
    }

    try {
      if (clientSocket != null) {
        clientSocket.close();
        clientSocket = null;
      }
    } catch (Exception ex) {
    }

  }

  /**
   * Builds the 500-byte relay request, which is sent whole including its zero padding. By offset:
   * 0 tag, 4 version, 8 int 1, 12 APP_Client_ControlDevice, 16 length 84, then ACC at 20, PWD at
   * 52 and the account ID at 84 (32 bytes each). Next come 116 int 1, 120 int 84, 124 int 1, the
   * device ID at 128 (64 bytes), count + 1 at 192, and zero at 196 and 200.
   */
  private byte[] InitRequest_VDVR_GetRelaySrvAddr(int count, String sACC, String sPWD,
      String sDeviceID, String sAccID) {
    byte[] body = new byte[500];

    for (int i = 0; i < 500; i++) {
      body[i] = 0;
    }

    //Header
    System.arraycopy(APP_PACKET_TAG.getBytes(), 0, body, 0,
        APP_PACKET_TAG.getBytes().length);
    int iLen = APP_PACKET_TAG.getBytes().length;
    System.arraycopy(APP_PACKET_VERSION.getBytes(), 0, body, iLen,
        APP_PACKET_VERSION.getBytes().length);
    iLen += APP_PACKET_VERSION.getBytes().length;
    System.arraycopy(toByteArray2(1), 0, body, iLen, 4);
    iLen += 4;

    //SendCMD(APP_Client_ControlDevice)
    System.arraycopy(toByteArray2(APP_Client_ControlDevice), 0, body, iLen, 4);
    iLen += 4;
    //指令長度
    System.arraycopy(toByteArray2(84), 0, body, iLen, 4);
    iLen += 4;
    // Strings are copied by their byte length into zero-filled slots, so each must fit its width
    // to keep the following fields at their offsets. PWD is copied as given, not hashed.
    System.arraycopy(sACC.getBytes(), 0, body, iLen, sACC.getBytes().length);
    iLen += APP_SMALL_TXTSIZ;
    System.arraycopy(sPWD.getBytes(), 0, body, iLen, sPWD.getBytes().length);
    iLen += APP_SMALL_TXTSIZ;

    // AccountID/AlarmCode/Param[]
    System.arraycopy(sAccID.getBytes(), 0, body, iLen, sAccID.getBytes().length);
    iLen += APP_SMALL_TXTSIZ;
    int s = 1;
    System.arraycopy(toByteArray2(s), 0, body, iLen, 4);
    iLen += 4;
    System.arraycopy(toByteArray2(84), 0, body, iLen, 4);
    iLen += 4;
    System.arraycopy(toByteArray2(0x00000001), 0, body, iLen, 4);
    iLen += 4;
    System.arraycopy(sDeviceID.getBytes(), 0, body, iLen, sDeviceID.getBytes().length);
    iLen += APP_LARGE_TXTSIZ;
    //Param
    System.arraycopy(toByteArray2(count + 1), 0, body, iLen, 4);
    iLen += 4;
    //Param
    System.arraycopy(toByteArray2(0), 0, body, iLen, 4);
    iLen += 4;
    //Param
    System.arraycopy(toByteArray2(0), 0, body, iLen, 4);
    return body;
  }

  /**
   * Writes value little-endian: each step takes the current top byte and shifts it out, filling
   * from index 3 down. For example, 84 gives {0x54, 0, 0, 0}.
   */
  private byte[] toByteArray2(int value) {
    byte[] b = new byte[4];
    for (int i = b.length - 1; i >= 0; i--) {
      b[i] = Integer.valueOf(value >>> 24).byteValue();
      value <<= 8;
    }
    return b;
  }

  /**
   * Reverses toByteArray2 by reading index 3 first as the most significant byte. For example,
   * {0x01, 0x80, 0, 0} gives 0x8001, the APP_Server_ReplyResult code. Only the first four bytes of
   * b are used.
   */
  private int toInt2(byte[] b) {
    int s = 0;
    for (int i = 3; i >= 0; i--) {
      s <<= 8;
      s |= b[i] & 0xff;
    }
    return s;
  }

  /**
   * Fetches the online device list over the binary protocol into vDvrList. Returns true once the
   * record loop has run and false on any other state or an exception. It connects once, scans the
   * reply header as runVDVR_GetRelaySrvAddr does, then reads a record count and parses each
   * record.
   */
  private boolean runVDVR_GetDeviceList() {
    // Sets a deadline 15 seconds ahead. It bounds only the polling waits in FIND_DATA, since this
    // socket has no read timeout.
    long lTime = System.currentTimeMillis();
    lTime += (1000 * 15);

    byte[] buff = new byte[8];
    byte[] cmd = new byte[1];
    byte[] byteBuf = new byte[16];
    byte[] rtspIP = new byte[200];
    int count = 0;
    boolean iCVDVRVer1 = false;
    boolean iCVDVRVer2 = false;
    boolean iCVDVRVer3 = false;

    String sTempDate;
    String sDevID;
    String sAccID;

    vGpsMAp = new HashMap<String, String[]>();
    vGetGPS = new HashMap<String, String[]>();

    try {
      while (true) {
        if (clientSocket == null) {
          vDvrList = new ArrayList<Map<String, String>>();

          state = FIND_HEADER;
          clientSocket = new Socket();
          clientSocket.connect(new InetSocketAddress(IP, Integer.valueOf(PORT)), 30000);
          is = clientSocket.getInputStream();
          os = clientSocket.getOutputStream();
          sTempDate = String.valueOf(System.currentTimeMillis() / 1000);
          if (sTempDate.length() > 8) {
            sTempDate = sTempDate.substring(sTempDate.length() - 8);
          }
          sAccID = ACC + "-" + sTempDate;
          // Pauses 200 ms after connecting, before the request is written and flushed.
          Thread.sleep(200);
          byte[] mByte = InitRequest_VDVR_GetDeviceList(ACC, PWD, sAccID);

          os.write(mByte);
          os.flush();
        }
        switch (state) {
          case FIND_HEADER:
            int iRead = is.read(cmd, 0, 1);
            if (iRead == 1) {
              for (int i = 0; i < 7; i++) {
                buff[i] = buff[i + 1];
              }
              buff[7] = cmd[0];
              if (Arrays.equals(buff, APP_PACKET_TAG.concat(APP_PACKET_VERSION).getBytes())) {
                iCVDVRVer1 = true;
                iCVDVRVer2 = false;
                iCVDVRVer3 = false;
              } else if (Arrays.equals(buff, APP_PACKET_TAG.concat("V105").getBytes())) {
                iCVDVRVer1 = false;
                iCVDVRVer2 = true;
                iCVDVRVer3 = false;
              } else if (Arrays.equals(buff, APP_PACKET_TAG.concat("V103").getBytes())) {
                iCVDVRVer1 = false;
                iCVDVRVer2 = false;
                iCVDVRVer3 = true;
              } else {
                iCVDVRVer1 = false;
                iCVDVRVer2 = false;
                iCVDVRVer3 = false;
              }
              // Reply header: 4 skipped bytes, a command that must be APP_Server_ReplyResult, a
              // length of at least 8, 100 skipped bytes, then the 4-byte record count.
              if (iCVDVRVer1 || iCVDVRVer2 || iCVDVRVer3) {
                if (is.read(rtspIP, 0, 4) < 4) {
                  state = RECONNECT;
                  break;
                }
                if (is.read(byteBuf, 0, 4) < 4) {
                  state = RECONNECT;
                  break;
                }
                if (toInt2(byteBuf) != APP_Server_ReplyResult) {
                  state = RECONNECT;
                  break;
                }
                if (is.read(byteBuf, 0, 4) < 4) {
                  state = RECONNECT;
                  break;
                }
                if (toInt2(byteBuf) < 8) {
                  state = RECONNECT;
                  break;
                }
                if (is.read(rtspIP, 0, 100) < 100) {
                  state = RECONNECT;
                  break;
                }

                if (is.read(byteBuf, 0, 4) < 4) {
                  state = RECONNECT;
                  break;
                }
                count = toInt2(byteBuf);
                state = FIND_DATA;
              }
            } else if (iRead < 0) {
              state = RECONNECT;
            }
            break;
          case FIND_DATA:
            Log.i("車子數量", "count : " + count);
            int len;
            vDvrList.clear();
            vGpsMAp.clear();
            len = is.available();
            int i = 0;
            // Polls in 100 ms steps until the buffered byte count is a non-zero multiple of count,
            // for at most 20 extra polls or until the deadline. count != 0 is tested first, so the
            // modulo never divides by zero. A zero count also skips the record loop and returns
            // true with an empty list.
            while (count != 0 && (len % count != 0 || len == 0)) {

              long lTCount = System.currentTimeMillis();
              Thread.sleep(100);
              len = is.available();

              if (i >= 20 || lTime <= lTCount) {
                break;
              }
              i++;
            }
            int j = 0;
            int iLastIndex = 0;
            // A break inside this loop only leaves the loop. The code after it still closes the
            // connection and returns true with the records read so far, even when state was set to
            // RECONNECT.
            for (j = 0; j < count; j++) {
              len = is.available();
              if (len < 4) {
                state = RECONNECT;
                break;
              }
              // iTLen is the record length including its own 4-byte field, as the skip below
              // subtracts 64 + 32 + 4.
              is.read(byteBuf, 0, 4);
              int iTLen = toInt2(byteBuf);
              i = 0;

              // Waits until more than iTLen bytes are buffered, for up to 50 polls or until the
              // deadline; for the last record it sleeps once and goes on.
              while (is.available() <= iTLen) {
                long lTCount = System.currentTimeMillis();
                Thread.sleep(100);
                if (j + 1 == count) {
                  break;
                }
                if (i >= 50 || lTime <= lTCount) {
                  break;
                }
                i++;
              }
              // The buffer is zeroed before each text field, so the length scan stops at the
              // field's own padding even when the field fills its whole slot.
              for (i = 0; i < rtspIP.length; i++) {
                rtspIP[i] = 0;
              }
              int iLen = 0;
              if (is.read(rtspIP, 0, APP_LARGE_TXTSIZ) < APP_LARGE_TXTSIZ) {
                state = RECONNECT;
                break;
              }

              // Counts bytes up to the first zero, so a 64-byte field holding "AB12" plus padding
              // decodes as "AB12".
              for (i = 0; i < rtspIP.length; i++) {
                if (rtspIP[i] != 0) {
                  iLen++;
                } else {
                  break;
                }
              }
              sTempDate = new String(rtspIP, 0, iLen, "UTF-8");
              for (i = 0; i < rtspIP.length; i++) {
                rtspIP[i] = 0;
              }
              if (is.read(rtspIP, 0, APP_SMALL_TXTSIZ) < APP_SMALL_TXTSIZ) {
                state = RECONNECT;
                break;
              }
              iLen = 0;
              for (i = 0; i < rtspIP.length; i++) {
                if (rtspIP[i] != 0) {
                  iLen++;
                } else {
                  break;
                }
              }
              sDevID = new String(rtspIP, 0, iLen, "UTF-8");
              // Skips the rest of the record; for example, iTLen 120 leaves 120 - 100 = 20 bytes.
              // A remainder larger than 200 makes read throw, and the method then returns false.
              iLen = iTLen - (APP_LARGE_TXTSIZ + APP_SMALL_TXTSIZ + 4);
              if (is.read(rtspIP, 0, iLen) < iLen) {
                state = RECONNECT;
                break;
              }
              // Each record becomes its own one-entry map from the 32-byte field to the 64-byte
              // field.
              HashMap<String, String> vMap = new HashMap<String, String>();
              vMap.put(sDevID, sTempDate);
              vDvrList.add(vMap);
              iLastIndex = j;
            }
            Log.i("countTest : ", "" + iLastIndex);
            CloseConnection();
            return true;
          // Any other state, including RECONNECT from the header checks, closes the socket and
          // reports failure without retrying.
          default:
            CloseConnection();
            return false;
        }


      }
    } catch (Exception ex) {
      ex.printStackTrace();
      CloseConnection();
      return false;
    }
  }

  /**
   * Builds the 500-byte device-list request, which is sent whole with its zero padding. By offset:
   * 0 tag, 4 version, 8 int 1, 12 APP_Client_QueryOnlineDeviceInfo, 16 APP_DevInfoInte in the
   * length slot. Then ACC at 20, PWD at 52 and the account ID at 84, each in a 32-byte slot, and
   * int 0 at 116. PWD is copied as given, not hashed.
   */
  private byte[] InitRequest_VDVR_GetDeviceList(String sACC, String sPWD, String sAccID) {
    byte[] body = new byte[500];

    for (int i = 0; i < 500; i++) {
      body[i] = 0;
    }
    //Header
    System.arraycopy(APP_PACKET_TAG.getBytes(), 0, body, 0,
        APP_PACKET_TAG.getBytes().length);
    int iLen = APP_PACKET_TAG.getBytes().length;
    System.arraycopy(APP_PACKET_VERSION.getBytes(), 0, body, iLen,
        APP_PACKET_VERSION.getBytes().length);
    iLen += APP_PACKET_VERSION.getBytes().length;
    System.arraycopy(toByteArray2(1), 0, body, iLen, 4);
    iLen += 4;

    //SendCMD(APP_Client_QueryOnlineDeviceInfo)
    System.arraycopy(toByteArray2(APP_Client_QueryOnlineDeviceInfo), 0, body, iLen, 4);
    iLen += 4;
    //指令長度
    System.arraycopy(toByteArray2(APP_DevInfoInte), 0, body,
        iLen, 4);
    iLen += 4;
    System.arraycopy(sACC.getBytes(), 0, body, iLen, sACC.getBytes().length);
    iLen += APP_SMALL_TXTSIZ;
    System.arraycopy(sPWD.getBytes(), 0, body, iLen, sPWD.getBytes().length);
    iLen += APP_SMALL_TXTSIZ;
    //AccountID/AlarmCode/Param[]
    System.arraycopy(sAccID.getBytes(), 0, body, iLen, sAccID.getBytes().length);
    iLen += APP_SMALL_TXTSIZ;
    int s = 0;
    System.arraycopy(toByteArray2(s), 0, body, iLen, 4);

    return body;
  }

  /**
   * 取得裝置目前GMT時間
   */
  public String getServerTimeZone(String sIP, String sPort) {
    // Returns the value of the reply's D: line, or an empty string when no such line arrives or
    // any step throws.
    String sServerTimeZone = "";
    byte[] byteChar = new byte[1];
    byte[] byteBuf = new byte[500];
    try {
      // Byte 10 is the newline that separates the text-command fields.
      byteChar[0] = 10;
      String sTemp = new String(byteChar);

      // Drops any connection held in the shared fields first. Calling this while a binary-protocol
      // loop runs on the same instance therefore tears down that loop's socket.
      if (clientSocket != null) {
        try {
          clientSocket.close();
        } catch (Exception exx) {
        }
        clientSocket = null;
      }
      if (is != null) {
        try {
          is.close();
        } catch (Exception exx) {
        }
        is = null;
      }
      if (os != null) {
        try {
          os.close();
        } catch (Exception exx) {
        }
        os = null;
      }

      clientSocket = new Socket();
      clientSocket.connect(new InetSocketAddress(sIP, Integer.valueOf(sPort)), 3000);
      clientSocket.setSoTimeout(5000);
      is = clientSocket.getInputStream();
      os = clientSocket.getOutputStream();
      // 5 is the length of "M:Q01", the only body line.
      String sSendCmd = "VCP" + sTemp + "L:" + 5 + sTemp + "M:Q01";
      os.write(sSendCmd.getBytes());
      // Only the first read, at most 500 bytes, is parsed; anything arriving in later segments is
      // not seen.
      int iRecvLen = is.read(byteBuf);
      if (iRecvLen > 0) {
        byte[] recvBuf = new byte[iRecvLen];
        for (int i = 0; i < iRecvLen; i++) {
          recvBuf[i] = byteBuf[i];
        }

        String sTempCmd = new String(recvBuf);
        Log.i("TAG03", "getServerTimeZone:" + sTempCmd);
        String[] sArrayCmd = sTempCmd.split(sTemp);
        for (int i = 0; i < sArrayCmd.length; i++) {
          if (sArrayCmd[i].startsWith("D:")) {
            // Takes the text between the first and second colon, so "D:28800" gives "28800".
            String sTime = sArrayCmd[i].split(":")[1];
            sServerTimeZone = sTime;
            break;
          }
        }
      }
    } catch (Exception localException) {
      Log.d("TAG", "getServerTimeZone err ");
      return sServerTimeZone;
    } finally {
      // The shared fields are closed and nulled on every path, leaving the instance disconnected.
      try {
        if (is != null) {
          try {
            is.close();
          } catch (Exception exx) {
          }
          is = null;
        }
        if (os != null) {
          try {
            os.close();
          } catch (Exception exx) {
          }
          os = null;
        }
        if (clientSocket != null) {
          try {
            clientSocket.close();
          } catch (Exception exx) {
          }
          clientSocket = null;
        }
      } catch (Exception exx) {
      }
    }
    return sServerTimeZone;
  }

  // ===============================================================================

  /**
   * 取得SD卡錄影列表: 先以 https:443 查詢, 失敗時改用 http (預設 port 80)
   */
  public String getSDCardList(String sIP, String sPort, String sACC, String sPWD,
      String sDeviceID, String sUrl_Port) {
    String sTmpPort = getHttpPort(sIP, sPort);
    String sUrl_SSL = "";
    String sUrl = "";
    String sRet = null;
    // The https attempt always targets port 443, whatever sPort is.
    sUrl_SSL = "https://" + sIP + ":" + "443" + "/api/recordlist";
    if (sUrl_Port == null || sUrl_Port.equals("")) {
      sUrl_Port = "80";
    }
    sUrl = "http://" + sIP + ":" + sUrl_Port + "/api/recordlist";

    List<NameValuePair> nameValuePairsh = new ArrayList<NameValuePair>();
    nameValuePairsh.add(new BasicNameValuePair("username", sACC));
    nameValuePairsh.add(new BasicNameValuePair("password", Util.getSHA256(sPWD).toUpperCase()));

    if (sDeviceID != null && !sDeviceID.equals("")) {
      nameValuePairsh.add(new BasicNameValuePair("deviceid", sDeviceID));
    }

    sRet = sendPostHttps(sUrl_SSL, nameValuePairsh);
    // sendPostHttps returns null after an exception and a string starting with 請求失敗 for a non-200
    // status, so either case retries over http. A 200 body that contains that text also retries.
    if (sRet == null || sRet.indexOf("請求失敗") >= 0) {
      sRet = sendPostHttps(sUrl, nameValuePairsh);
    }
    return sRet;
  }

  /**
   * Form POST with 10-second connection-manager, connect and read timeouts. Returns the UTF-8 body
   * on 200, the failure prefix plus the status code otherwise (404 gives 請求失敗404), and null if any
   * exception occurs.
   */
  private String sendPostHttps(String url, List<NameValuePair> params) {
    String strResult = null;
    HttpClient httpclient = new DefaultHttpClient();
    try {

      BasicHttpParams httpParameters = new BasicHttpParams();
      ConnManagerParams.setTimeout(httpParameters, 10000L);
      // Set the timeout in milliseconds until a connection is established.
      int timeoutConnection = 10000;
      // Set the default socket timeout (SO_TIMEOUT)
      // in milliseconds which is the timeout for waiting for data.
      int timeoutSocket = 10000;
      HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
      HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

      HttpPost httppost = new HttpPost(url);

      httppost.addHeader("Accept", "application/json; charset=utf-8");

      // set PARAM
      httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

      // setParams replaces the request's parameters with the timeout set built above.
      httppost.setParams(httpParameters);

      HttpResponse response = null;
      try {
        // Unknown-host and socket errors are rewrapped with their message, but the outer catch
        // handles them like any other exception, so the result is null.
        response = httpclient.execute(httppost);
      } catch (UnknownHostException e) {
        throw new Exception("Unable to access " + e.getLocalizedMessage());
      } catch (SocketException e) {

        throw new Exception(e.getLocalizedMessage());
      }

      int hr = response.getStatusLine().getStatusCode();

      if (hr == 200) {
        strResult = EntityUtils.toString(response.getEntity(), "UTF-8");
      } else {
        strResult = "請求失敗" + hr;
      }

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      httpclient.getConnectionManager().shutdown();
    }
    return strResult;
  }


  /**
   * 取得使用者權限
   * Request: M:Q02, U:(帳號), P:(密碼 SHA256)
   * Response: A:(權限)
   */
  public String getServerPermission(String sIP, String sPort, String sACC, String sPWD) {
    // Returns the A: value from the reply, or an empty string on failure.
    String sPermission = "";
    byte[] byteChar = new byte[1];
    byte[] byteBuf = new byte[500];
    byteChar[0] = 10;
    String sTemp = new String(byteChar);
    //Command
    String sBody = "M:Q02" + sTemp + "U:" + sACC + sTemp + "P:" + Util.getSHA256(sPWD).toUpperCase();
    // L: gives the body length in characters, and the body starts right after the newline that
    // follows that value. For example, account ab makes the body 13 characters plus the length of
    // the hash string.
    String sSendCmd = "VCP" + sTemp + "L:" + sBody.length() + sTemp + sBody;
    try {
      // As in getServerTimeZone, any open shared connection is closed first; the connect waits up
      // to 3 seconds and the read up to 5.
      if (clientSocket != null) {
        try {
          clientSocket.close();
        } catch (Exception exx) {
        }
        clientSocket = null;
      }
      if (is != null) {
        try {
          is.close();
        } catch (Exception exx) {
        }
        is = null;
      }
      if (os != null) {
        try {
          os.close();
        } catch (Exception exx) {
        }
        os = null;
      }
      clientSocket = new Socket();
      clientSocket.connect(new InetSocketAddress(sIP, Integer.valueOf(sPort)), 3000);
      clientSocket.setSoTimeout(5000);
      is = clientSocket.getInputStream();
      os = clientSocket.getOutputStream();

      os.write(sSendCmd.getBytes());
      // One read of up to 500 bytes is split on newlines. The first A: line wins, and its text up
      // to the next colon is returned.
      int iRecvLen = is.read(byteBuf);
      if (iRecvLen > 0) {
        byte[] recvBuf = new byte[iRecvLen];
        for (int i = 0; i < iRecvLen; i++) {
          recvBuf[i] = byteBuf[i];
        }

        String sTempCmd = new String(recvBuf);
        Log.i("TAG03", "getServerPermission:" + sTempCmd);
        String[] sArrayCmd = sTempCmd.split(sTemp);
        for (int i = 0; i < sArrayCmd.length; i++) {
          if (sArrayCmd[i].startsWith("A:")) {
            String sTime = sArrayCmd[i].split(":")[1];
            sPermission = sTime;
            break;
          }
        }
      }

    } catch (Exception localException) {
      // Errors are swallowed here; the finally block still closes the shared fields before the
      // empty result is returned.
      return sPermission;
    } finally {
      try {
        if (is != null) {
          try {
            is.close();
          } catch (Exception exx) {
          }
          is = null;
        }
        if (os != null) {
          try {
            os.close();
          } catch (Exception exx) {
          }
          os = null;
        }
        if (clientSocket != null) {
          try {
            clientSocket.close();
          } catch (Exception exx) {
          }
          clientSocket = null;
        }
      } catch (Exception exx) {
      }
    }
    return sPermission;
  }


}
