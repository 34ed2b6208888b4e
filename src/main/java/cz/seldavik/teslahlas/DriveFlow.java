/*
 * Chooses the app screen in priority order: not signed in gives LOGIN; otherwise a false
 * teslaAvailable gives TESLA; otherwise zero vehicles gives NO_VEHICLES and any positive count
 * gives VEHICLE. A negative count throws.
 */
package cz.seldavik.teslahlas;

/** App-shell routing rules. */
final class DriveFlow {
    enum Phase { LOGIN, TESLA, NO_VEHICLES, VEHICLE }
    /** Vehicle ids are accepted only as 1 to 30 digits. */
    static boolean usableVehicleId(String id) { return id != null && id.matches("[0-9]{1,30}"); }
    static Phase phase(boolean signedIn, boolean teslaAvailable, int vehicles) {
        if (vehicles < 0) throw new IllegalArgumentException("Negative vehicle count");
        if (!signedIn) return Phase.LOGIN;
        if (!teslaAvailable) return Phase.TESLA;
        return vehicles == 0 ? Phase.NO_VEHICLES : Phase.VEHICLE;
    }
}
