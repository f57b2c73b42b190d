package com.solsaza.nmp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NMPVolumeInfo implements Serializable {
    public enum VolumeHostAccess {
        Denied("None"),
        ReadOnly("Read-Only"),
        ReadWrite("Read/Write");
        private final String label;
        VolumeHostAccess(String label) { this.label = label; }
        public String toString() { return label; }
    }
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
    public enum ReplicationStatus {
        Unknown ("Unknown"),
        Healthy ("Normal"),
        Warning ("Warning"),
        Fault   ("FAULT");
        private final String label;
        ReplicationStatus(String label) { this.label = label; }
        public String toString() { return label; }
    }
    public class SnapshotInfo implements Serializable {
        public String SnapSerial = null;
        public String Identifier = null;
        public Date Created = null;
        public Boolean Online = null;
        public Boolean Busy = null;
    }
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
    public Long UsedCapacity;
    public Long SnapshotAllocated;
    public Long SnapshotReserved;
    public Long SnapshotMaxReserve;
    public VolumeStatus Status = VolumeStatus.Unknown;
    public Boolean Snapshot = false;
    public Boolean Inaccessible = false;
    public Boolean Rebuilding = false;
    public Boolean Restoring = false;
    public Boolean Replica = false;
    public Boolean Hidden = false;
    public VolumeHostAccess DefaultAccess = VolumeHostAccess.Denied;
    public Map<String,VolumeHostAccess> HostAccess = new HashMap<String,VolumeHostAccess>();
    public Map<Integer,Integer> TgtPortLuns = new HashMap<Integer,Integer>();
    public String PrimaryVolSerial = null;
    public Map<String, SnapshotInfo> Snapshots = new HashMap<String, SnapshotInfo>();
    public ReplicationInfo Replication = null;

    protected boolean parseNMP_Volume(List<String> dsvRec) {
        if (dsvRec.size() < 12) return false;
        try {
            Snapshot = false;
            Inaccessible = false;
            Rebuilding = false;
            Restoring = false;
            Replica = false;
            Hidden = false;
            WWN = null;
            TgtPortLuns.clear();
            if (dsvRec.get(0).toUpperCase().equals("REPLICA")) {
                Replica = true;
                Hidden = true;
            }
            Serial = dsvRec.get(1);
            switch (dsvRec.get(2).toUpperCase()) {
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
            RaidLevel = "RAID" + dsvRec.get(3);
            Capacity = Long.parseLong(dsvRec.get(4), 10);
            MaxCapacity = Long.parseLong(dsvRec.get(5), 10);
            UsedCapacity = Capacity;
            if (dsvRec.get(6).length() > 0) {
                for (String tgtPort : dsvRec.get(6).split(";")) {
                    try {
                        String[] tgtVec = tgtPort.split("-");
                        if(tgtVec.length >= 2) {
                            TgtPortLuns.put(Integer.parseInt(tgtVec[0]), Integer.parseInt(tgtVec[1]));
                        }
                    } catch (NumberFormatException nfe1) { }
                }
            }
            VendorID = dsvRec.get(7);
            ProductID = dsvRec.get(8);
            Revision = dsvRec.get(9);
            Identifier = dsvRec.get(10);
            FriendlyName = dsvRec.get(11);
            for (String flgNam : dsvRec.get(12).split(";")) {
                String[] nmpFlags = flgNam.split("-");
                switch (nmpFlags[0].toUpperCase()) {
                    case "SNAPSHOT": Snapshot = true; break;
                    case "RESTORING": Restoring = true; break;
                    case "REPLICA": Replica = true; break;
                    case "HIDDEN": Hidden = true; break;
                }
            }
            try
            {
                SnapshotAllocated = Long.parseLong(dsvRec.get(13), 10);
                SnapshotReserved = Long.parseLong(dsvRec.get(14), 10);
                SnapshotMaxReserve = Long.parseLong(dsvRec.get(15), 10);
            } catch (NumberFormatException nfe2) { }
            PoolID = dsvRec.get(17);
            WWN = dsvRec.get(18);
            if (WWN != null && WWN.length() == 0) {
                WWN = null;
            }
            try
            {
                UsedCapacity = Long.parseLong(dsvRec.get(19), 10);
            } catch (NumberFormatException nfe3) { }
            try
            {
                Created = new Date(Long.parseLong(dsvRec.get(20)) * 1000);
            } catch (Exception e) { }
        } catch (NumberFormatException nfe) {
            return false;
        } catch (IndexOutOfBoundsException ioe) { }
        return true;
    }

    protected boolean parseNMP_Access(List<String> dsvRec) {
        if (dsvRec.size() < 4) return false;
        HostAccess.clear();
        try {
            switch (dsvRec.get(2)) {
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
            for (String hostSpec : dsvRec.get(3).split(";")) {
                VolumeHostAccess hostAccess = DefaultAccess;
                switch (hostSpec.substring(0, 3)) {
                    case "DN-": hostAccess = VolumeHostAccess.Denied; break;
                    case "RO-": hostAccess = VolumeHostAccess.ReadOnly; break;
                    case "RW-": hostAccess = VolumeHostAccess.ReadWrite; break;
                    default: return false;
                }
                if (hostAccess != DefaultAccess) {
                    HostAccess.put(hostSpec.substring(3), hostAccess);
                }
            }
        } catch (IndexOutOfBoundsException ioe) {
            return true;
        }
        return true;
    }

    protected boolean parseNMP_Snapshot(List<String> dsvRec) {
        SnapshotInfo snapInfo = new SnapshotInfo();
        if (dsvRec.size() < 5) return false;
        try {
            snapInfo.SnapSerial = dsvRec.get(2);
            for (String flgNam : dsvRec.get(3).split(";")) {
                String[] nmpFlags = flgNam.split("-");
                switch (nmpFlags[0].toUpperCase()) {
                    case "ONLINE": snapInfo.Online = true; break;
                    case "BUSY": snapInfo.Busy = true; break;
                }
            }
            snapInfo.Identifier = dsvRec.get(4);
            if (dsvRec.get(5).length() > 0) {
                snapInfo.Created = new Date(Long.parseLong(dsvRec.get(5)) * 1000);
            }
        } catch (NumberFormatException nfe) {
            return false;
        } catch (IndexOutOfBoundsException ioe) { }
        Snapshots.put(snapInfo.SnapSerial, snapInfo);
        return true;
    }

    protected boolean parseNMP_Replication(List<String> dsvRec) {
        ReplicationInfo repInfo = new ReplicationInfo();
        if (dsvRec.size() < 5) return false;
        try {
            if ((dsvRec.get(2).length() == 0) || (dsvRec.get(3).length() == 0)) {
                Replication = null;
                return true;
            }
            repInfo.PartnerVolSerial = dsvRec.get(2);
            repInfo.PartnerSystemID = dsvRec.get(3);
            switch(dsvRec.get(4).toUpperCase()) {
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
            if (dsvRec.size() >= 7) {
                String[] nmpData = dsvRec.get(6).split("-");
                if ((nmpData.length > 0) && (nmpData[0].length() > 0)) {
                    repInfo.LatestSourceSnapshot = nmpData[0];
                    if ((nmpData.length > 1) && (nmpData[1].length() > 0)) {
                        try {
                            repInfo.LatestSourceSnapshotTimestamp = new Date(Long.parseLong(nmpData[1]) * 1000);
                        } catch (Exception e) { }
                    }
                }
            }
            if (dsvRec.size() >= 8) {
                String[] nmpData = dsvRec.get(7).split("-");
                if ((nmpData.length > 0) && (nmpData[0].length() > 0)) {
                    repInfo.LatestReplicaSnapshot = nmpData[0];
                    if ((nmpData.length > 1) && (nmpData[1].length() > 0)) {
                        try {
                            repInfo.LatestReplicaSnapshotTimestamp = new Date(Long.parseLong(nmpData[1]) * 1000);
                        } catch (Exception e) { }
                    }
                }
            }
            if (dsvRec.size() >= 10) {
                String[] nmpData = dsvRec.get(9).split("-");
                if ((nmpData.length > 0) && (nmpData[0].length() > 0)) {
                    repInfo.SyncingSnapshot = nmpData[0];
                    if ((nmpData.length > 1) && (nmpData[1].length() > 0)) {
                        repInfo.SyncingProgress = nmpData[1];
                    }
                }
            }
            if (dsvRec.size() >= 11) {
                for (String flgNam : dsvRec.get(10).split(";")) {
                    String[] nmpFlags = flgNam.split("-");
                    switch (nmpFlags[0].toUpperCase()) {
                        case "QUEUED":
                            try {
                                if (nmpFlags.length > 1) {
                                    repInfo.SyncsQueued = Integer.parseInt(nmpFlags[1], 10);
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
        Replication = repInfo;
        return true;
    }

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

    public List<NMPFaultInfo> getFaults(String nmpSysId) {
        List<NMPFaultInfo> repFaults = new ArrayList<NMPFaultInfo>();
        String faultSourceID = "SV-" + nmpSysId + "-" + Serial;
        String faultSourceType = "Volume";
        String faultSourceFriendlyName = FriendlyName;
        if (Status != VolumeStatus.Unknown) {
            if(Status == VolumeStatus.Warning) {
                repFaults.add(new NMPFaultInfo(NMPFaultInfo.FaultSeverity.Warning, faultSourceID, faultSourceType, faultSourceFriendlyName, "Volume '" + FriendlyName + "' has warnings"));
            }
            else if(Status == VolumeStatus.Degraded) {
                repFaults.add(new NMPFaultInfo(NMPFaultInfo.FaultSeverity.Warning, faultSourceID, faultSourceType, faultSourceFriendlyName, "Volume '" + FriendlyName + "' is degraded"));
            }
            else if(Status == VolumeStatus.Fault) {
                repFaults.add(new NMPFaultInfo(NMPFaultInfo.FaultSeverity.Error, faultSourceID, faultSourceType, faultSourceFriendlyName, "Volume '" + FriendlyName + "' has failed"));
            }
        }
        return repFaults;
    }
}
