/*
 * Checks a first start: the package's launch intent resolves to LauncherActivity, which after a
 * while starts SignInActivity, and that form has its email and password fields.
 */
package com.dratazo.viewer.activity.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.Looper;
import com.dratazo.viewer.activity.user.SignInActivity;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Test
    public void firstStartOpensTheSignInForm() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(LauncherActivity.class, launch).setup();
        Intent next = null;
        // Up to 20 rounds, each running 250 ms of main-looper time and sleeping 100 ms of real
        // time for background work; this gives at most 5 s of looper time and about 2 s of real
        // time before the null check fails.
        for (int i = 0; i < 20 && next == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(100);
            // getNextStartedActivity removes the intent it returns, so each round looks only at
            // intents not yet taken.
            next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("the launcher started no activity", next);
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, next).setup().get();
        assertNotNull(signIn.findViewById(com.beingenious.pandaviewer.R.id.login_email_edit_text));
        assertNotNull(signIn.findViewById(com.beingenious.pandaviewer.R.id.login_password_edit_text));
    }
}
