package cz.seldavik.teslahlas;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** Pure rules for the frozen pending-write lifecycle. */
final class PendingIdentityPolicy {
    /** Maximum UTF-8 size of a frozen body. */
    static final int MAX_BYTES = 16 * 1024;

    /** Returns the storage key of a pending entry for a hashed identity and vehicle. */
    static String key(String account, String vehicle) {
        // The identity must already be a lowercase 64-character hex digest; uppercase is rejected.
        // The key is "history_pending_" + digest + "_" + vehicle.
        if (account == null || !account.matches("[a-f0-9]{64}") || !HistoryFormat.vehicle(vehicle))
            throw new IllegalArgumentException("Invalid pending scope.");
        return "history_pending_" + account + "_" + vehicle;
    }

    /** Whether the action kind is a mutating write. */
    static boolean mutation(String kind) {
        return "settings".equals(kind) || "add_charge".equals(kind) || "update_charge".equals(kind) ||
            "add_trip".equals(kind) || "update_trip".equals(kind) ||
            "add_fuel".equals(kind) || "update_fuel".equals(kind);
    }

    static boolean uuid(String id) {
        return id != null && id.matches("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}");
    }

    /** Rejects an unknown kind, an invalid or mismatched vehicle, or a malformed operation id. */
    static void validate(String kind, String vehicleId, String operationId, String requestedId) {
        // vehicleId must equal requestedId exactly, so a write for one vehicle cannot be applied
        // to another.
        if (!mutation(kind) || !HistoryFormat.vehicle(vehicleId) ||
                !vehicleId.equals(requestedId) || !uuid(operationId))
            throw new IllegalArgumentException("Invalid pending mutation.");
    }

    /** Hex SHA-256 of the frozen body's UTF-8 bytes. */
    static String hash(String frozenBody) {
        // canEncode rejects unpaired surrogates, which getBytes would silently replace, changing
        // the hashed body.
        if (frozenBody == null || frozenBody.isEmpty() ||
                !StandardCharsets.UTF_8.newEncoder().canEncode(frozenBody))
            throw new IllegalArgumentException("Invalid frozen body.");
        byte[] bytes = frozenBody.getBytes(StandardCharsets.UTF_8);
        // The limit counts UTF-8 bytes, not characters: 8192 two-byte letters such as "č" already
        // reach 16384.
        if (bytes.length > MAX_BYTES)
            throw new IllegalArgumentException("Pending body exceeds 16 KiB.");
        try {
            byte[] raw = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder hex = new StringBuilder();
            // Two lowercase digits per byte give 64 characters, the format key() and same()
            // accept.
            for (byte value : raw) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException error) { throw new IllegalStateException(error); }
    }

    /** Compares the operation id and body hash of a request with the frozen entry. */
    static boolean same(String requestedId, String requestedHash, String frozenId, String frozenHash) {
        // Null or malformed values give false, not an exception; hashes must be lowercase, as
        // hash() produces.
        return uuid(requestedId) && requestedId.equals(frozenId) && requestedHash != null &&
            requestedHash.matches("[a-f0-9]{64}") && requestedHash.equals(frozenHash);
    }

    /** A new write is allowed only while neither a pending nor a frozen entry is active. */
    static boolean newWriteAllowed(boolean pendingActive, boolean frozenActive) {
        return !pendingActive && !frozenActive;
    }

    private PendingIdentityPolicy() {}
}
