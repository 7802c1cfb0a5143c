/*
 * Stand-in for the license backend that LicenseManager and UpdateManager name
 * (activation-server.example), for runs and tests on this machine. It is not the real server:
 *
 * - POST /api/v1/activate always refuses with 403 and a "detail" that names the refused code.
 * - POST /api/v1/status always refuses with 403 and a "detail".
 * - GET /api/v1/update is the update feed, computed from the APK, versionCode and versionName
 *   given at start; GET /api/v1/update/app.apk serves that APK.
 *
 * Run: java stubs/LicenseServer.java STATE_DIR [APK VERSION_CODE VERSION_NAME]
 * It listens on 127.0.0.1:443. At its first start it makes a self-signed certificate for the host
 * with keytool: STATE_DIR/server.p12 for itself and STATE_DIR/truststore.p12 (password changeit)
 * for the app's JVM, which also needs -Djdk.net.hosts.file=stubs/hosts. It prints "listening" once
 * it accepts connections.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LicenseServer {
    private static final String HOST = "activation-server.example";
    private static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args[0]);
        Path apk = args.length > 3 ? Path.of(args[1]) : null;
        String versionCode = args.length > 3 ? args[2] : "0";
        String versionName = args.length > 3 ? args[3] : "";
        makeCertificate(dir);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(dir.resolve("server.p12").toFile())) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/v1/activate", exchange -> {
            String code = field(body(exchange), "activationCode");
            send(exchange, 403, "{\"detail\":" + quote("Der Aktivierungscode " + code + " wurde abgelehnt.") + "}");
        });
        server.createContext("/api/v1/status", exchange -> {
            String licenseId = field(body(exchange), "licenseId");
            send(exchange, 403, "{\"detail\":" + quote("Die Lizenz " + licenseId + " ist nicht aktiv.") + "}");
        });
        server.createContext("/api/v1/update", exchange -> {
            if (apk == null) {
                send(exchange, 404, "{\"detail\":\"Kein Update vorhanden.\"}");
            } else if (exchange.getRequestURI().getPath().endsWith("/app.apk")) {
                byte[] file = Files.readAllBytes(apk);
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                exchange.sendResponseHeaders(200, file.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(file); }
            } else {
                send(exchange, 200, "{\"versionCode\":" + Long.parseLong(versionCode)
                        + ",\"versionName\":" + quote(versionName)
                        + ",\"apkUrl\":" + quote("https://" + HOST + "/api/v1/update/app.apk")
                        + ",\"notes\":" + quote("Version " + versionName + " (" + Files.size(apk) + " Bytes)") + "}");
            }
        });
        server.start();
        System.out.println("listening");
    }

    /** Makes the key pair and the trust store once; later starts reuse them. */
    private static void makeCertificate(Path dir) throws Exception {
        if (Files.exists(dir.resolve("truststore.p12"))) return;
        Files.createDirectories(dir);
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        run(dir, keytool, "-genkeypair", "-alias", "stub", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-validity", "3650",
                "-storetype", "PKCS12", "-keystore", "server.p12", "-storepass", "changeit");
        run(dir, keytool, "-exportcert", "-alias", "stub", "-keystore", "server.p12", "-storepass", "changeit",
                "-file", "stub.cer");
        run(dir, keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", "stub.cer",
                "-storetype", "PKCS12", "-keystore", "truststore.p12", "-storepass", "changeit");
    }

    private static void run(Path dir, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start();
        if (process.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", command));
    }

    private static String body(HttpExchange exchange) throws java.io.IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Reads one string field of a flat JSON object. */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : "";
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String json) throws java.io.IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
