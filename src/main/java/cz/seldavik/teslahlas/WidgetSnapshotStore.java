package cz.seldavik.teslahlas;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The last vehicle snapshot shown by the home-screen widget, kept apart from the app settings and
 * bound to the owner (the session token's fingerprint) and vehicle it was loaded for.
 */
final class WidgetSnapshotStore {
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("drive_widget", Context.MODE_PRIVATE);
    }

    /**
     * The fingerprint of the signed-in account, or "" when nobody is signed in.
     */
    static String owner(Context context) {
        try {
            return WidgetSnapshotPolicy.fingerprint(Store.seldavikToken(context));
        } catch (Exception unavailable) {
            return "";
        }
    }

    static String vehicle(Context context) {
        return Store.prefs(context).getString("seldavik_vehicle_id", "");
    }

    /**
     * True only when the owner and vehicle are the current ones and the stored snapshot belongs
     * to them.
     */
    static boolean matches(Context context, String owner, String vehicle) {
        synchronized (Store.class) {
            return owner != null && !owner.isEmpty() && DriveFlow.usableVehicleId(vehicle)
                    && owner.equals(owner(context)) && vehicle.equals(vehicle(context))
                    && owner.equals(prefs(context).getString("owner", ""))
                    && vehicle.equals(prefs(context).getString("vehicle", ""));
        }
    }

    /**
     * Stores the detail loaded with the given account token. A detail for another account or
     * vehicle than the current one clears the snapshot instead.
     */
    static void publish(Context context, String account, JSONObject detail) {
        synchronized (Store.class) {
            String owner = WidgetSnapshotPolicy.fingerprint(account);
            String vehicle = detail == null ? "" : detail.optString("id", "");
            if (owner.isEmpty() || !owner.equals(owner(context)) || !DriveFlow.usableVehicleId(vehicle)
                    || !vehicle.equals(vehicle(context))) {
                clear(context);
                return;
            }
            prefs(context).edit().clear().putString("owner", owner).putString("vehicle", vehicle)
                    .putString("name", detail.optString("name",
                            Store.prefs(context).getString("seldavik_vehicle_name", "")))
                    .putInt("soc", detail.isNull("batteryLevel") ? -1 : detail.optInt("batteryLevel", -1))
                    .putString("range", detail.isNull("rangeKm") ? "" : String.valueOf(detail.optDouble("rangeKm")))
                    .putLong("sample", detail.optLong("timestamp", 0)).commit();
        }
        DriveWidgetProvider.repaint(context);
    }

    static void clear(Context context) {
        prefs(context).edit().clear().commit();
        DriveWidgetProvider.repaint(context);
    }

    private WidgetSnapshotStore() { /* utility */ }
}
