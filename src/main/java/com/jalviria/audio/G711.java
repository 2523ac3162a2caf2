package com.jalviria.audio;

/**
 * ITU-T G.711 A-law expansion table: aLawDecode[code & 0xff] is the 16-bit linear PCM sample of
 * an A-law byte.
 */
public class G711 {

    public static final short[] aLawDecode = new short[256];

    static {
        for (int i = 0; i < 256; i++) {
            aLawDecode[i] = alaw2linear(i);
        }
    }

    /**
     * The even bits are inverted on the line (xor 0x55). Segment 0 is linear, higher segments add
     * the implicit leading bit and shift; bit 7 set means a positive sample.
     */
    private static short alaw2linear(int alaw) {
        alaw ^= 0x55;
        int t = (alaw & 0x0F) << 4;
        int seg = (alaw & 0x70) >> 4;
        switch (seg) {
            case 0:
                t += 8;
                break;
            case 1:
                t += 0x108;
                break;
            default:
                t += 0x108;
                t <<= seg - 1;
        }
        return (short) ((alaw & 0x80) != 0 ? t : -t);
    }
}
