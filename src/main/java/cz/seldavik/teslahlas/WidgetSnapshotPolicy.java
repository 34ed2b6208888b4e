package cz.seldavik.teslahlas;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Checks for the widget's actions and the values of its snapshot. */
final class WidgetSnapshotPolicy {
    static final String PREP = "cz.seldavik.teslahlas.widget.PREP";
    static final String OPEN = "cz.seldavik.teslahlas.widget.OPEN";
    /**
     * A sample older than this many milliseconds counts as stale.
     */
    static final long FRESH_MS = 120_000L;

    /**
     * Returns the widget action itself, or "" for null and any other action.
     */
    static String action(String action) {
        return PREP.equals(action) || OPEN.equals(action) ? action : "";
    }

    /**
     * SHA-256 of the session token as 64 lowercase hex characters, so the token itself never
     * leaves the store. An empty or missing token gives "".
     */
    static String fingerprint(String token) {
        if (token == null || token.isEmpty()) return "";
        try {
            StringBuilder hex = new StringBuilder(64);
            for (byte value : MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", value & 0xFF));
            return hex.toString();
        } catch (Exception unavailable) {
            return "";
        }
    }

    /**
     * A charge level from 0 to 100 %, or -1 when unknown.
     */
    static int soc(int value) {
        return value >= 0 && value <= 100 ? value : -1;
    }

    /**
     * A finite, non-negative range in km, or NaN when unknown.
     */
    static double range(double value) {
        return Double.isFinite(value) && value >= 0 ? value : Double.NaN;
    }

    /**
     * Epoch milliseconds of a sample, or 0 when the value is not a positive number or lies more
     * than FRESH_MS ahead of now.
     */
    static long timestamp(Object value, long now) {
        if (!(value instanceof Number) || !Double.isFinite(((Number) value).doubleValue())) return 0;
        long stamp = ((Number) value).longValue();
        return stamp > 0 && stamp <= now + FRESH_MS ? stamp : 0;
    }

    static boolean stale(long sample, long now) {
        return now - sample >= FRESH_MS;
    }

    private WidgetSnapshotPolicy() { /* utility */ }
}
