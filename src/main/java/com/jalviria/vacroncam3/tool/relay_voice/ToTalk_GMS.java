package com.jalviria.vacroncam3.tool.relay_voice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.Arrays;

/**
 * Talk to a GMS vehicle: asks the GMS server (IP and stream port) for the relay with talkGK, then
 * records the microphone (8000 Hz, mono, 16-bit PCM) and hands each block to talkGK, which
 * encodes it to G.726 and sends it. setIsRecording(false) stops the mic and the link.
 */
public class ToTalk_GMS extends Thread {
    final int sampleRate = 8000;  //採樣率
    final int Audio_Format_channelConfig = AudioFormat.CHANNEL_IN_MONO; //聲道為單聲道
    final int Audio_Format_bitSize = AudioFormat.ENCODING_PCM_16BIT; // 一次取16個位元

    /**
     * Cleared by setIsRecording(false); the loop ends after the current read.
     */
    volatile boolean isRecording = true;
    int recordBufSize = 0;//錄音緩衝區
    /**
     * 320 bytes = 160 samples = 20 ms per block, the block talkGK's G.726 encoder takes.
     */
    int radSize = 320;
    AudioRecord audioRecord = null;
    volatile talkGK talk = null;

    String deviceId = "";
    String ip = "";
    int port = 0;
    String acc = "";
    String pwd = "";

    public ToTalk_GMS(String deviceId, String ip, int port, String acc, String pwd) {
        this.deviceId = deviceId;
        this.ip = ip;
        this.port = port;
        this.acc = acc;
        this.pwd = pwd;
    }

    /**
     * false ends recording and stops talkGK, which also ends a relay lookup still in progress.
     */
    public void setIsRecording(boolean isRecording) {
        this.isRecording = isRecording;
        if (!isRecording && talk != null) {
            talk.setStop();
        }
    }

    @Override
    public void run() {
        talk = new talkGK(deviceId, ip, port, acc, pwd);
        // a stop that came while talkGK was being created
        if (!isRecording) talk.setStop();

        // Blocks until the GMS server has answered with the relay (or its own address); false
        // when stopped first.
        if (!talk.start()) {
            Log.i("TAG", "ToTalk_GMS no relay~~");
            return;
        }

        try {
            recordBufSize = AudioRecord.getMinBufferSize(
                    sampleRate, Audio_Format_channelConfig, Audio_Format_bitSize);//配置錄音的參數
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    sampleRate, Audio_Format_channelConfig, Audio_Format_bitSize,
                    recordBufSize);
            audioRecord.startRecording();

            // 16-bit PCM read as bytes, little-endian as talkGK expects
            byte[] sendByte = new byte[radSize];
            while (isRecording) {
                int bufferReadResult = audioRecord.read(sendByte, 0, sendByte.length);
                if (bufferReadResult > 0 && isRecording) {
                    try {
                        talk.sendVoice(Arrays.copyOf(sendByte, bufferReadResult));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception t) {
            t.printStackTrace();
        }

        if (audioRecord != null) {
            try {
                audioRecord.stop();
                audioRecord.release();
            } catch (Exception e) {
            }
            audioRecord = null;
        }
        talk.setStop();
    }
}
