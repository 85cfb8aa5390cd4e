// Stand-in for the native worker engine's stage context (see Worker and ServiceWorker): one per
// opened stage, holding the stage's params and giving the page the worker's services.
package worker;

import android.util.Base64;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class Context {

    private final ServiceWorker worker;
    private final String stageId;
    private final JSONObject stage;
    private final JSONObject params;
    private final String extra;
    private final Context parent;
    private volatile String returnValue = "";

    Context(ServiceWorker worker, String stageId, JSONObject stage, String query, Context parent) {
        this.worker = worker;
        this.stageId = stageId;
        this.stage = stage;
        this.extra = query;
        this.parent = parent;
        JSONObject merged = new JSONObject();
        JSONObject given = stage.optJSONObject("params");
        try {
            if (given != null) {
                for (Iterator<String> keys = given.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    merged.put(key, given.get(key));
                }
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    merged.put(java.net.URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        } catch (Exception e) {
            System.err.println("worker: params of " + stageId + ": " + e);
        }
        this.params = merged;
    }

    public String getParam(String key) {
        return ServiceWorker.text(params, key);
    }

    /** The query given with the launch action, "" when none. */
    public String getExtra() {
        return extra;
    }

    /** Opens the stage named as "next" in this stage's entry. */
    public void next() {
        worker.launch(stage.optString("next"), this);
    }

    /** Ends the stage; the host closes its page itself. */
    public void finish() {
    }

    public void launchStage(String action) {
        worker.launch(action, this);
    }

    /** Opens the stage and closes this one's page. */
    public void replaceStage(String action) {
        if (worker.launch(action, parent)) {
            worker.post("close", stage.optString("module"), stageId, "", this);
        }
    }

    public String secureGetString(String key) {
        return worker.secureGetString(key);
    }

    public void secureSetString(String key, String value) {
        worker.secureSetString(key, value);
    }

    public String sessionGetString(String key) {
        return worker.sessionGetString(key);
    }

    public void sessionSetString(String key, String value) {
        worker.sessionSetString(key, value);
    }

    /** Keeps a JWT and its claims: 0 when it was read, 1 when it isn't one. */
    public long setToken(String token) {
        try {
            String[] parts = token.split("\\.");
            byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            JSONObject claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            synchronized (worker) {
                worker.token = token;
                worker.claims = claims;
            }
            return 0;
        } catch (Exception e) {
            return 1;
        }
    }

    public void clearToken() {
        synchronized (worker) {
            worker.token = "";
            worker.claims = new JSONObject();
        }
    }

    /** 0 while a token is kept and its exp claim (if any) lies ahead, else 1. */
    public long checkToken() {
        synchronized (worker) {
            if (worker.token.isEmpty()) {
                return 1;
            }
            long exp = worker.claims.optLong("exp", Long.MAX_VALUE);
            return exp > Long.parseLong(getTimestamp()) ? 0 : 1;
        }
    }

    public String getTokenClaimString(String key) {
        synchronized (worker) {
            return ServiceWorker.text(worker.claims, key);
        }
    }

    public String getTokenClaimKeys() {
        List<String> keys = new ArrayList<>();
        synchronized (worker) {
            for (Iterator<String> it = worker.claims.keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
        }
        return String.join(",", keys);
    }

    /** Seconds since the epoch, on the clock set by setTimestamp. */
    public String getTimestamp() {
        return String.valueOf(System.currentTimeMillis() / 1000 + worker.timeOffset);
    }

    public void setTimestamp(String timestamp) {
        try {
            worker.timeOffset = Long.parseLong(timestamp.trim()) - System.currentTimeMillis() / 1000;
        } catch (RuntimeException e) {
            System.err.println("worker: not a timestamp: " + timestamp);
        }
    }

    public String envGet(String key) {
        return worker.env.getEnv(key);
    }

    public String hashSHA256(String message) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(message.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** A stage file's URL: resolved against the settings' fileUrl. */
    public String getMappedFileUrl(String fileurl) {
        return ServiceWorker.mapUrl(worker.settings().optString("fileUrl"), fileurl);
    }

    /** Opens the stage that a QR code names ("stageId" or "stageId?query"): 0 when opened, else 1. */
    public long handleQRCode(String qrcode) {
        return worker.launch(qrcode, this) ? 0 : 1;
    }

    public void shutdown() {
        worker.post("shutdown", "", "", "", this);
    }

    public String deviceSignature() {
        return hashSHA256(envGet("DeviceID") + ":" + envGet("PackageName"));
    }

    public long refreshRepo(String repoId) {
        return worker.refreshRepo(repoId);
    }

    public long refreshCentral() {
        return worker.refreshCentral();
    }

    /** 1 when the stage table has the stage, else 0. */
    public long isStageAvailable(String stage) {
        return worker.stage(stage) != null ? 1 : 0;
    }

    /** A server URL: resolved against the env value ServerUrl, else the settings' serverUrl. */
    public String getMappedUrl(String url) {
        String base = envGet("ServerUrl");
        return ServiceWorker.mapUrl(base.isEmpty() ? worker.settings().optString("serverUrl") : base, url);
    }

    public String getRegistryString(String registryName) {
        return ServiceWorker.text(worker.settings().optJSONObject("registry"), registryName);
    }

    public String getEnvKeys() {
        return worker.env.getKeys();
    }

    /** Sets the env values of the settings' environment of that name. */
    public void switchEnv(String environmentId) {
        JSONObject environments = worker.settings().optJSONObject("environments");
        JSONObject values = environments == null ? null : environments.optJSONObject(environmentId);
        if (values == null) {
            System.err.println("worker: no environment " + environmentId);
            return;
        }
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            worker.env.setEnv(key, values.optString(key));
        }
    }

    public String proxyGetAddress() {
        return worker.proxyGetAddress();
    }

    public String proxyGetHost() {
        return worker.proxyGetHost();
    }

    public long proxyGetPort() {
        return worker.proxyGetPort();
    }

    /** Appends the event to DataDir/worker/events.log. */
    public void recordEvent(String eventName, String eventAttributes) {
        File log = new File(envGet("DataDir"), "worker/events.log");
        log.getParentFile().mkdirs();
        try (Writer out = new FileWriter(log, true)) {
            out.write(getTimestamp() + "\t" + stageId + "\t" + eventName + "\t" + eventAttributes + "\n");
        } catch (IOException e) {
            System.err.println("worker: event not recorded: " + e);
        }
    }

    /** Reads the settings document at pullURL and adds its stages: 0 when done, 1 when it can't be read. */
    public long handleGray(String pullURL) {
        try (java.io.InputStream in = new URL(pullURL).openStream()) {
            worker.mergeStages(new JSONObject(ServiceWorker.read(in)));
            return 0;
        } catch (Exception e) {
            System.err.println("worker: gray settings not read from " + pullURL + ": " + e);
            return 1;
        }
    }

    public long registryCustomEncryption(CustomEncryptioner customEncryptioner) {
        worker.encryptioner = customEncryptioner;
        return 0;
    }

    /** 0 when an encryption was registered and is now cancelled, else 1. */
    public long cancelCustomEncryption() {
        if (worker.encryptioner == null) {
            return 1;
        }
        worker.encryptioner = null;
        return 0;
    }

    /** Hands the value to the stage that opened this one and closes this stage's page. */
    public void finishWithReturnValue(String value) {
        if (parent != null) {
            parent.returnValue = value == null ? "" : value;
        }
        worker.post("close", stage.optString("module"), stageId, "", this);
    }

    /** The value the last stage opened from this one finished with. */
    public String getReturnValue() {
        return returnValue;
    }
}
