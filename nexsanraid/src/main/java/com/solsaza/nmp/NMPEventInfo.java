package com.solsaza.nmp;

import java.util.Date;
import java.util.List;

/**
 * Represents an event that has occurred in the storage system.
 */
public class NMPEventInfo {

    public enum EventSeverity {
        Unknown       ("Unknown"),
        System        ("System"),
        Information   ("Information"),
        Warning       ("Warning"),
        Error         ("Error");

        private final String label;

        private EventSeverity(String label) {
            this.label = label;
        }
        @Override
        public String toString() {return label;};
    }

    public Long EventIdx;
    public Date Timestamp;
    public String Source;
    public EventSeverity Severity = EventSeverity.Unknown;
    public String Text;

    /**
     * Parses the event information array from the list response
     * @param fields The event data parsed from NMP response
     * @return true, or false if it could not be parsed
     */
    protected boolean parseNMP_Event(List<String> fields) {
        // Field 0 is not read. With at least six fields, every index read below is in range.
        if (fields.size() < 6) {
            return false;
        }
        try {
            EventIdx = Long.parseLong(fields.get(1));
            // The field is in seconds since the epoch and Date needs milliseconds, so 60 becomes
            // 60000.
            Timestamp = new Date(Long.parseLong(fields.get(2)) * 1000);
            Source = fields.get(3);
            // Sources "0" and "1" become "C0" and "C1". Any other source is kept as sent.
            if (Source.equals("0") || Source.equals("1")) {
                Source = "C" + Source;
            }
            // Severity is a single letter, matched case-insensitively. Any other value maps to
            // Unknown.
            switch (fields.get(4).toUpperCase()) {
                case "S": Severity = EventSeverity.System; break;
                case "I": Severity = EventSeverity.Information; break;
                case "W": Severity = EventSeverity.Warning; break;
                case "E": Severity = EventSeverity.Error; break;
                default: Severity = EventSeverity.Unknown; break;
            }
            Text = fields.get(5);
        }
        catch (NumberFormatException e) {
            return false;
        }
        catch (IndexOutOfBoundsException e) {
            // We're only expecting this with an incomplete response, no action
        }
        return true;
    }
}
