package com.jalviria.vacroncam3.connect.p2p;

import android.os.Environment;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.jalviria.vacroncam3.tool.Util;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class fuho_p2p_fleetSrv {
//====AddFLEETSRV==========
    //----FLEETSRV------------------
    String ipaddress;
    String port;
    String device_account;
    String device_password;
    //--------------------------------
    private Socket clientSocket = null;
    private InputStream is = null;
    private OutputStream os = null;
    //-------------------------------------------------
    int iVideoFrameRate;
    //====AddMP4 START==========
    String fileName;
    FileOutputStream fos;
    FileOutputStream fos_Audio;
    private  String saveFileNameLead;
    //====AddMP4 END============
    String timestamp;
    //====自定義======================//
    boolean isRunPTZ;
    boolean isGetGPS;
    //====AddMP4 START==========
    String[] getAvCodecContextWHForDK(int resolution) {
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
}
