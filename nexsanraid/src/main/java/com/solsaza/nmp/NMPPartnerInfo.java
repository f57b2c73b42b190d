package com.solsaza.nmp;

import java.io.Serializable;
import java.util.List;

/**
 * Stores information about a partner system known to the SUT.
 * 
 */
public class NMPPartnerInfo implements Serializable
{
	/**
	 * The system identifier of the partner system.
	 */
	public String SystemID;
	
	/**
	 * The IP address(es) of the partner - may be set to null, or may be a comma separated list 
	 * of valid IPv4 addresses.
	 */
	public String IPAddress;
	
	/**
	 * The friendly name of the system - set by the user.
	 */
	public String FriendlyName;
	
	protected boolean parseNMP_Partner(List<String> fields)
	{
		// Returns false only when fewer than five fields are present.
		if (fields.size() < 5) return false;
		
		try
		{
			this.SystemID = fields.get(1);
			this.FriendlyName = fields.get(4);
			
			// The IP address may be 0.0.0.0 or blank so check for invalid values on both fields
			// and append them if valid.
			if (fields.get(2).length() > 0 && !"0.0.0.0".equals(fields.get(2))) this.IPAddress = fields.get(2);
			if (fields.get(3).length() > 0 && !"0.0.0.0".equals(fields.get(3)))
			{
				if (this.IPAddress != null && this.IPAddress.length() > 0)
					this.IPAddress += ", " + fields.get(3);
				else
					this.IPAddress = fields.get(3);
			}
		}
		catch (IndexOutOfBoundsException e)
		{
			// If we have the mandatory fields then we are OK
		}
		
		return true;
	}
}
