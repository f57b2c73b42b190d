package com.solsaza.nmp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores information about an initiator that has been configured on the SUT and has been seen on an I/O path.
 * 
 */
public class NMPInitiatorInfo implements Serializable
{
	/**
	 * The system identifier of the host.
	 */
	public String HostIdent;
	
	/**
	 * The friendly name of the host - normally set by the user.
	 */
	public String FriendlyName;
	
	/**
	 * The identifier of the initiator (WWN / iSCSI identifier).
	 */
	public String Identifier;
	
	/**
	 * The type of the initiator.
	 */
	public NMPPortType PortType;
	
	/**
	 * The target ports that are bound to this initiator.
	 */
	public List<Integer> TgtPorts = new ArrayList<Integer>();
	
	public NMPInitiatorInfo()
	{
		
	}
	
	/**
	 * The port list is rebuilt element by element, so adding to or removing from one object's list
	 * does not change the other's.
	 */
	public NMPInitiatorInfo(NMPInitiatorInfo initiator)
	{
		this.HostIdent = initiator.HostIdent;
		this.FriendlyName = initiator.FriendlyName;
		this.Identifier = initiator.Identifier;
		this.PortType = initiator.PortType;
		for (int idx = 0; idx < initiator.TgtPorts.size(); idx++)
		{
			this.TgtPorts.add(initiator.TgtPorts.get(idx));
		}
	}
	
	/**
	 * Parses one host line, ignoring field 0. Returns true whenever at least six fields are
	 * present.
	 */
	protected boolean parseNMP_Host(List<String> fields)
	{
		if (fields.size() < 6) return false;
		
		try
		{
			this.HostIdent = fields.get(1);
			
			switch (fields.get(2).toUpperCase())
			{
			// Port type text is matched case-insensitively, and any other text gives Unknown.
			case "FIBRE":
				this.PortType = NMPPortType.Fibre;
				break;		
			case "ISCSI":
				this.PortType = NMPPortType.iSCSI;
				break;
			case "SAS":
				this.PortType = NMPPortType.SAS;
				break;
			default:
				this.PortType = NMPPortType.Unknown;
				break;			
			}
			
			this.Identifier = fields.get(3);
			if (fields.get(4).length() > 0)
			{
				// Target ports are separated by semicolons, and entries that are not integers are
				// skipped. For example, "1;x;3" gives [1, 3].
				String[] tgtports = fields.get(4).split(";");
				for (String tgtport: tgtports)
				{
					try
					{
						this.TgtPorts.add(Integer.parseInt(tgtport));
					}
					catch (NumberFormatException e)
					{
						
					}
				}
			}
			this.FriendlyName = fields.get(5);			
		}
		catch (IndexOutOfBoundsException e)
		{
			// If we have the mandatory fields then we are OK
		}
		
		// Sanitise the identifier based on the port type
		switch (this.PortType)
		{
		// Identifiers are normalised to upper case for Fibre and SAS and to lower case for iSCSI.
		// With Unknown they are kept as received.
		case Fibre:
		case SAS:
			this.Identifier = this.Identifier.toUpperCase();
			break;
		case iSCSI:			
    		this.Identifier = this.Identifier.toLowerCase();
    		break;
		default:
			break;
		}
		
		return true;
	}
}
