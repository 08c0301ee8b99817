/*
 * Checks SuperSettingActivity's preference fragment and what leaving it does. The journal URL,
 * sample rate, audio source and save-file preferences are changed through their dialogs. Finishing
 * the activity must then re-initialise VPRCSDK at the new URL and write the choices into the
 * shared Recorder's RecorderConfig. A second CloudServer on a free port supplies the new URL. The
 * click helper taps preference rows through the fragment's ListView so the same dialogs open as on
 * a device, and it idles the main looper so each dialog exists before the test reaches for it.
 */
package com.lansalia.voiceaiexperience.ui;

import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListView;

import com.lansalia.voiceaiexperience.R;
import com.lansalia.voiceaiexperience.recorder.Recorder;
import com.lansalia.voiceaiexperience.recorder.RecorderConfig;
import com.lansalia.vprcjavasdk.VPRCSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import cloudstub.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The super setting's preferences, and leaving it after a change. */
@RunWith(RobolectricTestRunner.class)
public class SuperSettingTest {

    @Test
    public void leavingAfterChangesReinitsSdkAtTheNewUrlAndSetsRecorder() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getListeningPort to
        // build the URL.
        CloudServer second = new CloudServer(0, CloudServer.APP_ID, CloudServer.APP_SECRET);
        second.start(0, true);
        String url = "http://localhost:" + second.getListeningPort();
        // The Recorder comes from the application and outlives this test, so the finally block
        // puts back the values that the summaries below start from (16000, the default source,
        // saving on) for later tests.
        RecorderConfig recorder = Recorder.getInstance(RuntimeEnvironment.getApplication()).getRecorderConfig();
        try {
            ScreenSteps.initSdk();
            ActivityController<SuperSettingActivity> controller = Robolectric.buildActivity(SuperSettingActivity.class).setup();
            shadowOf(controller.get().getMainLooper()).idle();
            SuperSettingFragment fragment = (SuperSettingFragment) controller.get().getFragmentManager().findFragmentById(R.id.supersettingfragment);
            // Summaries before any change: a rate of 16000, audio source 0 and outlevel 0.
            assertEquals("16000", fragment.findPreference("src_simple_rate").getSummary().toString());
            assertEquals("0", fragment.findPreference("audiosource").getSummary().toString());
            assertEquals("0", fragment.findPreference("outlevel").getSummary().toString());

            // Opens the URL's edit dialog; the new URL is typed into its EditText and committed
            // with the positive button.
            click(fragment, "journalurl2");
            ((EditTextPreference) fragment.findPreference("journalurl2")).getEditText().setText(url);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(controller.get().getMainLooper()).idle();
            click(fragment, "src_simple_rate");
            // The first entry of the rate list gives the 8000 summary checked below; entry 1 of
            // the audiosource list must end up as MediaRecorder.AudioSource.MIC.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            shadowOf(controller.get().getMainLooper()).idle();
            click(fragment, "audiosource");
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            shadowOf(controller.get().getMainLooper()).idle();
            // Tapping savafile flips file saving, which started on, so it must be off after
            // leaving.
            click(fragment, "savafile");
            assertEquals(url, fragment.findPreference("journalurl2").getSummary().toString());
            assertEquals("8000", fragment.findPreference("src_simple_rate").getSummary().toString());

            controller.get().onBackPressed();
            // Runs the rest of the lifecycle so the work done on leaving starts before the
            // polling.
            controller.pause().stop().destroy();
            // Re-initialisation is asynchronous; getUsers turning non-null is taken as its end,
            // for up to 10000 ms.
            ScreenSteps.idleUntil(() -> VPRCSDK.getInstance().getUsers() != null, 10000);
            assertEquals(url, VPRCSDK.getInstance().getBaseu());
            assertEquals(8000, recorder.getSampleFreq());
            assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
            assertFalse(recorder.isFileSaveFlag());
        } finally {
            second.stop();
            recorder.setSampleFreq(16000);
            recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            recorder.setFileSaveFlag(true);
        }
    }

    /** Taps the preference's row in the fragment's list, as a finger does. */
    private static void click(SuperSettingFragment fragment, String key) {
        Preference preference = fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by identity with the Preference object, since the adapter's items
            // are compared with == against it.
            if (list.getAdapter().getItem(i) == preference) {
                // A null view is passed, and the idle afterwards lets the dialog or the change
                // posted by the click appear.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                shadowOf(fragment.getActivity().getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }
}
