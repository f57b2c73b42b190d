// Stand-in for a server certificate (no certificate authority here): makes a self-signed EC P-256
// certificate at start with the JDK's keytool and gives an SSLContext for servers on loopback.
package stubs.tls;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A key pair and its self-signed certificate, made once per instance and kept in memory only.
 * The certificate names the given loopback addresses (and localhost) as subject alternative
 * names, so a client that checks host names can be told to trust it.
 */
public final class SelfSignedTls {
    public static final String ALIAS = "stub";

    private final KeyStore keyStore;
    private final char[] password;
    private final SSLContext sslContext;

    private SelfSignedTls(KeyStore keyStore, char[] password) throws GeneralSecurityException {
        this.keyStore = keyStore;
        this.password = password;
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);
    }

    /**
     * Makes a new certificate for CN=commonName valid for ten years.
     *
     * @param commonName the subject's common name
     * @param ipAddresses addresses to name in the certificate, e.g. "127.0.0.1"
     */
    public static SelfSignedTls create(String commonName, String... ipAddresses) throws IOException {
        char[] password = randomHex(16).toCharArray();
        Path dir = Files.createTempDirectory("stub-tls");
        File store = dir.resolve("key.p12").toFile();
        StringBuilder san = new StringBuilder("SAN=dns:localhost");
        for (String ip : ipAddresses) {
            san.append(",ip:").append(ip);
        }
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        List<String> command = new ArrayList<>(List.of(keytool, "-genkeypair", "-alias", ALIAS,
                "-keyalg", "EC", "-groupname", "secp256r1", "-sigalg", "SHA256withECDSA",
                "-dname", "CN=" + commonName, "-ext", san.toString(), "-validity", "3650",
                "-keystore", store.getPath(), "-storetype", "PKCS12",
                "-storepass", new String(password), "-keypass", new String(password), "-noprompt"));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes());
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output.trim());
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(store.toPath())) {
                keyStore.load(in, password);
            }
            return new SelfSignedTls(keyStore, password);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while making a certificate", e);
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot load the certificate made by keytool", e);
        } finally {
            store.delete();
            dir.toFile().delete();
        }
    }

    /** Context for server sockets (SSLServerSocketFactory or wrapping an accepted socket). */
    public SSLContext getSslContext() {
        return sslContext;
    }

    /** The PKCS12 key store holding the key and certificate under {@link #ALIAS}. */
    public KeyStore getKeyStore() {
        return keyStore;
    }

    /** Password of the key store and of the key. */
    public char[] getPassword() {
        return password.clone();
    }

    private static String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        new SecureRandom().nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte b : random) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
