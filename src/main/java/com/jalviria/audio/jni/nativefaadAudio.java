package com.jalviria.audio.jni;

import android.util.Log;

import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.avcodec;
import org.bytedeco.javacpp.avutil;
import org.bytedeco.javacpp.swresample;

import java.io.ByteArrayOutputStream;

/**
 * ADTS AAC decoder built on FFmpeg's AAC decoder. The output keeps the format the callers play:
 * interleaved signed 16-bit little-endian stereo, at twice the stream rate for streams of 24000 Hz
 * or less (implicit SBR up-sampling), so 8000 Hz mono AAC comes out as 16000 Hz stereo.
 */
public class nativefaadAudio {

    // sampling_frequency_index of the ADTS header
    static final int[] ADTS_SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350};

    avcodec.AVCodec codec = null;
    avcodec.AVCodecContext c = null;
    avcodec.AVPacket avpkt = null;
    avutil.AVFrame decoded_frame = null;
    swresample.SwrContext swr = null;
    private PointerPointer point2 = null;

    int outSampleRate = 0;

    public nativefaadAudio() {
    }

    /**
     * Reads the first ADTS header in adts[0..len-1] and opens the decoder for its rate and
     * channels. Returns 0, or -1 when there is no valid header or the decoder cannot be opened.
     * The frame itself is not decoded; pass it to nativeAACDecode as well.
     */
    public int nativeAACInit(byte[] adts, int len) {
        int pos = findADTS(adts, len);
        if (pos < 0 || pos + 4 > len) {
            Log.e("TAG", "nativeAACInit no ADTS header");
            return -1;
        }
        int rateIndex = (adts[pos + 2] >> 2) & 0x0F;
        if (rateIndex >= ADTS_SAMPLE_RATES.length) {
            Log.e("TAG", "nativeAACInit sampling index:" + rateIndex);
            return -1;
        }
        int sampleRate = ADTS_SAMPLE_RATES[rateIndex];
        int channels = ((adts[pos + 2] & 0x01) << 2) | ((adts[pos + 3] >> 6) & 0x03);

        avcodec.avcodec_register_all();
        codec = avcodec.avcodec_find_decoder(avcodec.AV_CODEC_ID_AAC);
        if (codec == null)
            return -1;

        c = avcodec.avcodec_alloc_context3(codec);
        if (c == null)
            return -1;
        c.sample_rate(sampleRate);
        if (channels > 0) c.channels(channels);

        if (avcodec.avcodec_open2(c, codec, point2) < 0) {
            Log.e("TAG", "nativeAACInit avcodec_open2 fail");
            return -1;
        }

        decoded_frame = avutil.av_frame_alloc();
        avpkt = new avcodec.AVPacket();
        avcodec.av_init_packet(avpkt);

        outSampleRate = sampleRate <= 24000 ? sampleRate * 2 : sampleRate;
        Log.i("TAG", "nativeAACInit " + sampleRate + "Hz, channels:" + channels + ", out:" + outSampleRate + "Hz stereo");
        return 0;
    }

    /**
     * Decodes every ADTS frame in adts[0..len-1], starting at the first sync word, and returns
     * the PCM (s16le, stereo) of all of them; null when nothing was decoded.
     */
    public byte[] nativeAACDecode(byte[] adts, int len) {
        if (c == null) return null;

        int pos = findADTS(adts, len);
        if (pos < 0) return null;

        // FFmpeg reads past the end of a packet, so the data is followed by zeroed padding
        int size = len - pos;
        BytePointer endP = new BytePointer(size + avcodec.AV_INPUT_BUFFER_PADDING_SIZE);
        endP.zero();
        endP.put(adts, pos, size);

        avcodec.av_init_packet(avpkt);
        avpkt.data(endP);
        avpkt.size(size);

        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        int[] got_frame = {0};
        int offset = 0;

        while (avpkt.size() > 0) {
            int len1 = avcodec.avcodec_decode_audio4(c, decoded_frame, got_frame, avpkt);

            // error or nothing consumed
            if (len1 <= 0)
                break;

            if (got_frame[0] != 0) {
                byte[] out = convertFrame();
                if (out != null) pcm.write(out, 0, out.length);
            }

            offset += len1;
            avpkt.size(avpkt.size() - len1);
            avpkt.data(endP.position(offset));
        }

        endP.deallocate();
        if (pcm.size() == 0) return null;
        return pcm.toByteArray();
    }

    /**
     * Converts decoded_frame (planar float from the AAC decoder) to interleaved 16-bit stereo at
     * outSampleRate. The resampler is set up from the first frame.
     */
    private byte[] convertFrame() {
        if (swr == null) {
            long inLayout = decoded_frame.channel_layout();
            if (inLayout == 0) inLayout = avutil.av_get_default_channel_layout(decoded_frame.channels());
            swr = swresample.swr_alloc_set_opts(null,
                    avutil.AV_CH_LAYOUT_STEREO, avutil.AV_SAMPLE_FMT_S16, outSampleRate,
                    inLayout, decoded_frame.format(), decoded_frame.sample_rate(), 0, null);
            if (swr == null || swresample.swr_init(swr) < 0) {
                Log.e("TAG", "nativeAACDecode swr_init fail");
                if (swr != null) swresample.swr_free(swr);
                swr = null;
                return null;
            }
        }

        int outSamples = swresample.swr_get_out_samples(swr, decoded_frame.nb_samples());
        if (outSamples <= 0) return null;
        // 2 channels x 2 bytes per sample
        BytePointer outBuf = new BytePointer(outSamples * 4);
        // one output plane: the interleaved buffer
        PointerPointer outPlanes = new PointerPointer(new BytePointer[]{outBuf});
        int n = swresample.swr_convert(swr, outPlanes, outSamples,
                decoded_frame.extended_data(), decoded_frame.nb_samples());
        byte[] out = null;
        if (n > 0) {
            out = new byte[n * 4];
            outBuf.get(out);
        }
        outPlanes.deallocate();
        outBuf.deallocate();
        return out;
    }

    /**
     * Index of the first 0xFFF sync word in buf[0..len-1], or -1.
     */
    private int findADTS(byte[] buf, int len) {
        for (int i = 0; i + 1 < len; i++) {
            if (buf[i] == -1 && (buf[i + 1] & 0xF0) == 0xF0)
                return i;
        }
        return -1;
    }

    /**
     * Frees the decoder and the resampler; safe after a failed nativeAACInit.
     */
    public void nativeAACClose() {
        if (swr != null) {
            swresample.swr_free(swr);
            swr = null;
        }
        if (decoded_frame != null) {
            avutil.av_frame_free(decoded_frame);
            decoded_frame = null;
        }
        if (c != null) {
            avcodec.avcodec_close(c);
            avutil.av_free(c);
            c = null;
        }
        avpkt = null;
    }
}
