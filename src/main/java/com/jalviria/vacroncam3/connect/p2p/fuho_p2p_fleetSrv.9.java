package com.jalviria.vacroncam3.connect.p2p;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;
import com.jalviria.audio.G711UCodec;
import com.jalviria.vacroncam3.tool.Util;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class fuho_p2p_fleetSrv {

    private GetVideoThread_P2P gt = null;
    private Socket clientSocket = null;
    private InputStream is = null;
    private OutputStream os = null;
    protected byte[] m_out_bytes;
    FileOutputStream fos;


    public void runVDVRAudio( String address, int port, String p2p_id, String account, String password, int playbytes) {

        is = null;
        os = null;

        byte[] m_in_bytes = new byte[36];
        byte[] m_fuho_com = new byte[8];
        byte[] m_byt_copy = new byte[4];
        byte[] m_byt_rsv = new byte[4];
        byte[] m_byt_times = new byte[4];
        byte[] m_audio = new byte[1];
        byte[] m_audio_V = new byte[1];
        byte[] m_audio_out = new byte[960];
        byte[] audio_Buff = new byte[1];//read buffer

        int m_byt_copynum = 0;
        int m_audio_codec = 0;

        G711UCodec g711u = null;
        AudioTrack audioTrack = null;

        int setBufferSize =1;
        int rc = -1;

        boolean bAudio_init = false;


        while (gt.getIsRunning()) {
            try {
                if (clientSocket == null)

                {
                    state = 2;


                    clientSocket = new Socket(address, port);
                    clientSocket.setSoTimeout(10 * 1000);
                    is = clientSocket.getInputStream();
                    os = clientSocket.getOutputStream();
                    //=========send request======

                    byte[] outBytes = InitRequest_VDVR(playbytes, device_account, device_password, p2p_id, timestamp, true);
                    os.write(outBytes);
                    //=========check request======
                    byte[] m_byt_p2p = new byte[16];
                    rc = is.read(m_byt_p2p);

                }
                // state: 2 = read a packet header, 101 = read the payload, anything else = reconnect
                switch (state) {
                    case 2:

                        rc = is.read(m_in_bytes, 0, m_in_bytes.length);

                        for (int i = 0; i < m_fuho_com.length; i++) m_fuho_com[i] = m_in_bytes[i + 0];
                        for (int i = 0; i < m_byt_copy.length; i++) m_byt_copy[i] = m_in_bytes[i + 8];
                        for (int i = 0; i < m_byt_rsv.length; i++) m_byt_rsv[i] = m_in_bytes[i + 12];
                        for (int i = 0; i < m_byt_times.length; i++) m_byt_times[i] = m_in_bytes[i + 16];
                        Util.toInt2(m_byt_copy);
                        m_byt_copynum = Util.toInt2(m_byt_times);


                        m_audio[0] = m_in_bytes[24];
                        m_audio_V[0] = m_in_bytes[25];

                        if (rc == 36) {
                            String real_com = new String(m_fuho_com);
                            if (real_com.equals("3GTSV100")) {
                                state = 101;
                                if (!bAudio_init) {

                                    if (m_audio_V[0] == 5) { //g711u
                                        m_audio_codec = 5;
                                        if (g711u==null) {
                                            g711u = new G711UCodec();
                                            Log.i("TAG", "002 init G711-Ulaw");
                                        }
                                        if (audioTrack==null) {
                                            int minBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                                            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 2 * minBufferSize, AudioTrack.MODE_STREAM);
                                            audioTrack.setStereoVolume(1.0f, 1.0f);
                                            audioTrack.play();
                                            Log.i("TAG", "004 audio_track_size:" + minBufferSize);
                                        }
                                        bAudio_init = true;
                                    }



                                }
                            }
                        } else {
                            state = 100;
                            Log.i("TAG", "AAA103~~"  );
                        }

                        // fall through: the payload is handled in the same pass



                    case 101:
                        try {
                            if (m_byt_copynum > 0 && new String(m_audio).equals("A")) {

                                if (setBufferSize <m_byt_copynum ) {
                                    setBufferSize = m_byt_copynum;
                                    audio_Buff = new byte[m_byt_copynum];
                                }
                                m_out_bytes = new byte[m_byt_copynum];
                                int dsize = m_byt_copynum;

                                int m_2pcm =0;

                                while (((dsize > 0) && (rc >= 0))){
                                    rc = is.read(audio_Buff,m_2pcm, dsize);
                                    m_2pcm += rc;
                                    dsize -= rc;
                                }

                                if (rc >= 0) {
                                    if (bAudio_init && m_2pcm > 0 && m_2pcm == m_byt_copynum) {
                                        if (m_byt_copynum != 996) {
                                            m_audio_out = null;
                                            m_audio_out = new byte[m_byt_copynum];
                                            System.arraycopy(audio_Buff, 0, m_audio_out, 0, m_byt_copynum);
                                        } else {
                                            // 996-byte packet: 480 bytes from offset 4 and 480 bytes from offset 500
                                            if (m_audio_out == null || m_audio_out.length != 960) {
                                                m_audio_out = new byte[960];
                                            }
                                            System.arraycopy(audio_Buff, 4, m_audio_out, 0, 480);
                                            System.arraycopy(audio_Buff, 500, m_audio_out, 480, 480);
                                        }
                                        if (audioTrack!=null&&m_audio_codec==5&&g711u!=null) {
                                            short[] decode_short = new short[m_audio_out.length];
                                            g711u.decode(decode_short,m_audio_out,m_audio_out.length,0);
                                            audioTrack.write(decode_short, 0, decode_short.length);
                                        }
                                    }
                                    state = 2;
                                } else {
                                    state = 100;
                                }
                            } else {
                                state = 2;
                            }
                        } catch (SocketException e) {
                            throw e;
                        } catch (Exception e) {
                            Log.d("TAG", e.getMessage());
                        }
                        m_byt_copynum = 0;

                        break;

                    default:
                        CloseConnection();
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                        break;
                }
            } catch (SocketException e) {
                e.printStackTrace();
                CloseConnection();
            } catch (Exception e) {



                e.printStackTrace();
                CloseConnection();
                try {
                    Thread.sleep(100);
                } catch (Exception e2) {
                }
            }
        }//end of while loop
        CloseConnection();
        if (audioTrack != null) {
            audioTrack.flush();
            audioTrack.stop();
            audioTrack.release();
        }
        if (fos != null) {
            try {
                fos.close();
                fos = null;
            } catch (Exception e) {
            }
        }
    }


    String device_account, device_password, timestamp;


    int state = 0;
}
