package com.solsaza.nmp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a hard disk drive in the storage system.
 */
public class NMPDriveInfo implements Serializable {

    public enum DriveStatus {
        Unknown ("Unknown"),
        Healthy ("Normal"),
        Warning ("Warning"),
        Fault   ("FAULT"),
        NotPresent("Not Present");

        private final String label;

        private DriveStatus(String label) {
            this.label = label;
        }
        @Override
        public String toString() {return label;};
    }

    public enum DriveUsage {
        Unknown ("Unknown"),
        Unused  ("Unassigned"),
        Spare   ("Spare"),
        Assigned("Assigned");

        private final String label;

        private DriveUsage(String label) {
            this.label = label;
        }
        @Override
        public String toString() {return label;};
    }


    public Integer DiskNo;
    public String FriendlyName;
    public Integer Enclosure;
    public Integer Pod;
    public Integer Slot;
    public String Type;
    public String Speed;
    public String Manufacturer;
    public String Model;
    public String Firmware;
    public String Serial;
    public Long Capacity;
    public Long FreeSpace;
    public DriveStatus Status = DriveStatus.Unknown;
    public DriveUsage Usage = DriveUsage.Unknown;

    /**
     * Parses the drive information array from the list response
     * @param fields The drive data parsed from NMP response
     * @return true, or false if it could not be parsed
     */
    protected boolean parseNMP_Drive(List<String> fields) {
        // Field 0 is not read. Defaults are set before any optional field is parsed, so a short
        // record keeps them, and Slot falls back to the disk number.
        if (fields.size() < 6) {
            return false;
        }
        try {
            // Only a non-numeric disk number makes the method return false. Running out of fields
            // later stops parsing and returns true with whatever was read so far.
            DiskNo = Integer.parseInt(fields.get(1));
            FriendlyName = "Disk " + DiskNo;
            Enclosure = 0;
            Pod = 0;
            Slot = DiskNo;
            Capacity = 0L;
            FreeSpace = 0L;

            // Known status values are OK, FAILED, UNUSED and SPARE; an empty status means the drive is not present
            switch (fields.get(2).toUpperCase()) {
                case "OK": Status = DriveStatus.Healthy; Usage = DriveUsage.Assigned; break;
                case "FAILED": Status = DriveStatus.Fault; Usage = DriveUsage.Unknown; break;
                case "UNUSED": Status = DriveStatus.Healthy; Usage = DriveUsage.Unused; break;
                case "SPARE": Status = DriveStatus.Healthy; Usage = DriveUsage.Spare; break;
                case "": Status = DriveStatus.NotPresent; Usage = DriveUsage.Unknown; break;
                default: Status = DriveStatus.Unknown; Usage = DriveUsage.Unknown; break;
            }
            Serial = fields.get(3);
            try {
                // If Capacity parses but FreeSpace does not, Capacity keeps its value and
                // FreeSpace stays 0.
                Capacity = Long.parseLong(fields.get(4), 10);
                FreeSpace = Long.parseLong(fields.get(5), 10);
            } catch (NumberFormatException e) {
                // Ignore
            }
            Type = fields.get(6);
            // For example "SATA-7200" gives Type "SATA" and Speed "7200". Without a hyphen, Speed
            // is not set.
            if (Type.indexOf('-') >= 0) {
                // Speed may follow type
                Speed = Type.substring(Type.indexOf('-')+1);
                Type = Type.substring(0, Type.indexOf('-'));
            }
            try {
                // Enclosure info may not be present:
                Enclosure = Integer.parseInt(fields.get(7));
                Pod = Integer.parseInt(fields.get(8));
                Slot = Integer.parseInt(fields.get(9));
            } catch (NumberFormatException e) {
                // Ignore
            }
            // An empty field keeps the "Disk N" default.
            if (fields.get(10).length() > 0) {
                FriendlyName = fields.get(10);
            }
            // Field 11 is not used
            if (fields.get(12).length() > 0) {
                Manufacturer = fields.get(12);
            }
            if (fields.get(13).length() > 0) {
                Model = fields.get(13);
            }
            if (fields.get(14).length() > 0) {
                Firmware = fields.get(14);
            }
        }
        catch (NumberFormatException e) {
            return false;
        }
        catch (IndexOutOfBoundsException e) {
            // We're only expecting this with an incomplete response, no action
        }
        return true;
    }

    /**
     * Derives the faults affecting this drive.
     * @param systemID The system ID, which is concatenated with the disk number to generate a unique ID.
     * @return A list of the drive's faults.
     */
    public List<NMPFaultInfo> getFaults(String systemID) {
        List<NMPFaultInfo> faults = new ArrayList<NMPFaultInfo>();
        // For example, system "1A2B" and disk 3 give "DD-1A2B-3".
        String faultSourceID = "DD-" + systemID + "-" + DiskNo;
        String faultSourceType = "Disk";
        String faultSourceFriendlyName = FriendlyName;

        // Only Warning and Fault produce a fault. A drive that is NotPresent or Unknown yields an
        // empty list.
        if (Status != DriveStatus.Unknown) {
            if (Status == DriveStatus.Warning) {
                faults.add(new NMPFaultInfo(
                    NMPFaultInfo.FaultSeverity.Warning,
                    faultSourceID,
                    faultSourceType,
                    faultSourceFriendlyName,
                    FriendlyName + " has warnings"
                ));
            }
            else if (Status == DriveStatus.Fault) {
                faults.add(new NMPFaultInfo(
                    NMPFaultInfo.FaultSeverity.Error,
                    faultSourceID,
                    faultSourceType,
                    faultSourceFriendlyName,
                    FriendlyName + " has failed"
                ));
            }
        }

        return faults;
    }

}
