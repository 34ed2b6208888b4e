package cz.seldavik.teslahlas;

final class VehicleSelectionPolicy {
    /** Digits only (at most 30), not all zeros. */
    static boolean usableId(String vehicleId) {
        // For example, "000" is rejected and "0012" is accepted.
        return vehicleId != null && vehicleId.matches("[0-9]{1,30}")
                && vehicleId.matches(".*[1-9].*");
    }

    /**
     * vehicleIds must be non-null. Null entries are simply never equal.
     */
    static boolean contains(String[] vehicleIds, String vehicleId) {
        if (!usableId(vehicleId)) return false;
        for (String id : vehicleIds) if (vehicleId.equals(id)) return true;
        return false;
    }

    /**
     * True when selection is forced, or when a saved ID is set but not among the
     * known vehicles.
     */
    static boolean requiresSelection(String[] vehicleIds,
                                     String savedId,
                                     boolean selectionRequired) {
        // && binds tighter than ||. An empty savedId alone never forces selection. savedId must be
        // non-null.
        return selectionRequired || !savedId.isEmpty() && !contains(vehicleIds, savedId);
    }

    /** Empty means that the user must explicitly choose a vehicle. */
    static String target(String[] vehicleIds,
                          String savedId,
                          boolean selectionRequired,
                          String requestedId) {
        if (requiresSelection(vehicleIds, savedId, selectionRequired)) return "";
        // A requested ID counts only when it is known and equals the saved one. Anything else
        // forces an explicit choice instead of switching vehicles.
        if (!requestedId.isEmpty())
            return contains(vehicleIds, requestedId) && requestedId.equals(savedId)
                    ? requestedId : "";
        if (!savedId.isEmpty()) return savedId;
        // With no saved ID, the first usable ID wins.
        for (String candidate : vehicleIds)
            if (usableId(candidate)) return candidate;
        return "";
    }
}
