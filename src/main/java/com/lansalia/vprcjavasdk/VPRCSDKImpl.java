/*
 * Implements VPRCSDK by building JSON or multipart requests from the session fields (baseurl,
 * app_id, access_token, config) and posting them through VPRCNetImpl. The JSON calls read those
 * fields on the worker thread when the request is built, while uploads read them at the moment
 * they are called. register and remove reload the user list before answering. Both init and
 * reloadUsers throw away a list loaded for a config that a later init has already replaced.
 */
package com.lansalia.vprcjavasdk;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK over the cloud's REST paths (see VPRCNetImpl for the transport). It keeps the config,
 * the access token of the login and the users of the group.
 */
public class VPRCSDKImpl extends VPRCSDK {
    /**
     * The client_name under which the master is registered and verified. The user-list checks
     * compare against it ignoring case.
     */
    private static final String MASTER = "Master";
    /**
     * Created lazily under the class lock by getInstance.
     */
    private static VPRCSDKImpl instance;

    /**
     * Settings of the speech check sent with registrations and verifications while set.
     */
    public AsrtemP asrtemP;

    /**
     * The session fields are volatile because worker threads read them while init writes them on
     * the caller's thread.
     */
    private volatile Config config;
    private volatile String baseurl;
    private volatile String app_id;
    private volatile String access_token;
    /**
     * The list is always replaced as a whole and never edited, so readers copy the reference once
     * and iterate that copy.
     */
    private volatile List<CloudeUser> users;

    public static synchronized VPRCSDKImpl getInstance() {
        if (instance == null) {
            instance = new VPRCSDKImpl();
        }
        return instance;
    }

    /**
     * asrcheck: each voice must have passed the read-text check of uploadAsrCheck;
     * model_asr_type: the recognition model of that check; vad: the voiceprint is taken from the
     * voiced stretches only (false: from the whole recording).
     */
    public static class AsrtemP {
        private boolean asrcheck;
        private String model_asr_type;
        private boolean vad;

        public AsrtemP(boolean asrcheck, String model_asr_type, boolean vad) {
            this.asrcheck = asrcheck;
            this.model_asr_type = model_asr_type;
            this.vad = vad;
        }
    }

    /**
     * Logs in at baseurl (with ":port" added when port > 0) with the app id and secret, keeping
     * the access token. Answers the cloud's JSON {"access_token", "expires_in"}.
     */
    public void VPRCSdkLogin(final String baseurl, final int port, final String app_id, final String app_secret, Response response) {
        VPRCNetImpl.async(response, () -> {
            // For example, base B with port 8443 gives B + ":8443", while a port of 0 or less
            // leaves the base unchanged.
            String url = port > 0 ? baseurl + ":" + port : baseurl;
            JSONObject answer = login(url, app_id, app_secret);
            // The fields change only after login answered, so a failed login keeps the previous
            // session. config and users are not touched here.
            this.baseurl = url;
            this.app_id = app_id;
            this.access_token = answer.getString("access_token");
            return answer.toString();
        });
    }

    /**
     * Throws MThrowable when the reply holds errmsgid. Callers then read access_token, and a reply
     * without it throws JSONException.
     */
    private JSONObject login(String url, String app_id, String app_secret) throws Exception, MThrowable {
        JSONObject data = new JSONObject();
        data.put("app_id", app_id);
        data.put("app_secret", app_secret);
        return VPRCNetImpl.post(url, "/api/app/login", data);
    }

    @Override
    public void init(Context context, final Config config, Response response) {
        // Clearing users and the token first makes getUsers and getAccess_token return null while
        // this login runs, and they stay null if it fails.
        this.config = config;
        this.users = null;
        this.access_token = null;
        this.baseurl = config.getBaseurl();
        this.app_id = config.getAppId();
        VPRCNetImpl.async(response, () -> {
            // Uses the config passed in rather than this.config, so a concurrent init cannot
            // switch this login's settings.
            String token = login(config.getBaseurl(), config.getAppId(), config.getAppSecret()).getString("access_token");
            List<CloudeUser> loaded = loadUsers(config, token);
            // A later init replaces this one.
            if (this.config == config) {
                this.access_token = token;
                this.users = loaded;
            }
            // Answers "true" even when a later init has caused the loaded state to be discarded.
            return "true";
        });
    }

    private List<CloudeUser> loadUsers(Config config, String token) throws Exception, MThrowable {
        JSONObject data = new JSONObject();
        data.put("app_id", config.getAppId());
        data.put("access_token", token);
        data.put("group_name", config.getGroup_name());
        // A reply without a "users" key throws JSONException, which fails init with id "-1".
        JSONArray list = VPRCNetImpl.post(config.getBaseurl(), "/api/app/users", data).getJSONArray("users");
        // The anonymous TypeToken subclass carries the generic List<CloudeUser> type, which Gson
        // needs to build CloudeUser elements rather than maps.
        return new Gson().fromJson(list.toString(), new TypeToken<List<CloudeUser>>() {
        }.getType());
    }

    private void reloadUsers() throws Exception, MThrowable {
        // The config is captured before loading. If init runs in the meantime, the list loaded for
        // the old config is dropped.
        Config config = this.config;
        List<CloudeUser> loaded = loadUsers(config, access_token);
        if (this.config == config) {
            users = loaded;
        }
    }

    @Override
    public List<CloudeUser> getUsers() {
        return users;
    }

    @Override
    public Config getConfig() {
        return config;
    }

    @Override
    public String getBaseu() {
        return baseurl;
    }

    @Override
    public String getApp_id() {
        return app_id;
    }

    @Override
    public String getAccess_token() {
        return access_token;
    }

    @Override
    public boolean isValidateRegisterMaster() {
        // The volatile list is read once, so a concurrent reload cannot swap it in the middle of
        // the loop. Before init it is null and the answer is false.
        List<CloudeUser> list = users;
        if (list == null) {
            return false;
        }
        for (CloudeUser user : list) {
            if (MASTER.equalsIgnoreCase(user.getClient_name())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isValidateUsername(String name) {
        // The pattern allows spaces, so " master " passes it. Once trimmed, it equals Master when
        // case is ignored, so it is refused.
        if (name == null || name.trim().length() == 0 || !name.matches("[\u4e00-\u9fa5 a-zA-Z0-9]+") || MASTER.equalsIgnoreCase(name.trim())) {
            return false;
        }
        List<CloudeUser> list = users;
        // Before init the list is null, so only the form of the name is checked.
        if (list != null) {
            for (CloudeUser user : list) {
                // Unlike the master test, this match is case-sensitive on the trimmed name. For
                // example, with an existing user "abc", the name "ABC" is accepted.
                if (name.trim().equals(user.getClient_name())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The fields every request after the login carries.
     */
    private JSONObject request() throws JSONException {
        // org.json drops a key whose value is put as null. So before login, or without a config,
        // these fields are simply absent from the request.
        JSONObject data = new JSONObject();
        data.put("app_id", app_id);
        data.put("access_token", access_token);
        data.put("group_name", config == null ? null : config.getGroup_name());
        return data;
    }

    private Map<String, String> uploadFields(String modeltype, String type) {
        Map<String, String> fields = new HashMap<>();
        // String.valueOf turns null into the text "null". Unlike request(), these multipart fields
        // are therefore always present.
        fields.put("app_id", String.valueOf(app_id));
        fields.put("access_token", String.valueOf(access_token));
        fields.put("group_name", config == null ? "" : config.getGroup_name());
        fields.put("modeltype", String.valueOf(modeltype));
        fields.put("type", String.valueOf(type));
        // vad is always "1" for uploads, and each caller adds its own asv field.
        fields.put("vad", "1");
        return fields;
    }

    private void upload(final File file, final Map<String, String> fields, Response response, final Progress progress) {
        // fields are built on the caller's thread, but baseurl is read only when the worker runs.
        VPRCNetImpl.async(response, () -> VPRCNetImpl.upload(baseurl, "/api/app/upload", fields, file, progress).toString());
    }

    @Override
    public void VPRCSdkVoiceprintUploadvad(File file, Response response, String modeltype, String type, Progress progress) {
        Map<String, String> fields = uploadFields(modeltype, type);
        // The static switch is read when this is called: "1" asks for the liveness check and "0"
        // does not.
        fields.put("asv", Config.ASV_CHECK ? "1" : "0");
        upload(file, fields, response, progress);
    }

    @Override
    public void VPRCSdkVoiceprintUploadvadNoAsv(File file, Response response, String modeltype, String type, Progress progress) {
        Map<String, String> fields = uploadFields(modeltype, type);
        fields.put("asv", "0");
        upload(file, fields, response, progress);
    }

    @Override
    public void uploadAsrCheck(File file, String model_asr_type, String asrTextList, Response response, Progress progress) {
        // The type is fixed to "1" and the model type comes from the config. With no config,
        // modeltype is sent as the text "null".
        Map<String, String> fields = uploadFields(config == null ? null : config.getModeltype(), "1");
        fields.put("asv", "0");
        fields.put("asrcheck", "1");
        fields.put("model_asr_type", String.valueOf(model_asr_type));
        // asrTextList is sent unchanged, so it must already be the JSON text described on the
        // interface.
        fields.put("asr_text_list", String.valueOf(asrTextList));
        upload(file, fields, response, progress);
    }

    @Override
    public void VPRCSdkTrainingTextGet(String modelType, int count, Response response) {
        // Uses language 0 and no group override; getText is the same request with count 1.
        text(modelType, 0, count, null, response);
    }

    @Override
    public void VPRCSdkTrainingTextGet(String modelType, int language, int count, String group_name, Response response) {
        text(modelType, language, count, group_name, response);
    }

    @Override
    public void getText(String modelType, Response response) {
        text(modelType, 0, 1, null, response);
    }

    private void text(final String modelType, final int language, final int count, final String group_name, Response response) {
        VPRCNetImpl.async(response, () -> {
            JSONObject data = request();
            data.put("modeltype", modelType);
            data.put("language", language);
            data.put("count", count);
            // The group_name set by request() is replaced only when the caller gives one.
            if (group_name != null) {
                data.put("group_name", group_name);
            }
            return VPRCNetImpl.post(baseurl, "/api/app/text", data).toString();
        });
    }

    /** Gender and liveness: the cloud's analysis of the uploaded files. */
    private JSONObject analyse(String path, int sampleRate, List fileids) throws Exception, MThrowable {
        JSONObject data = request();
        data.put("sample_rate", sampleRate);
        // The ids that upload returned are sent as a JSON array.
        data.put("fileids", new JSONArray(fileids));
        return VPRCNetImpl.post(baseurl, path, data);
    }

    private JSONObject voices(int sampleRate, List fileids) throws JSONException {
        JSONObject data = request();
        // Registration and both verifications build their requests here, so the model type and the
        // asrtemP settings apply to all of them.
        data.put("modeltype", config == null ? null : config.getModeltype());
        data.put("sample_rate", sampleRate);
        data.put("fileids", new JSONArray(fileids));
        // asrtemP is read once into a local, so all three values come from the same settings
        // object.
        AsrtemP temp = asrtemP;
        if (temp != null) {
            data.put("asrcheck", temp.asrcheck);
            data.put("model_asr_type", temp.model_asr_type);
            data.put("vad", temp.vad);
        }
        return data;
    }

    @Override
    public void registerMaster(int sampleRate, List fileids, Response response, boolean isregst) {
        // The same request as for a named user, with client_name set to Master.
        regiseter(MASTER, sampleRate, fileids, response, isregst);
    }

    @Override
    public void regiseter(final String name, final int sampleRate, final List fileids, Response response, final boolean isregst) {
        VPRCNetImpl.async(response, () -> {
            JSONObject data = voices(sampleRate, fileids);
            data.put("client_name", name);
            data.put("isregst", isregst);
            JSONObject answer = VPRCNetImpl.post(baseurl, "/api/app/register", data);
            // The user list is reloaded before answering, so getUsers already holds the new user
            // inside the callback. A failed reload makes the whole call answer an error even
            // though the register request was accepted.
            reloadUsers();
            return answer.toString();
        });
    }

    @Override
    public void verifyMaster(final int sampleRate, final List fileids, Response response) {
        VPRCNetImpl.async(response, () -> {
            JSONObject data = voices(sampleRate, fileids);
            data.put("client_name", MASTER);
            JSONObject answer = VPRCNetImpl.post(baseurl, "/api/app/verify", data);
            if (Config.productmode) {
                return answer.toString();
            }
            // The short form is "true" when matching_list has at least one entry; an empty list []
            // gives "false".
            return String.valueOf(answer.getJSONArray("matching_list").length() > 0);
        });
    }

    @Override
    public void verifyAll(final int sampleRate, final List fileids, Response response) {
        VPRCNetImpl.async(response, () -> {
            JSONObject answer = VPRCNetImpl.post(baseurl, "/api/app/identify", voices(sampleRate, fileids));
            if (Config.productmode) {
                return answer.toString();
            }
            return answer.getJSONArray("matching_list").toString();
        });
    }

    @Override
    public void analygender(final int sampleRate, final List fileids, Response response) {
        VPRCNetImpl.async(response, () -> {
            JSONObject answer = analyse("/api/app/gender", sampleRate, fileids);
            if (Config.productmode) {
                return answer.toString();
            }
            // The threshold is 0.5: a gender of 0.5 or above reads "women", and for example 0.42
            // gives "men".
            return answer.getJSONObject("feature").getDouble("gender") >= 0.5 ? "women" : "men";
        });
    }

    @Override
    public void analyhuoti(final int sampleRate, final List fileids, Response response) {
        VPRCNetImpl.async(response, () -> {
            JSONObject answer = analyse("/api/app/liveness", sampleRate, fileids);
            if (Config.productmode) {
                return answer.toString();
            }
            // The short form keeps only the asv flag; the scores and threshold are dropped.
            return String.valueOf(answer.getJSONObject("asv").getBoolean("flag"));
        });
    }

    @Override
    public void removeuser(final String clientid, Response response) {
        VPRCNetImpl.async(response, () -> {
            JSONObject data = request();
            data.put("clientid", clientid);
            JSONObject answer = VPRCNetImpl.post(baseurl, "/api/app/remove", data);
            // As with register, the list is reloaded first, and a failed reload turns the answer
            // into an error.
            reloadUsers();
            return answer.toString();
        });
    }
}
