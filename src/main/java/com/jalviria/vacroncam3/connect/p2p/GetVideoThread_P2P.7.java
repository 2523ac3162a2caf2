package com.jalviria.vacroncam3.connect.p2p;

import android.app.Activity;
import android.media.AudioTrack;
import android.util.Base64;
import android.util.Log;
import com.jalviria.audio.G711UCodec;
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
import java.util.TimerTask;

public class GetVideoThread_P2P extends TimerTask {

    long mLCH;
    private boolean m_running = false;
    int streamQuilaty;
    protected byte[] m_out_bytes;
    protected AudioTrack m_out_trk;
    Activity m_MainActivity = null;
    G711UCodec G711Decoder;
    public boolean HWDecoder;

    boolean bSetWH;
    int state;
    Socket clientSocket;
    InputStream is;
    OutputStream os;
    DeviceManagement deviceManagement;

    private void runDKAudio() {
        int p;
        int c = -1;
        String data = "";
        String boundary = "";
        byte line_bytes[] = new byte[1024];
        byte recv_bytes[] = new byte[256*1024];
        int recv_SIZE_INPUT_BYTES = recv_bytes.length;

        m_out_bytes = new byte[1024];
        int out_SIZE_INPUT_BYTES = m_out_bytes.length;

        int first_loop_falg = 0;
        int need_wait_sec = 0;
        int length = 0;
        boolean audiostart = false;
        while(m_running) {

            try {
                if(clientSocket == null)
                {
                    state = 0x191;
                    boundary = "";

                    clientSocket = new Socket();
                    clientSocket.connect(new InetSocketAddress(deviceManagement.getIp(), Integer.valueOf(deviceManagement.getPort())), 5000);
                    Log.i("clientSocket", deviceManagement.getIp() + "  " + Integer.valueOf(deviceManagement.getPort()));
                    is = clientSocket.getInputStream();
                    os = clientSocket.getOutputStream();
                    String auth = deviceManagement.getAcc() + ":" + deviceManagement.getPwd();
                    auth = new String(Base64.encode(auth.getBytes(), Base64.NO_WRAP));
                    byte[] request;
                    if(HWDecoder == true)
                    {
                        request = InitRequest_NVRTI((int)mLCH ,deviceManagement.getIp(), auth, streamQuilaty);
                        os.write(request);
                    }
                    else
                    {
                        request = InitRequest_NVRTI((int)mLCH ,deviceManagement.getIp(), auth, streamQuilaty);
                        os.write(request);
                    }
                }

                switch(state)
                {
                    case 0x191:
                    {
                        // HTTP response header: wait for the multipart boundary
                        c  = SocketRecvLine(is, line_bytes, line_bytes.length);
                        if (c > 0) {
                            String str = new String(line_bytes);
                            p = str.indexOf("boundary=");
                            if(str.indexOf("HTTP/1.1 401 Unauthorized") >=0){
                                state = 0x64;
                                m_running = false;
                            } else if (p >= 0) {
                                boundary = str.substring(p+9);
                                if(boundary.length() > 0) {
                                    state = 0x192;
                                } else {
                                    state = 0x64;
                                }
                            }
                        } else {
                            if (c<0) {
                                if(first_loop_falg == 0) {
                                    need_wait_sec = 1;
                                    first_loop_falg = 1;
                                }
                                state = 0x64;
                            }
                        }
                    }
                    break;

                    case 0x192:
                    {
                        // skip lines until the next boundary marker
                        c = SocketRecvLine(is, line_bytes, line_bytes.length);
                        if (c > 0) {
                            String str = new String(line_bytes);
                            p = str.indexOf(boundary);
                            if (p >= 0) {
                                state = 0x193;
                            }
                        } else if (c < 0) {
                            state = 0x64;
                        }
                    }
                    break;

                    case 0x193:
                    {
                        // part headers, up to the empty line
                        int bHave = 0;
                        length = 0;
                        do {
                            c = SocketRecvLine(is, line_bytes, line_bytes.length);
                            if (c > 0) {
                                String str = new String(line_bytes);
                                Log.d("TAG20200915", "data = " + str );
                                p = str.indexOf("audio");
                                if(p >= 0){
                                    bHave = 1;
                                }else{
                                    p = str.indexOf("X-SampleRate: ");
                                    if ((p >= 0) && (audiostart==false)) {
                                        data = str.substring(p + "X-SampleRate: ".length()).trim();
                                        int m_AudioSampleRate = Integer.parseInt(data);
                                        playAudioNVR(m_AudioSampleRate);
                                        audiostart=true;
                                    }
                                }
                                p = str.indexOf("Content-Length: ");
                                if (p >= 0) {
                                    data = str.substring(p+"Content-Length: ".length()).trim();
                                    length = Integer.parseInt(data);
                                }
                            } else {
                                if (need_wait_sec != 0) {
                                    bSetWH = false;
                                    state = 0x64;
                                } else {
                                    if (length <= 0) {
                                        state = 0x192;
                                    } else {
                                        if(bHave == 1){
                                            state = 0x195;
                                        }else{
                                            state = 0x194;
                                        }
                                    }
                                }
                                break;
                            }
                        } while(c > 0);
                    }
                    break;

                    case 0x194:
                    {
                        // non-audio part: read the body and drop it
                        int n1 = length;

                        while((n1 > 0) && (c >= 0))
                        {
                            c = is.read(recv_bytes, 0, Math.min(n1, recv_SIZE_INPUT_BYTES));
                            if (c > 0) {
                                n1 = n1 - c;
                            }
                        }

                        if (c >= 0) {
                            state = 0x192;
                        } else {
                            state = 0x64;
                        }
                    }
                    break;

                    case 0x195:
                    {
                        int n1 = length;

                        if (n1 > recv_SIZE_INPUT_BYTES) {
                            // part larger than the receive buffer: read the body and drop it
                            state = 0x194;
                            break;
                        }

                        if (n1 > out_SIZE_INPUT_BYTES) {
                            m_out_bytes = new byte[n1];
                            length = m_out_bytes.length;
                            out_SIZE_INPUT_BYTES = length;
                        }

                        int off = 0;
                        while ((n1 > 0) && (c >= 0)) {
                            c = is.read( m_out_bytes, off, n1);
                            n1 = n1 - c;
                            off += c;
                        }
                        if (c < 0) {
                            state = 0x64;
                        } else {
                            if ((audiostart==true) && (off > 0) && (off == length)) {
                                if (m_out_trk != null) {
                                    processAudioBufferNVR(m_out_bytes, length);
                                }
                            }
                            state = 0x192;
                        }
                    }
                    break;

                    default:
                    {
                        // drop the connection and wait before reconnecting
                        CloseConnection();
                        if(need_wait_sec != 0){
                            try {
                                Thread.sleep(100);
                                need_wait_sec = 0;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }else {
                            try {
                                if(m_running==true) {
                                    Thread.sleep(2000);
                                    Thread.sleep(1000);
                                }else{
                                    Thread.sleep(3000);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                }



            } catch (SocketTimeoutException e) {
                CloseConnection();
                try {
                    if(m_running==true) {
                        Thread.sleep(2000);
                        Thread.sleep(1000);
                    }else{
                        Thread.sleep(3000);
                    }
                } catch (Exception e_) {
                    e_.printStackTrace();
                }
            } catch (ConnectException e) {
                CloseConnection();
                try {
                    if(m_running==true) {
                        Util.haveInternet(m_MainActivity);
                        Thread.sleep(2000);
                        Thread.sleep(1000);
                    }else{
                        Thread.sleep(3000);
                    }
                } catch (Exception e_) {
                    e_.printStackTrace();
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
                CloseConnection();
                try {
                    if(m_running==true) {
                        Util.haveInternet(m_MainActivity);
                        Thread.sleep(2000);
                        Thread.sleep(1000);
                    }else{
                        Thread.sleep(3000);
                    }
                } catch (Exception e_) {
                    e_.printStackTrace();
                }
            } catch (SocketException e) {
                CloseConnection();
                try {
                    if(m_running==true) {
                        Thread.sleep(2000);
                        Thread.sleep(1000);
                    }else{
                        Thread.sleep(3000);
                    }
                } catch (Exception e_) {
                    e_.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                CloseConnection();
                try {
                    if(m_running==true) {
                        Thread.sleep(2000);
                        Thread.sleep(1000);
                    }else{
                        Thread.sleep(3000);
                    }
                } catch (Exception e_) {
                    e_.printStackTrace();
                }
            }
        }
        setMediaCodecRelease();
        if (m_out_trk != null) {
            stopAudio();
        }
        if (G711Decoder!=null){
          G711Decoder = null;
        }
        CloseConnection();
        FreeAV();
    }
}
