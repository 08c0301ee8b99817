/*
 * Defines the public surface of the SDK. getInstance gives one instance per process, and init
 * starts a session on it. Uploads return file ids, which the registration, verification and
 * analysis calls then take. The calls rely on this order: init, then upload (with the read-text
 * check if wanted), then register or verify using the returned fileids. getUsers and the two
 * isValidate methods read the user list that init caches and that register and remove refresh.
 */
package com.lansalia.vprcjavasdk;

import android.content.Context;

import java.io.File;
import java.util.List;

/**
 * The voiceprint cloud SDK. Every call answers through its Response on the main looper: the
 * cloud's JSON (or the short form named below), or an MThrowable.
 */
public abstract class VPRCSDK {

    /**
     * Always returns the single VPRCSDKImpl, which is created on first use.
     */
    public static VPRCSDK getInstance() {
        return VPRCSDKImpl.getInstance();
    }

    /**
     * Logs in with the config's app id and secret and loads the users of its group. Until that
     * succeeds getUsers() is null.
     */
    public abstract void init(Context context, Config config, Response response);

    /**
     * The users of the group ({@link CloudeUser}), or null before init succeeded.
     */
    public abstract List<CloudeUser> getUsers();

    /**
     * The Config passed to the most recent init, or null before any init.
     */
    public abstract Config getConfig();

    /**
     * The base URL that requests are sent to: the config's after init, or the one with a port that
     * VPRCSdkLogin stored.
     */
    public abstract String getBaseu();

    /**
     * The app id that every request after login carries.
     */
    public abstract String getApp_id();

    /**
     * The token of the last successful login. init clears it first, so it stays null until init's
     * own login succeeds.
     */
    public abstract String getAccess_token();

    /**
     * True when the group holds the master ("Master").
     */
    public abstract boolean isValidateRegisterMaster();

    /**
     * True when the name can be registered: letters, digits, spaces or CJK characters, not the
     * master's name and not taken by a user of the group.
     */
    public abstract boolean isValidateUsername(String name);

    /**
     * Uploads a WAV file for voice activity detection, with the liveness check when
     * Config.ASV_CHECK is set. type: "0" to register, "1" to verify. Answers
     * {"list":[{"key":"file1","fileid":...,"feature":{...}}]}.
     */
    public abstract void VPRCSdkVoiceprintUploadvad(File file, Response response, String modeltype, String type, Progress progress);

    /**
     * As VPRCSdkVoiceprintUploadvad, never asking for the liveness check.
     */
    public abstract void VPRCSdkVoiceprintUploadvadNoAsv(File file, Response response, String modeltype, String type, Progress progress);

    /**
     * Uploads a WAV file whose speech must match the read text given in asrTextList
     * ({"asrTextList":[{"key":"file1","asrText":...}]}); a mismatch is error "500010".
     */
    public abstract void uploadAsrCheck(File file, String model_asr_type, String asrTextList, Response response, Progress progress);

    /**
     * count read texts of the model: {"text":[...]} for number models, {"text":"..."} otherwise.
     */
    public abstract void VPRCSdkTrainingTextGet(String modelType, int count, Response response);

    /**
     * As above, for the language (1 Chinese, 2 English) and group.
     */
    public abstract void VPRCSdkTrainingTextGet(String modelType, int language, int count, String group_name, Response response);

    /**
     * One read text of the model.
     */
    public abstract void getText(String modelType, Response response);

    /**
     * Registers the master from the uploaded files; isregst replaces a master already there.
     */
    public abstract void registerMaster(int sampleRate, List fileids, Response response, boolean isregst);

    /**
     * Registers a named user from the uploaded files; isregst replaces a user of that name.
     */
    public abstract void regiseter(String name, int sampleRate, List fileids, Response response, boolean isregst);

    /**
     * Compares the voice with the master's. Answers "true" / "false", or in product mode the
     * cloud's JSON (result, client_name, threshold, feature, matching_list).
     */
    public abstract void verifyMaster(int sampleRate, List fileids, Response response);

    /**
     * Compares the voice with every user of the group. Answers the JSON list of the matching
     * users, best first, or in product mode the cloud's JSON.
     */
    public abstract void verifyAll(int sampleRate, List fileids, Response response);

    /**
     * Gender from the voice's pitch. Answers "men" / "women", or in product mode the cloud's
     * JSON (result, feature).
     */
    public abstract void analygender(int sampleRate, List fileids, Response response);

    /**
     * Liveness of the voice. Answers "true" / "false", or in product mode the cloud's JSON
     * (result, feature, asv{flag, threshold, result[{fileid, score}]}).
     */
    public abstract void analyhuoti(int sampleRate, List fileids, Response response);

    /**
     * Removes the user and reloads the users before answering.
     */
    public abstract void removeuser(String clientid, Response response);
}
