/*
 * Wraps one NMP text connection: it reads the server greeting on construction, then exchanges
 * CRLF-terminated lines, logging each at trace level with a plain or encrypted prefix. startTLS
 * upgrades the connection in place by swapping the socket, reader and writer, so callers should
 * fetch them through the getters after an upgrade rather than keep earlier references. close sends
 * QUIT before closing the streams.
 */
package com.solsaza.nmp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class SocketNmp {
    private static final Log _logger = LogFactory.getLog(SocketNmp.class);
    private static final SocketNmpSSLFactory _sslFactory;

    static {
        SocketNmpSSLFactory sslFactory = null;
        try {
            sslFactory = new SocketNmpSSLFactory();
        }
        catch (Exception e) {
        }
        _sslFactory = sslFactory;
    }

    Socket getSocket() { return socket; }
    BufferedReader getReader() { return reader; }
    BufferedWriter getWriter() { return writer; }
    private BufferedReader reader;
    private BufferedWriter writer;
    private Socket socket;
    private String greetingsLine;
    private static final char[] CRLF = {(char) 13, (char) 10};

    /**
     * Blocks until the server's first line arrives and keeps it as the greeting; a stream already
     * at its end gives a null greeting.
     */
    SocketNmp(Socket newSocket) throws IOException {
        reader = new BufferedReader(new InputStreamReader(newSocket.getInputStream()) );
        writer = new BufferedWriter( new OutputStreamWriter(newSocket.getOutputStream()) );
        socket = newSocket;
        greetingsLine = readLine();
    }

    String getGreetingsLine() { return greetingsLine; }

    String readLine() throws IOException {
        String prefix = (socket instanceof SSLSocket) ? "NMPRECVEncrypted: " : "NMPRECV: ";
        String replyLine = reader.readLine();
        _logger.trace(prefix + replyLine);
        return replyLine;
    }

    void writeLine(String nmpText) throws IOException {
        String prefix = (socket instanceof SSLSocket) ? "NMPSENDEncrypted: " : "NMPSEND: ";
        // Lines starting with "PASS " are logged masked; the real text is still sent.
        if (nmpText.startsWith("PASS ")) {
            _logger.trace(prefix + "PASS ********");
        }
        else {
            _logger.trace(prefix + nmpText);
        }
        // Each line gets CRLF and is flushed at once, so the server sees it before any reply is
        // awaited.
        writer.write(nmpText, 0, nmpText.length());
        writer.write(CRLF, 0, CRLF.length);
        writer.flush();
    }

    void close() {
        _logger.trace("NMPCLOSE");
        // QUIT is tried first while the stream is still open; each step ignores its own failure so
        // the later ones still run.
        try { writeLine("QUIT"); } catch(Exception ignore) { }
        try { socket.close(); } catch (Exception ignore) { }
        try { reader.close(); } catch (Exception ignore) { }
        try { writer.close(); } catch (Exception ignore) { }
    }

    /**
     * Returns true without sending anything if already encrypted. The server must answer with "220
     * " before the handshake; any other reply keeps the plain connection and returns false, while
     * an exception, including a null reply at end of stream, closes the connection.
     */
    boolean startTLS() {
        boolean success = false;
        if (_sslFactory == null) {
            _logger.debug("NMPSocket: SSL not supported by client");
            return false;
        }
        if (socket instanceof SSLSocket) {
            return true;
        }
        try {
            writeLine("STARTTLS");
            String replyLine = readLine();
            if (replyLine.startsWith("220 ")) {
                SSLSocket sslSocket = (SSLSocket) _sslFactory.createSocket(socket, socket.getInetAddress().toString(), socket.getPort(), true);
                if (sslSocket != null) {
                    reader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()) );
                    writer = new BufferedWriter(new OutputStreamWriter(sslSocket.getOutputStream()) );
                    socket = sslSocket;
                    // After the upgrade the server sends a new greeting, read over the encrypted
                    // stream, and it replaces the first one.
                    greetingsLine = readLine();
                    success = true;
                }
            }
            else {
                _logger.debug("NMP server rejected STARTTLS: " + socket.getInetAddress().toString());
            }
        }
        catch (Exception e) {
            _logger.debug("NMPSocket: Failed to negotiate SSL connection: " + e.getMessage());
            close();
        }
        return success;
    }

}
