/*
 * Holds one catalog entry built from untyped values, with static checks that compare request data
 * against bound state. The constructor accepts only a String id that passes HistoryFormat.vehicle,
 * a String name and a Boolean archived flag. The name is then limited to 190 code points without
 * control characters. label() renders the entry for display.
 */
package cz.seldavik.teslahlas;

final class HistoryLedger {
    final String id;
    final String name;
    final boolean archived;

    HistoryLedger(Object rawId, Object rawName, Object rawArchived) {
        if (!(rawId instanceof String) || !HistoryFormat.vehicle((String) rawId)
                || !(rawName instanceof String) || !(rawArchived instanceof Boolean))
            throw new IllegalArgumentException("Invalid history catalog entry.");
        id = (String) rawId;
        name = HistoryFormat.text((String) rawName, 190);
        archived = (Boolean) rawArchived;
    }

    static boolean launchBinding(String userId, String vehicleId) {
        // The id must be 64 lowercase hex characters equal to
        // WidgetSnapshotPolicy.fingerprint(userId), and a null or empty user fails.
        return userId != null && !userId.isEmpty() && vehicleId != null
                && vehicleId.matches("[a-f0-9]{64}")
                && vehicleId.equals(WidgetSnapshotPolicy.fingerprint(userId));
    }

    static String initialHint(String candidate, String vehicleId) {
        // Returns "" unless candidate is a valid id equal to vehicleId.
        return HistoryFormat.vehicle(candidate) && candidate.equals(vehicleId) ? candidate : "";
    }

    static boolean account(String userId, String boundUserId) {
        return userId != null && !userId.isEmpty() && userId.equals(boundUserId);
    }

    static boolean request(String state, String currentState) {
        return state != null && state.equals(currentState);
    }

    static boolean bodyScope(String action, boolean stateless, String vehicleId, String state) {
        // The "vehicles" action must not be stateless. Any other action must be stateless, with a
        // valid vehicle id equal to state.
        return "vehicles".equals(action)
                ? !stateless
                : stateless && HistoryFormat.vehicle(vehicleId) && request(vehicleId, state);
    }

    static boolean exportResult(int sourceCount, int sourceVehicle, String vehicleId, String state) {
        return sourceVehicle >= 0 && sourceCount == sourceVehicle
                && HistoryFormat.vehicle(vehicleId) && request(vehicleId, state);
    }

    String label() {
        // For example, an empty name, id "12" and archived true give "Historická kniha · ID 12 ·
        // Archiv".
        return (name.isEmpty() ? "Historická kniha" : name) + " · ID " + id + (archived ? " · Archiv" : "");
    }
}
