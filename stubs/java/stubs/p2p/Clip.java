/*
 * The camera's pictures and sound for the P2P stand-ins: the clips in stubs/media/ (3 s of test
 * pattern, 320x240 at 10 fps, an I-frame each second, as H.264 and H.265 Annex-B; 8 kHz mu-law
 * tone), cut into the access units the camera and the relay send one by one.
 */
package stubs.p2p;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Clip {
    static final int WIDTH = 320, HEIGHT = 240, FPS = 10;

    static final Clip H264 = new Clip("stubs/media/p2p_clip.h264", false);
    static final Clip H265 = new Clip("stubs/media/p2p_clip.h265", true);
    static final byte[] ULAW = read("stubs/media/p2p_clip.ulaw");

    final boolean hevc;
    final List<byte[]> frames = new ArrayList<>();
    final List<Boolean> key = new ArrayList<>();

    private Clip(String file, boolean hevc) {
        this.hevc = hevc;
        byte[] b = read(file);
        // NAL units start at each 00 00 01 (with the zero before it for a 4-byte start code); an
        // access unit is the non-picture units before a picture slice plus that slice.
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + 2 < b.length; i++)
            if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) {
                starts.add(i > 0 && b[i - 1] == 0 ? i - 1 : i);
                i += 2;
            }
        starts.add(b.length);
        int frameStart = starts.get(0);
        boolean isKey = false;
        for (int n = 0; n + 1 < starts.size(); n++) {
            int s = starts.get(n);
            int h = b[s + 2] == 1 ? s + 3 : s + 4;
            int type = hevc ? (b[h] >> 1) & 0x3F : b[h] & 0x1F;
            boolean slice = hevc ? type < 32 : type >= 1 && type <= 5;
            if (!slice) continue;
            isKey |= hevc ? type >= 16 && type <= 21 : type == 5;
            int end = starts.get(n + 1);
            frames.add(Arrays.copyOfRange(b, frameStart, end));
            key.add(isKey);
            frameStart = end;
            isKey = false;
        }
    }

    static Clip of(Device d) {
        return d.h265 ? H265 : H264;
    }

    private static byte[] read(String file) {
        try {
            return Files.readAllBytes(Paths.get(file));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
