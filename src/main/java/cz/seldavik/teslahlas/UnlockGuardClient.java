/*
 * Builds the request bodies for the status, setup and authorize operations of the unlock guard,
 * sends them through SeldavikClient.unlockGuard, and turns a failure response into a user message;
 * setup and authorize strip their secrets even when the call throws.
 */
package cz.seldavik.teslahlas;

import android.content.Context;

import org.json.JSONObject;

final class UnlockGuardClient {
    static JSONObject status(Context context, String token, String vehicleId) throws Exception {
        return SeldavikClient.unlockGuard(context, token, vehicleId,
                new JSONObject().put("operation", "status"));
    }

    static JSONObject setup(Context context, String token, String vehicleId, String password, String pin, String oldPin)
            throws Exception {
        JSONObject body = new JSONObject()
                .put("operation", "setup")
                .put("accountPassword", password)
                .put("pin", pin);
        // oldPin is sent only when non-null; UnlockInputPolicy.setup requires it to be null unless
        // a PIN is being replaced.
        if (oldPin != null) body.put("oldPin", oldPin);
        try {
            return SeldavikClient.unlockGuard(context, token, vehicleId, body);
        } finally {
            // Drop the secrets from the request body once it has been sent.
            body.remove("accountPassword");
            body.remove("pin");
            body.remove("oldPin");
        }
    }

    static JSONObject authorize(Context context, String token, String vehicleId,
                                String requestId, String pin) throws Exception {
        // The vehicle id travels both as the call argument and as "id", with a fixed door_unlock
        // action and confirmed set to true.
        JSONObject body = new JSONObject()
                .put("operation", "authorize")
                .put("id", vehicleId)
                .put("requestId", requestId)
                .put("action", "door_unlock")
                .put("confirmed", true)
                .put("pin", pin);
        try {
            return SeldavikClient.unlockGuard(context, token, vehicleId, body);
        } finally {
            body.remove("pin");
        }
    }

    /**
     * A positive lockedSeconds takes precedence: 30 gives "… Zkuste to za 30 s."; otherwise the
     * server message is used, with a fixed fallback.
     */
    static String error(JSONObject response) {
        int seconds = response.optInt("lockedSeconds", 0);
        return seconds > 0
                ? "PIN je zablokovan. Zkuste to za " + seconds + " s."
                : response.optString("message", "Overeni se nezdarilo. Zadny prikaz nebyl odeslan.");
    }
}
