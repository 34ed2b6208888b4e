package cz.seldavik.teslahlas;

import java.util.HashMap;
import java.util.Map;

/**
 * Vehicle commands in flight, one per user and vehicle key. The methods lock this class, as the
 * callers do around their compound checks.
 */
final class ControlReadiness {
    private static final Map<String, String> ACTIVE = new HashMap<>();

    /**
     * Marks the request as in flight; false when another request for the key already is.
     */
    static synchronized boolean begin(String key, String requestId) {
        if (ACTIVE.containsKey(key)) return false;
        ACTIVE.put(key, requestId);
        return true;
    }

    /**
     * Releases the key only for the request that holds it.
     */
    static synchronized void end(String key, String requestId) {
        ACTIVE.remove(key, requestId);
    }

    static synchronized boolean active(String key) {
        return ACTIVE.containsKey(key);
    }

    /**
     * Whether readiness is fetched again after the action: only a confirmed success changes the
     * car, and a wake request counts once it is accepted.
     */
    static boolean refreshAfter(String action, String status) {
        return "ok".equals(status) || "wake_up".equals(action) && "requested".equals(status);
    }

    private ControlReadiness() { /* utility */ }
}
