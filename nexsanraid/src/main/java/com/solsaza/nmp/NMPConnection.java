package com.solsaza.nmp;

import java.io.IOException;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Establishes and supports an NMP session.
 * This supports the basic connection and login operations, sending and receiving NMP commands and responses,
 * but otherwise does not interpret the NMP response content.
 */
public class NMPConnection implements AutoCloseable {
    private static final Log _logger = LogFactory.getLog(NMPConnection.class);

    private final NMPConnectionInfo connectionInfo;
    private final List<InetAddress> addresses;
    private SocketNmp nmpSocket = null;
    private ConnectStatus connectStatus = ConnectStatus.ErrorNotConnected;
    private NMPVersion nmpVersion = null;

    private static final Map<String, Long> lastAuthErrorMap = new ConcurrentHashMap<>();
    private static final byte[] AuthCookie = { 0x00, 0x00, 0x00, 0x00 };	// placeholder auth cookie

    /**
     * Group 1 is the hex session ID inside angle brackets, group 2 is the hex system ID just
     * before "-<digit> NMP V", and groups 3 to 5 are the version. For example "... <ABCD> ...
     * X-1A2B-3 NMP V1.0.1" gives session "ABCD", system "1A2B" and version 1.0.1.
     */
    private static final String NmpGreetingsLineRegex = ".*<(\\p{XDigit}+)>.*-(\\p{XDigit}+)-\\d NMP V(\\d+).(\\d+).(\\d+).*";
    private static final Pattern NmpGreetingsPattern = Pattern.compile(NmpGreetingsLineRegex);
    private static final int GreetingGroupSessionId = 1;
    private static final int GreetingGroupSystemId = 2;
    private static final int GreetingGroupVersionMajor = 3;
    private static final int GreetingGroupVersionMinor = 4;
    private static final int GreetingGroupVersionRev = 5;
    private static final Pattern CreateResultPattern = Pattern.compile("\\d+\\s+<(.*)>\\s+Successful", Pattern.CASE_INSENSITIVE);
    /* Possible connection state */
    public enum  ConnectStatus {
        Success, ErrorAuth, ErrorConnection, ErrorNotConnected, ErrorSystemMismatch, ErrorNotReady, ErrorOther
    }

    /**
     * Creates a new disconnected NMPConnection object with the specified connection info.
     * This parses the IPAddress field of the NMPConnectionInfo into a list of IP addresses.
     *
     * @param connectionInfo The connection information.
     */
    public NMPConnection(NMPConnectionInfo connectionInfo) throws IOException {
        // IPAddress may hold several comma-separated entries. Entries that cannot be resolved are
        // dropped silently; if none remain, connect() returns ErrorConnection.
        this.connectionInfo = connectionInfo;

        // Parse the IP address(es)
        addresses = new ArrayList<>();
        for (String IPAddress : connectionInfo.IPAddress.split(",")) {
            IPAddress = IPAddress.trim();
            InetAddress thisAddress = null;
            try {
                thisAddress = InetAddress.getByName(IPAddress);
            } catch (Exception e) {
                // ignore
            }
            if (thisAddress != null) {
                addresses.add(thisAddress);
            }
        }
    }

    /**
     * Returns the connection information.
     * @return The connection information.
     */
    public NMPConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    /**
     * Returns the current connection status.
     * @return The connection status
     */
    public ConnectStatus getConnectStatus() {
        return connectStatus;
    }

    /**
     * Returns the NMP version of the device as reported during the login process.
     * @return The NMP version, or null if not logged in.
     */
    public NMPVersion getNMPVersion() {
        return nmpVersion;
    }

    /**
     * Disconnects from the device.
     */
    @Override
    public void close() {
        if (nmpSocket != null) {
            nmpSocket.close();
            nmpSocket = null;
        }
        connectStatus = ConnectStatus.ErrorNotConnected;
    }

    /**
     * Sends an NMP command to the device.
     * The fields are formatted according to the NMP specification, and the response is read and returned.
     *
     * @param command The main NMP action.
     * @param args Additional NMP options, if any. These are sent in the same order as specified.
     * @return The NMP response, which consists of the content of the first line (the response code
     *          and a short message), and an optional list of subsequent lines containing additional details.
     * @throws IOException If a socket error occurs.
     */
    public ResponseNmp sendCommand(String command, String... args) throws IOException {
        String cmdLine = command;
        for (String arg : args) {
            if (arg != null && arg.length() > 0) {
                // An argument containing a space is quoted so it travels as one field. A null or
                // empty argument is sent as "" so later arguments keep their positions.
                String quotedArg = (arg.contains(" ")) ? "\"" + arg + "\"" : arg;
                cmdLine += " " + quotedArg;
            } else {
                cmdLine += " \"\"";
            }
        }
        writeLine(cmdLine);
        String responseLine = readLine();
        List<String> responseBody = null;
        // A "221 " reply is followed by body lines up to a line holding only "." and that
        // terminator is not stored. Any other reply leaves the body null.
        if (responseLine.startsWith("221 ")) {
            // Looks like this is going to be a list response
            responseBody = new ArrayList<String>();
            while (true) {
                String line = readLine();
                if (line.equals(".")) {
                    break;
                }
                responseBody.add(line);
            }
        }
        return new ResponseNmp(responseLine, responseBody);
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    /**
     * Returns ErrorConnection when no address yields a socket, otherwise the result of login().
     * Either way the value is also stored in connectStatus.
     */
    public ConnectStatus connect() {
        // A socket left by an earlier connect is closed first.
        close();
        ConnectHelper connectHelper = new ConnectHelper(addresses);

        nmpSocket = connectHelper.getSocket();
        if (nmpSocket == null) {
            connectStatus = ConnectStatus.ErrorConnection;
            return connectStatus;
        }

        connectStatus = login();
        return connectStatus;
    }

    // Low level read/ write functions

    private String readLine() throws IOException {
        if (nmpSocket == null) {
            throw new IOException("Not connected");
        }
        return nmpSocket.readLine();
    }

    private void writeLine(String line) throws IOException {
        if (nmpSocket == null) {
            throw new IOException("Not connected");
        }
        nmpSocket.writeLine(line);
    }

    // User Login

    private ConnectStatus login() {
        // Every path sets connectStatus before returning. An IOException during login is reported
        // as ErrorConnection, not ErrorAuth.
        _logger.trace("NMP Login: Logging in as " + connectionInfo.UserName + "...");
        try {
            // Expect a greeting of this form:
            // 200 <4ce6b11dDEV-D600B2029141b79130 DD-59427-2 MV 7.1.9 (4040621047S) 19:35:28 Tue 23 Apr 2013> NMP-192-1 NMP V1.0.1

            String greetingsLine = nmpSocket.getGreetingsLine();

            Matcher greetingsMatcher = NmpGreetingsPattern.matcher(greetingsLine);
            if (!greetingsMatcher.matches()) {
                _logger.debug("NMP Login: Unrecognised banner " + greetingsLine);
                connectStatus = ConnectStatus.ErrorOther;
                return connectStatus;
            }

            String systemID = greetingsMatcher.group(GreetingGroupSystemId);
            // The system ID is checked only when the caller supplied a non-empty one. Otherwise
            // any device is accepted and its own ID is used for hashing.
            if (connectionInfo.SystemID != null && connectionInfo.SystemID.length() > 0 && !connectionInfo.SystemID.equals(systemID)) {
                _logger.debug("NMP Login: System ID mismatch (" + systemID + ", expected " + connectionInfo.SystemID + ")");
                connectStatus = ConnectStatus.ErrorSystemMismatch;
                return connectStatus;
            }

            String sessionID = greetingsMatcher.group(GreetingGroupSessionId);
            int versionMajor = Integer.parseInt(greetingsMatcher.group(GreetingGroupVersionMajor));
            int versionMinor = Integer.parseInt(greetingsMatcher.group(GreetingGroupVersionMinor));
            int versionRevision = Integer.parseInt(greetingsMatcher.group(GreetingGroupVersionRev));
            nmpVersion = new NMPVersion(versionMajor, versionMinor, versionRevision);

            // If the caller had no system ID, this copy holds the password hashed with the
            // device's ID. Otherwise Password is passed on unchanged, and getSessionPassword
            // decodes it as hex, so it must already be in hashed hex form.
            NMPConnectionInfo loginInfo = new NMPConnectionInfo(connectionInfo, systemID);

            // login: USER
            ResponseNmp response = this.sendCommand("USER", loginInfo.UserName);

            // A 331 reply means a password is required. Any other reply is judged on its own
            // success flag.
            if (response.responseCode == 331) {
                // A password is required, send the session password hash:
                String passwordHash = getSessionPassword(sessionID, loginInfo.Password);
                response = this.sendCommand("PASS", passwordHash);
            }

            if (!response.success) {
                _logger.debug("NMP Login: Login failed - " + response.response);
                connectStatus = ConnectStatus.ErrorAuth;
                return connectStatus;
            }

            _logger.trace("NMP Login: Login successful");
            connectStatus = ConnectStatus.Success;
            return connectStatus;
        } catch (IOException e) {
            _logger.debug("NMP Login: Login failed", e);
            connectStatus = ConnectStatus.ErrorConnection;
            return connectStatus;
        }
    }

    // Generate the session password to pass in.
    private String getSessionPassword(String sessionID, String authKey) {
        // A null result is sent by sendCommand as "" for the PASS argument.
        if (sessionID == null || authKey == null) return null;
        // We need to change the sessionID to a byte array:
        int len = sessionID.length()/2;
        byte[] sessionIdBytes = new byte[len];
        for (int i=0; i< len; i++) {
            // note string order backwards
            sessionIdBytes[len - (i + 1)] = (byte) ((Character.digit(sessionID.charAt(i * 2), 16) << 4)
                    + Character.digit(sessionID.charAt(i * 2 + 1), 16));
        }
        // We need to change the authKey to a byte array:
        len = authKey.length()/2;
        byte[] passBytes = new byte[len];
        // The auth key is decoded in its given order, not reversed.
        for (int i=0; i< len; i++) {
            passBytes[i] = (byte) ((Character.digit(authKey.charAt(i * 2), 16) << 4)
                    + Character.digit(authKey.charAt(i * 2 + 1), 16));
        }

        StringBuilder passwordHash = new StringBuilder();
        try {
            MessageDigest md5Digest = MessageDigest.getInstance("MD5");
            md5Digest.update(sessionIdBytes);	// arrays *must* be in this order
            md5Digest.update(passBytes);
            md5Digest.update(AuthCookie);
            // The 16 MD5 bytes are written as 32 uppercase hex characters.
            byte[] encodedPass = md5Digest.digest();
            for (int i = 0; i < encodedPass.length; i++) {
                passwordHash.append(String.format("%02X", encodedPass[i]));
            }
        } catch (Exception e) {
            _logger.debug("NMP Login: Unable to generate hashed password");
            return null;
        }
        return passwordHash.toString();
    }
}
