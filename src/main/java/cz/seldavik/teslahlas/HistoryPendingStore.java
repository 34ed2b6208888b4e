/*
 * Keeps one pending history mutation per account and key as a JSON string in Store's secret
 * storage, so that an interrupted request can be resent unchanged. Every body is revalidated as a
 * Frozen, which checks the fields allowed for its op. begin stores a new body, and replay accepts
 * only the same requestId and hash. complete clears the slot by writing an empty string, which
 * stored reads as nothing pending. All four entry points lock on Store.class, and read, begin and
 * replay first check the account binding.
 */
package cz.seldavik.teslahlas;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class HistoryPendingStore {
    static final class Frozen {
        final String body;
        final String hash;
        final String requestId;
        final String op;
        /**
         * Any rule failure throws, so every Frozen holds a body that passed. A missing op, id or
         * requestId makes request.get throw a JSONException before the type check runs.
         */
        private Frozen(String body, String key) throws Exception {
            this.hash = PendingIdentityPolicy.hash(body);
            JSONObject request = new JSONObject(body);
            if (!(request.get("op") instanceof String) || !(request.get("id") instanceof String)
                    || !(request.get("requestId") instanceof String)) {
                throw new IllegalArgumentException("Invalid pending identity.");
            }
            this.op = request.getString("op");
            this.requestId = request.getString("requestId");
            PendingIdentityPolicy.validate(op, request.getString("id"), requestId, key);
            Set<String> required = new HashSet<>(Arrays.asList("op", "id", "requestId"));
            Set<String> allowed = new HashSet<>();
            // The field rules depend on the op: settings, names ending in _charge or _trip, and
            // any other op falling back to the at and liters set. For example, update_trip needs
            // the seven trip fields plus recordId, and may also carry the odometer, energy and
            // rate fields.
            if ("settings".equals(op)) {
                required.addAll(Arrays.asList("enabled", "ratePerKwh", "currency", "pollMinutes"));
                allowed.addAll(Arrays.asList("homeRatePerKwh", "acRatePerKwh", "dcRatePerKwh",
                        "activeTariff", "fuelType", "fuelConsumptionL100", "fuelPricePerLiter"));
            } else if (op.endsWith("_charge")) {
                required.addAll(Arrays.asList("startAt", "endAt", "energyKwh", "ratePerKwh", "currency"));
                allowed.addAll(Arrays.asList("startSoc", "endSoc", "tariff"));
            } else if (op.endsWith("_trip")) {
                required.addAll(Arrays.asList("startAt", "endAt", "distanceKm", "driver", "purpose", "from", "to"));
                allowed.addAll(Arrays.asList("odometerStartKm", "odometerEndKm", "energyKwh", "ratePerKwh"));
            } else {
                required.addAll(Arrays.asList("at", "fuelType", "liters", "pricePerLiter", "station", "referenceVehicle", "note"));
            }
            if (op.startsWith("update_")) required.add("recordId");
            allowed.addAll(required);
            for (String field : required) if (!request.has(field)) throw new IllegalArgumentException("Incomplete pending mutation.");
            for (Iterator<String> keys = request.keys(); keys.hasNext(); ) {
                String field = keys.next();
                Object value = request.get(field);
                // Unlisted keys and nested objects or arrays are rejected, so the stored body
                // stays a flat record of known fields.
                if (!allowed.contains(field) || value instanceof JSONObject || value instanceof JSONArray) {
                    throw new IllegalArgumentException("Unexpected pending field.");
                }
            }
            this.body = body;
        }
    }

    private static void account(Context context, String account) throws Exception {
        if (!HistoryLedger.launchBinding(Store.seldavikToken(context), account)) {
            throw new Exception("History account changed.");
        }
    }

    private static Frozen stored(Context context, String account, String key) throws Exception {
        String body = Store.secret(context, PendingIdentityPolicy.key(account, key));
        // An empty secret means nothing is pending. A non-empty one is validated again, so a
        // stored entry that no longer passes throws here.
        return body.isEmpty() ? null : new Frozen(body, key);
    }

    static Frozen read(Context context, String account, String key) throws Exception {
        synchronized (Store.class) { account(context, account); return stored(context, account, key); }
    }

    static Frozen begin(Context context, String account, String key, String body) throws Exception {
        synchronized (Store.class) {
            account(context, account);
            // The body is validated before the slot is checked, so a malformed body throws without
            // touching storage.
            Frozen next = new Frozen(body, key);
            if (!PendingIdentityPolicy.newWriteAllowed(stored(context, account, key) != null, false)) {
                throw new Exception("A pending history mutation already exists.");
            }
            Store.saveSecret(context, PendingIdentityPolicy.key(account, key), next.body);
            return next;
        }
    }

    static Frozen replay(Context context, String account, String key, String body) throws Exception {
        synchronized (Store.class) {
            account(context, account);
            Frozen requested = new Frozen(body, key);
            Frozen saved = stored(context, account, key);
            if (saved == null || !PendingIdentityPolicy.same(requested.requestId, requested.hash,
                    saved.requestId, saved.hash)) throw new Exception("The original pending mutation changed or completed.");
            // Writes back the stored body rather than the caller's, keeping the exact saved text
            // that matched.
            Store.saveSecret(context, PendingIdentityPolicy.key(account, key), saved.body);
            return saved;
        }
    }

    static void complete(Context context, String account, String key, Frozen pending) throws Exception {
        synchronized (Store.class) {
            // Clears only when the stored entry is the same mutation, so a different one in the
            // slot is left untouched. Unlike the other entry points, this one does not check the
            // account binding.
            Frozen saved = stored(context, account, key);
            if (saved != null && PendingIdentityPolicy.same(pending.requestId, pending.hash,
                    saved.requestId, saved.hash)) Store.saveSecret(context, PendingIdentityPolicy.key(account, key), "");
        }
    }

    private HistoryPendingStore() {}
}
