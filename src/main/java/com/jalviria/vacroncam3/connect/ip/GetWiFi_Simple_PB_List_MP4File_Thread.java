/*
 * Background thread that builds the playback list for one camera channel. run first asks the
 * device for its timezone through a raw HTTP request on port 80, using getTimeZone,
 * InitTimeZoneRequest, SocketRecvLine and CloseConnection, and keeps "0" when the reply lacks
 * "OK". When Flag is 0, it then fetches the JSON file list from sdlist.cgi and keeps entries whose
 * names carry the selected channel. For each kept entry it derives UTC and shown start and end
 * times and groups the entry in a map keyed by date strings. The map is posted to the handler as
 * message 12. After an exception in that path the map is still posted and may be partial.
 */
package com.jalviria.vacroncam3.connect.ip;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.jalviria.vacroncam3.tool.Util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetWiFi_Simple_PB_List_MP4File_Thread extends Thread{
    String deviceIP = "";
    String ResData = "";
    Handler h = null;
    Context cnt = null;
    /**
     * Only 0 triggers the file-list fetch and the message; any other value makes run end after the
     * timezone request.
     */
    int Flag = 1;
    /**
     * Shared by getTimeZone and CloseConnection, which nulls each one after closing it.
     */
    Socket clientSocket=null;
    InputStream is=null;
    OutputStream os=null;
    /**
     * Offset text taken after "=" in the timezone reply. It must parse as an int, since the list
     * loop calls Integer.valueOf on it for every matching entry.
     */
    String timezone = "0";
    /**
     * Result map from a date key to an ArrayList of item maps. run fills it, and it is sent as
     * msg.obj.
     */
    HashMap<String, Object> aryPlayBackDataList = new HashMap<String, Object>();
    String strStartDate = "";
    String strEndDate = "";
    boolean isRecoedSummary = false;
    String selectCH = "1";

    public GetWiFi_Simple_PB_List_MP4File_Thread(Handler h, Context cnt, int Flag, String ip , String strStartDate , String strEndDate , boolean isRecoedSummary , String selectCH){
        this.h = h;
        this.cnt = cnt;
        this.Flag = Flag;
        this.deviceIP = ip;
        this.strStartDate = strStartDate;
        this.strEndDate = strEndDate;
        this.isRecoedSummary = isRecoedSummary;
        this.selectCH = selectCH;
    }

    @Override
    public void run(){
        SimpleDateFormat sdfGMT = new SimpleDateFormat("yyyyMMdd-HHmmss");
        sdfGMT.setTimeZone(TimeZone.getTimeZone("UTC"));
        //1.取得時區
        String timeZone = this.getTimeZone(deviceIP);
        Log.i("TAG", "run connectToDevice 001:" + timeZone);
        // Example: a reply such as "OK=8" contains "OK" and splits on "=" to "8". A reply with
        // several "=" keeps only the text between the first two.
        if (timeZone != null && timeZone.indexOf("OK") >= 0){
            timezone = timeZone.split("=")[1];
            Log.i("TAG", "run connectToDevice 002:" + timezone);
        }
        try{
            if(Flag ==0){
                int tryCnt = 3;
                // Up to three attempts, 500 ms apart, stopping at the first non-empty reply; the
                // third argument to Util.webConnect is 120 * 1000. With an empty deviceIP no
                // request is made and the loop only sleeps.
                for (int i = 0; i < tryCnt; i++) {
                    if (deviceIP != null && !deviceIP.equals("")) {
                        ResData = Util.webConnect("http://" + deviceIP + "/sdlist.cgi" , "80" , 120 * 1000);
                    }
                    if (ResData != null && !ResData.equals("")) {
                        break;
                    }
                    Thread.sleep(500);
                }
                if (ResData != null && !ResData.equals("")) {
                    JSONObject jsonObj = null;
                    jsonObj = new JSONObject(ResData);
                    // A missing "filelist" key, malformed JSON, or a field that is not a JSON
                    // string (the casts to String) throws into the catch. The catch still sends
                    // message 12 with the items gathered so far.
                    JSONArray array = jsonObj.getJSONArray("filelist");
                    for(int i=0; i<array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        String fsize = (String) object.get("fsize");
                        String fname = (String) object.get("fname");
                        String strDuration = (String) object.get("duration");
                        int duration = 0;
                        if (strDuration != null && !strDuration.equals("")){
                            duration = Integer.valueOf(strDuration).intValue();
                        }
                        // Substring match that must not be followed by another digit, so
                        // selectCH "1" does not match a name containing "ch10".
                        int chEnd = fname.indexOf("ch" + selectCH) + ("ch" + selectCH).length();
                        // chEnd is computed even when the tag is absent, but the short-circuit &&
                        // reads it only after indexOf has found the tag. Only the first occurrence
                        // is tested: with selectCH "1", "ch10_ch1" is rejected at its first "ch1".
                        if (fname.indexOf("ch" + selectCH) >= 0 && (chEnd >= fname.length() || !Character.isDigit(fname.charAt(chEnd)))) {
                            ArrayList<HashMap<String, Object>> itemAry = new ArrayList<HashMap<String, Object>>();
                            HashMap<String, Object> item = new HashMap<String, Object>();
                            // Characters 9 to 23 of the name are taken as the 15-character
                            // yyyyMMdd-HHmmss timestamp. A shorter name throws and ends the list
                            // early.
                            String fdate = fname.substring(9, 9 + 15);
                            // Example: timezone "8" and duration 120 give toAdd "-480" and toAdd2
                            // "-360". These are the amounts passed with the file time to get the
                            // UTC start and end.
                            String toAdd = String.valueOf(Integer.valueOf(timezone).intValue() * -1 * 60);
                            String toAdd2 = String.valueOf(Integer.valueOf(timezone).intValue() * -1 * 60 + duration);
                            //取得GMT 0之前與之後的時間。
                            String[] nowDateStart = Util.dateAddDate3(fdate, toAdd      , "yyyyMMdd-HHmmss", "yyyy-MM-dd+HH:mm:ss", "dd");
                            String[] nowDateEnd   = Util.dateAddDate3(fdate , toAdd2 , "yyyyMMdd-HHmmss", "yyyy-MM-dd+HH:mm:ss", "dd");
                            //再取得本地時間之前與之後的時間。
                            String[] viewDateStart  = Util.dateAddDate3(fdate   , String.valueOf(Integer.valueOf("0").intValue() * -1 * 60)                          , "yyyyMMdd-HHmmss", "yyyy-MM-dd+HH:mm:ss", "dd");
                            String[] viewDateEnd    = Util.dateAddDate3(fdate    , String.valueOf(Integer.valueOf("0").intValue() * -1 * 60 + duration)      , "yyyyMMdd-HHmmss", "yyyy-MM-dd+HH:mm:ss", "dd");

							/*HashMap.put(時間, ArrayList) , ArrayList[Item]
                             * Item.開始時間(本地)，
							 * Item.結束時間(本地)，
							 * Item.開始時間(UTC)
							 * Item.結束時間(UTC)
							 * Item.FN = 檔名
							 * Item.FSIZE = 檔案長度
							 * Item.DURATION = 影片長度
							 */
                            item.put("START_UTC"	, nowDateStart[0]);
                            item.put("END_UTC"		, nowDateEnd[0]);
                            item.put("START"	, viewDateStart[0]);
                            item.put("END"		, viewDateEnd[0]);
                            // ID is left empty and TYPE is fixed at "0" for every entry from this
                            // list.
                            item.put("ID"		, "");
                            item.put("FN"		, fname);
                            item.put("FSIZE"	, fsize);
                            item.put("DURATION"	, strDuration);
                            item.put("TYPE"		, "0");
                            item.put("TIMEZONE"	, timezone);
                            Log.i("TAG" , "START:" + viewDateStart[0] + ",END:" + viewDateEnd[0]);
                            // Keys are the second element returned by Util.dateAddDate3. A new
                            // list is made only when neither key exists. It is stored under the
                            // start key if the start passes Util.compare against strStartDate,
                            // else under the end key, else dropped. Otherwise the item is appended
                            // to the start key's list, or to the end key's when only that exists.
                            if (aryPlayBackDataList.get(viewDateStart[1]) == null && aryPlayBackDataList.get(viewDateEnd[1]) == null){
                                itemAry.add(item);
                                if (Util.compare(viewDateStart[0], strStartDate)){
                                    aryPlayBackDataList.put(viewDateStart[1], itemAry);
                                } else {
                                    if (Util.compare(viewDateEnd[0], strStartDate)){
                                        aryPlayBackDataList.put(viewDateEnd[1], itemAry);
                                    }
                                }
                            } else {
                                Object list = aryPlayBackDataList.get(viewDateStart[1]);
                                ((ArrayList<HashMap<String, Object>>) (list != null ? list : aryPlayBackDataList.get(viewDateEnd[1]))).add(item);
                            }
                        }
                    }
                }

                // Sent even when the reply was empty or no name matched; the map is then empty.
                Log.i("TAG" , "aryPlayBackDataList size:" + aryPlayBackDataList.size());
                Message msg = new Message();
                msg.what = 12;
                msg.obj = aryPlayBackDataList;
                h.sendMessage(msg);
            }
        }catch(Exception e) {
            e.printStackTrace();
            if (Flag == 0) {
                Message msg = new Message();
                msg.what = 12;
                msg.obj = aryPlayBackDataList;
                h.sendMessage(msg);
            }
        }
    }

    /**
     * Opens its own socket to port 80 with a 3-second connect timeout. The status line and the
     * line after it must both be non-empty. After a 500 ms wait, one read of up to 8192 bytes
     * takes whatever has arrived, and Util.replaceBlank's result becomes the return value. A
     * failure before that read returns "0". CloseConnection runs in the try and again in finally;
     * the second call finds the fields null and does nothing.
     */
    private String getTimeZone(String ip){
        byte p[] = new byte [8192];
        String ret = "0";
        int rtn = 0;
        try{
            clientSocket = new Socket();
            clientSocket.connect(new InetSocketAddress(ip,Integer.valueOf("80").intValue()), 3000);
            is = clientSocket.getInputStream();
            os = clientSocket.getOutputStream();

            String accout = Util.WiFi_ACC + ":" + Util.WiFi_PWD;
            String authentication =new String( Base64.encode(accout.getBytes(),android.util.Base64.NO_WRAP ));

            byte[] cmd = InitTimeZoneRequest(ip , authentication);
            os.write(cmd);
            rtn = SocketRecvLine(is, p, p.length);
            if( rtn > 0){
                rtn = SocketRecvLine(is, p, p.length);
                if( rtn > 0){
                    Thread.sleep(500);
                    int len = 0;
                    // Math.max turns -1 from end of stream into 0, so the copy gets a valid length
                    // and ret stays "0".
                    len = Math.max(is.read(p, 0, p.length), 0);
                    byte[] tmp = new byte[len];
                    System.arraycopy(p, 0, tmp, 0, len);
                    if(len > 0){
                        String strLine = new String(tmp);
                        String cont = Util.replaceBlank(strLine);
                        ret = cont;

                    }
                }
            }
            CloseConnection();
        }catch(Exception e){
            Log.d("TAG", e.getMessage());
        }finally{
            CloseConnection();
        }
        return ret;

    }
    /**
     * Uses the same 500-byte, zero-padded layout as the download request, and the whole buffer is
     * written. A command over 500 bytes makes arraycopy throw, which getTimeZone catches.
     */
    private byte[] InitTimeZoneRequest(String Destination, String Authorication) {
        String Command = "";

        Command += "GET /vb.htm?timezone HTTP/1.1" + "\r\n";
        Command += "Accept: image/jpeg, application/x-ms-application, image/gif, application/xaml+xml, image/pjpeg, */*" + "\r\n";
        Command += "User-Agent: VacronViewer for Android" + "\r\n";
        Command += "Authorization: Basic " + Authorication + "\r\n";
        Command += "Host: " + Destination + "\r\n";
        Command += "Connection: Keep-Alive" + "\r\n\r\n";


        byte[] p = new byte[500];
        for (int i = 0; i < 500; i++)
            p[i] = 0;

        System.arraycopy(Command.getBytes(), 0, p, 0, Command.getBytes().length);

        return p;
    }
    /**
     * Each close sits in its own try, so a failure on one stream still lets the others close.
     */
    private void CloseConnection(){
        try{
            if(is!=null){
                is.close();
                is=null;
            }
        }catch(Exception e){}
        try{
            if(os!=null){
                os.close();
                os=null;
            }
        }catch(Exception e){}
        try{
            if(clientSocket!=null){
                clientSocket.close();
                clientSocket=null;
            }
        }catch(Exception e){}
    }

    /**
     * Returns the line length without CR and LF, -1 at end of stream or on a read error, and plen
     * when the buffer fills before an LF.
     */
    private int SocketRecvLine(InputStream input, byte p[], int plen) {
        int i, rtn;

        for (i = 0; i < plen; i++) {
            p[i] = 0;
        }

        i = 0;
        while (i < plen) {
            try {
                rtn = input.read(p, i, 1);
                if (rtn <= 0)
                    return -1;
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
            if (p[i] == 0x0a) {
                p[i] = 0;
                return i;
            }
            // a carriage return is overwritten by the next byte
            if (p[i] != 0x0d)
                i++;
        }

        return i;
    }
}
