// Stand-in for the native worker engine's service worker (see Worker). It keeps what the real
// engine would fetch from its central server in a small settings file: the central strings, the
// registry, the environments and the stage table (worker/settings.json among the main code's
// resources, or the file or URL given as the env value httpProxy). Opening a stage puts an "open"
// event with a new Context on a blocking queue that eventGet() hands to the host. The secure store
// is a properties file under DataDir, the session store lives in memory.
package worker;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public final class ServiceWorker {

    static final String SETTINGS_RESOURCE = "/worker/settings.json";

    final Environ env;
    private final BlockingQueue<Event> events = new LinkedBlockingQueue<>();
    private final Map<String, String> session = new ConcurrentHashMap<>();
    private Properties secure;
    private JSONObject settings = new JSONObject();
    String token = "";
    JSONObject claims = new JSONObject();
    long timeOffset;
    CustomEncryptioner encryptioner;

    ServiceWorker(Environ env) {
        this.env = env;
        refreshCentral();
    }

    /** Opens the entry stage named in the settings. */
    public void startup() {
        launch(settings().optString("entry"), null);
    }

    /** Blocks until the next event. */
    public Event eventGet() {
        while (true) {
            try {
                return events.take();
            } catch (InterruptedException ignored) {
                // keep waiting: the host loop expects an event
            }
        }
    }

    public void launchStage(String action) {
        launch(action, null);
    }

    public String getCentralString(String key) {
        return text(settings().optJSONObject("central"), key);
    }

    public synchronized String secureGetString(String key) {
        return secureStore().getProperty(key, "");
    }

    public synchronized void secureSetString(String key, String value) {
        secureStore().setProperty(key, value == null ? "" : value);
        File file = secureFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            secureStore().store(out, "worker secure store");
        } catch (IOException e) {
            System.err.println("worker: secure store not written: " + e);
        }
    }

    public String sessionGetString(String key) {
        String value = session.get(key);
        return value == null ? "" : value;
    }

    public void sessionSetString(String key, String value) {
        session.put(key, value == null ? "" : value);
    }

    /** The proxy is the one named by the env value httpProxy, as "host:port" ("" when none). */
    public String proxyGetAddress() {
        String host = proxyGetHost();
        return host.isEmpty() ? "" : host + ":" + proxyGetPort();
    }

    public String proxyGetHost() {
        URL url = proxyUrl();
        return url == null ? "" : url.getHost();
    }

    public long proxyGetPort() {
        URL url = proxyUrl();
        return url == null ? 0 : (url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
    }

    public String getAuthToken() {
        return token;
    }

    /** Reads the settings again; 0 on success, 1 when they can't be read. */
    public long refreshCentral() {
        String central = env.getEnv("httpProxy");
        try (InputStream in = central.isEmpty() ? ServiceWorker.class.getResourceAsStream(SETTINGS_RESOURCE)
                : new URL(central).openStream()) {
            JSONObject loaded = new JSONObject(read(in));
            synchronized (this) {
                settings = loaded;
            }
            return 0;
        } catch (Exception e) {
            System.err.println("worker: settings not read from " + (central.isEmpty() ? SETTINGS_RESOURCE : central) + ": " + e);
            return 1;
        }
    }

    /** The stages' files are served from the settings' fileUrl, so a repository refresh re-reads the stage table. */
    public long refreshRepo(String repoName) {
        return refreshCentral();
    }

    synchronized JSONObject settings() {
        return settings;
    }

    JSONObject stage(String stageId) {
        JSONObject stages = settings().optJSONObject("stages");
        return stages == null ? null : stages.optJSONObject(stageId);
    }

    /** action is "stageId" or "stageId?key=value&..."; the query values override the stage's params. */
    boolean launch(String action, Context parent) {
        String stageId = action == null ? "" : action;
        String query = "";
        int q = stageId.indexOf('?');
        if (q >= 0) {
            query = stageId.substring(q + 1);
            stageId = stageId.substring(0, q);
        }
        JSONObject stage = stage(stageId);
        if (stage == null) {
            System.err.println("worker: no stage " + stageId);
            return false;
        }
        Context context = new Context(this, stageId, stage, query, parent);
        post("open", stage.optString("module"), stageId, context.getMappedFileUrl(stage.optString("path")), context);
        return true;
    }

    void post(String command, String module, String name, String path, Context context) {
        events.add(new Event(command, module, name, path, context));
    }

    /** Resolves url against base (a URL ending in "/"); null or "" gives the base itself. */
    static String mapUrl(String base, String url) {
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        if (url == null || url.isEmpty()) {
            return base;
        }
        if (url.contains("://")) {
            return url;
        }
        return base + (url.startsWith("/") ? url.substring(1) : url);
    }

    static String text(JSONObject object, String key) {
        Object value = object == null || key == null ? null : object.opt(key);
        return value == null ? "" : value.toString();
    }

    static String read(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("not found");
        }
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Merges the stages of another settings document into the stage table. */
    synchronized void mergeStages(JSONObject update) throws Exception {
        JSONObject stages = settings.optJSONObject("stages");
        if (stages == null) {
            stages = new JSONObject();
            settings.put("stages", stages);
        }
        JSONObject added = update.getJSONObject("stages");
        for (Iterator<String> keys = added.keys(); keys.hasNext(); ) {
            String key = keys.next();
            stages.put(key, added.get(key));
        }
    }

    private URL proxyUrl() {
        try {
            String proxy = env.getEnv("httpProxy");
            return proxy.startsWith("http") ? new URL(proxy) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private File secureFile() {
        return new File(env.getEnv("DataDir"), "worker/secure.properties");
    }

    private Properties secureStore() {
        if (secure == null) {
            secure = new Properties();
            File file = secureFile();
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    secure.load(in);
                } catch (IOException e) {
                    System.err.println("worker: secure store not read: " + e);
                }
            }
        }
        return secure;
    }
}
