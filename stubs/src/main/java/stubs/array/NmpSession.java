// Stand-in for a RAID array speaking NMP (a device is not rebuilt here): one TCP session, with the
// plaintext banner, STARTTLS, the TLS banner, USER/PASS login, then commands run on the array's state.
package stubs.array;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

final class NmpSession implements Runnable {
    /** The plug-in leaves operation connections open; idle ones are closed after this. */
    private static final int IDLE_TIMEOUT_MS = 2 * 60 * 1000;
    private static final byte[] AUTH_COOKIE = { 0, 0, 0, 0 };
    private static final SecureRandom RANDOM = new SecureRandom();

    private final NmpArray array;
    private final ArrayState state;
    private final SSLContext sslContext;
    private final Socket accepted;
    private Socket socket;
    private InputStream in;
    private OutputStream out;

    NmpSession(NmpArray array, ArrayState state, SSLContext sslContext, Socket socket) {
        this.array = array;
        this.state = state;
        this.sslContext = sslContext;
        this.accepted = socket;
        this.socket = socket;
    }

    @Override
    public void run() {
        try {
            socket.setSoTimeout(IDLE_TIMEOUT_MS);
            in = socket.getInputStream();
            out = socket.getOutputStream();
            String product = "SOLSAZA-" + state.systemId + "-1 NMP V" + ArrayState.NMP_VERSION;
            write("200 " + product + " ready, STARTTLS required");
            if (!startTls()) {
                return;
            }
            String sessionId = String.format("%08X", RANDOM.nextInt());
            write("200 <" + sessionId + "> " + product);
            String user = null;
            boolean loggedIn = false;
            String line;
            while ((line = readLine()) != null) {
                String verb = line.split(" ", 2)[0].toUpperCase();
                String rest = line.length() > verb.length() ? line.substring(verb.length()).trim() : "";
                if (verb.equals("QUIT")) {
                    write("200 Goodbye");
                    return;
                } else if (verb.equals("USER")) {
                    user = rest;
                    loggedIn = false;
                    write("331 Password required for " + user);
                } else if (verb.equals("PASS")) {
                    loggedIn = state.user.equals(user) && rest.equalsIgnoreCase(expectedPass(sessionId));
                    if (loggedIn) {
                        write("230 User " + user + " logged in");
                    } else {
                        array.log("login refused for user " + user);
                        write("530 Login incorrect");
                    }
                } else if (verb.equals("STARTTLS")) {
                    write("503 TLS already active");
                } else if (!loggedIn) {
                    write("530 Not logged in");
                } else {
                    ArrayState.Reply reply = state.execute(line);
                    StringBuilder text = new StringBuilder(reply.line).append("\r\n");
                    if (reply.body != null) {
                        for (String bodyLine : reply.body) {
                            text.append(bodyLine).append("\r\n");
                        }
                        text.append(".\r\n");
                    }
                    write(text.toString());
                    if (reply.changed || (reply.refused() && !isRead(verb))) {
                        array.log(line + " -> " + reply.line);
                    }
                    if (reply.changed) {
                        array.fireChanged(line);
                    }
                }
            }
        } catch (IOException e) {
            // the client went away or idled out: the session ends
        } finally {
            array.sessionEnded(accepted);
            try {
                socket.close();
            } catch (IOException ignore) {
                // closing anyway
            }
        }
    }

    private static boolean isRead(String verb) {
        return verb.equals("SHOW") || verb.equals("EVENT") || verb.equals("GETOPT");
    }

    /** Plaintext phase: only STARTTLS (or QUIT) is accepted. Returns false when the session ends. */
    private boolean startTls() throws IOException {
        String line;
        while ((line = readLine()) != null) {
            String verb = line.trim().toUpperCase();
            if (verb.equals("STARTTLS")) {
                write("220 Ready to start TLS");
                SSLSocket ssl = (SSLSocket) sslContext.getSocketFactory().createSocket(socket,
                        socket.getInetAddress().getHostAddress(), socket.getPort(), true);
                ssl.setUseClientMode(false);
                ssl.startHandshake();
                socket = ssl;
                in = new BufferedInputStream(ssl.getInputStream());
                out = ssl.getOutputStream();
                return true;
            } else if (verb.equals("QUIT")) {
                write("200 Goodbye");
                return false;
            }
            write("530 Use STARTTLS first");
        }
        return false;
    }

    /** The PASS value the client computes: MD5(rev(session) | K | cookie), K from the system id and password. */
    private String expectedPass(String sessionId) {
        byte[] key = md5(reversed(state.systemId), AUTH_COOKIE, state.password.getBytes(StandardCharsets.UTF_8));
        // K travels as 32 hex digits that the client decodes in order: its bytes are the digest
        return hex(md5(reversed(sessionId), key, AUTH_COOKIE));
    }

    private static byte[] reversed(String hexText) {
        int len = hexText.length() / 2;
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            bytes[len - 1 - i] = (byte) Integer.parseInt(hexText.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static byte[] md5(byte[]... parts) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            for (byte[] part : parts) {
                md5.update(part);
            }
            return md5.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /** One line up to LF, CR dropped; read byte by byte so nothing past STARTTLS is consumed. */
    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private void write(String text) throws IOException {
        out.write((text.endsWith("\r\n") ? text : text + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
