package com.jalviria.vacroncam3.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalviria.vacroncam3.AppHost;
import com.jalviria.vacroncam3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void startShowsTheLoginForm() {
        AppHost.start();

        // setup() takes the activity through create, start and resume, so the form is laid out as
        // a user first sees it.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertFalse(activity.isFinishing());
        EditText user = activity.findViewById(R.id.et_username);
        EditText password = activity.findViewById(R.id.et_password);
        Button login = activity.findViewById(R.id.btn_login);
        assertEquals(View.VISIBLE, user.getVisibility());
        assertEquals(View.VISIBLE, password.getVisibility());
        assertEquals(View.VISIBLE, login.getVisibility());
    }
}
