// Package server (stand-in for the vendor's plug-in download site): HTTPS on loopback with a certificate made at start, serving the files of one folder.
package stubs.lab;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import stubs.tls.SelfSignedTls;

/**
 * GET /name answers 200 with the bytes of folder/name when that is a file inside the folder, else
 * 404; other methods get 405. The self-signed certificate is also written, as a trusted entry, to
 * a PKCS12 trust store (password {@link #TRUSTSTORE_PASSWORD}) for clients that check
 * certificates with the JVM defaults (-Djavax.net.ssl.trustStore=...).
 */
public final class PackageServer {

    public static final String TRUSTSTORE_PASSWORD = "changeit";

    private final Path folder;
    private final HttpsServer server;

    /** Binds address:port (port 0 picks a free one) and writes the trust store. */
    public PackageServer(String address, int port, Path folder, Path truststore) throws IOException {
        InetAddress bind = InetAddress.getByName(address);
        if (!bind.isLoopbackAddress()) {
            throw new IOException("lab: " + address + " is not a loopback address");
        }
        this.folder = folder.toAbsolutePath().normalize();
        SelfSignedTls tls = SelfSignedTls.create("lab-packages", bind.getHostAddress());
        writeTruststore(tls.getKeyStore(), truststore);
        server = HttpsServer.create(new InetSocketAddress(bind, port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls.getSslContext()));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "lab-packages");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getAddress() {
        return server.getAddress().getAddress().getHostAddress();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            Path file = folder.resolve("." + exchange.getRequestURI().getPath()).normalize();
            if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            String type = file.toString().endsWith(".xml") ? "application/xml" : "application/octet-stream";
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static void writeTruststore(KeyStore keys, Path truststore) throws IOException {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("lab-packages", keys.getCertificate(SelfSignedTls.ALIAS));
            Path absolute = truststore.toAbsolutePath();
            Files.createDirectories(absolute.getParent());
            try (OutputStream out = Files.newOutputStream(absolute)) {
                store.store(out, TRUSTSTORE_PASSWORD.toCharArray());
            }
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot write the trust store " + truststore, e);
        }
    }
}
