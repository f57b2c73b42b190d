package com.solsaza.nmp;

import java.io.Serializable;
import java.security.MessageDigest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Contains all of the information required to connect to an NMP-enabled device.
 */
public class NMPConnectionInfo implements Serializable {
    private static final Log _logger = LogFactory.getLog(NMPConnectionInfo.class);

    public final String SystemID;
    public final String FriendlyName;
    public final String ModelName;
    public final String IPAddress;
    public final String UserName;
    public final String Password;

    private static final byte[] AuthCookie = { 0x00, 0x00, 0x00, 0x00 };	// placeholder auth cookie


    /**
     * SystemID is null here, so the first copy made with a system ID hashes Password.
     */
    public NMPConnectionInfo(String ipaddress, String username, String password) {
        IPAddress = ipaddress;
        UserName = username;
        Password = password;
        SystemID = null;
        FriendlyName = "";
        ModelName = "";
    }

    /**
     * Creates a new NMPConnectionInfo object based on an existing one.  This includes setting the system ID,
     * and generating the hashed password if required.
     *
     * @param connectionInfo The existing NMPConnectionInfo object.
     * @param systemID The system ID to set, and to use to generate the hashed password if required.
     */
    public NMPConnectionInfo(NMPConnectionInfo connectionInfo, String systemID) {
        this.FriendlyName = connectionInfo.FriendlyName;
        this.ModelName = connectionInfo.ModelName;
        this.IPAddress = connectionInfo.IPAddress;
        this.UserName = connectionInfo.UserName;
        // Hashing happens only when the source has no system ID. The copy stores the ID, so
        // copying it again passes the hash through and never hashes twice. A null systemID keeps
        // both the password and the source's ID.
        if (connectionInfo.SystemID == null && systemID != null) {
            // We need to create the hashed password:
            this.Password = hashPassword(systemID, connectionInfo.Password);
        } else {
            this.Password = connectionInfo.Password;
        }
        this.SystemID = (systemID != null) ? systemID : connectionInfo.SystemID;
    }

    /**
     * Creates a new NMPConnectionInfo object, given an existing NMPConnectionInfo object and
     * an NMPSystemInfo object that applies to it.  We need to do this to add the system ID if
     * required, generate the hashed password if required, and to fill in any descriptive or
     * other strings that were maybe not passed in in the existing NMPConnectionInfo.
     *
     * @param connectionInfo The existing NMPConnectionInfo object.
     * @param systemInfo The NMPSystemInfo object for the device to which these connection details refer.
     */
    public NMPConnectionInfo(NMPConnectionInfo connectionInfo, NMPSystemInfo systemInfo) {
        // Names and the system ID from systemInfo replace the existing ones whenever they are
        // non-null, even if empty. The IP address is replaced only when it is non-empty.
        this.FriendlyName = (systemInfo.FriendlyName != null) ? systemInfo.FriendlyName : connectionInfo.FriendlyName;
        this.ModelName = (systemInfo.ModelName != null) ? systemInfo.ModelName : connectionInfo.ModelName;
        if (systemInfo.IPAddress != null && systemInfo.IPAddress.length() > 0) {
            this.IPAddress = systemInfo.IPAddress;
        } else {
            this.IPAddress = connectionInfo.IPAddress;
        }
        this.UserName = connectionInfo.UserName;
        if (connectionInfo.SystemID == null && systemInfo.SystemID != null) {
            // We need to create the hashed password:
            this.Password = hashPassword(systemInfo.SystemID, connectionInfo.Password);
        } else {
            this.Password = connectionInfo.Password;
        }
        this.SystemID = (systemInfo.SystemID != null) ? systemInfo.SystemID : connectionInfo.SystemID;
    }

    /**
     * The system ID is decoded two hex characters per byte in reverse order, as for the session
     * hash. Here the cookie comes before the password bytes, which use the platform default
     * charset. Returns 32 uppercase hex characters, or null on null input or digest failure.
     */
    private static String hashPassword(String systemID, String password) {
        if (password == null || systemID == null) return null;

        try {
            MessageDigest md5Digest = MessageDigest.getInstance("MD5");				// MD5 is 128 bits long
            int len = systemID.length()/2;
            byte[] systemIdBytes = new byte[len];
            for (int i=0; i< len; i++) {
                // note string order backwards
                systemIdBytes[len - (i + 1)] = (byte) ((Character.digit(systemID.charAt(i * 2), 16) << 4)
                        + Character.digit(systemID.charAt(i * 2 + 1), 16));
            }

            md5Digest.update(systemIdBytes);		// arrays *must* be in this order
            md5Digest.update(AuthCookie);
            md5Digest.update(password.getBytes());
            byte[] hash = md5Digest.digest();

            StringBuilder passwordHash = new StringBuilder();
            for (int i = 0; i < hash.length; i++) {
                passwordHash.append(String.format("%02X", hash[i]));
            }
            return passwordHash.toString();
        } catch (Exception e) {
            return null;
        }
    }

}
