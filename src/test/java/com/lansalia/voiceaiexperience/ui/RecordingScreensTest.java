/*
 * Exercises every screen that records a take with the lvyin button. say() waits for the button's
 * ready text, presses the centre of its ring with real touch events, and holds until
 * RecorderTest.speak's flag turns true. It then releases, or slides up first to cancel. result()
 * reads the ResultActivity intent each screen starts. Before each test, permissions, a 1000 ms
 * minimum take and the SDK are set up; afterwards the recorder is destroyed. Recording threads run
 * in real time, so some waits use the wall clock.
 */
package com.lansalia.voiceaiexperience.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansalia.voiceaiexperience.R;
import com.lansalia.voiceaiexperience.recorder.Recorder;
import com.lansalia.voiceaiexperience.recorder.RecorderTest;
import com.lansalia.vprcjavasdk.VPRCSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import testsupport.Audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recording screens (the main screen's entries that need a master, register, verify, identify, gender, liveness, social security) through the button's gestures, the recorder and the cloud. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class RecordingScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        // the button's rings pulse without end: frames follow the looper's clock
        ShadowChoreographer.setPaused(true);
        // Granted before any screen opens, so no screen asks for them.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With time control on and a 1000 ms minimum, a 500 ms take is refused as too short.
        Recorder.getInstance(app).getRecorderConfig().setTimeControl(true);
        Recorder.getInstance(app).getRecorderConfig().setMintime_msecond(1000);
        ScreenSteps.initSdk();
    }

    @After
    public void stop() {
        // Releases the shared recorder so the next test starts without it.
        Recorder.getInstance(app).onDestory();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Long press on the button while the voice is spoken, then release, or slide up and release to cancel. */
    private static void say(Activity activity, short[] voice, boolean cancel) {
        say(activity, voice, cancel, () -> { });
    }

    private static void say(Activity activity, short[] voice, boolean cancel, Runnable released) {
        View button = activity.findViewById(R.id.lvyin);
        String idle = activity.getString(R.string.defast1);
        // The press is made only after ts shows defast1, the text the button shows between takes,
        // with short idles so the button is laid out.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(100));
        ScreenSteps.idleUntil(() -> idle.equals(text(button, R.id.ts)), 10000);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(50));
        View ring = button.findViewById(R.id.imagelay);
        int[] at = new int[2];
        // The ring's screen position plus half its size gives its centre. Dispatching to the decor
        // view routes the touch to the button as a real one would be.
        ring.getLocationOnScreen(at);
        float x = at[0] + ring.getWidth() / 2f;
        float y = at[1] + ring.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        AtomicBoolean heard = RecorderTest.speak(voice);
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The press is held until heard turns true, so the whole voice falls inside the take.
        ScreenSteps.idleUntil(heard::get, 10000);
        if (cancel) {
            // Sliding 200 px up before release is the cancel gesture.
            y -= 200;
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
            shadowOf(activity.getMainLooper()).idle();
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Runs between the release and the settling wait; sayAndClose uses it to close the screen
        // while the take uploads.
        released.run();
        // the recording thread ends the take in real time: let its end reach the screen
        long settled = System.currentTimeMillis() + 200;
        ScreenSteps.idleUntil(() -> System.currentTimeMillis() > settled, 2000);
    }

    /** The "result" of the ResultActivity the screen opens. */
    private static String result(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // peek does not remove the start, so the wait can poll. The get below removes it, so the
        // next result() sees the next start.
        ScreenSteps.idleUntil(() -> shadow.peekNextStartedActivityForResult() != null, 15000);
        Intent intent = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ResultActivity.class.getName(), intent.getComponent().getClassName());
        // The username is appended when present, for example "swrecongnize_success Alice".
        return intent.getStringExtra("result") + (intent.hasExtra("username") ? " " + intent.getStringExtra("username") : "");
    }

    /**
     * With no master registered, the title_sure entry opens GuideRegisteActivity for a result.
     * Three takes at 130, 133 and 136 Hz register the master. The results are then handed back by
     * hand, up to main, which opens SWSureActivity.
     */
    @Test
    public void validateEntryRegistersTheMasterFirst() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = main.list.get(0).getView().findViewById(R.id.recycleview);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.title);
            if (title != null && main.getString(R.string.title_sure).contentEquals(title.getText())) {
                list.getChildAt(i).performClick();
            }
        }
        ShadowActivity.IntentForResult toGuide = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(GuideRegisteActivity.class.getName(), toGuide.intent.getComponent().getClassName());
        GuideRegisteActivity guide = Robolectric.buildActivity(GuideRegisteActivity.class, toGuide.intent).setup().get();
        guide.findViewById(R.id.toregister).performClick();
        ShadowActivity.IntentForResult toRegister = shadowOf(guide).getNextStartedActivityForResult();
        assertEquals(RegisterActivity.class.getName(), toRegister.intent.getComponent().getClassName());
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, toRegister.intent).setup().get();
        for (int i = 0; i < 3; i++) {
            say(register, Audio.voice(130 + 3 * i, 0.6, 2000), false);
        }
        // %s becomes a digit class from 0 to 3, so any step of the dialog's countdown matches.
        String countdown = register.getString(R.string.ssss).replace("%s", "[0-3]");
        ScreenSteps.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.ssss).matches(countdown), 15000);
        ScreenSteps.idleUntil(register::isFinishing, 8000);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertTrue(VPRCSDK.getInstance().isValidateRegisterMaster());

        // Results between activities built separately are not delivered by themselves, so each one
        // is forwarded with receiveResult.
        shadowOf(guide).receiveResult(toRegister.intent, Activity.RESULT_OK, null);
        assertTrue(guide.isFinishing());
        shadowOf(main).receiveResult(toGuide.intent, shadowOf(guide).getResultCode(), null);
        assertEquals(SWSureActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerStepsShortTakeAndFailedRegistration() throws Exception {
        // Bob is registered before the screen opens, so registering the same name after the third
        // take fails.
        ScreenSteps.register("Bob", 150);
        Intent intent = new Intent(app, RegisterActivity.class).putExtra("username", "Bob");
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        View button = register.findViewById(R.id.lvyin);
        assertEquals(register.getString(R.string.title_recongnize3), text(register.getWindow().getDecorView(), R.id.titletext));

        // 500 ms is under the 1000 ms minimum, so the take is refused and no step advances.
        say(register, Audio.voice(150, 0.6, 500), false);
        ScreenSteps.idleUntil(() -> button.findViewById(R.id.errortext).getVisibility() == View.VISIBLE, 5000);
        assertEquals(register.getString(R.string.errorhint_tooshort), text(button, R.id.errortext));

        // Each accepted take enables the next step, t2 and then t3.
        int[] steps = {R.id.t2, R.id.t3};
        for (int step : steps) {
            assertTrue(!register.findViewById(step).isEnabled());
            say(register, Audio.voice(150, 0.6, 2000), false);
            ScreenSteps.idleUntil(() -> register.findViewById(step).isEnabled(), 15000);
        }
        // Bob is taken: the registration fails and the three steps start again
        say(register, Audio.voice(150, 0.6, 2000), false);
        ScreenSteps.idleUntil(() -> !register.findViewById(R.id.t3).isEnabled(), 15000);
        assertTrue(!register.findViewById(R.id.t2).isEnabled());
        assertEquals(register.getString(R.string.hint_registerhint1), text(register.getWindow().getDecorView(), R.id.registerhint));
        assertEquals(View.VISIBLE, button.findViewById(R.id.errortext).getVisibility());
        // A failed registration resets the steps but keeps the screen open.
        assertTrue(!register.isFinishing());
    }

    /** Closed while its take uploads, with no screen left: the cloud's refusal (too little voice) shows, without a crash. */
    @Test
    public void registerClosedBeforeTheUploadsAnswer() {
        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class).setup();
        // 1.3 s in all passes the 1000 ms minimum, so the take is uploaded.
        sayAndClose(controller, Audio.concat(Audio.voice(150, 0.6, 700), Audio.silence(600)));
    }

    /** The same for the registration's answer: Bob is taken. */
    @Test
    public void registerClosedBeforeTheRegistrationsAnswer() throws Exception {
        ScreenSteps.register("Bob", 150);
        Intent intent = new Intent(app, RegisterActivity.class).putExtra("username", "Bob");
        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class, intent).setup();
        for (int step : new int[]{R.id.t2, R.id.t3}) {
            say(controller.get(), Audio.voice(150, 0.6, 2000), false);
            ScreenSteps.idleUntil(() -> controller.get().findViewById(step).isEnabled(), 15000);
        }
        sayAndClose(controller, Audio.voice(150, 0.6, 2000));
    }

    /**
     * Inside the release callback, the test waits until the progress view shows, meaning the
     * upload is in flight, and then destroys the screen. Afterwards it waits for errortext on the
     * button view, which outlives the screen.
     */
    private static void sayAndClose(ActivityController<RegisterActivity> controller, short[] voice) {
        View button = controller.get().findViewById(R.id.lvyin);
        say(controller.get(), voice, false, () -> {
            ScreenSteps.idleUntil(() -> button.findViewById(R.id.progress).getVisibility() == View.VISIBLE, 5000);
            controller.pause().stop().destroy();
        });
        ScreenSteps.idleUntil(() -> button.findViewById(R.id.errortext).getVisibility() == View.VISIBLE, 15000);
    }

    @Test
    public void swSureMatchesOnlyTheMastersVoice() throws Exception {
        ScreenSteps.register(null, 120);
        // the read text comes before the first layout, and is wrapped once the button has its width
        ActivityController<SWSureActivity> controller = Robolectric.buildActivity(SWSureActivity.class).create().start().postCreate(null).resume();
        SWSureActivity sure = controller.get();
        View button = sure.findViewById(R.id.lvyin);
        TextView read = button.findViewById(R.id.str);
        ScreenSteps.idleUntil(() -> read.length() > 0, 5000);
        assertEquals(0, button.getWidth());
        controller.visible();
        shadowOf(sure.getMainLooper()).idleFor(Duration.ofMillis(100));
        String firstLine = read.getText().toString().split("\n")[0];
        // The first wrapped line must hold at least two words separated by a space.
        assertTrue(firstLine, read.getWidth() > 0 && firstLine.matches("\\S+ \\S+.*"));
        // A voice at the master's 120 Hz matches. Then 240 Hz at 0.3 amplitude does not match.
        say(sure, Audio.voice(120, 0.6, 1600), false);
        assertEquals("swsure_success", result(sure));
        say(sure, Audio.voice(240, 0.3, 1600), false);
        assertEquals("swsure_failed", result(sure));

        ((Toolbar) sure.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_reregister, 0);
        ShadowActivity.IntentForResult reregister = shadowOf(sure).getNextStartedActivityForResult();
        assertEquals(RegisterActivity.class.getName(), reregister.intent.getComponent().getClassName());
        // The re-register intent carries isregst set to true.
        assertTrue(reregister.intent.getBooleanExtra("isregst", false));
    }

    @Test
    public void swRecongnize2NamesTheSpeaker() throws Exception {
        ScreenSteps.register("Alice", 200);
        SWRecongnize2Activity identify = Robolectric.buildActivity(SWRecongnize2Activity.class).setup().get();
        // The voice at Alice's 200 Hz is identified by name, while 110 Hz is not identified.
        say(identify, Audio.voice(200, 0.6, 1600), false);
        assertEquals("swrecongnize_success Alice", result(identify));
        say(identify, Audio.voice(110, 0.3, 1600), false);
        assertEquals("swrecongnize_failed", result(identify));
    }

    @Test
    public void swSexFromPitch() {
        SWSexActivity sex = Robolectric.buildActivity(SWSexActivity.class).setup().get();
        // 110 Hz reads as men, 230 Hz as women.
        say(sex, Audio.voice(110, 0.6, 1600), false);
        assertEquals("swsex_men", result(sex));
        say(sex, Audio.voice(230, 0.6, 1600), false);
        assertEquals("swsex_women", result(sex));
    }

    @Test
    public void huotiLiveVoiceAndSteadyTone() {
        HuotiActivity huoti = Robolectric.buildActivity(HuotiActivity.class).setup().get();
        say(huoti, Audio.voice(160, 0.6, 1600), false);
        assertEquals("huoti_success", result(huoti));
        // A live voice passes, while a steady tone at the same kind of pitch, padded with 300 ms
        // of silence on each side, fails.
        say(huoti, Audio.concat(Audio.silence(300), Audio.tone(160, 1600, 6000), Audio.silence(300)), false);
        assertEquals("huoti_failed", result(huoti));
    }

    @Test
    public void sheBaoChecksReadDigitsAndCloses() throws Exception {
        ScreenSteps.register(null, 120);
        SheBaoActivity entry = Robolectric.buildActivity(SheBaoActivity.class).setup().get();
        entry.findViewById(R.id.toregister).performClick();
        // The entry's toregister click starts SheBaoActivity2, which is built from that intent.
        Intent next = shadowOf(entry).getNextStartedActivity();
        ActivityController<SheBaoActivity2> controller = Robolectric.buildActivity(SheBaoActivity2.class, next).setup();
        SheBaoActivity2 check = controller.get();
        // Waits for a countdown such as "5s" and for two groups of four digits to read.
        ScreenSteps.idleUntil(() -> text(check.getWindow().getDecorView(), R.id.xunhuanjishi).matches("[1-9]s"), 5000);
        ScreenSteps.idleUntil(() -> text(check.findViewById(R.id.lvyin), R.id.str).matches("\\d{4} +\\d{4}"), 5000);

        // The take is cancelled by sliding up, after which hehe is shown.
        say(check, Audio.voice(120, 0.6, 3200), true);
        assertEquals(View.VISIBLE, check.findViewById(R.id.hehe).getVisibility());

        // one steady stretch does not read the digits: 500010, worded by MessageTable
        say(check, Audio.concat(Audio.silence(300), Audio.tone(150, 2000, 6000), Audio.silence(300)), false);
        // The failure shows missmatchcontent3 in the button's errortext.
        ScreenSteps.idleUntil(() -> check.getString(R.string.missmatchcontent3).equals(text(check.findViewById(R.id.lvyin), R.id.errortext)), 15000);

        // A good reading shows result_suresuccess and the idpass image, and then the screen
        // finishes by itself.
        say(check, Audio.voice(120, 0.6, 3200), false);
        ScreenSteps.idleUntil(() -> check.findViewById(R.id.result).getVisibility() == View.VISIBLE, 15000);
        assertEquals(check.getString(R.string.result_suresuccess), text(check.getWindow().getDecorView(), R.id.resulttext));
        assertEquals(R.mipmap.idpass, shadowOf(((ImageView) check.findViewById(R.id.resultimage)).getDrawable()).getCreatedFromResId());
        ScreenSteps.idleUntil(check::isFinishing, 8000);
        controller.pause().stop().destroy();
    }
}
