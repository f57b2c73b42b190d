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

    protected boolean parseNMP_PortStat(List<String> dsvRec) {
        if (dsvRec.size() < 7) return false;
        try {
            TgtPort = Integer.parseInt(dsvRec.get(1));
            ReadIOs = Long.parseLong(dsvRec.get(2));
            WriteIOs = Long.parseLong(dsvRec.get(3));
            OtherIOs = Long.parseLong(dsvRec.get(4));
            ReadBytes = Long.parseLong(dsvRec.get(5));
            WriteBytes = Long.parseLong(dsvRec.get(6));
            if(dsvRec.size() >= 9 && (dsvRec.get(8) != null ) && (dsvRec.get(8).length() > 0)) {
                ReadExecTime = Long.parseLong(dsvRec.get(8));
            }
            if(dsvRec.size() >= 10 && (dsvRec.get(9) != null ) && (dsvRec.get(9).length() > 0)) {
                WriteExecTime = Long.parseLong(dsvRec.get(9));
            }
        } catch (NumberFormatException nfe) {
            return false;
        } catch (IndexOutOfBoundsException ioe) { }
        return true;
    }
}
