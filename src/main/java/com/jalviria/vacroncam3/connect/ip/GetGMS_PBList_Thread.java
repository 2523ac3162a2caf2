package com.jalviria.vacroncam3.connect.ip;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Recording list of a GMS vehicle for the playback screens, from the cloud or from the vehicle's SD
 * card. Posts what 1 (isRecoedSummary, the month of the date) or 2 (the hour of the date) with a
 * HashMap keyed by the zero-padded day "dd", each value an ArrayList of maps with START and END
 * ("yyyy-MM-dd+HH:mm:ss"); what 20 instead when stopSearch was called.
 *
 * The date is "yyyyMMdd", or with isChangeSerachDate the hour list's "yyyy-MM-ddTHH:mm:ssZ" (the
 * selected local hour; the Z is only a label).
 *
 * Cloud: GetGMS_Datas.getDeviceCloudRecordList (VCP Q06, one request per day, the whole vehicle,
 * no channel) in the zone PlayBackVideoActivity uses for GMS times: sys_tz of the vehicle
 * settings, else the server's Q01 hours, else +8 h. In the 24 x 60 minute map, '0' is a minute
 * without recording and any other character a recorded one. Each run of recorded minutes within
 * an hour becomes one entry, START hh:mm:00 to END hh:mm:59.
 *
 * SD card: GetGMS_Datas.getSDCardList; the reply format is not in the source, this class reads
 * {"recordlist":[{"ch":"1","start":"2024-01-01T08:00:00Z","end":"2024-01-01T08:05:00Z",
 * "id":"..","type":".."}]} (strings; ch 1-based; start/end UTC; id and type optional) like the
 * cameras' recordlist.cgi. Times are shown in the phone's zone, as the SD playback reads them,
 * with START_UTC/END_UTC ("yyyy-MM-dd+HH:mm:ss" UTC), and ID/TYPE when given.
 */
public class GetGMS_PBList_Thread extends Thread {

    String TAG = "TAG03";
    Activity activity;
    int mLCH;
    DeviceManagement deviceManagement;
    Handler handler;
    String strSearchDate = "";
    boolean isPB_List = false, isPBVideo = false, isRecoedSummary = true, isChangeSerachDate = false, isSDCardPB = false;
    volatile boolean isStop = false;
    HashMap<String, Object> aryPlayBackDataList = new HashMap<>();

    public GetGMS_PBList_Thread(Activity activity, int mLCH, DeviceManagement deviceManagement, Handler handler, String strSearchDate, boolean isPB_List, boolean isPBVideo, boolean isRecoedSummary, boolean isChangeSerachDate, boolean isSDCardPB) {
        this.activity = activity;
        this.mLCH = mLCH;
        this.deviceManagement = deviceManagement;
        this.handler = handler;
        this.strSearchDate = strSearchDate;
        this.isPB_List = isPB_List;
        this.isPBVideo = isPBVideo;
        this.isRecoedSummary = isRecoedSummary;
        this.isChangeSerachDate = isChangeSerachDate;
        this.isSDCardPB = isSDCardPB;
    }

    public void run() {
        try {
            if (isPB_List) {
                String sDay = strSearchDate;
                int iHour = -1;
                if (isChangeSerachDate) {
                    sDay = strSearchDate.substring(0, 4) + strSearchDate.substring(5, 7) + strSearchDate.substring(8, 10);
                    iHour = Integer.valueOf(strSearchDate.substring(11, 13));
                }
                Log.i(TAG, "GetGMS_PBList_Thread run 001:" + sDay + "," + iHour + "," + isRecoedSummary + "," + isSDCardPB);

                if (isSDCardPB)
                    getSD_List_Data(sDay, iHour);
                else
                    getCloud_List_Data(sDay, iHour);

                Message msg = new Message();
                if (!isStop) {
                    msg.what = isRecoedSummary ? 1 : 2;
                    msg.obj = aryPlayBackDataList;
                } else {
                    msg.what = 20;
                }
                handler.sendMessage(msg);
            }
        } catch (Exception ex) {
            Log.i(TAG, "GetGMS_PBList_Thread run error , " + ex.getMessage());
        }
    }

    public void stopSearch() {
        isStop = true;
    }

    // seconds east of UTC, as PlayBackVideoActivity.getGMS_Device_TimeZone
    private int getTimeZone() {
        GetGMS_Datas getGmsData = new GetGMS_Datas();
        String tz = "";
        try {
            String gmsSetting = getGmsData.getDeviceSetting(deviceManagement.getIp(), deviceManagement.getHPort(), deviceManagement.getAcc(), deviceManagement.getPwd(), deviceManagement.getDeviceid());
            if (gmsSetting != null && !gmsSetting.equals("")) {
                JSONObject json = new JSONObject(gmsSetting);
                if (!json.getString("sys_tz").equalsIgnoreCase("null")) {
                    tz = json.getString("sys_tz");
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "getTimeZone error :" + ex.getMessage());
        }
        if (tz.equals("")) {
            try {
                String tz_tmp = getGmsData.getServerTimeZone(deviceManagement.getIp(), deviceManagement.getPort());
                if (tz_tmp != null && !tz_tmp.equals("")) {
                    tz = String.valueOf(Math.round(Float.valueOf(tz_tmp) * 60F * 60F));
                } else {
                    tz = "28800";
                }
            } catch (Exception ex) {
                tz = "28800";
            }
        }
        return Integer.valueOf(tz);
    }

    private void getCloud_List_Data(String sDay, int iHour) {
        GetGMS_Datas getGmsData = new GetGMS_Datas();
        int iTimeZone = getTimeZone();
        int firstDay = Integer.valueOf(sDay.substring(6, 8));
        int lastDay = firstDay;
        if (isRecoedSummary) {
            firstDay = 1;
            lastDay = Util.getDayForMonth(sDay.substring(4, 6), sDay.substring(0, 4));
        }
        for (int d = firstDay; d <= lastDay && !isStop; d++) {
            String sDate = sDay.substring(0, 6) + String.format("%02d", d);
            String[] carray = getGmsData.getDeviceCloudRecordList(deviceManagement.getIp(), deviceManagement.getHPort(), deviceManagement.getAcc(), deviceManagement.getPwd(), sDate, deviceManagement.getDeviceid(), iTimeZone);
            if (carray == null)
                continue;

            String date = sDate.substring(0, 4) + "-" + sDate.substring(4, 6) + "-" + sDate.substring(6, 8);
            ArrayList<HashMap<String, String>> array = new ArrayList<>();
            for (int h = 0; h < 24; h++) {
                if (iHour >= 0 && h != iHour)
                    continue;
                int start = -1;
                for (int m = 0; m <= 60; m++) {
                    boolean isRecord = (m < 60) && (carray[h].charAt(m) != '0');
                    if (isRecord && start < 0) {
                        start = m;
                    } else if (!isRecord && start >= 0) {
                        HashMap<String, String> mapRecord = new HashMap<>();
                        mapRecord.put("START", String.format("%s+%02d:%02d:00", date, h, start));
                        mapRecord.put("END", String.format("%s+%02d:%02d:59", date, h, m - 1));
                        array.add(mapRecord);
                        start = -1;
                    }
                }
            }
            if (array.size() > 0)
                aryPlayBackDataList.put(sDate.substring(6, 8), array);
        }
    }

    private void getSD_List_Data(String sDay, int iHour) {
        try {
            String sRet = new GetGMS_Datas().getSDCardList(deviceManagement.getIp(), deviceManagement.getHPort(), deviceManagement.getAcc(), deviceManagement.getPwd(), deviceManagement.getDeviceid(), deviceManagement.getHPort());
            JSONArray jsonArray = new JSONObject(sRet).getJSONArray("recordlist");

            SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat sdfLocal = new SimpleDateFormat("yyyy-MM-dd+HH:mm:ss");
            String date = sDay.substring(0, 4) + "-" + sDay.substring(4, 6) + "-" + sDay.substring(6, 8);
            String sFrom = date + "+00:00:00";
            String sTo = date + "+23:59:59";
            if (iHour >= 0) {
                sFrom = String.format("%s+%02d:00:00", date, iHour);
                sTo = String.format("%s+%02d:59:59", date, iHour);
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jb = jsonArray.getJSONObject(i);
                if (!jb.getString("ch").equals(String.valueOf(mLCH + 1)))
                    continue;
                String start_utc = jb.getString("start");
                String end_utc = jb.getString("end");
                String sStart = sdfLocal.format(sdfUTC.parse(start_utc));
                String sEnd = sdfLocal.format(sdfUTC.parse(end_utc));

                if (isRecoedSummary) {
                    if (!sStart.substring(0, 7).equals(date.substring(0, 7)))
                        continue;
                } else if (!(Util.compare(sTo, sStart) && Util.compare(sEnd, sFrom))) {
                    continue;
                }

                HashMap<String, String> mapRecord = new HashMap<>();
                mapRecord.put("START", sStart);
                mapRecord.put("END", sEnd);
                mapRecord.put("START_UTC", start_utc.replaceAll("T", "+").replaceAll("Z", ""));
                mapRecord.put("END_UTC", end_utc.replaceAll("T", "+").replaceAll("Z", ""));
                if (!jb.optString("id").equals(""))
                    mapRecord.put("ID", jb.optString("id"));
                if (!jb.optString("type").equals(""))
                    mapRecord.put("TYPE", jb.optString("type"));

                String key = sStart.substring(8, 10);
                ArrayList<HashMap<String, String>> array = (ArrayList<HashMap<String, String>>) aryPlayBackDataList.get(key);
                if (array == null) {
                    array = new ArrayList<>();
                    aryPlayBackDataList.put(key, array);
                }
                array.add(mapRecord);
            }
        } catch (Exception e) {
            Log.d(TAG, "GetGMS_PBList_Thread SD list error:" + e.getMessage());
        }
    }
}
