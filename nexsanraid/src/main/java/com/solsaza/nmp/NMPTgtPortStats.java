/*
 * Holds one target port's I/O counters and execution times, filled in by parseNMP_PortStat from a
 * record already split into text fields.
 */
package com.solsaza.nmp;

import java.util.Date;
import java.util.List;

public class NMPTgtPortStats {
    public Date Timestamp;
    public Integer TgtPort;
    public Long ReadBytes;
    public Long WriteBytes;
    public Long ReadIOs;
    public Long WriteIOs;
    public Long OtherIOs;
    public Long ReadExecTime;
    public Long WriteExecTime;

    /**
     * Field 1 is the port, fields 2 to 4 the read, write and other IO counts, fields 5 and 6 the
     * read and write bytes; field 7 is not read. A non-numeric value returns false, possibly after
     * earlier fields were already set.
     */
    protected boolean parseNMP_PortStat(List<String> fields) {
        if (fields.size() < 7) return false;
        try {
            TgtPort = Integer.parseInt(fields.get(1));
            ReadIOs = Long.parseLong(fields.get(2));
            WriteIOs = Long.parseLong(fields.get(3));
            OtherIOs = Long.parseLong(fields.get(4));
            ReadBytes = Long.parseLong(fields.get(5));
            WriteBytes = Long.parseLong(fields.get(6));
            // Exec times are optional: a short list or an empty field leaves them unchanged.
            if(fields.size() >= 9 && (fields.get(8) != null ) && (fields.get(8).length() > 0)) {
                ReadExecTime = Long.parseLong(fields.get(8));
            }
            if(fields.size() >= 10 && (fields.get(9) != null ) && (fields.get(9).length() > 0)) {
                WriteExecTime = Long.parseLong(fields.get(9));
            }
        } catch (NumberFormatException nfe) {
            return false;
        } catch (IndexOutOfBoundsException ioe) { }
        return true;
    }
}
