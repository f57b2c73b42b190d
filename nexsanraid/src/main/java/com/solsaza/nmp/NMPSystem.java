/*
 * Models one storage system as seen through an NMP connection: a constructor fills SystemInfo and
 * the per-component maps through NMPOperation.getSystem, then records a ConnectStatus and a
 * derived NMPConnectionInfo. The two constructors share the same status rules: a failed read that
 * the connection still reports as Success becomes ErrorOther, and a system still starting becomes
 * ErrorNotReady. setConnectStatus later overwrites that status and marks cached component states
 * Unknown on failure. The query methods work on the cached maps, while getEventLog, getSettings
 * and the two stats methods each open, use and close their own connection from ConnectionInfo.
 */
package com.solsaza.nmp;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NMPSystem implements Serializable {
    private static final Log _logger = LogFactory.getLog(NMPSystem.class);

    private NMPConnectionInfo ConnectionInfo;
    /**
     * Starts as not connected, so a system that never attempts a connection reports
     * ErrorNotConnected.
     */
    private NMPConnection.ConnectStatus connectStatus = NMPConnection.ConnectStatus.ErrorNotConnected;
    public Date LastUpdated;
    /**
     * Set only by the connecting constructor and by setConnectStatus when a non-null attempt time
     * is given.
     */
    private Date LastConnectionAttempt;

    public NMPSystemInfo SystemInfo = new NMPSystemInfo();

    public Map<Integer,NMPControllerInfo> ControllerInfo = new HashMap<Integer,NMPControllerInfo>();
    public Map<Integer,NMPTgtPortInfo> TgtPortInfo = new HashMap<Integer,NMPTgtPortInfo>();
    public Map<String,NMPInitiatorInfo> InitiatorInfo = new HashMap<String,NMPInitiatorInfo>();
    public Map<String,NMPVolumeInfo> VolumeInfo = new HashMap<String,NMPVolumeInfo>();
    public Map<String,NMPPoolInfo> PoolInfo = new HashMap<String,NMPPoolInfo>();
    public Map<Integer,NMPDriveInfo> DriveInfo = new HashMap<Integer,NMPDriveInfo>();
    public Map<String,NMPPartnerInfo> PartnerInfo = new HashMap<String,NMPPartnerInfo>();

    /**
     * Reuses a connection the caller already opened; this constructor reads from it but does not
     * close it, so the caller keeps ownership.
     */
    public NMPSystem(NMPConnection connection) {
        NMPConnectionInfo connectionInfo = connection.getConnectionInfo();
        NMPConnection.ConnectStatus status = connection.getConnectStatus();

        SystemInfo.SystemID = connectionInfo.SystemID;
        SystemInfo.FriendlyName = connectionInfo.FriendlyName;
        if (status == NMPConnection.ConnectStatus.Success) {
            SystemInfo.NMPVersion = connection.getNMPVersion();
            // getSystem fills this object's SystemInfo and maps directly, so the checks below read
            // what it just stored.
            if (NMPOperation.getSystem(connection,this)) {
                // A Starting status (the parser also maps STOPPING to it) means the data is not
                // usable yet, so LastUpdated is left unset and the status becomes ErrorNotReady.
                if (SystemInfo.Status != NMPSystemInfo.SystemStatus.Starting) {
                    LastUpdated = new Date();
                } else {
                    status = NMPConnection.ConnectStatus.ErrorNotReady;
                }
            } else {
                // The connection may have recorded why the read failed; only when it still claims
                // Success is a generic ErrorOther substituted, so a failed read is never reported
                // as a successful connection.
                status = connection.getConnectStatus();
                if (status == NMPConnection.ConnectStatus.Success)
                    status = NMPConnection.ConnectStatus.ErrorOther;
            }
        } else {
            _logger.trace("Not connected to " + SystemInfo.SystemID);
        }
        // When getSystem added no address, or was never run, the address from the connection info
        // is used and ManagementURL is cleared, because the link is only built from an address the
        // system itself reported.
        if ((SystemInfo.IPAddress == null) || (SystemInfo.IPAddress.length() == 0)) {
            SystemInfo.IPAddress = connectionInfo.IPAddress;
            SystemInfo.ManagementURL = "";
        }
        _logger.trace("NMPSystem: " + SystemInfo.SystemID + " status " + status);

        // Built from the caller's connection info plus the gathered SystemInfo, and used later by
        // the methods that open their own connections.
        ConnectionInfo = new NMPConnectionInfo(connectionInfo,SystemInfo);
        connectStatus = status;
    }

    /**
     * Creates a record from connection info alone; with connect false no network access happens
     * and the status stays ErrorNotConnected, with only the identity fields and fallback address
     * filled.
     */
    public NMPSystem(NMPConnectionInfo connectionInfo,boolean connect) {

        NMPConnection.ConnectStatus status = NMPConnection.ConnectStatus.ErrorNotConnected;

        SystemInfo.SystemID = connectionInfo.SystemID;
        SystemInfo.FriendlyName = connectionInfo.FriendlyName;
        if (connect) {
            NMPConnection connection = null;
            try {
                connection = new NMPConnection(connectionInfo);
                // Stamped before connect() so the attempt time is recorded even when the
                // connection fails or throws.
                LastConnectionAttempt = new Date();
                status = connection.connect();
                if (status == NMPConnection.ConnectStatus.Success) {
                    if (NMPOperation.getSystem(connection, this)) {
                        if (SystemInfo.Status != NMPSystemInfo.SystemStatus.Starting) {
                            LastUpdated = new Date();
                        } else {
                            status = NMPConnection.ConnectStatus.ErrorNotReady;
                        }
                    } else {
                        status = connection.getConnectStatus();
                        if (status == NMPConnection.ConnectStatus.Success)
                            status = NMPConnection.ConnectStatus.ErrorOther;
                    }
                } else {
                    _logger.trace("Unable to connect to " + SystemInfo.SystemID);
                }
            } catch (IOException ex) {
                _logger.debug("getAllInfo failed for system " + SystemInfo.SystemID, ex);
            } finally {
                if (connection != null) {
                    // Close failures are ignored so they cannot hide the outcome already stored in
                    // status.
                    try { connection.close(); } catch (Exception e) {}
                }
            }
        }

        if ((SystemInfo.IPAddress == null) || (SystemInfo.IPAddress.length() == 0)) {
            SystemInfo.IPAddress = connectionInfo.IPAddress;
            SystemInfo.ManagementURL = "";
        }
        _logger.trace("NMPSystem: " + SystemInfo.SystemID + " status " + status);

        ConnectionInfo = new NMPConnectionInfo(connectionInfo,SystemInfo);
        connectStatus = status;
    }

    public NMPConnectionInfo getConnectionInfo() {
        return ConnectionInfo;
    }

    public void setConnectionInfo(NMPConnectionInfo connectionInfo) {
        ConnectionInfo = connectionInfo;
    }

    public NMPConnection.ConnectStatus getConnectStatus() {
        return connectStatus;
    }

    /**
     * Replaces the stored status and timestamps with a result obtained elsewhere; null dates leave
     * the previous values in place.
     */
    public void setConnectStatus(NMPConnection.ConnectStatus status,Date lastAttempt,Date lastContact) {
        connectStatus = status;
        if (lastAttempt != null)
            LastConnectionAttempt = lastAttempt;
        if (lastContact != null) {
            LastUpdated = lastContact;
        } else {
            // With no contact time, a successful attempt counts as the last update: status
            // Success, lastAttempt T and lastContact null give LastUpdated = T, while a failed
            // attempt leaves LastUpdated unchanged.
            if (status == NMPConnection.ConnectStatus.Success)
                if (lastAttempt != null)
                    LastUpdated = lastAttempt;
        }
        // On any non-success status the system, controller, port, volume, pool and drive states
        // are all reset to Unknown so stale health is not shown; initiator and partner entries are
        // not touched.
        if (status != NMPConnection.ConnectStatus.Success) {
            SystemInfo.Status = NMPSystemInfo.SystemStatus.Unknown;
            for (Integer controller : ControllerInfo.keySet())
                ControllerInfo.get(controller).Status = NMPControllerInfo.ControllerStatus.Unknown;
            for (Integer tgtport : TgtPortInfo.keySet())
                TgtPortInfo.get(tgtport).Status = NMPTgtPortInfo.PortStatus.Unknown;
            for (String volserial : VolumeInfo.keySet())
                VolumeInfo.get(volserial).Status = NMPVolumeInfo.VolumeStatus.Unknown;
            for (String poolid : PoolInfo.keySet())
                PoolInfo.get(poolid).Status = NMPPoolInfo.PoolStatus.Unknown;
            for (Integer diskno : DriveInfo.keySet())
                DriveInfo.get(diskno).Status = NMPDriveInfo.DriveStatus.Unknown;
        }
    }

    public Date getLastUpdated() {
        return LastUpdated;
    }

    public Date getLastConnectionAttempt() {
        return LastConnectionAttempt;
    }

    /**
     * Returns null when no volume has this serial.
     */
    public NMPVolumeInfo getVolume(String VolSerial) {
        if (!VolumeInfo.containsKey(VolSerial))
            return null;
        else
            return VolumeInfo.get(VolSerial);
    }

    public NMPPoolInfo getPool(String PoolID) {
        if (!PoolInfo.containsKey(PoolID))
            return null;
        else
            return PoolInfo.get(PoolID);
    }

    public NMPPartnerInfo getPartner(String PartnerID) {
        if (!PartnerInfo.containsKey(PartnerID))
            return null;
        else
            return PartnerInfo.get(PartnerID);
    }

    /**
     * Checks only the first initiator whose Identifier matches in the map's iteration order; it
     * counts as online when it is logged in on at least one target port.
     */
    public boolean isInitiatorOnline(String identifier) {
        for (String hostIdent : InitiatorInfo.keySet()) {
            NMPInitiatorInfo initiator = InitiatorInfo.get(hostIdent);
            if (initiator.Identifier.equals(identifier)) {
                if (initiator.TgtPorts.size() > 0)
                    return true;
                else
                    return false;
            }
        }
        return false;
    }

    /**
     * Decides by the first initiator whose Identifier matches, using that initiator's map key to
     * look up the volume's access; only when no initiator matches does the "*" access entry
     * decide. ReadOnly or ReadWrite count as mapped and any other access does not.
     */
    public boolean isInitiatorMapped(String volSerial,String identifier) {
        NMPVolumeInfo volume = VolumeInfo.get(volSerial);
        if (volume == null) {
            return false;
        }
        for (String hostIdent : InitiatorInfo.keySet()) {
            NMPInitiatorInfo initiator = InitiatorInfo.get(hostIdent);
            if (initiator.Identifier.equals(identifier)) {
                // Access is looked up by the map key (hostIdent), not by the identifier being
                // searched for.
                NMPVolumeInfo.VolumeHostAccess hostAccess = volume.getHostAccess(hostIdent);
                if ((hostAccess == NMPVolumeInfo.VolumeHostAccess.ReadOnly) || (hostAccess == NMPVolumeInfo.VolumeHostAccess.ReadWrite)) {
                    return true;
                }
                else {
                    return false;
                }
            }
        }
        NMPVolumeInfo.VolumeHostAccess hostAccess = volume.getHostAccess("*");
        if ((hostAccess == NMPVolumeInfo.VolumeHostAccess.ReadOnly) || (hostAccess == NMPVolumeInfo.VolumeHostAccess.ReadWrite)) {
            return true;
        }
        else {
            return false;
        }
    }

    public List<NMPInitiatorInfo> getInitiators() {
        List<NMPInitiatorInfo> inits = new ArrayList<NMPInitiatorInfo>();
        for (String hostIdent : InitiatorInfo.keySet()) {
            inits.add(InitiatorInfo.get(hostIdent));
        }
        return inits;
    }

    /**
     * Returns null for an unknown volume serial and a possibly empty list otherwise, so callers
     * can tell the two apart.
     */
    public List<NMPInitiatorInfo> getMappedInitiators(String volSerial) {
        NMPVolumeInfo volume = VolumeInfo.get(volSerial);
        if (volume == null) {
            return null;
        }
        List<NMPInitiatorInfo> mappedInits = new ArrayList<NMPInitiatorInfo>();
        for (String hostIdent : InitiatorInfo.keySet()) {
            NMPInitiatorInfo initiator = InitiatorInfo.get(hostIdent);
            NMPVolumeInfo.VolumeHostAccess hostAccess = volume.getHostAccess(hostIdent);
            if ((hostAccess == NMPVolumeInfo.VolumeHostAccess.ReadOnly) || (hostAccess == NMPVolumeInfo.VolumeHostAccess.ReadWrite)) {
                // Clone initiator so TgtPorts only contains ports the volume is visible on
                NMPInitiatorInfo init_masked = new NMPInitiatorInfo(initiator);
                init_masked.TgtPorts = new ArrayList<Integer>();
                // Keeps only ports that both carry a LUN for this volume and have the initiator
                // logged in: an initiator on ports 0 and 2, with the volume on ports 0 and 1,
                // gives TgtPorts [0].
                for (Integer tgtport : volume.TgtPortLuns.keySet()) {
                    if (initiator.TgtPorts.contains(tgtport))
                        init_masked.TgtPorts.add(tgtport);
                }
                mappedInits.add(init_masked);
            }
        }
        // The "*" entry grants access to every host, so it is reported as one extra placeholder
        // initiator named "Default" with no other fields set.
        NMPVolumeInfo.VolumeHostAccess hostAccess = volume.getHostAccess("*");
        if ((hostAccess == NMPVolumeInfo.VolumeHostAccess.ReadOnly) || (hostAccess == NMPVolumeInfo.VolumeHostAccess.ReadWrite)) {
            NMPInitiatorInfo initiator = new NMPInitiatorInfo();
            initiator.FriendlyName = "Default";
            mappedInits.add(initiator);
        }
        return mappedInits;
    }

    /**
     * Gathers faults in a fixed order: system first, then controllers, pools, volumes and drives.
     * Each component receives the SystemID to label its faults; ports, initiators and partners add
     * none here.
     */
    public List<NMPFaultInfo> getFaults() {
        List<NMPFaultInfo> faults = new ArrayList<NMPFaultInfo>();

        faults.addAll(SystemInfo.getFaults());
        for (Integer controller : ControllerInfo.keySet())
            faults.addAll(ControllerInfo.get(controller).getFaults(SystemInfo.SystemID));
        for (String poolid : PoolInfo.keySet())
            faults.addAll(PoolInfo.get(poolid).getFaults(SystemInfo.SystemID));
        for (String volserial : VolumeInfo.keySet()) {
            faults.addAll(VolumeInfo.get(volserial).getFaults(SystemInfo.SystemID));
        }
        for (Integer diskno : DriveInfo.keySet())
            faults.addAll(DriveInfo.get(diskno).getFaults(SystemInfo.SystemID));

        return faults;
    }

    public TreeMap<Long,NMPEventInfo> getEventLog() {
        NMPConnection.ConnectStatus status = NMPConnection.ConnectStatus.ErrorNotConnected;
        NMPConnection connection = null;
        // Reverse ordering makes iteration run from the largest key to the smallest.
        TreeMap<Long,NMPEventInfo> events = new TreeMap<Long,NMPEventInfo>(Collections.reverseOrder());
        try {
            connection = new NMPConnection(ConnectionInfo);
            status = connection.connect();
            if (status == NMPConnection.ConnectStatus.Success) {
                ResponseNmp response = NMPOperation.getEventLog(connection,events);
                // A response that is not successful turns into a non-Success status, which makes
                // the method return null rather than a partly filled map.
                if (!response.success) {
                    status = connection.getConnectStatus();
                    if (status == NMPConnection.ConnectStatus.Success)
                        status = NMPConnection.ConnectStatus.ErrorOther;
                }
            } else {
                _logger.trace("Unable to connect to " + SystemInfo.SystemID);
            }
        } catch (IOException ex) {
            _logger.debug("getEventLog failed for system " + SystemInfo.SystemID, ex);
        } finally {
            if (connection != null) {
                try { connection.close(); } catch (Exception e) {}
            }
        }
        _logger.trace("getEventLog: " + SystemInfo.SystemID + " status " + status);
        // Null means the log could not be read, while an empty map means it was read and held no
        // events.
        if (status != NMPConnection.ConnectStatus.Success)
            return null;
        else
            return events;
    }

    /**
     * Uses the same connect, fetch and close pattern as getEventLog and returns null on any
     * failure, including an IOException that is thrown before the status reaches Success.
     */
    public List<NMPSetting> getSettings() {
        NMPConnection.ConnectStatus status = NMPConnection.ConnectStatus.ErrorNotConnected;
        NMPConnection connection = null;
        List<NMPSetting> settings = new ArrayList<NMPSetting>();
        try {
            connection = new NMPConnection(ConnectionInfo);
            status = connection.connect();
            if (status == NMPConnection.ConnectStatus.Success) {
                ResponseNmp response = NMPOperation.getSettings(connection,settings);
                if (!response.success) {
                    status = connection.getConnectStatus();
                    if (status == NMPConnection.ConnectStatus.Success)
                        status = NMPConnection.ConnectStatus.ErrorOther;
                }
            } else {
                _logger.trace("Unable to connect to " + SystemInfo.SystemID);
            }
        } catch (IOException ex) {
            _logger.debug("getSettings failed for system " + SystemInfo.SystemID, ex);
        } finally {
            if (connection != null) {
                try { connection.close(); } catch (Exception e) {}
            }
        }
        _logger.trace("getSettings: " + SystemInfo.SystemID + " status " + status);
        if (status != NMPConnection.ConnectStatus.Success)
            return null;
        else
            return settings;
    }

    /**
     * Statistics are keyed by target port number; the result is null when the connection or the
     * read fails.
     */
    public HashMap<Integer,NMPTgtPortStats> getTgtPortStats() {
        NMPConnection.ConnectStatus status = NMPConnection.ConnectStatus.ErrorNotConnected;
        NMPConnection connection = null;
        HashMap<Integer,NMPTgtPortStats> stats = new HashMap<Integer,NMPTgtPortStats>();
        try {
            connection = new NMPConnection(ConnectionInfo);
            status = connection.connect();
            if (status == NMPConnection.ConnectStatus.Success) {
                ResponseNmp response = NMPOperation.getTgtPortStats(connection,stats);
                if (!response.success) {
                    status = connection.getConnectStatus();
                    if (status == NMPConnection.ConnectStatus.Success)
                        status = NMPConnection.ConnectStatus.ErrorOther;
                }
            } else {
                _logger.trace("Unable to connect to " + SystemInfo.SystemID);
            }
        } catch (IOException ex) {
            _logger.debug("getTgtPortStats failed for system " + SystemInfo.SystemID, ex);
        } finally {
            if (connection != null) {
                try { connection.close(); } catch (Exception e) {}
            }
        }
        _logger.trace("getTgtPortStats: " + SystemInfo.SystemID + " status " + status);
        if (status != NMPConnection.ConnectStatus.Success)
            return null;
        else
            return stats;
    }

    /**
     * Fetches per-path statistics for one volume serial, keyed by string; the serial is passed to
     * NMPOperation unchecked against VolumeInfo.
     */
    public HashMap<String,NMPIOPathStats> getIOPathStats(String volSerial) {
        NMPConnection.ConnectStatus status = NMPConnection.ConnectStatus.ErrorNotConnected;
        NMPConnection connection = null;
        HashMap<String,NMPIOPathStats> stats = new HashMap<String,NMPIOPathStats>();
        try {
            connection = new NMPConnection(ConnectionInfo);
            status = connection.connect();
            if (status == NMPConnection.ConnectStatus.Success) {
                ResponseNmp response = NMPOperation.getIOPathStats(connection,volSerial,stats);
                if (!response.success) {
                    status = connection.getConnectStatus();
                    if (status == NMPConnection.ConnectStatus.Success)
                        status = NMPConnection.ConnectStatus.ErrorOther;
                }
            } else {
                _logger.trace("Unable to connect to " + SystemInfo.SystemID);
            }
        } catch (IOException ex) {
            _logger.debug("getIOPathStats failed for system " + SystemInfo.SystemID, ex);
        } finally {
            if (connection != null) {
                try { connection.close(); } catch (Exception e) {}
            }
        }
        _logger.trace("getIOPathStats: " + SystemInfo.SystemID + " status " + status);
        if (status != NMPConnection.ConnectStatus.Success)
            return null;
        else
            return stats;
    }
}
