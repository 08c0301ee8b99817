/*
 * Exercises VPRCSDK end to end against localhost:18080 after StandIns.cloud(). Each test begins
 * with a fresh init on a random group, so users from other tests never show up. Requests go
 * through call, which passes a callback, idles until it fires and returns {result, error}. The
 * upload helpers first write synthetic WAV audio from Audio and return the fileid that later
 * register, verify and analysis calls take. Answers are checked in both forms: plain strings by
 * default and, once Config.productmode is set, raw JSON read by the SWSureActivity and
 * HuotiActivity helpers. Config statics are saved on construction and restored after each test.
 */
package com.lansalia.vprcjavasdk;

import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lansalia.voiceaiexperience.R;
import com.lansalia.voiceaiexperience.ui.HuotiActivity;
import com.lansalia.voiceaiexperience.ui.SWSureActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import testsupport.Audio;
import testsupport.StandIns;
import testsupport.Wait;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The SDK calls of the recording screens against the cloud stand-in, in both modes, and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class VPRCSDKTest {
    /**
     * MASTER is a 120 Hz voice with brightness 0.5 and OTHER a 230 Hz voice with brightness 0.85,
     * both 3000 ms long, so the two speakers differ; the gender checks rely on these pitches.
     */
    private static final short[] MASTER = Audio.voice(120, 0.5, 3000), OTHER = Audio.voice(230, 0.85, 3000);
    /**
     * Pairs the key file1 with the eight-digit text that the read-text check expects to hear.
     */
    private static final String DIGITS = "{\"asrTextList\":[{\"key\":\"file1\",\"asrText\":\"12345678\"}]}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final VPRCSDK sdk = VPRCSDK.getInstance();
    /**
     * Captured when the test instance is built, before initSdk or a test changes them, so restore
     * can put them back.
     */
    private final boolean productmode = Config.productmode, asvCheck = Config.ASV_CHECK;
    private final int readTimeout = Config.READ_TIMEOUT;
    /**
     * Cleared by any callback or progress report that arrives off the main looper, and checked in
     * restore.
     */
    private boolean allOnMain = true;

    @Before
    public void initSdk() {
        StandIns.cloud();
        Config.ASV_CHECK = true;
        // init must answer with no error, or every test fails in setup.
        assertNull(call(r -> sdk.init(RuntimeEnvironment.getApplication(), config("vai-demo-secret", "http://localhost:18080"), r))[1]);
    }

    @After
    public void restore() {
        Config.productmode = productmode;
        Config.ASV_CHECK = asvCheck;
        Config.READ_TIMEOUT = readTimeout;
        assertTrue("answers come on the main looper", allOnMain);
    }

    @Test
    public void registerVerifyIdentifyAndRemoveInBothModes() throws Exception {
        List<Integer> progress = new ArrayList<>();
        // Three registration uploads of the master voice with type "0"; only the first reports
        // progress, and its last report must be 100.
        List<String> master = Arrays.asList(upload(MASTER, "0", progress), upload(MASTER, "0", null), upload(MASTER, "0", null));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        VPRCNetImpl.otherParams.put("phone_type", "robolectric");
        VPRCSDKImpl.getInstance().asrtemP = new VPRCSDKImpl.AsrtemP(false, "model_asr_number", true);
        assertNull(call(r -> sdk.registerMaster(Audio.RATE, master, r, false))[1]);
        assertTrue(sdk.isValidateRegisterMaster());
        List<String> other = Collections.singletonList(upload(OTHER, "0", null));
        assertNull(call(r -> sdk.regiseter("Tom", Audio.RATE, other, r, false))[1]);
        assertEquals(2, sdk.getUsers().size());
        // After registration, both the taken name "Tom" and "master" in lower case are refused as
        // new names.
        assertFalse(sdk.isValidateUsername("Tom"));
        assertFalse(sdk.isValidateUsername("master"));

        // Verification samples are uploaded with type "1", apart from the registration ones.
        List<String> masterAgain = Collections.singletonList(upload(MASTER, "1", null));
        List<String> otherAgain = Collections.singletonList(upload(OTHER, "1", null));
        // In the default mode verifyMaster answers the string "true" or "false", and verifyAll a
        // JSON list of CloudeUser whose first entry must be Tom for Tom's voice.
        assertEquals("true", call(r -> sdk.verifyMaster(Audio.RATE, masterAgain, r))[0]);
        assertEquals("false", call(r -> sdk.verifyMaster(Audio.RATE, otherAgain, r))[0]);
        List<CloudeUser> found = new Gson().fromJson((String) call(r -> sdk.verifyAll(Audio.RATE, otherAgain, r))[0], new TypeToken<List<CloudeUser>>() {
        }.getType());
        assertEquals("Tom", found.get(0).getClient_name());

        // From here the answers are the server's JSON: Ispass must accept the master and reject
        // Tom's voice, and the printed result must name Master.
        Config.productmode = true;
        String verified = (String) call(r -> sdk.verifyMaster(Audio.RATE, masterAgain, r))[0];
        assertTrue(SWSureActivity.Ispass(verified));
        assertTrue(SWSureActivity.getPrintResultStr(verified), SWSureActivity.getPrintResultStr(verified).contains("client_name：Master"));
        assertFalse(SWSureActivity.Ispass((String) call(r -> sdk.verifyMaster(Audio.RATE, otherAgain, r))[0]));
        String identified = (String) call(r -> sdk.verifyAll(Audio.RATE, otherAgain, r))[0];
        // Identification in product mode puts Tom first in matching_list.
        assertEquals("Tom", new JSONObject(identified).getJSONArray("matching_list").getJSONObject(0).getString("client_name"));

        // Removal uses the clientid from the earlier verifyAll list; afterwards one user remains
        // and "Tom" is free again.
        assertNull(call(r -> sdk.removeuser(found.get(0).getClientid(), r))[1]);
        assertEquals(1, sdk.getUsers().size());
        assertTrue(sdk.isValidateUsername("Tom"));
    }

    @Test
    public void textGenderLivenessAndReadTextCheckInBothModes() throws Exception {
        // The model_number text comes back as a JSON text array whose first entry is eight digits;
        // asking for 8 entries gives 8.
        JSONArray digits = new JSONObject((String) call(r -> sdk.getText("model_number", r))[0]).getJSONArray("text");
        assertTrue(digits.getString(0).matches("\\d{8}"));
        assertEquals(8, new JSONObject((String) call(r -> sdk.VPRCSdkTrainingTextGet("model_number", 8, r))[0]).getJSONArray("text").length());
        // This text request returns one string whose phrases are joined by a full-width comma.
        String phrases = new JSONObject((String) call(r -> sdk.VPRCSdkTrainingTextGet("model_short_cn_dnn", 1, 2, "g", r))[0]).getString("text");
        assertTrue(phrases, phrases.contains("，"));

        // Uploads through VPRCSdkVoiceprintUploadvadNoAsv with type "1".
        List<String> man = Collections.singletonList(uploadNoAsv(MASTER));
        List<String> woman = Collections.singletonList(uploadNoAsv(OTHER));
        // 500 ms of silence and then 2500 ms of a steady 200 Hz tone at amplitude 8000, with no
        // syllable envelope, which analyhuoti must answer "false".
        List<String> tone = Collections.singletonList(uploadNoAsv(Audio.concat(Audio.silence(500), Audio.tone(200, 2500, 8000))));
        // The 120 Hz voice must be judged "men" and the 230 Hz voice "women".
        assertEquals("men", call(r -> sdk.analygender(Audio.RATE, man, r))[0]);
        assertEquals("women", call(r -> sdk.analygender(Audio.RATE, woman, r))[0]);
        assertEquals("true", call(r -> sdk.analyhuoti(Audio.RATE, man, r))[0]);
        assertEquals("false", call(r -> sdk.analyhuoti(Audio.RATE, tone, r))[0]);
        Config.productmode = true;
        String gender = (String) call(r -> sdk.analygender(Audio.RATE, woman, r))[0];
        // getSex reads only the feature object of the product-mode answer and must return true for
        // the 230 Hz voice.
        assertTrue(SWSureActivity.getSex(new JSONObject(gender).getJSONObject("feature").toString()));
        assertTrue(HuotiActivity.IspassHuoti((String) call(r -> sdk.analyhuoti(Audio.RATE, man, r))[0]));
        assertFalse(HuotiActivity.IspassHuoti((String) call(r -> sdk.analyhuoti(Audio.RATE, tone, r))[0]));

        // eight syllables read for eight digits pass; one long tone does not
        File eight = Audio.wavFile(folder.getRoot(), "eight.wav", Audio.voice(120, 0.5, 3200));
        // 3200 ms of voice at 400 ms per syllable makes the eight syllables; the accepted check
        // returns a fileid.
        String checked = (String) call(r -> sdk.uploadAsrCheck(eight, "model_asr_number", DIGITS, r, null))[0];
        assertTrue(new JSONObject(checked).getJSONArray("list").getJSONObject(0).has("fileid"));
        File hum = Audio.wavFile(folder.getRoot(), "hum.wav", Audio.concat(Audio.silence(500), Audio.tone(200, 3000, 8000)));
        // The same check on a hum answers with error 500010 instead of a result.
        assertError("500010", call(r -> sdk.uploadAsrCheck(hum, "model_asr_number", DIGITS, r, null)));
    }

    @Test
    public void refusalsComeAsMThrowables() throws Exception {
        // A file id the server never issued is refused with 500003.
        assertError("500003", call(r -> sdk.verifyMaster(16000, Collections.singletonList("no-such-file"), r)));
        File quiet = Audio.wavFile(folder.getRoot(), "quiet.wav", Audio.silence(3000));
        // Three seconds of silence is refused at upload with 500004.
        assertError("500004", call(r -> sdk.VPRCSdkVoiceprintUploadvad(quiet, r, "model_vpr_number", "1", null)));
        // an upload asking for the liveness check refuses a steady tone at verification
        String tone = upload(Audio.concat(Audio.silence(500), Audio.tone(150, 2500, 8000)), "0", null);
        // With true as its last argument, registerMaster refuses the tone with 500005, and the
        // hint must carry the expected message.
        Object[] refused = call(r -> sdk.registerMaster(Audio.RATE, Collections.singletonList(tone), r, true));
        assertError("500005", refused);
        assertTrue(((MThrowable) refused[1]).getHint().contains("活体检测失败"));

        // A wrong secret fails init with 500001, and getUsers is null afterwards, so the users
        // from the earlier init are not kept.
        Object[] wrongSecret = call(r -> sdk.init(RuntimeEnvironment.getApplication(), config("wrong", "http://localhost:18080"), r));
        assertError("500001", wrongSecret);
        assertNull(sdk.getUsers());
    }

    @Test
    public void timeoutIs408WordedAsTheAppsNetworkTimeout() throws Exception {
        // The socket accepts connections but never answers, and READ_TIMEOUT is cut to 1000 ms, so
        // init must time out with 408 and the app's network_timeout text as its message;
        // try-with-resources closes the socket even when an assertion fails.
        try (ServerSocket silent = new ServerSocket(0)) {
            Config.READ_TIMEOUT = 1000;
            Object[] answer = call(r -> sdk.init(RuntimeEnvironment.getApplication(), config("vai-demo-secret", "http://localhost:" + silent.getLocalPort()), r));
            assertError("408", answer);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_timeout), ((Throwable) answer[1]).getMessage());
        }
    }

    private Config config(String secret, String url) {
        // The overridden getGroup_name gives each config its own random group, which keeps each
        // init's users apart.
        final String group = "sdk-" + UUID.randomUUID();
        Config config = new Config(RuntimeEnvironment.getApplication(), "vai-demo-app", secret) {
            @Override
            public String getGroup_name() {
                return group;
            }
        };
        config.setBaseurl(url);
        return config;
    }

    /** Runs one SDK call and idles the main looper until it answers: {result, error}. */
    private Object[] call(Consumer<Response> request) {
        // A third slot marks that an answer arrived, because a call may answer with both result
        // and error null; Wait.until polls it for up to 30000 ms.
        Object[] answer = new Object[3];
        request.accept((result, e) -> {
            // Records whether this answer ran on the main looper; once false, &= keeps it false.
            allOnMain &= Looper.myLooper() == Looper.getMainLooper();
            answer[0] = result;
            answer[1] = e;
            answer[2] = true;
        });
        Wait.until("an SDK answer", 30000, () -> answer[2] != null);
        return answer;
    }

    private String upload(short[] voice, String type, List<Integer> progress) throws Exception {
        File wav = Audio.wavFile(folder.getRoot(), UUID.randomUUID() + ".wav", voice);
        // The progress listener is built only when a list is given, and it records each reported
        // value.
        Object[] answer = call(r -> sdk.VPRCSdkVoiceprintUploadvad(wav, r, "model_vpr_number", type, progress == null ? null : p -> {
            allOnMain &= Looper.myLooper() == Looper.getMainLooper();
            progress.add(p);
        }));
        // The fileid of the first uploaded entry is what the register and verify calls take.
        return new JSONObject((String) answer[0]).getJSONArray("list").getJSONObject(0).getString("fileid");
    }

    private String uploadNoAsv(short[] voice) throws Exception {
        File wav = Audio.wavFile(folder.getRoot(), UUID.randomUUID() + ".wav", voice);
        return new JSONObject((String) call(r -> sdk.VPRCSdkVoiceprintUploadvadNoAsv(wav, r, "model_vpr_number", "1", null))[0])
                .getJSONArray("list").getJSONObject(0).getString("fileid");
    }

    private static void assertError(String errmsgid, Object[] answer) {
        // An error answer carries no result; the failure message shows the whole error through
        // String.valueOf, and the cast fails if the error is not an MThrowable.
        assertNull(answer[0]);
        assertEquals(String.valueOf(answer[1]), errmsgid, ((MThrowable) answer[1]).getErrmsgid());
    }
}
