package com.solsaza.nmp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a controller in the storage system.
 */
public class NMPControllerInfo implements Serializable {

    public enum ControllerStatus {
        Unknown ("Unknown"),
        Starting("Starting"),
        Healthy ("Normal"),
        Warning ("Warning"),
        Degraded ("Degraded"),
        Fault   ("FAULT"),
        NotPresent("Not Present");

        private final String label;

        private ControllerStatus(String label) {
            this.label = label;
        }
        @Override
        public String toString() {return label;};
    }

    public Integer Slot;
    public ControllerStatus Status = ControllerStatus.Unknown;
    public String Serial;
    public String IPAddress;
    public Long Uptime;

    /**
     * Parses the Controller information array from the list response
     * @param fields The Controller data parsed from NMP response
     * @return true, or false if it could not be parsed
     */
    protected boolean parseNMP_Controller(List<String> fields) {
        // Field 0 is not read. Uptime is read from field 6, so with fewer than seven fields the
        // index error is caught, Uptime stays null and the method still returns true.
        if (fields.size() < 5) {
            return false;
        }
        try {
            Slot = Integer.parseInt(fields.get(1));
            // STOPPING is reported as Starting. Any unrecognised value becomes Fault, so getFaults
            // raises an error for it.
            switch (fields.get(2).toUpperCase()) {
                case "HEALTHY": Status = ControllerStatus.Healthy; break;
                case "WARNING": Status = ControllerStatus.Warning; break;
                case "STARTING": Status = ControllerStatus.Starting; break;
                case "STOPPING": Status = ControllerStatus.Starting; break;
                case "FAULT": Status = ControllerStatus.Fault; break;
                default: Status = ControllerStatus.Fault; break;
            }
            Serial = fields.get(3);

            if (fields.get(4).length() > 0 && !"0.0.0.0".equals(fields.get(4))) {
                IPAddress = fields.get(4);
            }

            try {
                Uptime = Long.parseLong(fields.get(6));
            }
            catch (NumberFormatException e) {
                // uptime is optional, leave it null
            }
        }
        catch (IndexOutOfBoundsException e) {
            // We're only expecting this with an incomplete response, no action
        }
        catch (NumberFormatException e) {
            // A slot that is not a number
            return false;
        }
        return true;
    }


    /**
     * Derives the faults affecting this controller.
     * This also considers whether the controller is present.
     * @param systemID The system ID, which is concatenated with the slot to generate a unique ID.
     * @return A list of the controller's faults.
     */
    public List<NMPFaultInfo> getFaults(String systemID) {
        List<NMPFaultInfo> faults = new ArrayList<NMPFaultInfo>();
        // For example, system "1A2B" and slot 0 give "SC-1A2B-0".
        String faultSourceID = "SC-" + systemID + "-" + Slot;
        String faultSourceType = "Controller";
        String faultSourceFriendlyName = "Controller " + Slot;

        // Only NotPresent, Warning and Fault produce a fault. Healthy, Starting, Degraded and
        // Unknown return an empty list.
        if (Status == ControllerStatus.NotPresent) {
            faults.add(new NMPFaultInfo(
                NMPFaultInfo.FaultSeverity.Error,
                faultSourceID,
                faultSourceType,
                faultSourceFriendlyName,
                faultSourceFriendlyName + " is not present"
                ));
        }
        else if (Status == ControllerStatus.Warning) {
            faults.add(new NMPFaultInfo(
                NMPFaultInfo.FaultSeverity.Warning,
                faultSourceID,
                faultSourceType,
                faultSourceFriendlyName,
                faultSourceFriendlyName + " has warnings"
                ));
        }
        else if (Status == ControllerStatus.Fault) {
            faults.add(new NMPFaultInfo(
                NMPFaultInfo.FaultSeverity.Error,
                faultSourceID,
                faultSourceType,
                faultSourceFriendlyName,
                faultSourceFriendlyName + " has failed"
                ));
        }

        return faults;
    }

}
