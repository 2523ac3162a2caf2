package com.jalviria.audio;

/**
 * ITU-T G.711 mu-law codec: one 8-bit code per 16-bit linear PCM sample, as used by the cameras'
 * 8000 Hz mono audio. decode expands codes to samples, encode compresses samples to codes.
 */
public class G711UCodec {

    // bias added before the segment search, and the largest magnitude that still fits after it
    static final int BIAS = 0x84;
    static final int CLIP = 32635;

    // all 256 codes expanded once
    static final short[] ulawToPcm = new short[256];

    static {
        for (int i = 0; i < 256; i++) {
            ulawToPcm[i] = ulaw2linear(i);
        }
    }

    public G711UCodec() {
    }

    /**
     * Expands count mu-law bytes, read from in[offset], into out[0..count-1].
     */
    public void decode(short[] out, byte[] in, int count, int offset) {
        for (int i = 0; i < count; i++) {
            out[i] = ulawToPcm[in[offset + i] & 0xff];
        }
    }

    /**
     * Compresses in[0..count-1] into count mu-law bytes written from out[offset].
     */
    public void encode(short[] in, int count, byte[] out, int offset) {
        for (int i = 0; i < count; i++) {
            out[offset + i] = linear2ulaw(in[i]);
        }
    }

    /**
     * Sign and magnitude, magnitude clipped and biased; the segment is the position of the highest
     * set bit above bit 7, the mantissa the four bits below it. The code is sent inverted.
     */
    private static byte linear2ulaw(int pcm) {
        int sign = 0;
        if (pcm < 0) {
            sign = 0x80;
            pcm = -pcm;
        }
        if (pcm > CLIP) pcm = CLIP;
        pcm += BIAS;

        int exponent = 7;
        for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (pcm >> (exponent + 3)) & 0x0F;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    private static short ulaw2linear(int ulaw) {
        ulaw = ~ulaw & 0xff;
        int exponent = (ulaw >> 4) & 0x07;
        int mantissa = ulaw & 0x0F;
        int sample = (((mantissa << 3) + BIAS) << exponent) - BIAS;
        return (short) ((ulaw & 0x80) != 0 ? -sample : sample);
    }
}
