/*
 * Plays synthetic microphone audio into the two live speech screens and reads what their result
 * view "show" displays. Each test initialises the SDK through ScreenSteps, feeds audio, and opens
 * the screen with a "tag" extra that picks the variant. It taps the image to start and again to
 * stop, then uses idleUntil to wait for a text or an SDK state. watch() records every version of
 * the show text, with green parts in brackets, so the tests can check how partials grow and when a
 * line closes.
 */
package com.lansalia.voiceaiexperience.ui;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.lansalia.asrsdk.ASRSDK;
import com.lansalia.asrsdk.ASRSDK1;
import com.lansalia.asrsdk.ASRSDKInterface;
import com.lansalia.voiceaiexperience.App;
import com.lansalia.voiceaiexperience.R;
import com.lansalia.vprcjavasdk.MThrowable;
import com.lansalia.vprcjavasdk.VPRCSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import testsupport.Audio;
import testsupport.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Live speech to text: HangyeActivity1 (ASRSDK1, transcription server) and HangyeActivity (ASRSDK, CRPV). */
@RunWith(RobolectricTestRunner.class)
public class HangyeScreensTest {
    /**
     * A closed line is one or more segments of the form "start-end" seconds plus a pitch, joined
     * by ", ", with two decimals. For example: "0.30-0.60s 130Hz, 0.60-0.90s 131Hz".
     */
    private static final String LINE = "\\d+\\.\\d\\d-\\d+\\.\\d\\ds \\d+Hz(, \\d+\\.\\d\\d-\\d+\\.\\d\\ds \\d+Hz)*";
    /**
     * A partial has one time per segment and one or more pitches joined by "/". For example:
     * "0.30s 130Hz/131Hz, 0.60s 129Hz".
     */
    private static final String PARTIAL = "\\d+\\.\\d\\ds \\d+Hz(/\\d+Hz)*(, \\d+\\.\\d\\ds \\d+Hz(/\\d+Hz)*)*";

    /** The button's rings pulse without end: frames follow the looper's clock (ScreenSteps.idleUntil advances it). */
    @Before
    public void pauseFrames() {
        // With frames paused, the endless animation cannot keep the looper busy while idleUntil
        // runs it.
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void dianliStreamsToTranscriptionServer() {
        StandIns.transcribe();
        ScreenSteps.initSdk();
        // The sequence is 300 ms of silence, 1.1 s of voice at 130, 1.2 s of silence, 0.7 s of
        // voice at 240, then 2 s of silence. The test expects two utterances that close as two
        // lines, each in its own pitch band.
        Audio.feedMicrophone(Audio.concat(Audio.silence(300), Audio.voice(130, 0.6, 1100), Audio.silence(1200),
                Audio.voice(240, 0.6, 700), Audio.silence(2000)));
        ActivityController<HangyeActivity1> controller = open(HangyeActivity1.class, HangyeActivity1.DIANLI);
        HangyeActivity1 activity = controller.get();
        assertEquals(activity.getString(R.string.title_dianli), text(activity, R.id.titletext));
        List<String> shown = watch(activity);

        activity.findViewById(R.id.image).performClick();
        // The limit -1 keeps the trailing empty string, so a length of 3 means two closed lines.
        // For example, "A\nB\n" splits to "A", "B", "".
        ScreenSteps.idleUntil(() -> text(activity, R.id.show).split("\n", -1).length == 3, 20000);
        // a partial that grew shows the earlier partial, then its new tail in green
        boolean grew = false;
        // Matches the whole text: a head without "[" followed by one bracketed green tail.
        Pattern grown = Pattern.compile("([^\\[]+)\\[([^\\]]+)]");
        for (int i = 0; i < shown.size(); i++) {
            Matcher partial = grown.matcher(shown.get(i));
            // A text counts as grown when its head equals an earlier text that had green, with
            // that text's brackets removed. For example, "[0.30s 130Hz]" followed by "0.30s
            // 130Hz[, 0.60s 131Hz]".
            grew |= partial.matches() && shown.subList(0, i).stream().anyMatch(
                    earlier -> earlier.contains("[") && earlier.replaceAll("[\\[\\]]", "").equals(partial.group(1)));
        }
        assertTrue(shown.toString(), grew);
        String[] lines = text(activity, R.id.show).split("\n");
        // The first line starts at 0.30 s, after the 300 ms of lead silence. The second starts at
        // 2.60 s (0.3 + 1.1 + 1.2). The pitch bands 120–139 and 230–249 surround 130 and 240.
        assertTrue(lines[0], lines[0].matches("0\\.30-0\\.60s 1[23]\\dHz(, \\d\\.\\d\\d-\\d\\.\\d\\ds 1[23]\\dHz)+"));
        assertTrue(lines[1], lines[1].matches("2\\.60-2\\.90s 2[34]\\dHz(, \\d\\.\\d\\d-\\d\\.\\d\\ds 2[34]\\dHz)+"));
        // the next utterance's first partial follows the closed line whole, in green
        String next = shown.stream().filter(s -> s.startsWith(lines[0] + "\n") && s.contains("[")).findFirst().get();
        assertTrue(next, next.matches(Pattern.quote(lines[0] + "\n") + "\\[" + PARTIAL + "]"));
        // trim() removes only the outer newlines, so here the line holds both closed lines joined
        // by "\n", and copyAndClear expects that text on the clipboard.
        String line = text(activity, R.id.show).trim();
        activity.findViewById(R.id.image).performClick();
        // The second tap stops the session, and the test waits for ASRSDK1 to reach STATE_FINISH
        // before copying.
        ScreenSteps.idleUntil(() -> ASRSDK1.getInstance().getStatue() == ASRSDKInterface.STATE_FINISH, 5000);

        copyAndClear(activity, line);
        controller.pause().stop().destroy();
    }

    @Test
    public void tongyongStreamsThroughCloud() {
        ScreenSteps.initSdk();
        // One utterance only, so the first closed line is the whole result.
        Audio.feedMicrophone(Audio.concat(Audio.silence(300), Audio.voice(120, 0.6, 1100), Audio.silence(2000)));
        ActivityController<HangyeActivity> controller = open(HangyeActivity.class, HangyeActivity.TONGYONG);
        HangyeActivity activity = controller.get();
        assertEquals(activity.getString(R.string.title_tongyong), text(activity, R.id.titletext));
        List<String> shown = watch(activity);

        activity.findViewById(R.id.image).performClick();
        // The first "\n" appears when the line closes.
        ScreenSteps.idleUntil(() -> text(activity, R.id.show).endsWith("\n"), 15000);
        // The first text shown is a partial, before any line has closed.
        assertTrue(shown.toString(), shown.get(0).matches(PARTIAL));
        String line = text(activity, R.id.show).trim();
        assertTrue(line, line.matches(LINE));
        activity.findViewById(R.id.image).performClick();
        // The stop tap adds another newline at once, with no idling between, giving the line
        // followed by two newlines.
        assertEquals(line + "\n\n", text(activity, R.id.show));
        ScreenSteps.idleUntil(() -> ASRSDK.getInstance().getStatue() == ASRSDKInterface.STATE_FINISH, 5000);

        copyAndClear(activity, line);
        controller.pause().stop().destroy();
        // The same class opened with the YILIAO tag shows title_yiliao, so the tag chooses the
        // title.
        ActivityController<HangyeActivity> yiliao = open(HangyeActivity.class, HangyeActivity.YILIAO);
        assertEquals(yiliao.get().getString(R.string.title_yiliao), text(yiliao.get(), R.id.titletext));
        yiliao.pause().stop().destroy();
    }

    /** Tapped off before the session opens: it is ended and the recorder does not start. */
    @Test
    public void dianliTappedOffBeforeTheSessionOpens() {
        StandIns.transcribe();
        ScreenSteps.initSdk();
        ActivityController<HangyeActivity1> controller = open(HangyeActivity1.class, HangyeActivity1.DIANLI);
        tapTwice(controller.get());
        controller.pause().stop().destroy();
    }

    @Test
    public void tongyongTappedOffBeforeTheSessionOpens() {
        ScreenSteps.initSdk();
        ActivityController<HangyeActivity> controller = open(HangyeActivity.class, HangyeActivity.TONGYONG);
        tapTwice(controller.get());
        controller.pause().stop().destroy();
    }

    /**
     * Starts and stops at once, before the session can open.
     */
    private static void tapTwice(Activity activity) {
        activity.findViewById(R.id.image).performClick();
        activity.findViewById(R.id.image).performClick();
        // Waits on wall-clock time, because the SDK threads run in real time while idleUntil runs
        // the looper. The 1.5 s wait has a 3 s limit.
        long settled = System.currentTimeMillis() + 1500;
        ScreenSteps.idleUntil(() -> System.currentTimeMillis() > settled, 3000);
        // An enabled clear button means the screen has returned to its idle state.
        assertTrue(activity.findViewById(R.id.clear).isEnabled());
    }

    /** With the cloud out of reach there is no login: the screen says so, and a tap's failed start shows hint_noinitasr. */
    @Test
    public void startWithoutLoginShowsHint() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.getApp());
        // Points the cloud address key at port 1 on this machine. The finally block removes the
        // key again, so later tests see the normal address.
        settings.edit().putString("journalurl2", "http://localhost:1").commit();
        try {
            // init() returns the error rather than a result, and the error is an MThrowable.
            assertTrue(init() instanceof MThrowable);
            ActivityController<HangyeActivity1> controller = open(HangyeActivity1.class, HangyeActivity1.DIANLI);
            Activity activity = controller.get();
            assertEquals(activity.getString(R.string.error_notinit), text(activity, R.id.errortext));
            activity.findViewById(R.id.image).performClick();
            ScreenSteps.idleUntil(() -> text(activity, R.id.errortext).equals(activity.getString(R.string.hint_noinitasr)), 3000);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.errortext).getVisibility());
            controller.pause().stop().destroy();
        } finally {
            settings.edit().remove("journalurl2").commit();
        }
    }

    private static Object init() {
        StandIns.cloud();
        Object[] answer = new Object[1];
        // The one-element array lets the lambda store the result or the error. idleUntil polls
        // until one of them arrives.
        VPRCSDK.getInstance().init(App.getApp(), BaseActivity.getConfig(App.getApp()), (result, e) -> answer[0] = e == null ? result : e);
        ScreenSteps.idleUntil(() -> answer[0] != null, 10000);
        return answer[0];
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> screen, String tag) {
        // The "tag" extra chooses which variant of the screen opens.
        return Robolectric.buildActivity(screen, new Intent(App.getApp(), screen).putExtra("tag", tag)).setup();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Every text the result view shows, with its green parts in [ ]. */
    private static List<String> watch(Activity activity) {
        // A list that stays safe to read from the test while the watcher keeps adding to it.
        List<String> shown = new CopyOnWriteArrayList<>();
        ((TextView) activity.findViewById(R.id.show)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Inside each span, ']' is inserted at the end before '[' is inserted at the
                // start, so the start offset still points at the same character. For example, a
                // green span 4–9 gets ']' at 9, then '[' at 4.
                StringBuilder marked = new StringBuilder(s);
                ForegroundColorSpan[] spans = s.getSpans(0, s.length(), ForegroundColorSpan.class);
                for (int i = spans.length - 1; i >= 0; i--) {
                    // Only green spans are marked, since the tests compare only the green tail.
                    if (spans[i].getForegroundColor() == Color.GREEN) {
                        marked.insert(s.getSpanEnd(spans[i]), ']').insert(s.getSpanStart(spans[i]), '[');
                    }
                }
                shown.add(marked.toString());
            }
        });
        return shown;
    }

    private static void copyAndClear(Activity activity, String line) {
        activity.findViewById(R.id.copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts exactly the trimmed text shown on the clipboard, as its first item.
        assertEquals(line, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        activity.findViewById(R.id.clear).performClick();
        // Clear empties the result view.
        assertEquals("", text(activity, R.id.show));
    }
}
