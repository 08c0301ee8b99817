/*
 * Checks how GuideActivity starts the SDK. When StandIns.cloud() is answering, the login loads the
 * user list and the guide opens MainActivity and finishes. When the "journalurl2" preference
 * points where nothing listens, the guide shows the restart toast, loads no users and starts
 * nothing. The failure test then removes that preference and builds a BaseActivity screen to show
 * that resuming starts the SDK again at the default address. The login answers off the main
 * thread, so both tests wait through ScreenSteps.idleUntil.
 */
package com.lansalia.voiceaiexperience.ui;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.lansalia.voiceaiexperience.R;
import com.lansalia.vprcjavasdk.VPRCSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SDK logs in to the cloud stand-in and loads the group's users, and what happens when it can't. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void cloud() {
        StandIns.cloud();
    }

    @Test
    public void guideInitOpensMainAfterLogin() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        guide.initSdk();
        // peekNextStartedActivity waits without consuming the intent, and getNextStartedActivity
        // then takes it for the checks.
        ScreenSteps.idleUntil(() -> shadowOf(guide).peekNextStartedActivity() != null, 10000);
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(VPRCSDK.getInstance().getUsers());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void failedInitShowsRestartAndResumeRecovers() {
        // nothing listens on port 1 here: the login fails and the users stay unknown
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("journalurl2", "http://localhost:1").commit();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        guide.initSdk();
        ScreenSteps.idleUntil(() -> ShadowToast.showedToast(app.getString(R.string.errot_restart)), 10000);
        assertNull(VPRCSDK.getInstance().getUsers());
        // After a failed login the guide must not move on to any screen.
        assertNull(shadowOf(guide).peekNextStartedActivity());

        // back at the stand-in's address, any screen of BaseActivity starts the SDK again on resume
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("journalurl2").commit();
        shadowOf(app).grantPermissions(EasyPermissionDemoActivity.perm);
        Robolectric.buildActivity(ShengwangActivity.class).setup();
        ScreenSteps.idleUntil(() -> VPRCSDK.getInstance().getUsers() != null, 10000);
        // With the override removed, the SDK's base address falls back to the localhost port the
        // app config uses.
        assertEquals("http://localhost:18080", VPRCSDK.getInstance().getBaseu());
    }
}
