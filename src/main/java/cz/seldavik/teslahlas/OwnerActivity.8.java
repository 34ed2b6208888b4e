package cz.seldavik.teslahlas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OwnerActivity extends Activity {
    private CloudVoiceRecorder cloudVoice;
    private LocalVoice localVoice;
    private AlertDialog termsDialog;
    // Background work is single-threaded: owner state transitions remain deterministic.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private boolean busy = false;
    private boolean connected = false;
    private String status = "Přihlaste se účtem Seldavik.";
    private JSONArray vehicles = new JSONArray();
    private JSONObject detail = new JSONObject();
    private boolean manageConnection = false;
    private volatile int commandApiVersion = 0;
    private boolean awaitingTesla = false;
    private boolean consentKnown = false;
    private boolean commandConsent = false;
    private String virtualKeyUrl = "";
    private volatile boolean canWake = false;
    private volatile boolean controlKnown = false;
    private volatile boolean controlReady = false;
    private volatile boolean uncertainCommand = false;
    private volatile JSONObject controlReport = new JSONObject();
    private boolean cloudPending = false, speechAvailable = false;
    private boolean eventApiAvailable = false;
    private volatile boolean foreground = false;
    private String speechReason = "Stav API hlasu zatím není ověřený.";
    private final ExecutorService eventWorker = Executors.newSingleThreadExecutor();
    /** Bumped to invalidate pending voice actions and dialogs started before a state change. */
    private volatile long voiceActionGeneration = 0;
    private boolean allowIntentRefresh = true;
    /** Set in onDestroy before the background executors are shut down. */
    private volatile boolean destroyedOwner = false;
    /** Vehicle ID requested for the next refresh; consumed when that refresh starts. */
    private String widgetRefreshVehicle = "";
    private String widgetUnavailableMessage = "";
    private boolean requireVehicleSelection = false;

    interface Work { void run() throws Exception; }

    /**
     * Runs one request at a time: a call made while another is in flight is dropped without
     * queueing. The work runs on the worker thread, and the success callback runs on the UI thread
     * only if the signed-in account is unchanged.
     */
    private void run(String message, Work work, Runnable success) {
        if (busy) return;
        // Bind the continuation to the authenticated account observed when the
        // request begins; a login change must suppress stale owner callbacks.
        String account = currentToken();
        busy = true;
        if (localVoice != null) localVoice.cancel(); if (cloudVoice != null) cloudVoice.cancel();
        status = message + "…"; render();
        worker.execute(() -> {
            try {
                work.run();
                runOnUiThread(() -> {
                    busy = false;
                    // busy is cleared before the stale check so the screen unlocks even when the
                    // result is thrown away.
                    if (isDestroyed() || !account.equals(currentToken())) return;
                    success.run();
                    render();
                });
            } catch (SeldavikClient.AuthError authError) {
                // A one-element array carries the result out of the synchronized block, because
                // the lambda below can only capture effectively final locals.
                boolean[] authenticatedAccount = new boolean[1];
                // Clear the session only if it still belongs to the account that made the request
                // and the Activity is still alive; checked under the Store lock.
                synchronized (Store.class) {
                    if (!destroyedOwner && !isDestroyed() && account.equals(currentToken())) {
                        Store.clearSeldavik(OwnerActivity.this);
                        authenticatedAccount[0] = true;
                    }
                }
                boolean closedAccount = authenticatedAccount[0];
                runOnUiThread(() -> {
                    busy = false;
                    // The signed-out state is shown only if this request cleared the session and
                    // no new sign-in happened in between.
                    if (isDestroyed() || !closedAccount || !currentToken().isEmpty()) return;
                    resetSetupState();
                    connected = false;
                    vehicles = new JSONArray();
                    detail = new JSONObject();
                    status = "Přihlášení vypršelo. Přihlaste se znovu.";
                    render();
                    speakAnswer(status);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    busy = false;
                    // Any pending widget request is dropped even when the failure belongs to an
                    // old account.
                    dropWidget();
                    if (isDestroyed() || !account.equals(currentToken())) return;
                    consentKnown = false;
                    commandConsent = false;
                    virtualKeyUrl = "";
                    status = "Požadavek se nepodařilo dokončit. Podrobnosti jsou dostupné níže.";
                    render();
                    // The error dialog is shown only while the Activity is in the foreground;
                    // otherwise only status changes.
                    if (!foreground) return;
                    String details = error.getMessage() == null ? "Bez dalších údajů." : error.getMessage();
                    new AlertDialog.Builder(this)
                        .setTitle("Seldavik Drive")
                        .setMessage("Požadavek se nepodařilo dokončit.")
                        .setNeutralButton("Podrobnosti", (dialog, selected) -> showDetails(details))
                        .setPositiveButton("Rozumím", null)
                        .show();
                    speakAnswer("Požadavek se nepodařilo dokončit.");
                });
            }
        });
    }

    private void refresh() {
        if (!Store.seldavikSignedIn(this) || !Store.driveTermsAccepted(this) || busy) return;
        String account;
        try {
            account = Store.seldavikToken(this);
        } catch (Exception keystoreError) {
            dropWidget();
            return;
        }
        String selectedSnapshot = Store.prefs(this).getString("seldavik_vehicle_id", "");
        boolean selectionRequired = Store.prefs(this).getBoolean("seldavik_vehicle_selection_required", false);
        requireVehicleSelection = selectionRequired;
        // The widget target is used once: it is cleared here so a later refresh does not reuse it.
        String widgetTarget = widgetRefreshVehicle;
        widgetRefreshVehicle = "";
        // One-element arrays let the worker lambda hand responses to the UI callback. They are
        // written on the worker and read only after the work has finished.
        JSONObject[] connectionResponse = new JSONObject[1];
        JSONObject[] vehicleResponse = new JSONObject[1];
        JSONObject[] statusResponse = new JSONObject[1];
        JSONObject[] detailResponse = new JSONObject[1];
        JSONObject[] speechResponse = new JSONObject[1];
        // Pending OAuth flow, if any; the server reports its status with the connection state.
        String pendingFlow = Store.prefs(this).getString("seldavik_flow", "");
        run("Načítám propojení a vozidla", () -> {
            connectionResponse[0] = SeldavikClient.connectStatus(this, pendingFlow);
            vehicleResponse[0] = SeldavikClient.vehicles(this);
            // Resolve the vehicle to query from the roster, the stored selection and any widget target.
            String refreshVehicle = VehicleSelectionPolicy.target(availableVehicleIds(
                vehicleResponse[0].optBoolean("connected")
                    ? vehicleResponse[0].optJSONArray("vehicles") : null), selectedSnapshot, selectionRequired, widgetTarget);
            // Control status is fetched only when a vehicle was resolved and the server supports
            // the command API version 1 or higher.
            if (!refreshVehicle.isEmpty()
                    && connectionResponse[0].optInt("commandApiVersion", 0) >= 1) {
                try {
                    statusResponse[0] = SeldavikClient.controlStatus(this, refreshVehicle);
                } catch (SeldavikClient.AuthError authError) {
                    // Auth errors are rethrown so run() can clear the session. Other failures
                    // become a not-ready report with a reason instead of failing the whole
                    // refresh.
                    throw authError;
                } catch (Exception incompatibleServer) {
                    statusResponse[0] = new JSONObject();
                    statusResponse[0].put("ready", false);
                    statusResponse[0].put("reasons", new JSONArray()
                        .put("Stav příkazového API se nepodařilo ověřit. Zkontrolujte nasazení serverových souborů."));
                }
            }
            if (!refreshVehicle.isEmpty()) {
                try {
                    detailResponse[0] = SeldavikClient.vehicle(this, refreshVehicle);
                } catch (SeldavikClient.AuthError authError) {
                    throw authError;
                } catch (Exception telemetryUnavailable) {
                    // Vehicle detail is optional; the refresh continues without it.
                }
            }
            if (connectionResponse[0].optInt("speechApiVersion", 0) >= 1) {
                try { speechResponse[0] = SeldavikClient.speechStatus(this); }
                catch (SeldavikClient.AuthError authError) { throw authError; }
                catch (Exception unavailable) {
                    speechResponse[0] = new JSONObject();
                    speechResponse[0].put("available", false);
                    speechResponse[0].put("reason", "Hlasové API se nepodařilo ověřit. Zkontrolujte jeho nasazení.");
                }
            }
        }, () -> {
            try {
                // If the account, the stored vehicle or the selection-required flag changed while
                // the request was in flight, all results are discarded.
                if (!account.equals(Store.seldavikToken(this))
                        || !selectedSnapshot.equals(Store.prefs(this).getString("seldavik_vehicle_id", ""))
                        || selectionRequired != Store.prefs(this).getBoolean("seldavik_vehicle_selection_required", false)) {
                    dropWidget();
                    return;
                }
            } catch (Exception keystoreError) {
                dropWidget();
                return;
            }
            // Consent is known only when the server reports onboarding version 1+ and the field itself;
            // otherwise command consent is treated as not granted.
            consentKnown = connectionResponse[0].optInt("onboardingVersion", 0) >= 1
                && connectionResponse[0].has("commandConsent");
            commandConsent = consentKnown
                && connectionResponse[0].optBoolean("commandConsent", false);
            virtualKeyUrl = connectionResponse[0].optString("virtualKeyUrl", "");
            canWake = connectionResponse[0].optInt("wakeApiVersion", 0) >= 1
                && connectionResponse[0].optBoolean("canWake", false);
            commandApiVersion = connectionResponse[0].optInt("commandApiVersion", 0);
            eventApiAvailable = connectionResponse[0].optInt("eventApiVersion", 0) >= 1;
            // A null speech response means the server did not report speech API version 1 or
            // higher, so no status was fetched.
            speechAvailable = speechResponse[0] != null && speechResponse[0].optBoolean("available", false);
            applyIntentStatus(speechResponse[0]);
            speechReason = speechResponse[0] == null
                ? "Server potřebuje aktualizaci hlasového API." : speechResponse[0].optString("reason", "Stav nelze ověřit.");
            connected = vehicleResponse[0].optBoolean("connected");
            vehicles = new JSONArray();
            JSONArray response = vehicleResponse[0].optJSONArray("vehicles");
            // When not connected, the roster stays empty. Entries that are not objects or lack a
            // usable ID are skipped.
            if (connected && response != null) {
                for (int i = 0; i < response.length(); i++) {
                    JSONObject vehicle = response.optJSONObject(i);
                    if (vehicle != null && VehicleSelectionPolicy.usableId(vehicle.optString("id"))) {
                        vehicles.put(vehicle);
                    }
                }
            }
            // This returns before selectExisting, so no vehicle state from this response is
            // applied. run() still renders the new status.
            if (VehicleSelectionPolicy.requiresSelection(availableVehicleIds(vehicles),
                    selectedSnapshot, selectionRequired)) {
                invalidateVehicleSelection(true);
                status = "Vybrané vozidlo již není k dispozici. Zvolte prosím vozidlo ze seznamu.";
                return;
            }
            if (!widgetTarget.isEmpty()) {
                boolean available = false;
                for (int i = 0; i < vehicles.length(); i++) {
                    JSONObject candidate = vehicles.optJSONObject(i);
                    // A requested target that is no longer in the roster forces a new selection.
                    if (candidate != null && widgetTarget.equals(candidate.optString("id"))) available = true;
                }
                if (!available) {
                    invalidateVehicleSelection(true);
                    status = "Vybrané vozidlo již není k dispozici. Zvolte prosím vozidlo ze seznamu.";
                    return;
                }
            }
            selectExisting();
            // If the detail fetch failed or was skipped, detail stays as the empty object that
            // select() left, not the previous vehicle's data.
            if (detailResponse[0] != null) {
                detail = detailResponse[0].optJSONObject("vehicle");
                if (detail == null) detail = new JSONObject();
            }
            // The snapshot is published with the account that made the request, and cleared when
            // the Tesla account is not connected.
            if (!connected) WidgetSnapshotStore.clear(this);
            else WidgetSnapshotStore.publish(this, account, detail);
            applyControlStatus(statusResponse[0]);
            String connectionStatus = connectionResponse[0] == null ? "" : connectionResponse[0].optString("status");
            // The stored flow is removed only on a final status. A flow that is still pending is
            // kept so the next refresh asks about it again.
            if ("connected".equals(connectionStatus) || "error".equals(connectionStatus)) {
                Store.prefs(this).edit().remove("seldavik_flow").apply();
            }
            if ("error".equals(connectionStatus)) {
                manageConnection = true;
                status = connectionResponse[0].optString("message", "Tesla propojení se nezdařilo.");
            } else if (connected) {
                // manageConnection is reset only on an explicit "connected" status; other
                // connected states leave it unchanged.
                if ("connected".equals(connectionStatus)) manageConnection = false;
                status = vehicles.length() == 0 ? "Tesla účet je připojený, ale není dostupné žádné vozidlo."
                    : "Vozidlo je připravené pro zobrazení údajů.";
            }
            else status = "Připojte svůj Tesla účet.";
            consumeWidget();
            promptDashboardPair();
        });
    }

    /** Returns the vehicle IDs of a roster; entries that are not objects give an empty ID. */
    private static String[] availableVehicleIds(JSONArray response) {
        // A null roster gives an empty array, for example when the server reports no connection.
        int count = response == null ? 0 : response.length();
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            JSONObject vehicle = response.optJSONObject(i);
            result[i] = vehicle == null ? "" : vehicle.optString("id", "");
        }
        return result;
    }

    /** Drops the selected vehicle and all state derived from it. */
    private void invalidateVehicleSelection(boolean required) {
        dropWidget();
        // Bumping the generation makes open pickers and pending voice actions ignore their result.
        voiceActionGeneration++;
        clearDialog(); if (localVoice != null) localVoice.cancel();
        if (cloudVoice != null) cloudVoice.cancel(); cloudPending = false;
        widgetRefreshVehicle = "";
        widgetUnavailableMessage = "";
        requireVehicleSelection = required;
        detail = new JSONObject();
        canWake = false;
        controlKnown = false;
        controlReady = false;
        controlReport = new JSONObject();
        uncertainCommand = false;
        // The selection keys and the required flag are written in one edit, so they never
        // disagree.
        Store.prefs(this).edit().remove("seldavik_vehicle_id").remove("seldavik_vehicle_name")
            .remove("seldavik_vehicle_model").remove("seldavik_vehicle_model_name")
            .putBoolean("seldavik_vehicle_selection_required", required).apply();
        WidgetSnapshotStore.clear(this);
    }

    private void selectExisting() {
        String selected = Store.prefs(this).getString("seldavik_vehicle_id", "");
        boolean selectionRequired = Store.prefs(this).getBoolean("seldavik_vehicle_selection_required", false);
        String[] ids = availableVehicleIds(vehicles);
        String target = VehicleSelectionPolicy.target(ids, selected, selectionRequired, "");
        for (int i = 0; i < vehicles.length(); i++) {
            JSONObject vehicle = vehicles.optJSONObject(i);
            if (vehicle != null && target.equals(vehicle.optString("id"))) { select(vehicle); return; }
        }
        // No vehicle in the roster matches, so the selection is dropped. Whether a new choice is
        // required comes from the policy.
        invalidateVehicleSelection(VehicleSelectionPolicy.requiresSelection(ids, selected, selectionRequired));
    }

    private void select(JSONObject vehicle) {
        // A change is judged against the stored ID, so selecting the same vehicle again keeps
        // pending voice actions and dialogs.
        boolean changed = !vehicle.optString("id").equals(Store.prefs(this).getString("seldavik_vehicle_id", ""));
        if (changed) {
            dropWidget();
            voiceActionGeneration++;
            clearDialog();
            uncertainCommand = false;
        }
        String model = vehicle.optString("model", "unknown");
        // Models without artwork are stored as "unknown", which also replaces the model name
        // below.
        if (!VehicleArtwork.known(model)) model = "unknown";
        // Store the whole selection in one edit so the ID and model fields always describe the same vehicle.
        Store.prefs(this).edit()
            .putString("seldavik_vehicle_id", vehicle.optString("id"))
            .putString("seldavik_vehicle_name", vehicle.optString("name", "Tesla"))
            .putString("seldavik_vehicle_model", model)
            .putString("seldavik_vehicle_model_name", model.equals("unknown")
                ? "Model zatím není určen" : vehicle.optString("modelName", "Tesla"))
            .apply();
        // A snapshot describes exactly one vehicle; drop the previous vehicle's snapshot on a change.
        if (changed) WidgetSnapshotStore.clear(this);
        detail = new JSONObject();
        controlKnown = false;
        controlReady = false;
        controlReport = new JSONObject();
    }

    private void choose() {
        if (busy) return; if (localVoice != null) localVoice.cancel(); if (cloudVoice != null) cloudVoice.cancel(); cloudPending = false;
        // Snapshot the roster, account and generation so a stale picker choice is ignored.
        JSONArray pickerVehicles = vehicles;
        String pickerAccount = currentToken();
        long pickerGeneration = voiceActionGeneration;
        String[] labels = new String[pickerVehicles.length()];
        for (int i = 0; i < labels.length; i++) {
            JSONObject vehicle = pickerVehicles.optJSONObject(i);
            labels[i] = vehicle.optString("name", "Tesla")
                + (vehicle.optString("vinMasked").isEmpty() ? "" : " · " + vehicle.optString("vinMasked"));
        }
        new AlertDialog.Builder(this).setTitle("Vyberte vozidlo").setItems(labels, (dialog, which) -> {
            JSONObject selectedVehicle = pickerVehicles.optJSONObject(which);
            // The choice is ignored if a request started, the Activity stopped, the generation or
            // account changed, or the vehicle left the current roster.
            if (busy || isDestroyed() || !foreground || pickerGeneration != voiceActionGeneration
                    || !pickerAccount.equals(currentToken()) || selectedVehicle == null
                    || !VehicleSelectionPolicy.contains(
                        availableVehicleIds(vehicles), selectedVehicle.optString("id"))) return;
            dropWidget();
            voiceActionGeneration++;
            clearDialog();
            // A new choice revokes any pending refresh target left from before.
            uncertainCommand = false;
            widgetRefreshVehicle = "";
            widgetUnavailableMessage = "";
            allowIntentRefresh = true;
            select(selectedVehicle);
            // The required flag is cleared only after select() has stored the new vehicle.
            Store.prefs(this).edit().putBoolean("seldavik_vehicle_selection_required", false).apply();
            requireVehicleSelection = false;
            render();
            // busy was checked above, so this refresh starts and loads the new vehicle's detail
            // and control status.
            refresh();
        }).show();
    }

    private void connect() {
        if (commandConsent) requestControlConsent();
        else connectMode(false);
    }

    private void connectMode(boolean commands) {
        JSONObject[] response = new JSONObject[1];
        run(commands ? "Připravuji souhlas pro ovládání" : "Připravuji bezpečné přihlášení", () -> response[0] = SeldavikClient.connect(this, commands), () -> {
            String url = response[0].optString("authorizationUrl");
            String flow = response[0].optString("flowId");
            Uri authorizationUri = Uri.parse(url);
            // The authorization URL must be HTTPS on exactly auth.tesla.com, with no user info or
            // explicit port. A command request must also return the "commands" consent mode.
            if (!"https".equals(authorizationUri.getScheme()) || !"auth.tesla.com".equals(authorizationUri.getHost())
                || authorizationUri.getUserInfo() != null || authorizationUri.getPort() != -1 || flow.isEmpty()
                || (commands && !"commands".equals(response[0].optString("consentMode")))) {
                status = "Server nevrátil platnou adresu nebo správný typ souhlasu Tesla."; return;
            }
            // The flow ID is stored only after validation, so refresh() polls only flows whose URL
            // passed the checks.
            Store.prefs(this).edit().putString("seldavik_flow", flow).apply();
            status = "Dokončete souhlas v prohlížeči Tesla."; awaitingTesla = true; manageConnection = true;
            try { startActivity(new Intent(Intent.ACTION_VIEW, authorizationUri)); }
            catch (ActivityNotFoundException missingBrowser) { awaitingTesla = false; status = "Není dostupný prohlížeč pro přihlášení Tesla."; }
        });
    }

    private void disconnect() {
        new AlertDialog.Builder(this)
            .setTitle("Odpojit Tesla účet?")
            .setMessage("Server odstraní uložené Tesla tokeny. Účet Seldavik zůstane přihlášený.")
            .setNegativeButton("Zrušit", null)
            .setPositiveButton("Odpojit", (dialog, which) -> {
                // Pending widget and voice actions are cancelled before the request starts, so
                // none of them runs during the disconnect.
                dropWidget();
                voiceActionGeneration++;
                WidgetSnapshotStore.clear(this);
                run("Odpojuji Tesla účet", () -> SeldavikClient.disconnect(this), () -> {
                    connected = false;
                    vehicles = new JSONArray();
                    detail = new JSONObject();
                    // The local vehicle selection is removed only after the server confirms the
                    // disconnect.
                    Store.prefs(OwnerActivity.this).edit().remove("seldavik_vehicle_id")
                        .remove("seldavik_vehicle_name").remove("seldavik_vehicle_model")
                        .remove("seldavik_vehicle_model_name").remove("seldavik_vehicle_selection_required").apply();
                    resetSetupState();
                    WidgetSnapshotStore.clear(this);
                    status = "Tesla účet byl odpojen.";
                });
            })
            .show();
    }

    private void logout() {
        new AlertDialog.Builder(this)
            .setTitle("Odhlásit z Dataria?")
            .setNegativeButton("Zrušit", null)
            .setPositiveButton("Odhlásit", (dialog, which) -> {
                dropWidget();
                voiceActionGeneration++;
                WidgetSnapshotStore.clear(this);
                run("Odhlašuji", () -> SeldavikClient.logout(this), () -> {
                    // Local credentials are cleared only after the server logout succeeds. On
                    // failure the account stays signed in.
                    Store.clearSeldavik(this);
                    resetSetupState();
                    connected = false;
                    vehicles = new JSONArray();
                    detail = new JSONObject();
                    status = "Odhlášeno.";
                });
            })
            .show();
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        if (localVoice != null) localVoice.onPermissionResult(code, permissions, results);
        // Both voice components receive every permission result; each one handles its own request
        // codes.
        if (cloudVoice != null) cloudVoice.onPermissionResult(code, permissions, results);
    }

    @Override protected void onStop() {
        // Leaving the foreground invalidates pending voice actions, dialogs and widget requests.
        voiceActionGeneration++;
        dropWidget();
        foreground = false; cloudPending = false; clearDialog(); if (localVoice != null) localVoice.cancel(); if (cloudVoice != null) cloudVoice.cancel();
        super.onStop();
    }

    @Override protected void onDestroy() {
        // Mark the owner destroyed first so pending background continuations stop acting on it.
        destroyedOwner = true;
        dropWidget();
        if (termsDialog != null) termsDialog.dismiss();
        if (localVoice != null) localVoice.destroy();
        if (cloudVoice != null) cloudVoice.destroy();
        // shutdown() lets tasks already queued finish; their UI callbacks check isDestroyed before
        // acting.
        worker.shutdown();
        eventWorker.shutdown();
        super.onDestroy();
    }

}
