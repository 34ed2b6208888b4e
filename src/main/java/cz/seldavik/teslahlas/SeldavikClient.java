/*
 * Wraps the Seldavik HTTPS API in static helpers that build a JSON body or a query path and pass
 * it to the private request overloads. Those overloads add the bearer token, send the body with a
 * fixed length, read the reply under a byte cap, parse it as JSON, and turn HTTP 401 into
 * AuthError and other failures into Exception. Before any network I/O, telemetry, dashboard
 * pairing, history and the unlock calls first check, under a lock on Store.class, that the account
 * and the selected vehicle stored in preferences still match their arguments. Multipart uploads
 * and the attachment download open their own connections and stream bytes while checking that the
 * length stays exact.
 */
package cz.seldavik.teslahlas;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTPS client for the Seldavik API. Each call opens one connection, caps the response size, and
 * closes the connection in a finally block.
 */
final class SeldavikClient {
    /**
     * Every path below is appended to this base, query strings included, so paths are written
     * without a leading slash.
     */
    private static final String BASE = "https://drive-api.example/api/";

    /**
     * Thrown whenever the server answers HTTP 401, as a separate type from the plain Exception
     * used for every other failure here.
     */
    static final class AuthError extends Exception {
        AuthError(String message) { super(message); }
    }

    /**
     * A downloaded attachment: the full body bytes, plus the response MIME type with any
     * parameters after ';' removed.
     */
    static final class CommunityFile {
        final byte[] bytes;
        final String mime;
        CommunityFile(byte[] bytes, String mime) { this.bytes = bytes; this.mime = mime; }
    }

    /**
     * Passes a null context, so the request overloads send no Authorization header because no
     * token exists yet. A 401 reply still surfaces as AuthError carrying the server's message.
     */
    static JSONObject login(String email, String password, String deviceId, String deviceName) throws Exception {
        JSONObject body = new JSONObject();
        body.put("action", "login");
        body.put("email", email);
        body.put("password", password);
        body.put("deviceId", deviceId);
        body.put("deviceName", deviceName);
        return request(null, "POST", "login.php", body);
    }

    static JSONObject vehicles(Context context) throws Exception {
        return request(context, "GET", "vehicles.php", null);
    }

    static JSONObject telemetry(Context context, String account, String vehicleId) throws Exception {
        // The selected vehicle, the selection-required flag and the token are read inside one lock
        // on Store.class, so all the checks see the same stored state.
        synchronized (Store.class) {
            String current = Store.prefs(context).getString("seldavik_vehicle_id", "");
            // Refuses if HistoryLedger rejects the account against the stored token, if a vehicle
            // choice is still pending, if vehicleId differs from the stored selection (empty when
            // none is stored), or if DriveFlow rejects the id.
            if (!HistoryLedger.account(account, Store.seldavikToken(context))
                    || Store.prefs(context).getBoolean("seldavik_vehicle_selection_required", false)
                    || !vehicleId.equals(current) || !DriveFlow.usableVehicleId(vehicleId)) {
                throw new Exception("Účet nebo vozidlo telemetrie se změnilo.");
            }
        }
        // Authorizes with the account argument itself rather than re-reading Store, so the header
        // carries the value that just passed the check. The cap is 1 MiB, and error statuses are
        // thrown rather than returned.
        return request(context, "GET",
                "telemetry.php?id=" + URLEncoder.encode(vehicleId, "UTF-8"), null, false, account, 1024 * 1024);
    }

    static JSONObject approveDashboardPair(Context context, String token, String vehicleId) throws Exception {
        // The token must be "p1." followed by 32 lowercase hex characters, a dot, and 43
        // characters from the URL-safe base64 alphabet. Any other shape fails before the lock is
        // taken or a connection is opened.
        if (token == null || !token.matches("p1\\.[a-f0-9]{32}\\.[A-Za-z0-9_-]{43}")
                || !DriveFlow.usableVehicleId(vehicleId))
            throw new Exception("Neplatné párování dashboardu.");
        synchronized (Store.class) {
            // Re-checks under the lock that the vehicle being approved is still the stored
            // selection and that no new selection is pending.
            if (!vehicleId.equals(Store.prefs(context).getString("seldavik_vehicle_id", ""))
                    || Store.prefs(context).getBoolean("seldavik_vehicle_selection_required", false))
                throw new Exception("Vybrané vozidlo se změnilo.");
        }
        // controlResponse is true, so a body with status "error" and HTTP 200, 400, 403 or 422 is
        // returned for the caller to inspect instead of being thrown.
        return request(context, "POST", "dashboard-pair.php",
                new JSONObject().put("token", token).put("vehicleId", vehicleId), true);
    }

    static JSONObject consentStatus(Context context) throws Exception {
        return request(context, "GET", "consent.php", null);
    }

    static JSONObject acceptConsent(Context context, String version, String hash) throws Exception {
        // version allows 1 to 40 characters made only of digits, dots and hyphens, for example
        // "2.1-3". hash must be exactly 64 lowercase hex characters.
        if (version == null || !version.matches("[0-9.-]{1,40}")
                || hash == null || !hash.matches("[a-f0-9]{64}"))
            throw new Exception("Neplatná verze souhlasu.");
        return request(context, "POST", "consent.php",
                new JSONObject().put("accepted", true).put("version", version).put("termsHash", hash));
    }

    static JSONObject communitySync(Context context) throws Exception {
        return request(context, "GET", "community.php?action=sync", null);
    }

    static JSONObject communityMessages(Context context, long contactId, long afterId) throws Exception {
        // afterId 0 is allowed and fetches from the start; negative values and ids that
        // CommunityPolicy.id rejects throw.
        if (!CommunityPolicy.id(contactId) || afterId < 0)
            throw new Exception("Neplatný kontakt.");
        // Both ids are longs, so concatenating them into the query needs no URL encoding.
        return request(context, "GET",
                "community.php?action=messages&contactId=" + contactId + "&afterId=" + afterId, null);
    }

    static JSONObject communityAction(
            Context context, String action, JSONObject payload) throws Exception {
        // String.matches requires the whole string to equal one of the six names, so "upload" or
        // "messages" is rejected. Uploads go only through communityUpload.
        if (action == null || !action.matches("request|respond|rename|remove|block|message"))
            throw new Exception("Neplatná komunitní akce.");
        // Copies the payload through its JSON text so that setting "action" does not change the
        // caller's object. Any "action" key the payload already had is overwritten.
        JSONObject body = payload == null ? new JSONObject()
                : new JSONObject(payload.toString());
        body.put("action", action);
        return request(context, "POST", "community.php", body);
    }

    static JSONObject communityUpload(
            Context context, long contactId, File file, String mime) throws Exception {
        // A MIME type with no allowance (maxBytes 0) is refused, as is an empty file or one larger
        // than that type's limit. The file length is read several times here and later, and each
        // read must agree with the copy below.
        if (!CommunityPolicy.id(contactId) || file == null || !file.isFile()
                || CommunityPolicy.maxBytes(mime) == 0
                || file.length() < 1
                || file.length() > CommunityPolicy.maxBytes(mime))
            throw new Exception("Příloha nemá povolený typ nebo velikost.");

        // The random hex boundary is very unlikely to appear inside the attachment bytes.
        String boundary = "SeldavikCommunity" + UUID.randomUUID().toString().replace("-", "");
        // The multipart filename is "photo" when CommunityPolicy treats the MIME as an image and
        // "voice" for anything else.
        String extension = CommunityPolicy.image(mime) ? "photo" : "voice";
        String fields =
                "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"action\"\r\n\r\n"
                + "upload\r\n"
                + "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"contactId\"\r\n\r\n"
                + contactId + "\r\n"
                + "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"file\"; filename=\""
                + extension + "\"\r\n"
                + "Content-Type: " + mime + "\r\n\r\n";
        byte[] prefix = fields.getBytes("UTF-8");
        byte[] suffix = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
        // The exact body size must be known before sending because fixed-length streaming is used.
        // For example, a 200-byte prefix, a 1000-byte file and a 60-byte suffix give 1260.
        long total = prefix.length + file.length() + suffix.length;
        // Bodies whose total exceeds Integer.MAX_VALUE bytes are refused before the connection is
        // opened.
        if (total > Integer.MAX_VALUE) throw new Exception("Příloha je příliš velká.");

        HttpsURLConnection c = (HttpsURLConnection) new URL(
                BASE + "community.php?action=upload").openConnection();
        c.setRequestMethod("POST");
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(15000);
        c.setReadTimeout(70000);
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Bearer " + Store.seldavikToken(context));
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        c.setRequestProperty("User-Agent", "SeldavikDrive Android");
        // With a fixed length, the stream must receive exactly total bytes, which is why the copy
        // loop below enforces the file length byte for byte.
        c.setFixedLengthStreamingMode(total);
        try {
            try (OutputStream output = c.getOutputStream();
                    InputStream input = new FileInputStream(file)) {
                output.write(prefix);
                byte[] buffer = new byte[8192];
                long copied = 0;
                for (int read; (read = input.read(buffer)) != -1;) {
                    copied += read;
                    // Stops as soon as the running count passes the length measured earlier, for
                    // example if the file grew during the copy, before the extra bytes reach the
                    // stream.
                    if (copied > file.length())
                        throw new Exception("Příloha se během odesílání změnila.");
                    output.write(buffer, 0, read);
                }
                // Catches a file that shrank during the copy. In that case the suffix is never
                // written, and the short body is abandoned.
                if (copied != file.length())
                    throw new Exception("Příloha není úplná.");
                output.write(suffix);
            }
            // Reached only after the output stream is closed. The reply is read with a 128 KiB
            // cap, and its status and "success" flag are checked in jsonResponse.
            return jsonResponse(c, 131072);
        } finally {
            c.disconnect();
        }
    }

    static CommunityFile communityFile(
            Context context, long fileId, String kind) throws Exception {
        // kind must be exactly "image" or "audio". It selects both the size limit and which
        // CommunityPolicy check the returned MIME type must pass.
        if (!CommunityPolicy.id(fileId)
                || (!"image".equals(kind) && !"audio".equals(kind)))
            throw new Exception("Neplatná příloha.");
        // Limits are 10 MiB for images and 15 MiB for audio.
        long maximum = "image".equals(kind)
                ? 10485760L : 15728640L;
        HttpsURLConnection c = (HttpsURLConnection) new URL(
                BASE + "community.php?action=file&id=" + fileId).openConnection();
        c.setRequestMethod("GET");
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(15000);
        c.setReadTimeout(70000);
        c.setRequestProperty("Authorization", "Bearer " + Store.seldavikToken(context));
        c.setRequestProperty("Accept", "image/jpeg,image/png,image/webp,image/gif,"
                + "audio/wav,audio/webm,audio/ogg,audio/mp4,application/ogg");
        c.setRequestProperty("User-Agent", "SeldavikDrive Android");
        try {
            int code = c.getResponseCode();
            // A 401 is checked before any body is read, so an expired login never depends on the
            // error body being valid JSON.
            if (code == 401) throw new AuthError("Přihlášení vypršelo.");
            if (code < 200 || code >= 300) {
                // For a non-2xx status, jsonResponse reads the error body under a 128 KiB cap and
                // throws with the server's message, or with a parse error if the body is not JSON.
                jsonResponse(c, 131072);
                throw new Exception("Příloha není dostupná.");
            }
            String mime = c.getContentType();
            // Parameters are dropped before the policy check, for example "audio/ogg; codecs=opus"
            // becomes "audio/ogg".
            if (mime != null && mime.contains(";"))
                mime = mime.substring(0, mime.indexOf(';')).trim();
            if (("image".equals(kind)
                    && !CommunityPolicy.image(mime))
                    || ("audio".equals(kind)
                    && !CommunityPolicy.audio(mime)))
                throw new Exception("Server vrátil nepovolený typ přílohy.");
            // getContentLengthLong returns -1 when no length header is sent, so a reply without a
            // declared length is refused, as is a declared length of 0 or one above the limit.
            long advertised = c.getContentLengthLong();
            if (advertised < 1 || advertised > maximum)
                throw new Exception("Příloha má neplatnou velikost.");
            // The starting capacity is capped at 1 MiB so that a large advertised size is not
            // reserved up front. The buffer grows as real bytes arrive.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(
                    (int) Math.min(advertised, 1024 * 1024));
            try (InputStream input = c.getInputStream()) {
                byte[] chunk = new byte[8192];
                for (int read; (read = input.read(chunk)) != -1;) {
                    // Counts the bytes actually received, so a server that sends more than the
                    // limit fails even when its header claimed less.
                    if (buffer.size() + read > maximum)
                        throw new Exception("Příloha je příliš velká.");
                    buffer.write(chunk, 0, read);
                }
            }
            // The body must match the header exactly. For example, 5000 bytes advertised and 4999
            // received is treated as a truncated download.
            if (buffer.size() != advertised)
                throw new Exception("Příloha není úplná.");
            return new CommunityFile(buffer.toByteArray(), mime);
        } finally {
            c.disconnect();
        }
    }

    static JSONObject history(Context context, String account, JSONObject body) throws Exception {
        // Checks the account against the stored token under the same lock as the other
        // identity-bound calls before the body is inspected.
        synchronized (Store.class) {
            if (!HistoryLedger.account(account, Store.seldavikToken(context)))
                throw new Exception("Účet historie se změnil.");
            // The "vehicles" operation lists the catalog and must not name a vehicle. Every other
            // operation must carry an id that HistoryFormat.vehicle accepts.
            if ("vehicles".equals(body.optString("op"))) {
                if (body.has("id")) throw new Exception("Neplatný katalog historie.");
            } else if (!HistoryFormat.vehicle(body.optString("id")))
                throw new Exception("Neplatná historická kniha.");
        }
        // Sent with the account as the bearer token and a 12 MiB reply cap, the largest used here.
        // Error statuses are thrown.
        return request(context, "POST", "history.php", body, false, account, 12 * 1024 * 1024);
    }

    static JSONObject vehicle(Context context, String vehicleId) throws Exception {
        return request(context, "GET", "vehicle.php?id=" + URLEncoder.encode(vehicleId, "UTF-8"), null);
    }

    static JSONObject connect(Context context) throws Exception {
        // This variant sends an empty JSON object, so no mode field is included.
        return request(context, "POST", "connect-start.php", new JSONObject());
    }

    static JSONObject connect(Context context, boolean commands) throws Exception {
        JSONObject body = new JSONObject();
        // The flag selects the mode string, "commands" when true and "read" when false.
        body.put("mode", commands ? "commands" : "read");
        return request(context, "POST", "connect-start.php", body);
    }

    static JSONObject connectStatus(Context context, String flowId) throws Exception {
        return request(context, "GET", "connect-status.php?flowId=" + URLEncoder.encode(flowId, "UTF-8"), null);
    }

    static JSONObject disconnect(Context context) throws Exception {
        return request(context, "POST", "disconnect.php", new JSONObject());
    }

    static JSONObject logout(Context context) throws Exception {
        return request(context, "POST", "logout.php", new JSONObject());
    }

    static JSONObject controlStatus(Context context, String vehicleId) throws Exception {
        return request(context, "GET", "control-status.php?id=" + URLEncoder.encode(vehicleId, "UTF-8"), null);
    }

    static JSONObject unlockGuard(
            Context context, String account, String vehicleId, JSONObject body) throws Exception {
        String operation = body.optString("operation");
        // Only the operations "status", "setup" and "authorize" are forwarded. The body's other
        // fields are sent as given.
        if (!"status".equals(operation) && !"setup".equals(operation) && !"authorize".equals(operation))
            throw new Exception("Neplatna operace PIN guardu.");
        unlockIdentity(context, account, vehicleId);
        // Uses the account as the bearer token, caps the reply at 8 KiB, and returns control
        // refusals to the caller instead of throwing them.
        return request(context, "POST", "unlock-guard.php", body, true, account, 8192);
    }

    private static void unlockIdentity(Context context, String account, String vehicleId)
            throws Exception {
        // Reads the stored token, the vehicle selection and the selection-required flag in one
        // lock and passes them with the arguments to UnlockInputPolicy.bound. Any rejection throws
        // before a request is built.
        synchronized (Store.class) {
            String current = Store.prefs(context).getString("seldavik_vehicle_id", "");
            if (!UnlockInputPolicy.bound(
                    account, vehicleId, 0L, Store.seldavikToken(context), current, 0L, true,
                    Store.prefs(context).getBoolean("seldavik_vehicle_selection_required", false)))
                throw new Exception("Ucet nebo vozidlo se zmenilo.");
        }
    }

    static JSONObject guardedUnlock(
            Context context, String account, String vehicleId,
            String requestId, String guardGrant) throws Exception {
        // The identity check runs before the grant is validated, so a changed account or vehicle
        // is reported even when the grant is also malformed.
        unlockIdentity(context, account, vehicleId);
        // The grant must be exactly 64 lowercase hex characters.
        if (guardGrant == null || !guardGrant.matches("[a-f0-9]{64}"))
            throw new Exception("Chybi overeni PIN.");
        JSONObject body = new JSONObject()
                .put("id", vehicleId).put("command", "door_unlock")
                .put("requestId", requestId).put("guardGrant", guardGrant)
                .put("confirmed", true).put("source", "button")
                .put("appVersion", AppVersion.name(context));
        try {
            return request(context, "POST", "command.php", body, true, account, 1024 * 1024);
        } finally {
            // Runs whether the request returns or throws, so the body no longer holds the grant
            // once this method exits.
            body.remove("guardGrant");
        }
    }

    static JSONObject wake(Context context, String id, String requestId) throws Exception {
        JSONObject body = new JSONObject();
        body.put("id", id);
        body.put("requestId", requestId);
        body.put("confirmed", true);
        // controlResponse is true, so refusals from wake.php come back as a JSON body rather than
        // as an exception.
        return request(context, "POST", "wake.php", body, true);
    }

    static JSONObject command(Context context, String id, String command, String requestId) throws Exception {
        JSONObject body = new JSONObject();
        body.put("id", id);
        body.put("command", command);
        body.put("requestId", requestId);
        body.put("confirmed", true);
        return request(context, "POST", "command.php", body, true);
    }

    static JSONObject command(Context context, String id, String command, String requestId,
                              String source) throws Exception {
        // Delegates with null params, so the body carries source and appVersion but no "params"
        // key.
        return command(context, id, command, requestId, source, null);
    }

    static JSONObject command(Context context, String id, String command, String requestId,
                              String source, JSONObject params) throws Exception {
        JSONObject body = new JSONObject();
        body.put("id", id);
        body.put("command", command);
        body.put("requestId", requestId);
        body.put("confirmed", true);
        body.put("source", source);
        body.put("appVersion", AppVersion.name(context));
        // "params" is added only when it is non-null. Every command body is marked confirmed, and
        // the reply is handled as a control response.
        if (params != null) body.put("params", params);
        return request(context, "POST", "command.php", body, true);
    }

    static JSONObject wake(Context context, String id, String requestId, String source) throws Exception {
        JSONObject body = new JSONObject();
        body.put("id", id);
        body.put("requestId", requestId);
        body.put("confirmed", true);
        body.put("source", source);
        body.put("appVersion", AppVersion.name(context));
        return request(context, "POST", "wake.php", body, true);
    }

    static JSONObject speechStatus(Context context) throws Exception {
        return request(context, "GET", "speech-status.php", null);
    }

    static JSONObject intent(
            Context context, String transcript, JSONArray turns, String requestId)
            throws Exception {
        // The transcript must pass IntentProposal.cloudEligible, and the context must be a
        // non-null array of at most six turns.
        if (!IntentProposal.cloudEligible(transcript)
                || turns == null || turns.length() > 6)
            throw new Exception("Text není vhodný pro AI porozumění.");
        for (int i = 0; i < turns.length(); i++) {
            JSONObject item = turns.getJSONObject(i);
            String role = item.getString("role"), text = item.getString("text");
            // Each turn must have exactly the two keys "role" and "text". A turn like
            // {"role":"user","text":"hi","x":1} fails on the length check, and a missing key
            // throws from getString.
            if (item.length() != 2 || (!"user".equals(role) && !"assistant".equals(role))
                    || text.length() > 500)
                throw new Exception("Neplatný kontext dialogu.");
        }
        JSONObject body = new JSONObject();
        body.put("transcript", transcript);
        body.put("context", turns);
        body.put("requestId", requestId);
        body.put("consent", true);
        // Uses the default overload: the stored token, a 1 MiB cap, and an error status is thrown.
        return request(context, "POST", "intent.php", body);
    }

    static JSONObject event(Context context, String id, String requestId, String action,
                            String source, String position, String status) throws Exception {
        JSONObject body = new JSONObject();
        body.put("id", id);
        body.put("requestId", requestId);
        body.put("eventKind", "recognized_request");
        body.put("action", action);
        body.put("source", source);
        body.put("appVersion", AppVersion.name(context));
        body.put("windowPosition", position);
        body.put("status", status);
        // The body's eventKind is always "recognized_request". The other fields are copied
        // unchecked from the arguments.
        return request(context, "POST", "event.php", body);
    }

    static JSONObject transcribe(Context context, File wav, String requestId)
            throws Exception {
        long audioSize = wav.length();
        // Only recordings from 9644 to 384044 bytes inclusive are sent. Anything outside that
        // range fails before a connection is opened.
        if (audioSize < 9644 || audioSize > 384044)
            throw new Exception("Nahrávka má neplatnou velikost.");
        String boundary = "SeldavikVoice" + UUID.randomUUID().toString().replace("-", "");
        byte[] prefix = ("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"consent\"\r\n\r\n1\r\n"
                + "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"requestId\"\r\n\r\n"
                + requestId + "\r\n"
                + "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"audio\"; filename=\"voice.wav\"\r\n"
                + "Content-Type: audio/wav\r\n\r\n").getBytes("UTF-8");
        byte[] suffix = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");

        HttpsURLConnection conn = (HttpsURLConnection) new URL(BASE + "transcribe.php")
                .openConnection();
        conn.setRequestMethod("POST");
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(70000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Authorization", "Bearer " + Store.seldavikToken(context));
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Connection", "close");
        conn.setRequestProperty("User-Agent", "SeldavikDrive Android");
        // prefix plus audioSize plus suffix must equal the bytes written below, which the sent
        // counter enforces.
        conn.setFixedLengthStreamingMode(prefix.length + audioSize + suffix.length);
        try {
            try (OutputStream out = conn.getOutputStream();
                 InputStream in = new FileInputStream(wav)) {
                out.write(prefix);
                byte[] chunk = new byte[4096];
                long sent = 0;
                for (int n; (n = in.read(chunk)) != -1; ) {
                    sent += n;
                    // Stops once more bytes arrive than were measured at the start, so the
                    // fixed-length body is never overrun.
                    if (sent > audioSize)
                        throw new Exception("Nahrávka se během odesílání změnila.");
                    out.write(chunk, 0, n);
                }
                if (sent != audioSize) throw new Exception("Nahrávka není úplná.");
                out.write(suffix);
            }

            int code = conn.getResponseCode();
            // On a non-2xx status the error stream is read instead. It can be null, which leaves
            // the buffer empty and makes the parse below fail.
            InputStream raw = code >= 200 && code < 300
                    ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (raw != null) try (InputStream src = raw) {
                byte[] chunk = new byte[4096];
                for (int n; (n = src.read(chunk)) != -1; ) {
                    // The transcription reply is capped at 128 KiB, and the cap is checked before
                    // each chunk is buffered.
                    if (out.size() + n > 131072)
                        throw new Exception("Odpověď přepisu je příliš velká.");
                    out.write(chunk, 0, n);
                }
            }

            JSONObject json;
            try {
                // Parsing happens before the status check, so a non-JSON reply reports a parse
                // error with the HTTP code, even for a 401.
                json = new JSONObject(out.toString("UTF-8"));
            } catch (Exception e) {
                throw new Exception("API nevrátilo platný přepis (HTTP " + code + ").");
            }
            if (code == 401) throw new AuthError("Přihlášení vypršelo.");
            // Unlike request, a 2xx reply is returned without checking a "success" field.
            if (code < 200 || code >= 300)
                throw new Exception(json.optString("message", "Přepis se nezdařil.")
                        + " (HTTP " + code + ")");
            return json;
        } finally {
            conn.disconnect();
        }
    }

    private static JSONObject request(Context context, String method, String path, JSONObject body) throws Exception {
        return request(context, method, path, body, false);
    }

    /**
     * Reads the token from Store unless the context is null, which is how login sends no header.
     * The reply cap is 1 MiB.
     */
    private static JSONObject request(Context context, String method, String path, JSONObject body,
                                      boolean controlResponse) throws Exception {
        return request(context, method, path, body, controlResponse,
                context == null ? null : Store.seldavikToken(context), 1024 * 1024);
    }

    private static JSONObject request(Context context, String method, String path, JSONObject body,
                                      boolean controlResponse, String authorizationToken,
                                      int maximumResponseBytes) throws Exception {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(BASE + path).openConnection();
        conn.setRequestMethod(method);
        // Redirects are not followed, so a 3xx reply falls through to the non-2xx branch and is
        // thrown.
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(70000);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", "SeldavikDrive Android");
        conn.setRequestProperty("Connection", "close");
        if (authorizationToken != null)
            conn.setRequestProperty("Authorization", "Bearer " + authorizationToken);
        try {
            // GET helpers pass a null body, so they set no output, Content-Type or length.
            if (body != null) {
                byte[] payload = body.toString().getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The length is taken from the encoded UTF-8 bytes, not from the string length, so
                // non-ASCII characters are counted correctly.
                conn.setFixedLengthStreamingMode(payload.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(payload);
                }
            }

            int code = conn.getResponseCode();
            // Error replies come from the error stream, which may be null. An empty buffer then
            // fails the JSON parse below.
            InputStream raw = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (raw != null) try (InputStream src = raw) {
                byte[] chunk = new byte[4096];
                for (int n; (n = src.read(chunk)) != -1; ) {
                    // The cap is checked before each write. For example, with an 8192-byte cap and
                    // 8000 bytes already buffered, a 4096-byte chunk throws.
                    if (out.size() + n > maximumResponseBytes)
                        throw new Exception("Server poslal příliš velkou odpověď.");
                    out.write(chunk, 0, n);
                }
            }

            JSONObject json;
            try {
                // Every reply must be a JSON object, including error replies. Otherwise the
                // generic message is thrown, with the HTTP code.
                json = new JSONObject(out.toString("UTF-8"));
            } catch (Exception e) {
                throw new Exception("Server neposlal platnou odpověď (HTTP " + code + ").");
            }

            // A 401 takes precedence over controlResponse, so an expired login is never returned
            // as a control refusal.
            if (code == 401) {
                throw new AuthError(json.optString("message", "Přihlášení vypršelo."));
            }
            // Control endpoints report refusals as an "error" status; the caller inspects the body.
            if (controlResponse && "error".equals(json.optString("status"))
                    && (code == 200 || code == 400 || code == 403 || code == 422)) return json;
            // A 2xx reply whose "success" is false is also thrown. A reply without a "success" key
            // passes on its status alone.
            if (code < 200 || code >= 300 || json.has("success") && !json.optBoolean("success"))
                throw new Exception(json.optString("message", "Požadavek se nepodařilo zpracovat.")
                        + " (HTTP " + code + ")");
            return json;
        } catch (SocketTimeoutException e) {
            throw new Exception("Server neodpověděl včas. Zkontrolujte internetové připojení.");
        } catch (UnknownHostException e) {
            throw new Exception("Server Seldavik není dostupný. Zkontrolujte internetové připojení.");
        } catch (SSLException e) {
            throw new Exception("Zabezpečené spojení se serverem se nepodařilo ověřit.");
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Applies request's status and body rules to a connection the caller has already opened and
     * written. The caller disconnects it, and there is neither control-response handling nor
     * network-exception translation.
     */
    private static JSONObject jsonResponse(HttpsURLConnection c, int maximum) throws Exception {
        int code = c.getResponseCode();
        InputStream raw = code >= 200 && code < 300 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (raw != null) try (InputStream input = raw) {
            byte[] chunk = new byte[4096];
            for (int read; (read = input.read(chunk)) != -1;) {
                if (out.size() + read > maximum)
                    throw new Exception("Server poslal příliš velkou odpověď.");
                out.write(chunk, 0, read);
            }
        }
        JSONObject json;
        try {
            json = new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            throw new Exception("Server neposlal platnou odpověď (HTTP " + code + ").");
        }
        // As in request, 401 is checked after parsing, so a non-JSON 401 body reports a parse
        // error rather than AuthError.
        if (code == 401) throw new AuthError(
                json.optString("message", "Přihlášení vypršelo."));
        if (code < 200 || code >= 300 || json.has("success") && !json.optBoolean("success"))
            throw new Exception(json.optString("message", "Požadavek se nepodařilo zpracovat.")
                    + " (HTTP " + code + ")");
        return json;
    }
}
