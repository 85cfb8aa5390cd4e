// Stand-in for the native worker engine's environment (see Worker): keeps the values it is given.
package worker;

import java.util.Map;
import java.util.TreeMap;

public final class Environ {

    private final Map<String, String> values = new TreeMap<>();

    Environ() {
    }

    public synchronized void setEnv(String key, String value) {
        values.put(key, value == null ? "" : value);
    }

    synchronized String getEnv(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    synchronized String getKeys() {
        return String.join(",", values.keySet());
    }
}
