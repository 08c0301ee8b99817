/*
 * Stand-in, not the real cloud: the voiceprint cloud that vprcjavasdk talks to, one NanoHTTPD
 * (nanohttpd-websocket) program on one port (18080 by default) serving the REST calls below and
 * the speech-to-text websockets of AsrSockets. It checks the app id and secret it was started
 * with and the access tokens it gave out, keeps users per group in memory, and does the work on
 * the uploaded audio for real in a plain form (AudioAnalysis: voice activity by energy, band-energy
 * voiceprints compared by cosine, gender from pitch, a liveness score, random read texts; there is
 * no speech recogniser, so the read-text check compares the count of voiced stretches with the
 * count of read units).
 *
 * Every REST call is a POST. Bodies are JSON (application/json) except the upload
 * (multipart/form-data); chunked request bodies are read. Answers are JSON with status 200; a
 * failure is {"errmsgid": id, "hint": text}. Every call after the login carries app_id,
 * access_token and, where users are concerned, group_name; unknown fields are ignored.
 *   /api/app/login    {app_id, app_secret} -> {access_token, expires_in}
 *   /api/app/users    {group_name} -> {users: [{clientid, client_name, create_time}]}
 *                     (create_time "yyyy-MM-dd HH:mm:ss.SSSSSS")
 *   /api/app/text     {modeltype, count, language (2 English, else Chinese)}
 *                     -> number models: {text: ["8 digits", ...count]}; others: {text: "phrase，phrase"}
 *   /api/app/upload   multipart: app_id, access_token, modeltype, type ("0" register: >= 1 s of
 *                     voice, "1" verify: >= 0.5 s), vad, asv ("1": register/verify/identify with
 *                     this file refuse it when not live), asrcheck ("1": the speech must match the
 *                     read text), model_asr_type, asr_text_list ({"asrTextList":[{"key":"file1",
 *                     "asrText":...}]}), the WAV (or raw 16-bit PCM, 16 kHz) as part "file1"
 *                     -> {list: [{key: "file1", fileid, feature}]}
 *   /api/app/register {group_name, client_name, fileids: [...], sample_rate, isregst (replace a
 *                     user of that name), asrcheck, model_asr_type, vad}
 *                     -> {result: true, clientid, client_name, create_time, feature}
 *   /api/app/verify   {group_name, client_name, fileids, sample_rate, asrcheck, model_asr_type, vad}
 *                     -> {result: true, client_name, threshold, value, feature,
 *                         matching_list: [{clientid, client_name, create_time, value}] (empty: no match)}
 *   /api/app/identify {group_name, fileids, sample_rate, ...} -> as verify over every user of the
 *                     group, matching_list best first, client_name the best match ("" for none)
 *   /api/app/gender   {fileids, sample_rate} -> {result: true, feature}
 *   /api/app/liveness {fileids, sample_rate} -> {result: true, feature,
 *                         asv: {flag, threshold, result: [{fileid, score}]}}
 *   /api/app/remove   {group_name, clientid} -> {result: true, clientid}
 * feature = {avg_noise_energy, avg_signal_energy (dB of the mean square), avg_snr (dB),
 *            total_voice_length (s), gender (0 male .. 1 female)}.
 * sample_rate is used for raw PCM; a WAV file's own rate comes first.
 * errmsgid: 500001 wrong app id or secret, 500002 access token invalid, 500003 unknown file id,
 * 500004 no voice / voice too short, 500005 liveness failed (hint holds "活体检测失败"),
 * 500006 user already exists, 500007 user not found, 500008 bad parameter, 500010 the speech does
 * not match the read text.
 * Websockets: /api/app/asr/streaming and /api/app/asr/minivoice (see AsrSockets).
 * Run: java cloudstub.CloudServer [port appId appSecret].
 */
package cloudstub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import fi.iki.elonen.NanoWSD;

/**
 * Every HTTP request goes through serveHttp, which reads the whole body, parses /api/app/upload as
 * multipart and any other path as a JSON object, and sends it to the handler that call picks. Any
 * CloudError thrown there becomes an {errmsgid, hint} answer, any other exception becomes 500008,
 * and each response closes its connection. The token map from login, the uploads map keyed by
 * fileid, and the group lists (locked on groups) are shared across requests. A client must
 * therefore log in first and upload before naming fileids in register, verify, identify, gender or
 * liveness.
 */
public class CloudServer extends NanoWSD {
    public static final int PORT = 18080;
    public static final String APP_ID = "vai-demo-app";
    public static final String APP_SECRET = "vai-demo-secret";
    private static final long TOKEN_LIFETIME_SECONDS = 7200;
    private static CloudServer local;

    private final String appId;
    private final String appSecret;
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<String, List<User>> groups = new HashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong();
    private final Random random = new Random();

    private static class User {
        String clientid;
        String client_name;
        String create_time;
        double[] voiceprint;
    }

    private static class Upload {
        byte[] audio;
        boolean asv;
        boolean asrChecked;
    }

    /**
     * A refused call: answered as {"errmsgid", "hint"}.
     */
    private static class CloudError extends Exception {
        final String errmsgid;

        CloudError(String errmsgid, String hint) {
            super(hint);
            this.errmsgid = errmsgid;
        }
    }

    public CloudServer(int port, String appId, String appSecret) {
        super(port);
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /**
     * Starts the stand-in on PORT with the manifest's app id and secret, once; a port already in
     * use is taken as the stand-in already running.
     */
    public static synchronized CloudServer startLocal() {
        if (local == null) {
            CloudServer server = new CloudServer(PORT, APP_ID, APP_SECRET);
            try {
                server.start(0, true);
            } catch (IOException e) {
                System.out.println("CloudServer: port " + PORT + " in use, taken as already running");
            }
            local = server;
        }
        return local;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        CloudServer server = new CloudServer(port, args.length > 1 ? args[1] : APP_ID, args.length > 2 ? args[2] : APP_SECRET);
        server.start(0, false);
        TranscribeServer.startLocal();
        System.out.println("CloudServer listening on http://localhost:" + port + ", TranscribeServer on " + TranscribeServer.PORT);
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return AsrSockets.open(handshake, this);
    }

    public boolean isValidToken(String accessToken) {
        Long expiry = accessToken == null ? null : tokens.get(accessToken);
        return expiry != null && expiry > System.currentTimeMillis();
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        Response response;
        try {
            byte[] body = body(session);
            String contentType = session.getHeaders().get("content-type");
            JsonObject answer;
            String uri = session.getUri();
            if ("/api/app/upload".equals(uri)) {
                answer = upload(multipart(body, contentType));
            } else {
                JsonObject request = body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                answer = call(uri, request);
            }
            response = answer == null ? newFixedLengthResponse(Response.Status.NOT_FOUND, "application/json", "{\"errmsgid\":\"404\",\"hint\":\"no such path\"}")
                    : json(answer);
        } catch (CloudError e) {
            JsonObject error = new JsonObject();
            error.addProperty("errmsgid", e.errmsgid);
            error.addProperty("hint", e.getMessage());
            response = json(error);
        } catch (Exception e) {
            JsonObject error = new JsonObject();
            error.addProperty("errmsgid", "500008");
            error.addProperty("hint", "bad request: " + e);
            response = json(error);
        }
        response.closeConnection(true);
        return response;
    }

    private static Response json(JsonObject answer) {
        return newFixedLengthResponse(Response.Status.OK, "application/json;charset=utf-8", answer.toString());
    }

    private JsonObject call(String uri, JsonObject request) throws CloudError {
        switch (uri) {
            case "/api/app/login":
                return login(request);
            case "/api/app/users":
                return users(request);
            case "/api/app/text":
                return text(request);
            case "/api/app/register":
                return register(request);
            case "/api/app/verify":
                return verify(request, false);
            case "/api/app/identify":
                return verify(request, true);
            case "/api/app/gender":
                return gender(request);
            case "/api/app/liveness":
                return liveness(request);
            case "/api/app/remove":
                return remove(request);
            default:
                return null;
        }
    }

    private JsonObject login(JsonObject request) throws CloudError {
        if (!appId.equals(string(request, "app_id")) || !appSecret.equals(string(request, "app_secret"))) {
            throw new CloudError("500001", "wrong app_id or app_secret");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, System.currentTimeMillis() + TOKEN_LIFETIME_SECONDS * 1000);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        answer.addProperty("expires_in", TOKEN_LIFETIME_SECONDS);
        return answer;
    }

    private void authorize(Map<String, String> fields) throws CloudError {
        if (!appId.equals(fields.get("app_id"))) {
            throw new CloudError("500001", "wrong app_id");
        }
        if (!isValidToken(fields.get("access_token"))) {
            throw new CloudError("500002", "access_token invalid or expired");
        }
    }

    private void authorize(JsonObject request) throws CloudError {
        Map<String, String> fields = new HashMap<>();
        fields.put("app_id", string(request, "app_id"));
        fields.put("access_token", string(request, "access_token"));
        authorize(fields);
    }

    private static String string(JsonObject request, String name) {
        JsonElement element = request.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static String required(JsonObject request, String name) throws CloudError {
        String value = string(request, name);
        if (value == null || value.isEmpty()) {
            throw new CloudError("500008", "missing parameter " + name);
        }
        return value;
    }

    private static boolean flag(JsonObject request, String name, boolean fallback) {
        String value = string(request, name);
        return value == null ? fallback : "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    private List<User> group(JsonObject request) throws CloudError {
        String name = required(request, "group_name");
        synchronized (groups) {
            List<User> users = groups.get(name);
            if (users == null) {
                users = new ArrayList<>();
                groups.put(name, users);
            }
            return users;
        }
    }

    private static JsonObject user(User user, Double value) {
        JsonObject json = new JsonObject();
        json.addProperty("clientid", user.clientid);
        json.addProperty("client_name", user.client_name);
        json.addProperty("create_time", user.create_time);
        if (value != null) {
            json.addProperty("value", value);
        }
        return json;
    }

    private JsonObject users(JsonObject request) throws CloudError {
        authorize(request);
        List<User> users = group(request);
        JsonArray list = new JsonArray();
        synchronized (groups) {
            for (User user : users) {
                list.add(user(user, null));
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("users", list);
        return answer;
    }

    private JsonObject text(JsonObject request) throws CloudError {
        authorize(request);
        String modeltype = required(request, "modeltype");
        int count = request.has("count") ? request.get("count").getAsInt() : 1;
        int language = request.has("language") ? request.get("language").getAsInt() : 1;
        List<String> texts;
        synchronized (random) {
            texts = AudioAnalysis.readTexts(modeltype, language, count, random);
        }
        JsonObject answer = new JsonObject();
        if (AudioAnalysis.isNumberModel(modeltype)) {
            answer.add("text", new Gson().toJsonTree(texts));
        } else {
            answer.addProperty("text", String.join(language == 2 ? ", " : "，", texts));
        }
        return answer;
    }

    private JsonObject upload(Map<String, Object> parts) throws CloudError {
        Map<String, String> fields = new HashMap<>();
        for (Map.Entry<String, Object> part : parts.entrySet()) {
            if (part.getValue() instanceof String) {
                fields.put(part.getKey(), (String) part.getValue());
            }
        }
        authorize(fields);
        if (!(parts.get("file1") instanceof byte[])) {
            throw new CloudError("500008", "missing file part file1");
        }
        Upload upload = new Upload();
        upload.audio = (byte[]) parts.get("file1");
        upload.asv = "1".equals(fields.get("asv"));
        short[] samples = AudioAnalysis.toSamples(upload.audio);
        AudioAnalysis.Features features = AudioAnalysis.features(samples, AudioAnalysis.sampleRate(upload.audio, 16000));
        double minimum = "0".equals(fields.get("type")) ? 1.0 : 0.5;
        if (features.voiceLength < minimum) {
            throw new CloudError("500004", "no voice or voice too short: " + String.format("%.2f", features.voiceLength) + " s, at least " + minimum + " s");
        }
        if ("1".equals(fields.get("asrcheck"))) {
            String readText = readText(fields.get("asr_text_list"), "file1");
            if (!AudioAnalysis.matchesReadText(features.segments, readText)) {
                throw new CloudError("500010", "the speech does not match the read text (" + features.segments + " voiced stretches for " + AudioAnalysis.readUnits(readText) + " read units)");
            }
            upload.asrChecked = true;
        }
        String fileid = "f" + ids.incrementAndGet() + "-" + UUID.randomUUID().toString().substring(0, 8);
        uploads.put(fileid, upload);
        JsonObject item = new JsonObject();
        item.addProperty("key", "file1");
        item.addProperty("fileid", fileid);
        item.add("feature", feature(features));
        JsonArray list = new JsonArray();
        list.add(item);
        JsonObject answer = new JsonObject();
        answer.add("list", list);
        return answer;
    }

    private static String readText(String asrTextList, String key) throws CloudError {
        try {
            JsonArray list = JsonParser.parseString(asrTextList).getAsJsonObject().getAsJsonArray("asrTextList");
            for (JsonElement element : list) {
                JsonObject item = element.getAsJsonObject();
                if (key.equals(string(item, "key")) && string(item, "asrText") != null) {
                    return string(item, "asrText");
                }
            }
        } catch (RuntimeException e) {
            throw new CloudError("500008", "asr_text_list is not {\"asrTextList\":[{\"key\",\"asrText\"}]}");
        }
        throw new CloudError("500008", "asr_text_list holds no text for " + key);
    }

    private static JsonObject feature(AudioAnalysis.Features features) {
        JsonObject feature = new JsonObject();
        feature.addProperty("avg_noise_energy", features.noiseEnergy);
        feature.addProperty("avg_signal_energy", features.signalEnergy);
        feature.addProperty("avg_snr", features.snr);
        feature.addProperty("total_voice_length", features.voiceLength);
        feature.addProperty("gender", features.gender);
        return feature;
    }

    /**
     * The voices named by "fileids", measured together.
     */
    private static class Voices {
        List<String> fileids = new ArrayList<>();
        List<Double> liveness = new ArrayList<>();
        double[] voiceprint;
        AudioAnalysis.Features features;
    }

    private Voices voices(JsonObject request, boolean checks) throws CloudError {
        JsonArray fileids = request.has("fileids") && request.get("fileids").isJsonArray() ? request.getAsJsonArray("fileids") : null;
        if (fileids == null || fileids.size() == 0) {
            throw new CloudError("500008", "missing parameter fileids");
        }
        int rate = request.has("sample_rate") ? request.get("sample_rate").getAsInt() : 16000;
        boolean vad = flag(request, "vad", true);
        boolean asrcheck = flag(request, "asrcheck", false);
        Voices voices = new Voices();
        List<short[]> all = new ArrayList<>();
        int total = 0;
        double[] sum = null;
        for (JsonElement element : fileids) {
            String fileid = element.isJsonNull() ? null : element.getAsString();
            Upload upload = fileid == null ? null : uploads.get(fileid);
            if (upload == null) {
                throw new CloudError("500003", "unknown fileid " + fileid);
            }
            int fileRate = AudioAnalysis.sampleRate(upload.audio, rate);
            short[] samples = AudioAnalysis.toSamples(upload.audio);
            double score = AudioAnalysis.features(samples, fileRate).liveness;
            if (checks && upload.asv && score < AudioAnalysis.LIVENESS_THRESHOLD) {
                throw new CloudError("500005", "活体检测失败 (liveness check failed, score " + String.format("%.2f", score) + ")");
            }
            if (checks && asrcheck && !upload.asrChecked) {
                throw new CloudError("500010", "the file " + fileid + " has not passed the read-text check");
            }
            double[] voiceprint = AudioAnalysis.voiceprint(samples, fileRate, vad);
            if (voiceprint == null) {
                throw new CloudError("500004", "no voice in " + fileid);
            }
            if (sum == null) {
                sum = new double[voiceprint.length];
            }
            for (int i = 0; i < sum.length; i++) {
                sum[i] += voiceprint[i] / fileids.size();
            }
            voices.fileids.add(fileid);
            voices.liveness.add(score);
            all.add(samples);
            total += samples.length;
            rate = fileRate;
        }
        short[] joined = new short[total];
        int at = 0;
        for (short[] samples : all) {
            System.arraycopy(samples, 0, joined, at, samples.length);
            at += samples.length;
        }
        voices.voiceprint = sum;
        voices.features = AudioAnalysis.features(joined, rate);
        return voices;
    }

    private JsonObject register(JsonObject request) throws CloudError {
        authorize(request);
        List<User> users = group(request);
        String name = required(request, "client_name");
        Voices voices = voices(request, true);
        User user = new User();
        user.clientid = "c" + ids.incrementAndGet();
        user.client_name = name;
        user.create_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + "000";
        user.voiceprint = voices.voiceprint;
        synchronized (groups) {
            for (int i = 0; i < users.size(); i++) {
                if (users.get(i).client_name.equals(name)) {
                    if (!flag(request, "isregst", false)) {
                        throw new CloudError("500006", "user " + name + " already exists");
                    }
                    users.remove(i);
                    break;
                }
            }
            users.add(user);
        }
        JsonObject answer = user(user, null);
        answer.addProperty("result", true);
        answer.add("feature", feature(voices.features));
        return answer;
    }

    private JsonObject verify(JsonObject request, boolean everyone) throws CloudError {
        authorize(request);
        List<User> users = group(request);
        String name = everyone ? null : required(request, "client_name");
        Voices voices = voices(request, true);
        List<User> candidates = new ArrayList<>();
        synchronized (groups) {
            for (User user : users) {
                if (everyone || user.client_name.equals(name)) {
                    candidates.add(user);
                }
            }
        }
        if (!everyone && candidates.isEmpty()) {
            throw new CloudError("500007", "user " + name + " not found");
        }
        Map<User, Double> values = new LinkedHashMap<>();
        for (User user : candidates) {
            values.put(user, AudioAnalysis.cosine(user.voiceprint, voices.voiceprint));
        }
        List<User> matching = new ArrayList<>();
        for (Map.Entry<User, Double> entry : values.entrySet()) {
            if (entry.getValue() >= AudioAnalysis.VOICEPRINT_THRESHOLD) {
                matching.add(entry.getKey());
            }
        }
        matching.sort((a, b) -> Double.compare(values.get(b), values.get(a)));
        JsonArray list = new JsonArray();
        for (User user : matching) {
            list.add(user(user, values.get(user)));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("result", true);
        answer.addProperty("client_name", everyone ? (matching.isEmpty() ? "" : matching.get(0).client_name) : name);
        answer.addProperty("threshold", AudioAnalysis.VOICEPRINT_THRESHOLD);
        double best = 0;
        for (double value : values.values()) {
            best = Math.max(best, value);
        }
        answer.addProperty("value", best);
        answer.add("feature", feature(voices.features));
        answer.add("matching_list", list);
        return answer;
    }

    private JsonObject gender(JsonObject request) throws CloudError {
        authorize(request);
        Voices voices = voices(request, false);
        JsonObject answer = new JsonObject();
        answer.addProperty("result", true);
        answer.add("feature", feature(voices.features));
        return answer;
    }

    private JsonObject liveness(JsonObject request) throws CloudError {
        authorize(request);
        Voices voices = voices(request, false);
        boolean live = true;
        JsonArray scores = new JsonArray();
        for (int i = 0; i < voices.fileids.size(); i++) {
            JsonObject score = new JsonObject();
            score.addProperty("fileid", voices.fileids.get(i));
            score.addProperty("score", voices.liveness.get(i));
            scores.add(score);
            live &= voices.liveness.get(i) >= AudioAnalysis.LIVENESS_THRESHOLD;
        }
        JsonObject asv = new JsonObject();
        asv.addProperty("flag", live);
        asv.addProperty("threshold", AudioAnalysis.LIVENESS_THRESHOLD);
        asv.add("result", scores);
        JsonObject answer = new JsonObject();
        answer.addProperty("result", true);
        answer.add("feature", feature(voices.features));
        answer.add("asv", asv);
        return answer;
    }

    private JsonObject remove(JsonObject request) throws CloudError {
        authorize(request);
        List<User> users = group(request);
        String clientid = required(request, "clientid");
        synchronized (groups) {
            if (!users.removeIf(user -> user.clientid.equals(clientid))) {
                throw new CloudError("500007", "user " + clientid + " not found");
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("result", true);
        answer.addProperty("clientid", clientid);
        return answer;
    }

    /**
     * The request body, chunked or of a Content-Length.
     */
    private static byte[] body(IHTTPSession session) throws IOException {
        InputStream in = session.getInputStream();
        Map<String, String> headers = session.getHeaders();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            while (true) {
                String line = line(in);
                int size = Integer.parseInt(line.split(";")[0].trim(), 16);
                if (size == 0) {
                    while (!line(in).isEmpty()) {
                        // trailer fields
                    }
                    break;
                }
                copy(in, out, size);
                line(in);
            }
        } else if (headers.containsKey("content-length")) {
            copy(in, out, Integer.parseInt(headers.get("content-length").trim()));
        }
        return out.toByteArray();
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static void copy(InputStream in, ByteArrayOutputStream out, int size) throws IOException {
        byte[] buffer = new byte[8192];
        while (size > 0) {
            int read = in.read(buffer, 0, Math.min(buffer.length, size));
            if (read < 0) {
                throw new IOException("body ended early");
            }
            out.write(buffer, 0, read);
            size -= read;
        }
    }

    /**
     * multipart/form-data parts: String for fields, byte[] for files.
     */
    private static Map<String, Object> multipart(byte[] body, String contentType) throws CloudError {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            throw new CloudError("500008", "the upload is not multipart/form-data");
        }
        byte[] delimiter = ("--" + contentType.substring(at + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Object> parts = new HashMap<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int contentStart = headersEnd + 4;
            // The CRLF before the next delimiter belongs to it.
            int contentEnd = next >= 2 && body[next - 2] == '\r' && body[next - 1] == '\n' ? next - 2 : next;
            byte[] content = java.util.Arrays.copyOfRange(body, contentStart, Math.max(contentStart, contentEnd));
            String name = attribute(headers, "name");
            if (name != null) {
                parts.put(name, attribute(headers, "filename") != null ? content : new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
        return parts;
    }

    private static String attribute(String headers, String name) {
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
