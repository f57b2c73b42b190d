/*
 * Holds identity, health, beacon state and management addresses for one system, filled by parsing
 * a response field list and by adding the addresses that were reported. The constructor sets
 * Status to Unknown, and getFaults turns that default into an "unable to contact" error.
 * addIPAddress builds a comma-separated address list, and ManagementURL comes from the first
 * address only.
 */
package com.solsaza.nmp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class NMPSystemInfo implements Serializable {
    public String SystemID;
    public String FriendlyName;
    public String IPAddress;
    public String ManagementURL;
    public String ModelName;
    public String FirmwareVersion;
    public String VendorID;
    public String ProductID;
    public String EnclosureID;
    public SystemStatus Status;
    public boolean isBeaconing = false;
    public NMPVersion NMPVersion;
    public EnumSet<SystemCapabilities> Capabilities;

    public enum SystemStatus {
        Unknown 	("Unknown"),
        Starting	("Starting"),
        Healthy 	("Normal"),
        Warning 	("Warning"),
        Fault 		("FAULT");

        private final String label;
        public String toString() { return label; }
        private SystemStatus(String label) { this.label = label; }
    }

    public enum SystemCapabilities {
        ReplicationManagement ("Replication Management"),
        UTCTimestamps         ("UTC Timestamps");

        private final String label;
        public String toString() { return label; }
        private SystemCapabilities(String label) { this.label = label; }
    }

    public NMPSystemInfo() {
        super();
        // Unknown is the state meaning "never read or contact lost", which both getFaults and
        // NMPSystem.setConnectStatus rely on.
        Status = SystemStatus.Unknown;
        Capabilities = EnumSet.noneOf(SystemCapabilities.class);
    }

    /**
     * Field 0 is not read. Fewer than six fields is rejected, but any field from index 6 onward
     * that is missing is skipped silently, because the IndexOutOfBoundsException is caught after
     * the earlier fields have been stored. The method then returns true.
     */
    protected boolean parseNMP_System(List<String> fields) {
        if (fields.size() < 6) {
            return false;
        }

        try {
            // Fields from index 1:
            // [SystemStatus] [SystemID] [ModelName] [FirmwareVersion] [FriendlyName] [VendorID] [ProductID] [EnclosureID] [flags]
            switch (fields.get(1).toUpperCase()) {
                case "HEALTHY": Status = SystemStatus.Healthy; break;
                case "WARNING": Status = SystemStatus.Warning; break;
                case "STARTING": Status = SystemStatus.Starting; break;
                // Stopping is treated the same as Starting, so NMPSystem reports both as
                // ErrorNotReady.
                case "STOPPING": Status = SystemStatus.Starting; break;
                case "FAULT": Status = SystemStatus.Fault; break;
                // Any unrecognised status word is treated as a fault rather than as healthy.
                default: Status = SystemStatus.Fault; break;
            }

            // SystemID
            SystemID = fields.get(2);

            // ModelName
            ModelName = "Solsaza " + fields.get(3);

            // FirmwareVersion
            FirmwareVersion = fields.get(4);

            // Friendly Name
            FriendlyName = fields.get(5);

            // VendorID and ProductID
            VendorID = fields.get(6);
            ProductID = fields.get(7);

            // EnclosureID
            EnclosureID = fields.get(8);
            // Flags are separated by semicolons; only BEACON is recognised, and it can set
            // isBeaconing but never clears it.
            String flags[] = fields.get(9).split(";");
            for (String flag : flags) {
                switch (flag.toUpperCase()) {
                    case "BEACON": isBeaconing = true; break;
                }
            }
        } catch (IndexOutOfBoundsException e) {}

        return true;
    }

    protected boolean addIPAddress(String newIPAddress) {
        // Add IP address to the list if it's not an invalid (0) address or a duplicate
        if ((newIPAddress != null) && (newIPAddress.length() > 0) && (!"0.0.0.0".equals(newIPAddress))) {
            // Duplicates are found by exact match against each trimmed list entry, so adding B to
            // "A, B" leaves the list unchanged.
            boolean found = false;
            if ((this.IPAddress != null) && (this.IPAddress.length() > 0)) {
                for (String IPAddress : this.IPAddress.split(",")) {
                    IPAddress = IPAddress.trim();
                    if (IPAddress.equals(newIPAddress))
                        found = true;
                }
            }
            if (!found) {
                if ((this.IPAddress != null) && (this.IPAddress.length() > 0)) {
                    // Later addresses are appended with ", " as the separator: "A" plus B becomes
                    // "A, B", and ManagementURL stays based on A.
                    newIPAddress = this.IPAddress + ", " + newIPAddress;
                } else {
                    // Assume the first (or only) address is the one to use
                    ManagementURL = "http://" + newIPAddress;
                }
                this.IPAddress = newIPAddress;
            }
        }
        // Always returns true, including when the address was rejected or was already present.
        return true;
    }

    public List<NMPFaultInfo> getFaults() {
        List<NMPFaultInfo> faults = new ArrayList<NMPFaultInfo>();
        // The "SS-" prefix gives system faults a source ID distinct from those of other
        // components.
        String faultSourceID = "SS-" + SystemID;
        String faultSourceType = "System";
        String faultSourceFriendlyName = FriendlyName;

        // Healthy and Starting produce no fault; Unknown and Fault become errors and Warning
        // becomes a warning.
        if (Status == SystemStatus.Unknown) {
            faults.add(new NMPFaultInfo(NMPFaultInfo.FaultSeverity.Error,faultSourceID,faultSourceType,faultSourceFriendlyName,"Unable to contact system '" + FriendlyName + "'"));
        } else if (Status == SystemStatus.Warning) {
            faults.add(new NMPFaultInfo(NMPFaultInfo.FaultSeverity.Warning,faultSourceID,faultSourceType,faultSourceFriendlyName,"System '" + FriendlyName + "' is reporting at least one warning"));
        } else if (Status == SystemStatus.Fault) {
            faults.add(new NMPFaultInfo(NMPFaultInfo.FaultSeverity.Error,faultSourceID,faultSourceType,faultSourceFriendlyName,"System '" + FriendlyName + "' is reporting at least one problem"));
        }
        return faults;
    }
}
