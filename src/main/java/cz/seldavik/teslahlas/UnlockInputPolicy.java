/*
 * Pure checks applied to unlock-guard input and request state; none of them touch storage or the
 * network.
 */
package cz.seldavik.teslahlas;

final class UnlockInputPolicy {
    /**
     * The whole string must be 6 to 12 ASCII digits.
     */
    static boolean pin(String value) {
        return value != null && value.matches("[0-9]{6,12}");
    }

    static boolean setup(String password, String pin, String confirmation,
                         String oldPin, boolean replace) {
        // The password must be 1 to 1024 characters long.
        if (password == null || password.isEmpty() || password.length() > 1024) return false;
        if (!pin(pin) || !pin.equals(confirmation)) return false;
        // Replacing a PIN requires a valid old PIN; otherwise oldPin must be null.
        return replace ? pin(oldPin) : oldPin == null;
    }

    /**
     * The vehicle id must be 1 to 30 digits with at least one non-zero digit, so "007" passes and
     * "000" fails. The token, vehicle id and expiry must all equal the request's, and the overlay
     * must be visible and not locally locked.
     */
    static boolean bound(String token, String vehicleId, long overlayExpires,
                         String requestToken, String requestVehicleId, long requestExpires,
                         boolean overlayVisible, boolean locallyLocked) {
        return overlayVisible && !locallyLocked && token != null && !token.isEmpty()
                && token.equals(requestToken) && vehicleId != null
                && vehicleId.matches("[0-9]{1,30}") && vehicleId.matches(".*[1-9].*")
                && vehicleId.equals(requestVehicleId) && overlayExpires == requestExpires;
    }
}
