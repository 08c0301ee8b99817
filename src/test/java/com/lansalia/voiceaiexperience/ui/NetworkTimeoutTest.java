package com.lansalia.voiceaiexperience.ui;

import android.app.Application;
import android.app.Dialog;
import android.preference.PreferenceManager;

import com.lansalia.voiceaiexperience.R;
import com.lansalia.voiceaiexperience.customview.widget.NetworkTimeOutDialog;
import com.lansalia.voiceaiexperience.customview.widget.lvyin;
import com.lansalia.vprcjavasdk.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

import testsupport.Audio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21: an SDK call that times out shows NetworkTimeOutDialog, and its button closes it. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTimeoutTest {

    @Test
    public void timedOutUploadShowsTimeoutDialogItsButtonCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int readTimeout = Config.READ_TIMEOUT;
        // the system accepts connections to this socket; nobody ever answers them
        try (ServerSocket silent = new ServerSocket(0)) {
            Config.READ_TIMEOUT = 1000;
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("journalurl2", "http://localhost:" + silent.getLocalPort()).commit();
            shadowOf(app).grantPermissions(EasyPermissionDemoActivity.perm);
            Audio.feedMicrophone(Audio.voice(140, 0.6, 3000));
            SWSexActivity screen = Robolectric.buildActivity(SWSexActivity.class).setup().get();
            lvyin.WatchViewListenter button = ((lvyin) screen.findViewById(R.id.lvyin)).getListenter();
            button.onLongtap();
            Thread.sleep(2600);
            button.onMoveUp();
            ScreenSteps.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof NetworkTimeOutDialog, 15000);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.findViewById(R.id.ok).performClick();
            assertFalse(dialog.isShowing());
        } finally {
            Config.READ_TIMEOUT = readTimeout;
        }
    }
}
