/*
 * Exposes one storage system as a resource object whose properties are read on demand. Each
 * getProperty call looks the system up by its system ID in the raid database taken from the object
 * store, then sends the property name to a private getter. Most getters return fields of that
 * NMPSystem as they are. Others build new maps or lists, drawing on the database for partner
 * systems and host HBAs and on the object store for volume objects. No NMPSystem is kept between
 * calls, and equality and hashing depend only on the resource id.
 */
package com.solsaza.nexsanraid.model;

import com.solsaza.nexsanraid.SolsazaHostMapping;
import com.solsaza.nexsanraid.SolsazaRaidDatabase;
import com.solsaza.nexsanraid.ObjectStore;
import com.solsaza.nexsanraid.ResObjectInfo;
import com.solsaza.nmp.NMPConnectionInfo;
import com.solsaza.nmp.NMPDriveInfo;
import com.solsaza.nmp.NMPEventInfo;
import com.solsaza.nmp.NMPFaultInfo;
import com.solsaza.nmp.NMPInitiatorInfo;
import com.solsaza.nmp.NMPPoolInfo;
import com.solsaza.nmp.NMPSystem;
import com.solsaza.nmp.NMPSystemInfo;
import com.solsaza.nmp.NMPTgtPortStats;
import com.solsaza.nmp.NMPVolumeInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Model object Resource object exposing an NMPSystem
 */
public class SolsazaSystem extends ModelObject {
	private static final Log _logger = LogFactory.getLog(SolsazaSystem.class);
	/**
	 * Taken from the object store once, in the constructor; every property lookup goes through it.
	 */
	private final SolsazaRaidDatabase _nxnData;
	private final ObjectStore _objectStore;

	/**
	 * Key used to find this system in the database; it is kept apart from the resource id given to
	 * setId.
	 */
	private final String _systemID;

	/**
	 * Totals filled in by calcSystemCapacityInfo. Each starts at 0L so that += on the boxed Long
	 * fields works from the first drive or pool.
	 */
	private class SolsazaSystemCapacityInfo {
		public Long RawCapacity = 0L, RawCapacityFree = 0L, RawCapacityHotSpare = 0L,
				RawCapacityFailed = 0L, PooledCapacity = 0L, PooledCapacityFree = 0L;
	}

	/**
	 * Construct a resource object exposing an NMPSystem
	 * @param objectStore the nexsanraid model store
	 * @param resId resource id
	 * @param SystemID system id
	 */
	public SolsazaSystem(ObjectStore objectStore, String resId, String SystemID) {
		_logger.debug("SolsazaSystem: new system: ID " + SystemID + " (" + resId + ")");
		_objectStore = objectStore;
		_nxnData = objectStore.getNxnData();
		_systemID = SystemID;
		// The resource id is what getId, equals and hashCode rely on.
		setId(resId);
	}

	private String getSystemID() {
		return _systemID;
	}

	private String getStatus(NMPSystem nmpSystem) {
		return nmpSystem.SystemInfo.Status.toString();
	}

	private String getFriendlyName(NMPSystem nmpSystem) {
		return nmpSystem.SystemInfo.FriendlyName;
	}

	private String getIPAddress(NMPSystem nmpSystem) {
		return nmpSystem.SystemInfo.IPAddress;
	}

	private String getModelName(NMPSystem nmpSystem) {
		return nmpSystem.SystemInfo.ModelName;
	}

	private String getFirmwareVersion(NMPSystem nmpSystem) {
		return nmpSystem.SystemInfo.FirmwareVersion;
	}

	private String getManagementURL(NMPSystem nmpSystem) {
		return nmpSystem.SystemInfo.ManagementURL;
	}

	private String getUserName(NMPSystem nmpSystem) {
		NMPConnectionInfo connectionInfo = nmpSystem.getConnectionInfo();
		return connectionInfo.UserName;
	}

	private Object getNxnSystemInfo(NMPSystem nmpSystem) {
		return nmpSystem.SystemInfo;
	}

	private Object getNxnDriveInfo(NMPSystem nmpSystem) {
		return nmpSystem.DriveInfo;
	}

	/**
	 * Builds a new map and skips null entries. Hidden volumes are added only when includeHidden is
	 * true. For example, visible A and hidden B give {A} for false and {A, B} for true.
	 */
	private Object getNxnVolumeInfo(NMPSystem nmpSystem, boolean includeHidden) {
		Map<String, NMPVolumeInfo> volumes = new HashMap<String, NMPVolumeInfo>();
		for (String volSerial : nmpSystem.VolumeInfo.keySet()) {
			NMPVolumeInfo nmpVolume = nmpSystem.VolumeInfo.get(volSerial);
			if ((nmpVolume != null) && ((!(nmpVolume.Hidden)) || includeHidden)) {
				volumes.put(volSerial, nmpVolume);
			}
		}
		return volumes;
	}

	private Object getNxnTgtPortInfo(NMPSystem nmpSystem) {
		return nmpSystem.TgtPortInfo;
	}

	private Object getNxnPoolInfo(NMPSystem nmpSystem) {
		return nmpSystem.PoolInfo;
	}

	public Object getNxnHostInfo(NMPSystem nmpSystem) {
		// Every initiator of the system yields exactly one mapping. The host entry is null when
		// the initiator has no Identifier or its Identifier is not a key of the host HBA map.
		List<SolsazaHostMapping> mappings = new ArrayList<SolsazaHostMapping>();
		Map<String, ResObjectInfo> hosts = _nxnData.getHostHBAs();
		List<NMPInitiatorInfo> inits = nmpSystem.getInitiators();
		for (NMPInitiatorInfo init : inits) {
			if ((init.Identifier != null) && (hosts.containsKey(init.Identifier))) {
				mappings.add(new SolsazaHostMapping(init, hosts.get(init.Identifier)));
			}
			else {
				mappings.add(new SolsazaHostMapping(init, null));
			}
		}
		return mappings;
	}

	private Object getNxnPartnerInfo(NMPSystem nmpSystem) {
		return nmpSystem.PartnerInfo;
	}

	private Object getNxnPartnerSystemInfo(NMPSystem nmpSystem) {
		// Partner IDs that the database does not know are skipped, so the result can hold fewer
		// entries than PartnerInfo.
		Map<String, NMPSystemInfo> systems = new HashMap<String, NMPSystemInfo>();
		for (String partnerSystemID : nmpSystem.PartnerInfo.keySet()) {
			NMPSystem nmpPartnerSystem = _nxnData.getSystem(partnerSystemID);
			if (nmpPartnerSystem != null) {
				systems.put(partnerSystemID, nmpPartnerSystem.SystemInfo);
			}
		}
		return systems;
	}

	private Object getNxnPartnerVolumeInfo(NMPSystem nmpSystem, boolean includeHidden) {
		// Keyed by partner system ID, then by volume serial. A partner volume is kept only if its
		// Replication names this system's SystemID as its partner. A known partner with no such
		// volume still gets an empty inner map.
		Map<String, Map<String, NMPVolumeInfo>> volumes =
			new HashMap<String, Map<String, NMPVolumeInfo>>();
		for (String partnerSystemID : nmpSystem.PartnerInfo.keySet()) {
			NMPSystem nmpPartnerSystem = _nxnData.getSystem(partnerSystemID);
			if (nmpPartnerSystem != null) {
				Map<String, NMPVolumeInfo> partnerVolumes =
					new HashMap<String, NMPVolumeInfo>();
				for (String partnerVolSerial : nmpPartnerSystem.VolumeInfo.keySet()) {
					NMPVolumeInfo nmpPartnerVolume = nmpPartnerSystem.VolumeInfo.get(partnerVolSerial);
					if ((nmpPartnerVolume != null) && ((!(nmpPartnerVolume.Hidden)) || includeHidden) &&
						(nmpPartnerVolume.Replication != null) &&
						(nmpSystem.SystemInfo.SystemID.equals(nmpPartnerVolume.Replication.PartnerSystemID))) {
						partnerVolumes.put(partnerVolSerial, nmpPartnerVolume);
					}
				}
				volumes.put(partnerSystemID, partnerVolumes);
			}
		}
		return volumes;
	}

	private Date getNxnLastUpdated(NMPSystem nmpSystem) {
		return nmpSystem.getLastUpdated();
	}

	private SolsazaSystemCapacityInfo calcSystemCapacityInfo(NMPSystem nmpSystem) {
		// Each drive's Capacity counts toward RawCapacity. Faulted drives go to RawCapacityFailed.
		// Other drives add only when Capacity >= FreeSpace: an Unused drive adds its FreeSpace,
		// and a Spare drive adds Capacity minus FreeSpace (1000 and 200 give 800).
		SolsazaSystemCapacityInfo capacityInfo = new SolsazaSystemCapacityInfo();

		for (Integer diskNo : nmpSystem.DriveInfo.keySet()) {
			NMPDriveInfo drive = nmpSystem.DriveInfo.get(diskNo);
			capacityInfo.RawCapacity += drive.Capacity;
			if (drive.Status != NMPDriveInfo.DriveStatus.Fault) {
				if (drive.Capacity >= drive.FreeSpace) {
					if (drive.Usage == NMPDriveInfo.DriveUsage.Unused) {
						capacityInfo.RawCapacityFree += drive.FreeSpace;
					}
					if (drive.Usage == NMPDriveInfo.DriveUsage.Spare) {
						capacityInfo.RawCapacityHotSpare += (drive.Capacity - drive.FreeSpace);
					}
				}
			}
			else {
				capacityInfo.RawCapacityFailed += drive.Capacity;
			}
		}

		// Primordial pools and pools with an empty Capacity list are skipped. Only the first
		// PoolCapacity entry counts: Allocated 300 and Free 700 add 1000 to PooledCapacity and 700
		// to PooledCapacityFree.
		for (String poolID : nmpSystem.PoolInfo.keySet()) {
			NMPPoolInfo pool = nmpSystem.PoolInfo.get(poolID);
			if (!pool.Primordial && pool.Capacity.size() > 0) {
				NMPPoolInfo.PoolCapacity poolCapacity = pool.Capacity.get(0);
				capacityInfo.PooledCapacity += (poolCapacity.Allocated + poolCapacity.Free);
				capacityInfo.PooledCapacityFree += poolCapacity.Free;
			}
		}

		return capacityInfo;
	}

	private Object getNxnSystemCapacityInfo(NMPSystem nmpSystem) {
		// Returns a new SolsazaSystemCapacityInfo on every call, so the totals show the drive and
		// pool data as it is at that moment.
		return calcSystemCapacityInfo(nmpSystem);
	}

	private Object getNxnFaults(NMPSystem nmpSystem) {
		List<NMPFaultInfo> faults = nmpSystem.getFaults();
		// No faults gives null rather than an empty array; otherwise the result is an Object[] of
		// the faults.
		if (faults.size() == 0) {
			return null;
		}
		else {
			return faults.toArray();
		}
	}

	private Object getNxnEventLog(NMPSystem nmpSystem) {
		// A null event log comes back as null, so callers cannot tell it from "no value" by the
		// result alone.
		TreeMap<Long, NMPEventInfo> events = nmpSystem.getEventLog();
		if (events != null) {
			return events;
		}
		else {
			return null;
		}
	}

	private Object getNxnSettings(NMPSystem nmpSystem) {
		return nmpSystem.getSettings();
	}

	private Object getNxnTgtPortStats(NMPSystem nmpSystem) {
		// A null stats map passes through as null, just like the event log.
		HashMap<Integer, NMPTgtPortStats> stats = nmpSystem.getTgtPortStats();
		if (stats != null) {
			return stats;
		}
		else {
			return null;
		}
	}

	private Boolean getIsFaulty(NMPSystem nmpSystem) {
		// Any status other than Healthy or Starting counts as faulty, including status values
		// added later.
		return (((nmpSystem.SystemInfo.Status != NMPSystemInfo.SystemStatus.Healthy) &&
				(nmpSystem.SystemInfo.Status != NMPSystemInfo.SystemStatus.Starting)));
	}

	/**
	 * Get the hosts with an initiator online on the system.
	 * @param nmpSystem SolsazaRaid NMPSystem
	 * @return {@link List} of host resource objects.
	 */
	public List<Object> getHosts(NMPSystem nmpSystem) {
		// Walks the host HBA map, not the system's initiators. It adds a host's resource object
		// for each HBA the system reports online, so a host with two online HBAs appears twice.
		List<Object> hosts = new ArrayList<Object>();
		Map<String, ResObjectInfo> inits = _nxnData.getHostHBAs();
		for (String init: inits.keySet()) {
			if (nmpSystem.isInitiatorOnline(init)) {
				ResObjectInfo host = inits.get(init);
				if (host != null) {
					hosts.add(host.resourceObject);
				}
			}
		}
		return hosts;
	}

	/**
	 * Get the volumes in the system.
	 * @param nmpSystem SolsazaRaid NMPSystem
	 * @return {@link List} of {@link SolsazaVolume} in the system.
	 */
	public List<SolsazaVolume> getVolumes(NMPSystem nmpSystem) {
		List<SolsazaVolume> volumes = new ArrayList<SolsazaVolume>();
		for (String volSerial : nmpSystem.VolumeInfo.keySet()) {
			// Looks up volume objects by this system's ID and each serial, hidden volumes
			// included. Serials the object store does not return are left out.
			SolsazaVolume nxnvolume = _objectStore.getSolsazaVolume(_systemID, volSerial);
			if (nxnvolume != null) {
				volumes.add(nxnvolume);
			}
		}
		return volumes;
	}

	@Override
	public Object getProperty(String property) {
		// Stays UNSUPPORTED_PROPERTY when the system is missing or no name matches. Several
		// getters can return null, which callers must treat differently from unsupported.
		Object result = UNSUPPORTED_PROPERTY;
		// Looked up again on every call, so each property shows the database's current data for
		// this system.
		NMPSystem nmpSystem = _nxnData.getSystem(_systemID);
		if (nmpSystem == null) {
			_logger.debug("getProperty: SystemID not recognised! " + getId() + " (" + property + ")");
		}
		else {
			// Names must match exactly, with case. "name" and "FriendlyName" both return the
			// friendly name.
			if ("SystemID".equals(property)) {
				result = getSystemID();
			}
			else
			if ("name".equals(property)) {
				result = getFriendlyName(nmpSystem);
			}
			else
			if ("FriendlyName".equals(property)) {
				result = getFriendlyName(nmpSystem);
			}
			else
			if ("Status".equals(property)) {
				result = getStatus(nmpSystem);
			}
			else
			if ("IPAddress".equals(property)) {
				result = getIPAddress(nmpSystem);
			}
			else
			if ("ModelName".equals(property)) {
				result = getModelName(nmpSystem);
			}
			else
			if ("FirmwareVersion".equals(property)) {
				result = getFirmwareVersion(nmpSystem);
			}
			else
			if ("ManagementURL".equals(property)) {
				result = getManagementURL(nmpSystem);
			}
			else
			if ("UserName".equals(property)) {
				result = getUserName(nmpSystem);
			}
			else
			if ("NxnSystemInfo".equals(property)) {
				result = getNxnSystemInfo(nmpSystem);
			}
			else
			if ("NxnDriveInfo".equals(property)) {
				result = getNxnDriveInfo(nmpSystem);
			}
			else
			if ("NxnVolumeInfo".equals(property)) {
				// Leaves out hidden volumes. "NxnVolumeInfoAll" below is the same lookup with
				// hidden volumes included.
				result = getNxnVolumeInfo(nmpSystem, false);
			}
			else
			if ("NxnVolumeInfoAll".equals(property)) {
				result = getNxnVolumeInfo(nmpSystem, true);
			}
			else
			if ("NxnTgtPortInfo".equals(property)) {
				result = getNxnTgtPortInfo(nmpSystem);
			}
			else
			if ("NxnPoolInfo".equals(property)) {
				result = getNxnPoolInfo(nmpSystem);
			}
			else
			if ("NxnSystemCapacityInfo".equals(property)) {
				result = getNxnSystemCapacityInfo(nmpSystem);
			}
			else
			if ("NxnHostInfo".equals(property)) {
				// This getter is public and is also called directly. It uses the same host HBA map
				// as getHosts but keeps one entry for every initiator.
				result = getNxnHostInfo(nmpSystem);
			}
			else
			if ("NxnFaults".equals(property)) {
				result = getNxnFaults(nmpSystem);
			}
			else
			if ("NxnPartnerInfo".equals(property)) {
				result = getNxnPartnerInfo(nmpSystem);
			}
			else
			if ("NxnPartnerSystemInfo".equals(property)) {
				result = getNxnPartnerSystemInfo(nmpSystem);
			}
			else
			if ("NxnPartnerVolumeInfo".equals(property)) {
				// The "All" variant below keeps hidden partner volumes too; both apply the
				// replication back-reference filter.
				result = getNxnPartnerVolumeInfo(nmpSystem, false);
			}
			else
			if ("NxnPartnerVolumeInfoAll".equals(property)) {
				result = getNxnPartnerVolumeInfo(nmpSystem, true);
			}
			else
			if ("NxnLastUpdated".equals(property)) {
				result = getNxnLastUpdated(nmpSystem);
			}
			else
			if ("NxnEventLog".equals(property)) {
				result = getNxnEventLog(nmpSystem);
			}
			else
			if ("NxnSettings".equals(property)) {
				result = getNxnSettings(nmpSystem);
			}
			else
			if ("NxnTgtPortStats".equals(property)) {
				result = getNxnTgtPortStats(nmpSystem);
			}
			else
			if ("isFaulty".equals(property)) {
				result = getIsFaulty(nmpSystem);
			}
			else
			if ("volume".equals(property)) {
				// "volume" and "host" return related resource objects from the store instead of
				// raw NMP data.
				result = getVolumes(nmpSystem);
			}
			else
			if ("host".equals(property)) {
				result = getHosts(nmpSystem);
			}
		}
		return result;
	}

	@Override
	public boolean equals(Object o) {
		// Equal to any SolsazaSystem with the same resource id, whatever its system ID.
		if ((o == null) || !(o instanceof SolsazaSystem)) {
			return false;
		}
		else {
			return getId().equals(((SolsazaSystem) o).getId());
		}
	}
	
	@Override
	public int hashCode() {
		// Hashes the same id that equals compares, so equal objects give equal hash codes in
		// hash-based collections.
		return getId().hashCode();
	}
}
