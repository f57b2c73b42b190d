package com.solsaza.nmp;

import java.util.Date;
import java.util.List;

/**
 * Stores (cumulative) I/O statistics for a single I/O path between the SUT and a hosts initiator in the environment.
 * 
 */
public class NMPIOPathStats
{
	/**
	 * The date/time the statistics were reported on the SUT.
	 */
	public Date Timestamp;
	
	/**
	 * The system identifier of the host initiator.
	 */
	public String HostIdent;
	
	/**
	 * The port number of the target initiator.
	 */
	public Integer TgtPort;
	
	/**
	 * The cumulative number of read bytes sent over the I/O path.
	 */
    public Long ReadBytes;
    
    /**
     * The cumulative number of write bytes sent over the I/O path.
     */
    public Long WriteBytes;
    
    /**
     * The cumulative number of read IOs sent over the I/O path.
     */
    public Long ReadIOs;
    
    /**
     * The cumulative number of write IOs sent over the I/O path.
     */
    public Long WriteIOs;
    
    /**
     * The cumulative number of non-read/write IOs sent over the I/O path.
     */
    public Long OtherIOs;
    
    /**
     * The total execution time of read IOs for the I/O path.
     */
    public Long ReadExecTime;
    
    /**
     * The total execution time of write IOs for the I/O path.
     */
    public Long WriteExecTime;
    
    /**
     * Fills the fields from one split line, ignoring fields 0 and 1. Returns false when there are
     * fewer than nine fields or a mandatory number does not parse. Fields set before that failure
     * keep their values.
     */
    protected boolean parseNMP_IOStat(List<String> fields)
    {
    	if (fields.size() < 9) return false;
    	
    	try
    	{
        	this.HostIdent = fields.get(2);
        	this.TgtPort = Integer.parseInt(fields.get(3));
        	this.ReadIOs = Long.parseLong(fields.get(4));
        	this.WriteIOs = Long.parseLong(fields.get(5));
        	this.OtherIOs = Long.parseLong(fields.get(6));
        	this.ReadBytes = Long.parseLong(fields.get(7));
        	this.WriteBytes = Long.parseLong(fields.get(8));
        	
        	// These fields are optional
        	if (fields.size() >= 10) if ((fields.get(9) != null) && fields.get(9).length() > 0) this.ReadExecTime = Long.parseLong(fields.get(9));
        	// The execution times are optional. A null or empty entry leaves the field null, but a
        	// non-numeric entry rejects the whole line.
        	if (fields.size() >= 11) if ((fields.get(10) != null) &&  fields.get(10).length() > 0) this.WriteExecTime = Long.parseLong(fields.get(10));
    	}
    	catch (NumberFormatException e)
    	{
    		return false;
    	}
    	catch (IndexOutOfBoundsException e)
    	{
    		// We have everything we need for the mandatory fields
    	}
    	
    	return true;
    }    	
}
