package cz.seldavik.teslahlas;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/**
 * Starts the Seldavik API stand-in (stubs/SeldavikApiStub.java) once per JVM as its own process
 * on 127.0.0.1:443, stops it when the JVM ends, and resets its state for each test.
 */
final class Stub {
    private static Process server;

    /** A fresh stand-in: started if needed, then reset to its data file. */
    static synchronized void start() throws Exception {
        if (server == null) {
            String dir = System.getProperty("stub.dir", "stubs");
            File log = new File(new File(dir).getParentFile(), "target/stub-api.log");
            server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                    dir + "/SeldavikApiStub.java", System.getProperty("stub.keys", "target/stub-api.p12"), "stubpass",
                    "443", dir + "/accounts.json").redirectErrorStream(true).redirectOutput(log).start();
            Process started = server;
            Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
            for (int attempt = 0; ; attempt++) {
                try {
                    call("POST", "/stub/reset");
                    return;
                } catch (Exception notYet) {
                    if (attempt > 300 || !server.isAlive()) throw new IllegalStateException("Stand-in did not start; see " + log, notYet);
                    Thread.sleep(100);
                }
            }
        }
        call("POST", "/stub/reset");
    }

    /** Calls one of the stand-in's own paths and returns its JSON text. */
    static String call(String method, String path) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://drive-api.example" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(2000);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    private Stub() { }
}
