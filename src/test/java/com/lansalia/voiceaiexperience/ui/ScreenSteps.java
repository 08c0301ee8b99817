/*
 * Helpers that let the Robolectric screen tests wait for VPRCSDK callbacks that arrive on other
 * threads, start the SDK with the app's own config, and register users from generated recordings.
 * initSdk and call both park the callback's result and error in a two-slot array and spin
 * idleUntil until either slot fills, then fail on any reported error. register uses the model type
 * from the config that init set, so initSdk has to run first.
 */
package com.lansalia.voiceaiexperience.ui;

import android.app.Application;

import com.lansalia.vprcjavasdk.VPRCSDK;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import testsupport.Audio;
import testsupport.StandIns;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Steps the screen tests share: waiting for the cloud's answers on the main looper, the SDK started, voices registered. */
final class ScreenSteps {
    private ScreenSteps() {
    }

    /** Runs the main looper (its clock too) until done holds; the cloud answers from other threads. */
    static void idleUntil(BooleanSupplier done, long millis) {
        // The deadline uses the wall clock, not the looper's clock, because the answers come from
        // real threads. Each pass advances the main looper by 50 ms and then sleeps 20 ms so those
        // threads can post their results.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** VPRCSDK.init against the cloud stand-in with the app's own config, as the screens start it. */
    static void initSdk() {
        StandIns.cloud();
        Application app = RuntimeEnvironment.getApplication();
        Object[] answer = new Object[2];
        VPRCSDK.getInstance().init(app, BaseActivity.getConfig(app), (result, e) -> {
            // A null result is stored as "", so a successful callback with no body still counts as
            // answered. The wait ends when either slot is non-null.
            answer[0] = result == null ? "" : result;
            answer[1] = e;
        });
        idleUntil(() -> answer[0] != null || answer[1] != null, 10000);
        assertNull(answer[1]);
    }

    /** Registers a user (the master when name is null) from three recordings of a voice of this pitch. */
    static void register(String name, double pitch) throws Exception {
        List<String> fileids = new ArrayList<>();
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        for (int i = 0; i < 3; i++) {
            // Each of the three takes raises the pitch by 3, for example 200, 203 and 206 for a
            // pitch of 200. The takes therefore differ slightly while staying one voice.
            File wav = Audio.wavFile(dir, "take" + i + ".wav", Audio.voice(pitch + 3 * i, 0.6, 2400));
            // The upload answers with JSON whose "list" holds one entry. That entry's "fileid" is
            // what registration refers to, so the three ids are collected in order.
            fileids.add(new JSONObject(call(r -> VPRCSDK.getInstance().VPRCSdkVoiceprintUploadvad(wav, r,
                    VPRCSDK.getInstance().getConfig().getModeltype(), "0", null)))
                    .getJSONArray("list").getJSONObject(0).getString("fileid"));
        }
        // A null name registers the master through registerMaster, and any other name goes through
        // regiseter. Both calls use the same rate and file ids.
        if (name == null) {
            call(r -> VPRCSDK.getInstance().registerMaster(Audio.RATE, fileids, r, false));
        } else {
            call(r -> VPRCSDK.getInstance().regiseter(name, Audio.RATE, fileids, r, false));
        }
    }

    private interface Request {
        void send(com.lansalia.vprcjavasdk.Response response);
    }

    /**
     * Sends one request and blocks on the main looper until its callback fires. The error's string
     * is the assertion message, so a failed call shows why. Returns the result, or "" when the SDK
     * answered with null.
     */
    private static String call(Request request) {
        Object[] answer = new Object[2];
        request.send((result, e) -> {
            answer[0] = result == null ? "" : result;
            answer[1] = e;
        });
        idleUntil(() -> answer[0] != null || answer[1] != null, 10000);
        assertNull(String.valueOf(answer[1]), answer[1]);
        return (String) answer[0];
    }
}
