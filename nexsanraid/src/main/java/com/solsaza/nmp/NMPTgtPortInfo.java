/*
 * Describes one target port of a controller and fills it from a response field list, turning the
 * status text into a PortStatus plus link speed and the type text into an NMPPortType. It then
 * normalises identifier case by type and, for iSCSI, splits a trailing parenthesised address off
 * the identifier.
 */
package com.solsaza.nmp;

import java.io.Serializable;
import java.util.List;

public class NMPTgtPortInfo implements Serializable {
    public Integer TgtPort;
    public String FriendlyName;
    public Integer Controller;
    public NMPPortType PortType;
    public String Identifier;
    public String NodeIdentifier;
    public String IPAddress;
    public PortStatus Status;
    public String LinkSpeed;

    public enum PortStatus {
        Unknown ("Unknown"),
        Offline ("Link down"),
        Online  ("Link up"),
        Fault ("FAULT");

        private final String label;
        public String toString() { return label; }
        private PortStatus(String label) { this.label = label; }
    }

    public NMPTgtPortInfo() {
        super();
        PortType = NMPPortType.Unknown;
        Status = PortStatus.Unknown;
    }

    /**
     * Returns false when there are fewer than seven fields or when the port or controller number
     * is not decimal. A missing node identifier is caught and becomes an empty string.
     */
    protected boolean parseNMP_Port(List<String> fields) {
        if (fields.size() < 7) {
            return false;
        }

        try {
            // Fields from index 1:
            // [port no] [controller index] [status] [type] [identifier] [friendly name] [node identifier]
            try {
                TgtPort = Integer.parseInt(fields.get(1),10);
                Controller = Integer.parseInt(fields.get(2),10);
            } catch (NumberFormatException e) {
                return false;
            }
            if (fields.get(3).length() == 0) {
                Status = PortStatus.Unknown;
            } else if (fields.get(3).toUpperCase().equals("DOWN")) {
                Status = PortStatus.Offline;
            } else if (fields.get(3).toUpperCase().equals("FAULT")) {
                Status = PortStatus.Fault;
            } else {
                // Any status text other than empty, DOWN or FAULT means the link is up, and the
                // text itself is kept as the speed.
                Status = PortStatus.Online;
                LinkSpeed = fields.get(3);
            }
            switch (fields.get(4).toUpperCase()) {
                case "FIBRE": PortType = NMPPortType.Fibre; break;
                case "ISCSI": PortType = NMPPortType.iSCSI; break;
                case "SAS":   PortType = NMPPortType.SAS; break;
                default:      PortType = NMPPortType.Unknown; break;
            }
            Identifier = fields.get(5);
            FriendlyName = fields.get(6);
            NodeIdentifier = fields.get(7);
        } catch (IndexOutOfBoundsException e) {}
        if (NodeIdentifier == null)
            NodeIdentifier = "";
        // Fibre and SAS identifiers are uppercased and iSCSI identifiers lowercased, so
        // comparisons elsewhere can use exact equality; Unknown types keep their case.
        switch (PortType) {
            case Fibre:
            case SAS:
                Identifier = Identifier.toUpperCase();
                NodeIdentifier = NodeIdentifier.toUpperCase();
                break;
            case iSCSI:
                Identifier = Identifier.toLowerCase();
                NodeIdentifier = NodeIdentifier.toLowerCase();
                //Split target alias and IPAddress
                int pos = Identifier.indexOf(" (");
                if (pos >= 0) {
                    IPAddress = Identifier.substring(pos + 2);
                    if (IPAddress.indexOf(")") >= 0)
                        IPAddress = IPAddress.substring(0, (IPAddress.indexOf(")")));
                    Identifier = Identifier.substring(0, pos);
                }
                break;
        }
        return true;
    }
}
