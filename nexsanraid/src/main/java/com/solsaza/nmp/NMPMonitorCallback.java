package com.solsaza.nmp;

import java.util.Date;

/**
 * Implemented by any store that should implement the callback for an NMP monitor event where
 * data needs to be collected again.
 * 
 */
public interface NMPMonitorCallback
{
	/**
	 * Triggered when one or more changes have been detected on the system with specified ID - the system
	 * should be refreshed to collect the current data.
	 * @param systemID the ID of the NMP system where changes have occurred.
	 */
	void doNMPMonitorEvent(String systemID);
	
	/**
	 * Triggered when the NMP system with the specified ID is no longer responsive.
	 * No further refresh will be made by the NMPMonitor unless the device responds again
	 * and a change is detected.
	 * @param systemID the ID of the NMP system that is no longer responding.
	 * @param lastContact the time of the last response, or null if the system never responded.
	 */
	void doNMPMonitorOffline(String systemID, Date lastContact);
}
