package com.solsaza.nmp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores information about an active virtual disk pool on the SUT. NB. A pool may appear with a status of 
 * Starting if some elements of the pool are still to be loaded. This may persist until the corresponding
 * NMP query is refreshed, depending on the current state of the elements.
 * 
 */
public class NMPPoolInfo implements Serializable
{
	/**
	 * The health of the virtual disk pool.
	 */
	public enum PoolStatus
	{
		Unknown("Unknown"),
		Starting("Starting"),
		Healthy("Normal"),
		Warning("Warning"),
		Degraded("Degraded"),
		Fault("FAULT");
		
	    /**
	     * Printing gives the label, so Healthy prints as "Normal" and Fault as "FAULT".
	     */
	    @Override
	    public String toString() {
	        return this.label;
	    }
		
	    private final String label;

		private PoolStatus(String label) {
	        this.label = label;
	    }
	};
	
	/**
	 * One entry per RAID level, taken from field 3.
	 */
	public static class PoolCapacity implements Serializable
	{
		public String RaidLevel;
		public Long Allocated;
		public Long Free;
	}
	
	/**
	 * A unique ID for the pool.
	 */
	public String PoolID;
	
	/**
	 * The friendly name of the pool - set by the user.
	 */
	public String FriendlyName;
	
	/**
	 * The ID of the parent pool (JBOD).
	 */
	public String ParentPoolID;

	/**
	 * The number of disks assigned to the pool.
	 */
	public Integer NumDisks;
	
	/**
	 * The stripe size of the pool.
	 */
	public Integer StripeSize;
	
	/**
	 * The date when the pool was created.
	 */
	public Date Created;
	
	/**
	 * The current status of the pool.
	 */
	public PoolStatus Status = PoolStatus.Unknown;
	
	/**
	 * If true, the pool is a primordial pool.
	 */
	public Boolean Primordial = false;
	
	/**
	 * If true, the pool is being rebuilt.
	 */
	public Boolean Rebuilding = false;

	/**
	 * The allocated/free space of the pool for each known RAID level.
	 */
	public List<PoolCapacity> Capacity = new ArrayList<PoolCapacity>();
	
	/**
	 * Each of the disks that are part of the pool and the number of extents allocated from each.
	 */
	public Map<Integer, Long> DiskExtents = new HashMap<Integer, Long>();
	
	public NMPPoolInfo()
	{
		
	}
		
	/**
	 * Every numeric parse is caught locally or in the outer catch, so once seven fields are
	 * present the result is always true.
	 */
	protected boolean parseNMP_Pool(List<String> fields)
	{
		if (fields.size() < 7) return false;
		
		try
		{
			this.PoolID = fields.get(1);
			
			// Parse the pool status
			switch (fields.get(2).toUpperCase())
			{
			// Status text is matched case-insensitively. REBUILDING gives Degraded plus
			// Rebuilding, PRIMORDIAL gives Healthy plus Primordial, and INIT gives Healthy. Other
			// text gives Unknown, and this parser never sets Warning.
			case "HEALTHY":
				this.Status = PoolStatus.Healthy;
				break;
			case "FAILED":
				this.Status = PoolStatus.Fault;
				break;
			case "CRITICAL":
				this.Status = PoolStatus.Degraded;
				break;			
			case "REBUILDING":
				this.Status = PoolStatus.Degraded;
				this.Rebuilding = true;
				break;
			case "INIT":
				this.Status = PoolStatus.Healthy;
				break;
			case "STARTING":
				this.Status = PoolStatus.Starting;
				break;
			case "PRIMORDIAL":
				this.Status = PoolStatus.Healthy;
				this.Primordial = true;
				break;			
			default:
				this.Status = PoolStatus.Unknown;
				break;			
			}
			
			// Parse the pool capacities
			String[] fragments = fields.get(3).split(";");
			// Capacity entries are "level-allocated-free" in decimal, separated by semicolons. For
			// example, "R5-100-20" gives level R5, 100 allocated and 20 free. Entries with fewer
			// than three parts or bad numbers are skipped.
			for (String fragment: fragments)
			{
				String[] parts = fragment.split("-");
				if (parts.length >= 3)
				{
					PoolCapacity capacity = new PoolCapacity();
					capacity.RaidLevel = parts[0];
					try
					{
						capacity.Allocated = Long.parseLong(parts[1], 10);
						capacity.Free = Long.parseLong(parts[2], 10);
						this.Capacity.add(capacity);
					}
					catch (NumberFormatException e)
					{
						// Ignore any invalid values				
					}
				}
			}

			// Additional internal flags are not used
			fragments = fields.get(4).split(";");
			for (String fragment: fragments)
			{
			}				

			// Parse the disk extent data
			fragments = fields.get(5).split(";");
			for (String fragment: fragments)
			{
				// Extent entries are "disk-count". For example, "3-1200" records 1200 extents on
				// disk 3, and a repeated disk number keeps the last count.
				String[] parts = fragment.split("-");
				if (parts.length >= 2)
				{
					try
					{
						this.DiskExtents.put(Integer.parseInt(parts[0], 10), Long.parseLong(parts[1], 10));
					}
					catch (NumberFormatException e)
					{
						// Ignore any invalid values				
					}
				}
			}			
			
			// Add any mandatory fields
			this.FriendlyName = fields.get(6);
			
			// Add any optional fields
			try { this.NumDisks = Integer.parseInt(fields.get(7), 10); } catch (NumberFormatException e) { }
			// Fields 7 to 10 are optional. A missing field stops parsing there and still returns
			// true. A non-numeric value leaves only that field null.
			this.ParentPoolID = fields.get(8);
			try { this.StripeSize = Integer.parseInt(fields.get(9), 10); } catch (NumberFormatException e) { }
			// Field 10 is in seconds and is multiplied by 1000 for Date. For example, 1000 gives
			// 1,000,000 ms after the epoch.
			try { this.Created = new Date(Long.parseLong(fields.get(10)) * 1000); } catch (Exception e) {}
		}
		catch (NumberFormatException e)
		{
			// If we failed to parse a numeric value then the line is invalid
			return false;
		}
		catch (IndexOutOfBoundsException e)
		{
			// If we have the mandatory fields then we are OK
		}
		
		return true;
	}
	
	public List<NMPFaultInfo> getFaults(String systemID)
	{
		List<NMPFaultInfo> faults = new ArrayList<NMPFaultInfo>();
		
		// For example, system "001AFF02" and pool "7" give "SP-001AFF02-7".
		String faultSourceID = "SP-" + systemID + "-" + this.PoolID;
		String faultSourceType = "Storage Pool";
		String faultSourceFriendlyName = this.FriendlyName;
		
		// Degraded maps to a Warning and Fault to an Error. Healthy, Starting and Unknown give an
		// empty list.
		if (this.Status != PoolStatus.Unknown)
		{
			if (this.Status == PoolStatus.Warning) faults.add(new NMPFaultInfo(NMPFaultInfo.FaultSeverity.Warning, faultSourceID, faultSourceType, faultSourceFriendlyName, "Storage Pool '" + this.FriendlyName + "' has warnings"));
			else if (this.Status == PoolStatus.Degraded) faults.add(new NMPFaultInfo(NMPFaultInfo.FaultSeverity.Warning, faultSourceID, faultSourceType, faultSourceFriendlyName, "Storage Pool '" + this.FriendlyName + "' is degraded"));
			else if (this.Status == PoolStatus.Fault) faults.add(new NMPFaultInfo(NMPFaultInfo.FaultSeverity.Error, faultSourceID, faultSourceType, faultSourceFriendlyName, "Storage Pool '" + this.FriendlyName + "' has failed"));
		}
		
		return faults;
	}
}
