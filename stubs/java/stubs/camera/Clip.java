/*
 * The media the camera stand-ins stream and keep on their SD cards: small clips in stubs/media,
 * made once with Debian's ffmpeg (10 fps test pattern, a key frame every second with its
 * parameter sets in front, no SEI so that a key frame starts 00 00 00 01 67 / 00 00 00 01 40):
 *   ffmpeg -f lavfi -i testsrc=size=352x288:rate=10 -t 2 -c:v libx264 -profile:v baseline -crf 30
 *     -x264-params keyint=10:min-keyint=10:scenecut=0:repeat-headers=1
 *     -bsf:v filter_units=remove_types=6 -f h264 cam_sub.h264      (1280x720, -crf 36: cam_main.h264)
 *   ffmpeg -f lavfi -i testsrc=size=352x288:rate=10 -t 2 -c:v libx265 -crf 32 -x265-params
 *     keyint=10:min-keyint=10:scenecut=0:bframes=0:open-gop=0:repeat-headers=1:info=0
 *     -f hevc cam_sub.h265
 *   ffmpeg -f lavfi -i sine=frequency=440:sample_rate=8000 -t 2 -f mulaw cam_audio.ulaw
 *   ffmpeg -f lavfi -i testsrc=size=352x288:rate=10 -f lavfi -i sine=frequency=440:sample_rate=8000
 *     -t 3 -c:v libx264 -profile:v baseline -c:a aac -ac 1 -movflags +faststart cam_sd.mp4
 *   ffmpeg -f lavfi -i testsrc=size=352x288:rate=1 -frames:v 1 cam_snap.jpg
 *   ffmpeg -f lavfi -i sine=frequency=660:sample_rate=8000 -t 1 -c:a pcm_s16le cam_voice.wav
 * A video clip is cut into frames: each picture with the parameter sets before it, every NAL unit
 * behind a 4-byte start code.
 */
package stubs.camera;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

final class Clip {
    static final int FPS = 10;
    static final Clip SUB = new Clip("cam_sub.h264", false, 352, 288);
    static final Clip MAIN = new Clip("cam_main.h264", false, 1280, 720);
    static final Clip HEVC = new Clip("cam_sub.h265", true, 352, 288);
    static final byte[] ULAW = read("cam_audio.ulaw");

    final boolean h265;
    final int width;
    final int height;
    final List<byte[]> frames = new ArrayList<>();

    private Clip(String name, boolean h265, int width, int height) {
        this.h265 = h265;
        this.width = width;
        this.height = height;
        byte[] es = read(name);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int start = next(es, 0);
        while (start >= 0) {
            int end = next(es, start + 3);
            int stop = end < 0 ? es.length : end;
            while (stop > start + 3 && es[stop - 1] == 0) stop--;
            int type = h265 ? (es[start + 3] >> 1) & 0x3f : es[start + 3] & 0x1f;
            frame.write(0);
            frame.write(es, start, stop - start);
            if (h265 ? type < 32 : type >= 1 && type <= 5) {
                frames.add(frame.toByteArray());
                frame.reset();
            }
            start = end;
        }
    }

    static byte[] read(String name) {
        try {
            return Files.readAllBytes(Paths.get("stubs", "media", name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Position of the next 00 00 01 start code from i, or -1. */
    private static int next(byte[] b, int i) {
        for (; i + 3 < b.length; i++)
            if (b[i] == 0 && b[i + 1] == 0 && b[i + 2] == 1) return i;
        return -1;
    }
}
