/*
 * Parses NMP text records, each already split into a list of fields, into the state of one storage
 * volume: status, capacities, per-port LUNs, host access, snapshots and replication. Each
 * parseNMP_ method fills a different part of the same object, so one volume is built by feeding it
 * its volume record and then any access, snapshot and replication records. Each parser returns
 * false when its list is shorter than its minimum, and some also on a bad number or unknown code.
 * parseNMP_Volume and parseNMP_Snapshot still return true when the list ends partway, leaving
 * later fields as they were. getHostAccess and getFaults then read the parsed state.
 */
package com.solsaza.nmp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NMPVolumeInfo implements Serializable {
    /**
     * toString gives the display label, so Denied prints as "None".
     */
    public enum VolumeHostAccess {
        Denied("None"),
        ReadOnly("Read-Only"),
        ReadWrite("Read/Write");
        private final String label;
        VolumeHostAccess(String label) { this.label = label; }
        public String toString() { return label; }
    }
    /**
     * Labels differ from constant names: Healthy prints "Normal" and Fault prints "FAULT".
     */
    public enum VolumeStatus {
        Unknown ("Unknown"),
        Starting("Starting"),
        Healthy ("Normal"),
        Warning ("Warning"),
        Degraded("Degraded"),
        Fault   ("FAULT");
        private final String label;
        VolumeStatus(String label) { this.label = label; }
        public String toString() { return label; }
    }
    public enum ReplicationState {
        Unknown ("Unknown"),
        Source  ("Source"),
        Split   ("Split"),
        Demoted ("Demoted"),
        Replica ("Replica"),
        Promoted("Promoted");
        private final String label;
        ReplicationState(String label) { this.label = label; }
        public String toString() { return label; }
    }
    /**
     * As with VolumeStatus, Healthy prints "Normal".
     */
    public enum ReplicationStatus {
        Unknown ("Unknown"),
        Healthy ("Normal"),
        Warning ("Warning"),
        Fault   ("FAULT");
        private final String label;
        ReplicationStatus(String label) { this.label = label; }
        public String toString() { return label; }
    }
    /**
     * One snapshot of this volume, built by parseNMP_Snapshot and kept in Snapshots under
     * SnapSerial. Online and Busy stay null, not false, unless their flag is present.
     */
    public class SnapshotInfo implements Serializable {
        public String SnapSerial = null;
        public String Identifier = null;
        public Date Created = null;
        public Boolean Online = null;
        public Boolean Busy = null;
    }
    /**
     * Replication partner and progress; parseNMP_Replication builds a fresh one per call and sets
     * StatusText before storing it.
     */
    public class ReplicationInfo implements Serializable {
        public String PartnerSystemID = null;
        public String PartnerVolSerial = null;
        public ReplicationState State = ReplicationState.Unknown;
        public ReplicationStatus Status = ReplicationStatus.Unknown;
        public String StatusText = null;
        public Integer SyncsQueued = null;
        public String SyncingSnapshot = null;
        public String SyncingProgress = null;
        public String LatestSourceSnapshot = null;
        public String LatestReplicaSnapshot = null;
        public Date LatestReplicaSnapshotTimestamp = null;
        public Date LatestSourceSnapshotTimestamp = null;
    }
    public String Serial;
    public String FriendlyName;
    public String PoolID;
    public String Identifier;
    public String VendorID;
    public String ProductID;
    public String Revision;
    public String RaidLevel;
    public String WWN;
    public Date Created;
    public Long Capacity;
    public Long MaxCapacity;
    /**
     * Equals Capacity unless field 19 of the volume record holds a number.
     */
    public Long UsedCapacity;
    public Long SnapshotAllocated;
    public Long SnapshotReserved;
    public Long SnapshotMaxReserve;
    /**
     * Status and the Boolean flags below are reset at the start of parseNMP_Volume, so they
     * reflect only the latest volume record; the flag list in field 12 can set them, and
     * parseNMP_Replication can also set Replica.
     */
    public VolumeStatus Status = VolumeStatus.Unknown;
    public Boolean Snapshot = false;
    public Boolean Inaccessible = false;
    public Boolean Rebuilding = false;
    public Boolean Restoring = false;
    public Boolean Replica = false;
    public Boolean Hidden = false;
    /**
     * Access for any host not listed in HostAccess.
     */
    public VolumeHostAccess DefaultAccess = VolumeHostAccess.Denied;
    /**
     * Only hosts whose access differs from DefaultAccess are stored here.
     */
    public Map<String,VolumeHostAccess> HostAccess = new HashMap<String,VolumeHostAccess>();
    /**
     * Target port number mapped to the LUN the volume uses on that port.
     */
    public Map<Integer,Integer> TgtPortLuns = new HashMap<Integer,Integer>();
    public String PrimaryVolSerial = null;
    public Map<String, SnapshotInfo> Snapshots = new HashMap<String, SnapshotInfo>();
    /**
     * Null when there is no replication partner.
     */
    public ReplicationInfo Replication = null;

    /**
     * Fields: 0 type, 1 serial, 2 state, 3 RAID level, 4 capacity, 5 max capacity, 6 port-LUN
     * list, 7 to 11 vendor, product, revision, identifier and name, 12 flag list, 13 to 15
     * snapshot space, 17 pool, 18 WWN, 19 used capacity, 20 creation time in seconds; field 16 is
     * not read. A list of exactly 12 fields passes the size check, stops at field 12 and still
     * returns true.
     */
    protected boolean parseNMP_Volume(List<String> fields) {
        if (fields.size() < 12) return false;
        try {
            // Reset first so flags from a previous record don't carry over; Created, PoolID and
            // the snapshot sizes are not reset and keep old values when the list is short.
            Snapshot = false;
            Inaccessible = false;
            Rebuilding = false;
            Restoring = false;
            Replica = false;
            Hidden = false;
            WWN = null;
            TgtPortLuns.clear();
            // A REPLICA type in field 0 marks the volume both replica and hidden.
            if (fields.get(0).toUpperCase().equals("REPLICA")) {
                Replica = true;
                Hidden = true;
            }
            Serial = fields.get(1);
            // The state is matched case-insensitively; INIT and RESTORING keep a non-fault status
            // but mark the volume inaccessible, and an unrecognised state becomes Unknown, for
            // which getFaults reports nothing.
            switch (fields.get(2).toUpperCase()) {
                case "HEALTHY": Status = VolumeStatus.Healthy; break;
                case "FAILED": Status = VolumeStatus.Fault;
                    Inaccessible = true;
                    break;
                case "CRITICAL": Status = VolumeStatus.Degraded; break;
                case "REBUILDING": Status = VolumeStatus.Degraded;
                    Rebuilding = true;
                    break;
                case "INIT":
                    Status = VolumeStatus.Healthy;
                    Inaccessible = true;
                    break;
                case "STARTING": Status = VolumeStatus.Starting; break;
                case "RESTORING": Status = VolumeStatus.Starting;
                    Inaccessible = true;
                    Restoring = true;
                    break;
                default: Status = VolumeStatus.Unknown; break;
            }
            RaidLevel = "RAID" + fields.get(3);
            // A non-numeric capacity returns false after the earlier fields were already written.
            Capacity = Long.parseLong(fields.get(4), 10);
            MaxCapacity = Long.parseLong(fields.get(5), 10);
            UsedCapacity = Capacity;
            if (fields.get(6).length() > 0) {
                // Entries are port-lun pairs separated by semicolons, e.g. "1-0;2-5" gives {1=0,
                // 2=5}; an entry with no dash is skipped and a bad number drops only that entry.
                for (String tgtPort : fields.get(6).split(";")) {
                    try {
                        String[] portLun = tgtPort.split("-");
                        if(portLun.length >= 2) {
                            TgtPortLuns.put(Integer.parseInt(portLun[0]), Integer.parseInt(portLun[1]));
                        }
                    } catch (NumberFormatException nfe) { }
                }
            }
            VendorID = fields.get(7);
            ProductID = fields.get(8);
            Revision = fields.get(9);
            Identifier = fields.get(10);
            FriendlyName = fields.get(11);
            // Flags can set but never clear what fields 0 and 2 already set; text after a dash in
            // a flag is ignored.
            for (String flag : fields.get(12).split(";")) {
                String[] flagParts = flag.split("-");
                switch (flagParts[0].toUpperCase()) {
                    case "SNAPSHOT": Snapshot = true; break;
                    case "RESTORING": Restoring = true; break;
                    case "REPLICA": Replica = true; break;
                    case "HIDDEN": Hidden = true; break;
                }
            }
            // The three sizes share one try, so a bad value in field 13 also leaves fields 14 and
            // 15 unparsed while the rest of the record still loads.
            try
            {
                SnapshotAllocated = Long.parseLong(fields.get(13), 10);
                SnapshotReserved = Long.parseLong(fields.get(14), 10);
                SnapshotMaxReserve = Long.parseLong(fields.get(15), 10);
            } catch (NumberFormatException nfe) { }
            PoolID = fields.get(17);
            WWN = fields.get(18);
            // An empty WWN is stored as null.
            if (WWN != null && WWN.length() == 0) {
                WWN = null;
            }
            try
            {
                UsedCapacity = Long.parseLong(fields.get(19), 10);
            } catch (NumberFormatException nfe) { }
            try
            {
                // Field 20 is seconds, multiplied by 1000 for Date's milliseconds, e.g. 90 becomes
                // 90000; any failure leaves Created as it was.
                Created = new Date(Long.parseLong(fields.get(20)) * 1000);
            } catch (Exception e) { }
        } catch (NumberFormatException nfe) {
            return false;
        } catch (IndexOutOfBoundsException ioe) { }
        return true;
    }

    /**
     * Field 2 is the default access code (DN, RO or RW, case-sensitive), and field 3 a semicolon
     * list of hosts, each prefixed with one of those codes and a dash, e.g. "RW-hostA;DN-hostB".
     * HostAccess is cleared first, so an unknown default code returns false with the map empty,
     * and an unknown host code returns false with the map partly rebuilt.
     */
    protected boolean parseNMP_Access(List<String> fields) {
        if (fields.size() < 4) return false;
        HostAccess.clear();
        try {
            switch (fields.get(2)) {
                case "DN":
                    DefaultAccess = VolumeHostAccess.Denied;
                    break;
                case "RO":
                    DefaultAccess = VolumeHostAccess.ReadOnly;
                    break;
                case "RW":
                    DefaultAccess = VolumeHostAccess.ReadWrite;
                    break;
                default:
                    return false;
            }
            for (String hostSpec : fields.get(3).split(";")) {
                VolumeHostAccess hostAccess = DefaultAccess;
                // An entry shorter than three characters, including the empty entry from an empty
                // field 3, throws StringIndexOutOfBoundsException, a subclass of
                // IndexOutOfBoundsException; it is caught below and the method returns true.
                switch (hostSpec.substring(0, 3)) {
                    case "DN-": hostAccess = VolumeHostAccess.Denied; break;
                    case "RO-": hostAccess = VolumeHostAccess.ReadOnly; break;
                    case "RW-": hostAccess = VolumeHostAccess.ReadWrite; break;
                    default: return false;
                }
                // With default RO, "RW-hostA;RO-hostB" stores only hostA, since hostB matches the
                // default.
                if (hostAccess != DefaultAccess) {
                    HostAccess.put(hostSpec.substring(3), hostAccess);
                }
            }
        } catch (IndexOutOfBoundsException ioe) {
            return true;
        }
        return true;
    }

    /**
     * Fields: 2 snapshot serial, 3 flag list, 4 identifier, 5 creation seconds. Each call adds or
     * replaces one entry in Snapshots keyed by serial; a list of exactly 5 fields stops at field
     * 5, but the snapshot is still stored, without a creation time.
     */
    protected boolean parseNMP_Snapshot(List<String> fields) {
        SnapshotInfo snapInfo = new SnapshotInfo();
        if (fields.size() < 5) return false;
        try {
            snapInfo.SnapSerial = fields.get(2);
            for (String flag : fields.get(3).split(";")) {
                String[] flagParts = flag.split("-");
                switch (flagParts[0].toUpperCase()) {
                    case "ONLINE": snapInfo.Online = true; break;
                    case "BUSY": snapInfo.Busy = true; break;
                }
            }
            snapInfo.Identifier = fields.get(4);
            // An empty field 5 leaves Created null; non-numeric text returns false, and the
            // snapshot is not stored.
            if (fields.get(5).length() > 0) {
                snapInfo.Created = new Date(Long.parseLong(fields.get(5)) * 1000);
            }
        } catch (NumberFormatException nfe) {
            return false;
        } catch (IndexOutOfBoundsException ioe) { }
        Snapshots.put(snapInfo.SnapSerial, snapInfo);
        return true;
    }

    /**
     * Fields: 2 partner volume serial, 3 partner system, 4 state, 6 and 7 latest source and
     * replica snapshot as name-seconds, 9 syncing snapshot as name-progress, 10 flag list; fields
     * 5 and 8 are not read.
     */
    protected boolean parseNMP_Replication(List<String> fields) {
        ReplicationInfo repInfo = new ReplicationInfo();
        if (fields.size() < 5) return false;
        try {
            // With an empty partner serial or system, Replication is cleared and the call still
            // succeeds.
            if ((fields.get(2).length() == 0) || (fields.get(3).length() == 0)) {
                Replication = null;
                return true;
            }
            repInfo.PartnerVolSerial = fields.get(2);
            repInfo.PartnerSystemID = fields.get(3);
            // The state sets the first Status: SPLIT and PROMOTED count as Fault, and any unlisted
            // state is treated as a healthy source. REPLICA and PROMOTED also set the volume's
            // Replica flag, which this method never clears.
            switch(fields.get(4).toUpperCase()) {
                case "REPLICA":
                    repInfo.State = ReplicationState.Replica;
                    repInfo.Status = ReplicationStatus.Healthy;
                    Replica = true;
                    break;
                case "PROMOTED":
                    repInfo.State = ReplicationState.Promoted;
                    repInfo.Status = ReplicationStatus.Fault;
                    Replica = true;
                    break;
                case "SPLIT":
                    repInfo.State = ReplicationState.Split;
                    repInfo.Status = ReplicationStatus.Fault;
                    break;
                case "MISSING":
                    repInfo.State = ReplicationState.Source;
                    repInfo.Status = ReplicationStatus.Fault;
                    repInfo.StatusText = "Lost synchronization";
                    break;
                case "ABORTED":
                    repInfo.State = ReplicationState.Source;
                    repInfo.Status = ReplicationStatus.Fault;
                    repInfo.StatusText = "Replication aborted";
                    break;
                case "PAUSED":
                    repInfo.State = ReplicationState.Source;
                    repInfo.Status = ReplicationStatus.Warning;
                    repInfo.StatusText = "Replication paused";
                    break;
                case "SUSPENDED":
                // Active sync states count as one queued sync, so StatusText later reads
                // Synchronizing.
                case "PENDING":
                case "RUNNING":
                    repInfo.State = ReplicationState.Source;
                    repInfo.Status = ReplicationStatus.Healthy;
                    repInfo.SyncsQueued = 1;
                    break;
                default:
                    repInfo.State = ReplicationState.Source;
                    repInfo.Status = ReplicationStatus.Healthy;
            }
            if (fields.size() >= 7) {
                // E.g. "snap12-3600" gives snapshot "snap12" and a timestamp 3600 seconds after
                // the epoch; a bad timestamp is dropped but the name is kept.
                String[] parts = fields.get(6).split("-");
                if ((parts.length > 0) && (parts[0].length() > 0)) {
                    repInfo.LatestSourceSnapshot = parts[0];
                    if ((parts.length > 1) && (parts[1].length() > 0)) {
                        try {
                            repInfo.LatestSourceSnapshotTimestamp = new Date(Long.parseLong(parts[1]) * 1000);
                        } catch (Exception e) { }
                    }
                }
            }
            if (fields.size() >= 8) {
                String[] parts = fields.get(7).split("-");
                if ((parts.length > 0) && (parts[0].length() > 0)) {
                    repInfo.LatestReplicaSnapshot = parts[0];
                    if ((parts.length > 1) && (parts[1].length() > 0)) {
                        try {
                            repInfo.LatestReplicaSnapshotTimestamp = new Date(Long.parseLong(parts[1]) * 1000);
                        } catch (Exception e) { }
                    }
                }
            }
            if (fields.size() >= 10) {
                // Progress is kept as text and only shown in StatusText, e.g. "snap5-42" gives
                // "Synchronizing (42%)" when a sync is queued and no other text is set.
                String[] parts = fields.get(9).split("-");
                if ((parts.length > 0) && (parts[0].length() > 0)) {
                    repInfo.SyncingSnapshot = parts[0];
                    if ((parts.length > 1) && (parts[1].length() > 0)) {
                        repInfo.SyncingProgress = parts[1];
                    }
                }
            }
            if (fields.size() >= 11) {
                // Flags can only raise Status from Healthy to Warning or Fault, never lower it,
                // and they set StatusText only when they raise it.
                for (String flag : fields.get(10).split(";")) {
                    String[] flagParts = flag.split("-");
                    switch (flagParts[0].toUpperCase()) {
                        // "QUEUED-3" sets 3 queued syncs; a missing or unparsable count keeps any
                        // count already set, otherwise 1, and zero or negative becomes 1.
                        case "QUEUED":
                            try {
                                if (flagParts.length > 1) {
                                    repInfo.SyncsQueued = Integer.parseInt(flagParts[1], 10);
                                }
                            } catch (Exception e) { }
                            if (repInfo.SyncsQueued == null || repInfo.SyncsQueued <= 0) {
                                repInfo.SyncsQueued = 1;
                            }
                            break;
                        case "SUSPENDED":
                        case "PENDING":
                        case "RUNNING":
                            if (repInfo.SyncsQueued == null) {
                                repInfo.SyncsQueued = 1;
                            }
                            break;
                        case "MISSING":
                            if (repInfo.Status != ReplicationStatus.Fault) {
                                repInfo.Status = ReplicationStatus.Fault;
                                repInfo.StatusText = "Lost synchronization";
                            }
                            break;
                        case "ABORTED":
                            if (repInfo.Status != ReplicationStatus.Fault) {
                                repInfo.Status = ReplicationStatus.Fault;
                                repInfo.StatusText = "Replication aborted";
                            }
                            break;
                        case "PAUSED":
                            if ((repInfo.Status != ReplicationStatus.Fault) && (repInfo.Status != ReplicationStatus.Warning)) {
                                repInfo.Status = ReplicationStatus.Warning;
                                repInfo.StatusText = "Replication paused";
                            }
                            break;
                    }
                }
            }
        } catch (IndexOutOfBoundsException ioe) { }
        // StatusText is derived only when neither state nor flags set it: Split or Promoted reads
        // "Replica Promoted", any queued sync reads "Synchronizing" with an optional percent, and
        // anything else reads "Idle".
        if (repInfo.StatusText == null) {
            if ((repInfo.State == ReplicationState.Split) || (repInfo.State == ReplicationState.Promoted)) {
                repInfo.StatusText = "Replica Promoted";
            } else if (repInfo.SyncsQueued != null) {
                repInfo.StatusText = "Synchronizing";
                if (repInfo.SyncingProgress != null) {
                    repInfo.StatusText = repInfo.StatusText + " (" + repInfo.SyncingProgress + "%)";
                }
            } else {
                repInfo.StatusText = "Idle";
            }
        }
        // The earlier Replication is replaced only here, so a list shorter than five fields keeps
        // the previous one.
        Replication = repInfo;
        return true;
    }

    /**
     * Null, empty or "*" asks for the default; a host without its own entry also gets
     * DefaultAccess.
     */
    public VolumeHostAccess getHostAccess(String hostIdent) {
        if (hostIdent == null || hostIdent.length() == 0 || hostIdent.equals("*")) {
            return DefaultAccess;
        }
        VolumeHostAccess hostAccess = HostAccess.get(hostIdent);
        if (hostAccess == null) {
            hostAccess = DefaultAccess;
        }
        return hostAccess;
    }

    /**
     * Returns at most one fault, from Status alone: Warning and Degraded give a warning, Fault
     * gives an error, and Unknown, Starting and Healthy give none. The source ID joins "SV-", the
     * system ID and the serial with dashes, e.g. "S1" and "V7" give "SV-S1-V7".
     */
    public List<NMPFaultInfo> getFaults(String systemID) {
        List<NMPFaultInfo> faults = new ArrayList<NMPFaultInfo>();
        String faultSourceID = "SV-" + systemID + "-" + Serial;
        String faultSourceType = "Volume";
        String faultSourceFriendlyName = FriendlyName;
        if (Status != VolumeStatus.Unknown) {
            if(Status == VolumeStatus.Warning) {
                faults.add(new NMPFaultInfo(NMPFaultInfo.FaultSeverity.Warning, faultSourceID, faultSourceType, faultSourceFriendlyName, "Volume '" + FriendlyName + "' has warnings"));
            }
            else if(Status == VolumeStatus.Degraded) {
                faults.add(new NMPFaultInfo(NMPFaultInfo.FaultSeverity.Warning, faultSourceID, faultSourceType, faultSourceFriendlyName, "Volume '" + FriendlyName + "' is degraded"));
            }
            else if(Status == VolumeStatus.Fault) {
                faults.add(new NMPFaultInfo(NMPFaultInfo.FaultSeverity.Error, faultSourceID, faultSourceType, faultSourceFriendlyName, "Volume '" + FriendlyName + "' has failed"));
            }
        }
        return faults;
    }
}
