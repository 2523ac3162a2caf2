package com.jalviria.vacroncam3.connect.p2p;

import android.app.Activity;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import com.jalviria.audio.G711UCodec;
import com.jalviria.vacroncam3.tool.MediaDecoder;
import com.jalviria.vacroncam3.tool.Util;
import com.jalviria.vacroncam3.tool.device.DeviceManagement;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.TimerTask;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;

public class GetVideoThread_P2P extends TimerTask {
    private boolean         m_running       = false;
    Activity                m_MainActivity  = null;

    InputStream     is;
    DeviceManagement deviceManagement;
    long            mLCH;
    OutputStream    os;
    Socket          clientSocket;
    public boolean  HWDecoder;
    private MediaDecoder mDecoder;
    int             state;
    int             streamQuilaty;
    boolean         isDecoderP;
    boolean         haveIFrame;
    private boolean isRecording;
    int             HWDecoderInitDelayTime;
    Handler         handler;

    protected AudioTrack m_out_trk;
    protected byte[]     m_out_bytes;

    G711UCodec G711Decoder;
    boolean initAV;
    int HW_w;
    boolean bSetWH;
    int HW_h;
    private void runDK()
    {
        String                  boundary    = "";
        byte[]                  buffer      = new byte[262144];
        byte[]                  rec_head    = new byte[1024];
        byte[]                  sps_head    = {0, 0, 0, 1, 0x67};
        byte[]                  pps_head    = {0, 0, 0, 1, 0x40};
        byte[]                  cmp_head    = new byte[5];
        int                     size        = 0;
        int                     rec         = -1;
        boolean                 bList       = false;
        int[]                   WH = {0, 0, 0};
        boolean                 bFirst      = true;
        boolean                 _back       = true;

        m_out_bytes = new byte[1024];
        int audio_size = 1024;
        boolean bReset = false;
        boolean bResetOnce = false;
        boolean bInitWH = false;
        boolean bKeyFrame = false;
        boolean bVgaReset = false;
        boolean bHighResChecked = false;

        boolean isH265 = false;
        int videoW = 0;
        int videoH = 0;
        int buffer_size = buffer.length;

        while (m_running)
        {
            try
            {
                if (clientSocket == null)
                {
                    this.state = 401;
                    boundary = "";
                    bInitWH = false;
                    bKeyFrame = false;
                    clientSocket = new Socket();
                    clientSocket.connect(new InetSocketAddress(deviceManagement.getIp(), Integer.valueOf(deviceManagement.getPort())), 5000);
                    Log.i("clientSocket", deviceManagement.getIp()+"  "+Integer.valueOf(deviceManagement.getPort()));
                    is = clientSocket.getInputStream();
                    os = clientSocket.getOutputStream();
                    String dev_D = deviceManagement.getAcc() + ":" + deviceManagement.getPwd();
                    dev_D = new String(Base64.encode(dev_D.getBytes(), Base64.NO_WRAP));
                    byte[] ReqA;
                    if(HWDecoder) {
                        ReqA = InitRequest_NVRTI(((int) mLCH), deviceManagement.getIp(), dev_D,streamQuilaty);
                        bHighResChecked = true;
                    }
                    else{
                        ReqA = InitRequest_NVRTI(((int) mLCH), deviceManagement.getIp(), dev_D,streamQuilaty);
                    }
                    os.write(ReqA);
                }

                if(state == 401) //first connection
                {
                    rec = this.SocketRecvLine(is, rec_head, 1024);
                    if (rec > 0)
                    {
                        String s = new String(rec_head);
                        int j = s.indexOf("boundary=");
                        if (s.indexOf("HTTP/1.1 401 Unauthorized") >= 0) {
                            this.state = 100;
                            m_running = false;
                            continue;
                        }
                        if (j >= 0)
                        {
                            boundary = s.substring(j + 9);
                            if (boundary.length() > 0)
                                this.state = 402;
                            else
                                this.state = 100;
                        }
                    }
                    else if (rec < 0)
                    {
                        if (!bResetOnce) {
                            bResetOnce = true;
                            bReset = true;
                        }
                        this.state = 100;
                    }
                }
                else if (state == 402) { // wait for the next boundary line
                    rec = this.SocketRecvLine(this.is, rec_head, 1024);
                    if (rec > 0)
                    {
                        String s = new String(rec_head);
                        if (s.indexOf(boundary) >= 0)
                        {
                            this.state = 403;
                        }
                    }
                    else if (rec < 0)
                    {
                        this.state = 100;
                    }
                }
                else if (this.state == 403)
                {
                    // part headers up to the empty line
                    boolean b_audio_init = false;
                    size = 0;
                    bList = false;
                    while (true)
                    {
                        rec = this.SocketRecvLine(this.is, rec_head, 1024);
                        if (rec > 0) {
                            String s = new String(rec_head);
                            if ((s.indexOf("Content-Type: ") >= 0) && ((s.indexOf("image") >= 0) || (s.indexOf("video") >= 0))) {
                                if ((s.indexOf("265") >= 0) && (!bInitWH)) {
                                    isH265 = true;
                                    FreeAV();
                                    initAV = (initAV(true));
                                    if(!initAV){
                                        Log.d("TAG","initAV err");
                                    }
                                    Log.d("TAG","h265");
                                }
                                bList = true;
                            }
                            else if(s.indexOf("audio") >=0){
                                b_audio_init = true;
                            }
                            else if ((s.indexOf("Bitrate:") < 0) && (s.indexOf("X-Resolution") >= 0)) {
                                WH = AvCodecContextWH(s);
                            }
                            int j = s.indexOf("Content-Length: ");
                            if (j >= 0)
                                size = Integer.parseInt(s.substring(j + 16).trim());
                        }
                        else
                        {
                            if (bReset)
                            {
                                bSetWH = false;
                                state = 100;
                            }
                            else if (size <= 0) {
                                state = 402;
                            }
                            else if(b_audio_init){
                                this.state = 405;
                            }
                            else {
                                this.state = 404;
                            }
                            break;
                        }
                    }
                }
                else if (this.state == 404) { // now the Video data is comming
                    if (size > buffer_size)
                    { // buffer
                        buffer = null;
                        buffer = new byte[size];
                        buffer_size = size;
                    }
                    int ret_size = 0;
                    int read_size = size;

                    while ((read_size > 0) && (rec >= 0)) {
                        rec = this.is.read(buffer, ret_size, read_size);
                        read_size -= rec;
                        ret_size += rec;
                    }
                    for (int bi = 0; bi < 5; bi++) {
                        cmp_head[bi] = buffer[bi];
                    }
                    if (rec < 0) {
                        this.state = 100;
                        continue;
                    }
                    if (ret_size > 0 && ret_size == size) {
                        boolean isFrame = false;
                        if (Arrays.equals(sps_head, cmp_head) || Arrays.equals(pps_head, cmp_head)) {
                            isFrame = true;
                            bKeyFrame = true;
                        }
                        if (!bInitWH) { //get STREAM WIDTH AND HEIGHT
                            ByteBuffer pSrc = ByteBuffer.wrap(buffer);
                            ByteBuffer _in = pSrc.duplicate();
                            ByteBuffer _out = H264Utils.nextNALUnit(_in);
                            if (!isH265) {
                                if (_out != null && NALUnit.read(_out).type.getValue() == 0x07) {
                                    SeqParameterSet s = SeqParameterSet.read(_out);
                                    videoW = (s.pic_width_in_mbs_minus1 + 1) << 4;
                                    videoH = (s.pic_height_in_map_units_minus1 + 1) << 4;
                                    if (videoW == 0 || videoH == 0) {
                                        this.state = 100;
                                        continue;
                                    }
                                }
                            } else {
                                videoW = WH[0];
                                videoH = WH[1];
                            }

                            if (videoW > 0 && videoH > 0) {
                                Log.i("TAG", "W:" + videoW + ", H:" + videoH);
                                if (!bHighResChecked && videoW > 2000 && videoH > 1100 && !HWDecoder) {
                                    // reconnect once for a large stream on the software decoder
                                    this.state = 100;
                                    bInitWH = false;
                                    bHighResChecked = true;
                                    continue;
                                }
                                if (!HWDecoder) {
                                    setAvCodecContextWH(videoW, videoH);
                                    if (videoW > Util.VGA_W && !bVgaReset) {
                                        bInitWH = false;
                                        bResetOnce = false;
                                        bReset = true;
                                        bVgaReset = true;
                                        continue;
                                    }
                                    bInitWH = true;
                                } else {
                                    HW_w = videoW;
                                    HW_h = videoH;
                                    if (isH265) {
                                        mDecoder.createDecoderH265(videoW, videoH);
                                    } else {
                                        mDecoder.createDecoder(videoW, videoH);
                                    }
                                    bFirst = true;
                                    bInitWH = true;
                                    Thread.sleep(HWDecoderInitDelayTime);
                                }
                            }
                        }

                        if (bList && bKeyFrame) {
                            if (HWDecoder) {
                                if(bInitWH){
                                    if (bFirst) {
                                        for (int bi = 0; bi < 10000; bi++)
                                        {
                                            if (this.mDecoder.doDecode(buffer, ret_size)) {
                                                break;
                                            }
                                        }
                                        bFirst = false;
                                    } else {
                                        this.mDecoder.doDecode(buffer, ret_size);
                                    }
                                    if (_back) {
                                        Message msg2 = new Message();
                                        msg2.what = 2;
                                        handler.sendMessage(msg2);
                                        _back = false;
                                    }
                                    if(isRecording){
                                        if(haveIFrame){
                                            wirteToH264File(buffer,ret_size);
                                        }
                                        else{
                                            ByteBuffer wrap = ByteBuffer.wrap(buffer);
                                            if(H264Utils.idrSlice(wrap)){
                                                wirteToH264File(buffer,ret_size);
                                                haveIFrame=true;
                                            }
                                        }
                                    }
                                }
                            } else if (isDecoderP || isFrame) {
                                UpdateFrame(buffer, ret_size);
                            }
                        }
                    }
                    this.state = 402;
                }

                else if (state == 405)
                {  // audio data come
                    if(audio_size < size){
                        m_out_bytes = new byte[size];
                        audio_size = size;
                    }
                    int ret_size = 0;
                    int read_size = size;

                    while((read_size > 0)&&(rec >=0)) {
                        rec = this.is.read(m_out_bytes, ret_size, read_size);
                        read_size -= rec;
                        ret_size += rec;
                    }
                    if (rec < 0) {
                        this.state = 100;
                    }
                    else {
                        this.state = 402;
                    }
                }
                else {
                    CloseConnection();
                    if (bReset) {

                        try
                        {
                            Thread.sleep(100L);
                            bReset = false;
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else {
                        try {
                            if(m_running) {
                                Thread.sleep(2000);
                                Thread.sleep(1000);
                            } else {
                                Thread.sleep(3000);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            catch (SocketTimeoutException e)
            {
                CloseConnection();
                try {
                    if(m_running) {
                        Thread.sleep(2000);
                        Thread.sleep(1000);
                    } else {
                        Thread.sleep(3000);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            catch (ConnectException e)
            {
                CloseConnection();
                try {
                    if(m_running) {
                        Util.haveInternet(m_MainActivity);
                        Thread.sleep(2000);
                        Thread.sleep(1000);
                    } else {
                        Thread.sleep(3000);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            catch (UnknownHostException e){
                e.printStackTrace();
                CloseConnection();
                try {
                    if(m_running) {
                        Util.haveInternet(m_MainActivity);
                        Thread.sleep(2000);
                        Thread.sleep(1000);
                    } else {
                        Thread.sleep(3000);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            } catch (SocketException se) {
                CloseConnection();
                try {
                    if(m_running) {
                        Thread.sleep(2000);
                        Thread.sleep(1000);
                    } else {
                        Thread.sleep(3000);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                CloseConnection();
                try {
                    if(m_running) {
                        Thread.sleep(2000);
                        Thread.sleep(1000);
                    } else {
                        Thread.sleep(3000);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        setMediaCodecRelease();
        if(m_out_trk!=null) {
            stopAudio();
        }
        if(G711Decoder!= null){
            G711Decoder =null;
        }
        CloseConnection();
        FreeAV();
    }

}
