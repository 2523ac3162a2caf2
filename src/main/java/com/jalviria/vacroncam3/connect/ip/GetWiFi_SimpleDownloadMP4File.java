/*
 * Downloads one recording from a device over a raw socket and saves it in the app's MP4 folder.
 * getfmp4File first checks that the target path stays inside that folder. It then sends a
 * hand-built HTTP GET with Basic credentials, reads the response header with SocketRecvLine, and
 * copies the body to the file in blocks while posting progress to the handler. The copy ends at
 * end of stream, when the byte count reaches the length given to the constructor, or when stop()
 * or sc.getRunning() asks it to. A complete file is passed to the activity's getSaveMp4, and a
 * final handler message reports whether the count matched.
 */
package com.jalviria.vacroncam3.connect.ip;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.ui.home.pb.PlayBackVideoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class GetWiFi_SimpleDownloadMP4File {
    /**
     * Cleared by stop(). The copy loop tests it after each read returns, so a stop takes effect
     * only after the read in progress returns.
     */
    boolean running;
    byte[] buf = new byte[5*1024];
    int len = 0;
    /**
     * Running byte total. Neither it nor fileSize is ever reset, so an instance serves a single
     * getfmp4File call.
     */
    int read = 0;
    /**
     * Expected size in bytes, from the constructor. This value, not the Content-Length header,
     * bounds the copy and decides whether getSaveMp4 is called.
     */
    int fileLength;
    /**
     * Holds one header line; a line longer than 256 bytes comes back in pieces over several calls.
     */
    byte[] lineData = new byte[256];
    String rtnValue = "";
    int fileSize = 0;
    String IP = "", filename = "";
    String strTmp = "";
    FileOutputStream fileoutputstream = null;
    Socket socket = null;
    InputStream is = null;
    OutputStream os = null;
    String port ="";
    Context cnt;
    Handler MsgHandlerDown;
    String dstFileName = "";
    int mCH = 0;
    Activity act = null;
    GetVideoThread_WiFi_Simple_Connect sc = null;

    /**
     * act must be a PlayBackVideoActivity, because a finished download is handed to it through a
     * cast.
     */
    public GetWiFi_SimpleDownloadMP4File(String ip , String Port , String filename , Context cnt, Handler h, int len, int ch, Activity act, GetVideoThread_WiFi_Simple_Connect sc){
        this.cnt = cnt;
        this.IP = ip;
        this.filename = filename;
        this.port = Port;
        this.MsgHandlerDown = h;
        this.fileLength = len;
        this.running = true;
        this.mCH = ch;
        this.act = act;
        this.sc = sc;
    }

    /**
     * Only flips the flag; the socket stays open until the loop notices and getfmp4File closes it.
     */
    public void stop() {
        this.running = false;
    }

    /**
     * Runs the whole download synchronously with blocking socket calls, so it must not be called
     * on Android's main thread.
     */
    public String getfmp4File(){
        Log.i("TAG" , "getfmp4File 001");
        String filePath = Util.getMP4_FilePath(cnt);
        Log.i("DOWNLOAD", "GetWiFi_SimpleDownloadMP4File getfmp4File 001:" + filePath);
        String file = this.filename;
        String dstPP = "";
        dstPP = filePath;
        File dir = new File(dstPP);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The filename is joined without checks here. The canonical check below is what keeps a
        // name such as "../x.mp4" from landing outside the folder.
        String destPath = dstPP + "/" + file;
        Log.i("TAG" , "Download File Name:" + destPath);
        // On rejection, message 11 is sent and no connection is made. An empty filename is also
        // rejected, because its path canonicalises to the folder itself, which lacks the trailing
        // separator.
        if (!isInsideFolder(dstPP, destPath)) {
            Log.e("TAG", "Download File Name outside folder:" + file);
            Message msg = new Message();
            msg.what = 11;
            msg.obj = "";
            MsgHandlerDown.sendMessage(msg);
            return rtnValue;
        }
        try{
            //先刪除再新增
            File f = new File(destPath);
            // Any earlier file under this name is removed first; a failed delete, or a missing
            // file, is ignored.
            f.delete();
            socket = new Socket();
            // The connect waits at most 3 seconds and each later read at most 4. A stalled read
            // throws, the catch logs it, and the byte-count mismatch then sends message 11.
            socket.connect(new InetSocketAddress(IP, Integer.parseInt(port)), 3000);
            socket.setSoTimeout(4000);
            is = socket.getInputStream();
            os = socket.getOutputStream();
            //Initial: Get Connected with NVR TI
                String userPass = Util.WiFi_ACC + ":" + Util.WiFi_PWD;
                String temp = new String(Base64.encode(userPass.getBytes(), Base64.NO_WRAP));
                // The request buffer is 500 bytes and all of it is written, so the header is
                // followed by zero padding.
                byte[] InitCommand = InitRequest_NVRTI(IP, temp , filename, true);
                os.write(InitCommand);
                os.flush();
            //Loop: Get data from VNS OK response
                len = SocketRecvLine(is, lineData, lineData.length);
                if (len > 0) {
                    strTmp = new String(lineData).substring(0, len);
                    // Only the status line is tested. After "200 OK", the fourth line is expected
                    // to carry the length, and the text after its colon is parsed. One more line
                    // is then consumed, so the body read starts after five lines.
                    if (strTmp.indexOf("200 OK") >= 0) {
                        len = SocketRecvLine(is, lineData, lineData.length);
                        strTmp = new String(lineData).substring(0, len);
                        len = SocketRecvLine(is, lineData, lineData.length);
                        strTmp = new String(lineData).substring(0, len);
                        len = SocketRecvLine(is, lineData, lineData.length);
                        strTmp = new String(lineData).substring(0, len);
                        if (len > 0) {
                            if (strTmp.indexOf("Contetnt-Length") >= 0 || strTmp.indexOf("Content-Length") >= 0){
                                fileSize = Integer.parseInt(strTmp.split(":")[1].trim());
                            }
                        }
                        len = SocketRecvLine(is, lineData, lineData.length);
                        strTmp = new String(lineData).substring(0, len);
                    } else {
                        Log.i("TAG" , "001 200 OK not match , " );
                    }
                } else {
                    Log.i("TAG" , "002 len < 0 , " );
                }
                // The header value is replaced here by the constructor length, so the loop and the
                // final check depend only on fileLength.
                fileSize = fileLength;
                Log.i("TAG", "Download File Size:" + fileSize);
                if (fileSize > 0){
                    fileoutputstream = new FileOutputStream(destPath);
                    buf = new byte[500 * 10];
                    int nowL = 0;
                    int maxL = 0;
                    // is.read runs before the other tests. Once read reaches fileSize, or a stop
                    // is requested, one more block may be read and not written.
                    while (((len = is.read(buf)) >= 0) && read < fileSize && running && sc.getRunning()) {
                        fileoutputstream.write(buf, 0, len);
                        read += len;
                        // Progress is sent as increments. With fileSize 20000 and reads of 5000
                        // bytes, read 5000 gives ceil(25.0)=25 and sends "25"; read 10000 gives 50
                        // and sends "25" again. Values above 99 send nothing here.
                        nowL = (int) Math.ceil(read * 100.0 / fileSize);
                        if (nowL <= 99){
                            if (nowL > maxL){
                                Message msg = new Message();
                                msg.what = 3;
                                msg.obj = String.valueOf(nowL - maxL);
                                MsgHandlerDown.sendMessage(msg);
                                maxL = nowL;
                            }
                        } else if (nowL < 98){
                            Message msg = new Message();
                            msg.what = 3;
                            msg.obj = "100";
                            MsgHandlerDown.sendMessage(msg);
                            Log.i("TAG", "Download Length 002:" + len + "," + nowL);
                        }
                    }

                    Log.i("TAG", " ~~~~~~ fileLength:" + fileLength);
                    Log.i("TAG", " ~~~~~~ read:" + read);
                    // Reached only when exactly the expected length arrived. A stopped or short
                    // download leaves the partial file on disk without this call.
                    if (fileLength == read){
                        Log.i("TAG", " ~~~~~~ getSaveMp4");
                        ((PlayBackVideoActivity)act).getSaveMp4(destPath);
                    }
                    fileoutputstream.close();
                    fileoutputstream = null;
                    rtnValue = dstFileName;
                }
            // The normal path nulls each field after closing it, so the finally block skips them.
            // The finally block closes whatever an exception left open and ignores close errors.
            is.close();
            is = null;
            os.close();
            os = null;
            socket.close();
            socket = null;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("TAG", "001A:" + e.getMessage());
        }finally{
            try{
                if (fileoutputstream != null) {
                    fileoutputstream.close();
                    fileoutputstream = null;
                }
                if (is != null) {
                    is.close();
                    is = null;
                }
                if (os != null) {
                    os.close();
                    os = null;
                }
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            }catch(Exception e2){
            }
        }
        // Sends 7 when read equals fileSize and 11 otherwise. A length of zero skips the copy,
        // leaves read at 0, and so still sends 7.
        if (read == fileSize) {
            Message msg = new Message();
            msg.what = 7;
            msg.obj = "";
            MsgHandlerDown.sendMessage(msg);
        } else {
            Message msg = new Message();
            msg.what = 11;
            msg.obj = "";
            MsgHandlerDown.sendMessage(msg);
        }
        return rtnValue;
    }
    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
     * test. The separator appended to base stops a sibling such as "/d/mp4x/a" from matching base
     * "/d/mp4". An IOException counts as outside.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder + "/").getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base += File.separator;
            }
            return target.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * isMP4 chooses sdget.cgi with an "mmc/dcim/" prefix, or downfile.ts; the only call here
     * passes true. The filename enters the query string unencoded. The command must fit in 500
     * bytes, or arraycopy throws.
     */
    private static byte[] InitRequest_NVRTI(String Destination, String Authorication, String filename, boolean isMP4){
        String Command = "";
        if (isMP4) {
            Command = "GET /sdget.cgi?fn=mmc/dcim/" + filename + " HTTP/1.1" + "\r\n" +
                    "Authorization: Basic " + Authorication + "\r\n" +
                    "User-Agent: VacronViewer for Android" + "\r\n" +
                    "Accept: */*" + "\r\n" +
                    "Range: bytes=0-" + "\r\n" +
                    "Host: " + Destination + "\r\n" +
                    "Connection: close" + "\r\n\r\n";
        } else {
            Command = "GET /downfile.ts?fn=" + filename + " HTTP/1.1" + "\r\n" +
                    "Authorization: Basic " + Authorication + "\r\n" +
                    "User-Agent: VacronViewer for Android" + "\r\n" +
                    "Accept: */*" + "\r\n" +
                    "Range: bytes=0-" + "\r\n" +
                    "Host: " + Destination + "\r\n" +
                    "Connection: close" + "\r\n\r\n";
        }

        byte[] p = new byte[500];
        for (int i = 0; i < 500; i++)
            p[i] = 0;

        System.arraycopy(Command.getBytes(), 0, p, 0, Command.getBytes().length);


        return p;
    }


    /**
     * Reads one byte at a time, so nothing past the line end is consumed and the caller can read
     * the body from the same stream. Returns the line length without CR and LF: "HTTP/1.1 200
     * OK\r\n" gives 15, with the text in p[0..14]. Returns -1 at end of stream or on a read error,
     * and plen when the buffer fills without an LF, leaving the rest for the next call.
     */
    private static int SocketRecvLine(InputStream input, byte p[], int plen) {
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
