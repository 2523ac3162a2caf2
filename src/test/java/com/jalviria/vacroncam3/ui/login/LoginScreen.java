package com.jalviria.vacroncam3.ui.login;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.jalviria.vacroncam3.R;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** What a user does on the login screen, for the tests of the login and account screens. */
public final class LoginScreen {
    private LoginScreen() {
    }

    /** Opens LoginActivity, types the account and password, taps Login and waits for the reply. */
    public static LoginActivity logIn(String account, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_username)).setText(account);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        Button login = activity.findViewById(R.id.btn_login);
        login.performClick();
        // the button stays disabled while the request runs
        await(login::isEnabled);
        return activity;
    }

    /** Runs the main looper while the app's threads work, until done or 15 s have passed. */
    public static void await(BooleanSupplier done) {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
