/*
 * Shows that an upload which gets no answer ends in NetworkTimeOutDialog. A local ServerSocket
 * accepts connections and never replies, and "journalurl2" is pointed at it before VPRCSDK is
 * initialised. SWSexActivity then records a 3 s take through calls to its lvyin listener, and the
 * test waits for the dialog and closes it with its button. Try-with-resources closes the socket
 * when the test ends.
 */
package com.lansalia.voiceaiexperience.ui;

import android.app.Application;
import android.app.Dialog;
import android.preference.PreferenceManager;

import com.lansalia.voiceaiexperience.R;
import com.lansalia.voiceaiexperience.customview.widget.NetworkTimeOutDialog;
import com.lansalia.voiceaiexperience.customview.widget.lvyin;
import com.lansalia.vprcjavasdk.VPRCSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

import testsupport.Audio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An SDK call that times out shows NetworkTimeOutDialog, and its button closes it. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTimeoutTest {

    @Test
    public void timedOutUploadShowsTimeoutDialogItsButtonCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the system accepts connections to this socket; nobody ever answers them
        try (ServerSocket silent = new ServerSocket(0)) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("journalurl2", "http://localhost:" + silent.getLocalPort()).commit();
            // No callback is given, so the test does not wait for init.
            VPRCSDK.getInstance().init(app, BaseActivity.getConfig(app), null);
            shadowOf(app).grantPermissions(EasyPermissionDemoActivity.perm);
            Audio.feedMicrophone(Audio.voice(140, 0.6, 3000));
            ActivityController<SWSexActivity> controller = Robolectric.buildActivity(SWSexActivity.class).setup();
            SWSexActivity screen = controller.get();
            // Calls the button's listener directly instead of sending touch events.
            lvyin.WatchViewListenter button = ((lvyin) screen.findViewById(R.id.lvyin)).getListenter();
            button.onLongtap();
            // Real time, because the recorder reads the 3 s of voice in real time, and 3.2 s
            // covers it.
            Thread.sleep(3200);
            button.onMoveUp();
            // the upload waits 15 s for an answer (NetHttpUtils.dealdate2)
            ScreenSteps.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof NetworkTimeOutDialog, 25000);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.findViewById(R.id.ok).performClick();
            assertFalse(dialog.isShowing());
            controller.pause().stop().destroy();
        }
    }
}
