package com.jalviria.vacroncam3;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.google.firebase.provider.FirebaseInitProvider;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.avcodec;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the device does for the app before its first screen: providers and granted permissions. */
public final class AppHost {
    private AppHost() {
    }

    public static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_AUDIO);
        return app;
    }

    /**
     * Whether FFmpeg's natives load here: the presets the code uses have them for x86_64 only
     * (README, Machines). Elsewhere their first use must fail with UnsatisfiedLinkError, later uses
     * with NoClassDefFoundError; a test of a job that needs FFmpeg checks up to there and ends.
     */
    public static boolean ffmpeg() {
        try {
            Loader.load(avcodec.class);
            return true;
        } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
            return false;
        }
    }
}
