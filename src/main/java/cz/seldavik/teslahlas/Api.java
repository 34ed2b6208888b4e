/*
 * Sends JSON requests over HTTPS to a connector whose base address comes from saved preferences,
 * adds a bearer token, and returns the parsed JSON reply. get and post are thin wrappers over
 * request, and object builds simple request bodies. A reply outside 200–299 becomes an HttpError
 * carrying the status and the server's "error" text. Timeouts, unknown hosts, refused connections
 * and TLS failures are rethrown as plain exceptions with user-facing messages.
 */
package cz.seldavik.teslahlas;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONObject;

final class Api {

    /**
     * Keeps the numeric status so callers can branch on it; the message gets the status appended,
     * e.g. status 403 gives "… (HTTP 403)".
     */
    static final class HttpError extends Exception {
        final int status;
        HttpError(int status, String message) {
            super(message + " (HTTP " + status + ")");
            this.status = status;
        }
    }

    /**
     * Arguments alternate key and value, so the count must be even; with an odd count, reading
     * pairs[i + 1] for the last key throws.
     */
    static JSONObject object(String... pairs) throws Exception {
        JSONObject out = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) out.put(pairs[i], pairs[i + 1]);
        return out;
    }

    static JSONObject get(Context context, String path) throws Exception {
        return request(context, "GET", path, null, "application/json");
    }

    static JSONObject post(Context context, String path, JSONObject body) throws Exception {
        // The body is encoded as UTF-8 bytes so request can announce its exact length.
        return request(context, "POST", path, body.toString().getBytes("UTF-8"), "application/json");
    }

    static JSONObject request(Context context, String method, String path, byte[] body, String contentType) throws Exception {
        // With no saved server, the URL is just the path, which has no protocol, so the URL
        // constructor throws.
        String server = Store.prefs(context).getString("server", "");
        URL url = new URL(server + path);
        // Only https is allowed.
        if (!"https".equals(url.getProtocol())) throw new Exception("Konektor musí používat HTTPS.");
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        // Redirects are not followed.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        // Waits 12 s to connect and 70 s between reads.
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(70_000);
        connection.setRequestProperty("Authorization", "Bearer " + Store.token(context));
        connection.setRequestProperty("Accept", "application/json");
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                // Streams exactly body.length bytes instead of buffering the whole body in the
                // connection.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            int status = connection.getResponseCode();
            // Non-2xx replies are read from the error stream, which can be null, hence the check
            // below.
            InputStream stream = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
            // The response body is limited to 1 MiB.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (stream != null) {
                try (InputStream input = stream) {
                    byte[] chunk = new byte[4096];
                    int total = 0;
                    for (int read; (read = input.read(chunk)) != -1; ) {
                        // The running total is checked before writing, so exactly 1,048,576 bytes
                        // are accepted and one more byte aborts.
                        total += read;
                        if (total > 1_048_576) throw new Exception("Příliš velká odpověď serveru.");
                        output.write(chunk, 0, read);
                    }
                }
            }
            JSONObject json;
            try {
                // An empty or non-JSON body fails here, so the message names only the status.
                json = new JSONObject(output.toString("UTF-8"));
            } catch (Exception e) {
                throw new Exception("Konektor neposlal platnou odpověď (" + status + ").");
            }
            // Error replies are parsed first, so a non-JSON error body reports the parse message
            // rather than HttpError.
            if (status < 200 || status >= 300)
                throw new HttpError(status, json.optString("error", "Konektor požadavek odmítl."));
            return json;
        } catch (SocketTimeoutException e) {
            throw new Exception("Konektor neodpověděl včas. Zkontroluj internet a dostupnost serveru. Příkaz automaticky neopakuj.");
        } catch (UnknownHostException e) {
            throw new Exception("Adresa konektoru nebyla nalezena. Zkontroluj adresu v Nastavení a připojení k internetu.");
        } catch (ConnectException e) {
            throw new Exception("Ke konektoru se nelze připojit. Zkontroluj, že server běží na zadané HTTPS adrese.");
        } catch (SSLException e) {
            throw new Exception("HTTPS certifikát konektoru není platný nebo důvěryhodný.");
        } finally {
            connection.disconnect();
        }
    }
}
