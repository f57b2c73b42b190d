package com.solsaza.nexsanraid;

import com.solsaza.nexsanraid.vcinstall.PluginInfo;
import com.solsaza.nmp.NMPConnectionInfo;

import java.net.URI;
import java.util.List;

public interface SolsazaRaidService
{
	/**
	 * Returns global settings
	 * 
	 * @return Settings instance
	 */
	SolsazaSettings getSettings();

	/**
	 * Sets global settings
	 * 
	 * @param settings Settings instance
	 * @return True if succeeds, false otherwise
	 */
    boolean setSettings(SolsazaSettings settings);

	/**
	 * Returns current plugin status
	 * 
	 * @return Plugin update status instance
	 */
    SolsazaPluginUpdateStatus getUpdateStatus();

	/**
	 * Searches for plugin updates
	 * 
	 * @return True if succeeds, false otherwise
	 */
	boolean checkUpdates();
	
	/**
	 * Installs a plugin update
	 * 
	 * @param pluginInfo Plugin information object
	 * @return True if succeeds, false otherwise
	 */
	boolean installUpdate(PluginInfo pluginInfo);

	/**
	 * Adds a RAID system
	 * 
	 * @param connInfo NMP connection info object
	 * @return System URI if succeeds, null if fails
	 */
	URI addSystem(NMPConnectionInfo connInfo);

	/**
	 * Removes a RAID system
	 * 
	 * @param systemUri System URI
	 * @return True if succeeds, false otherwise
	 */
	boolean removeSystem(URI systemUri);

	/**
	 * Updates credentials for a RAID system
	 * 
	 * @param systemUri System URI
	 * @param newCredentials Connection info object w/new credentials
	 * @return True if succeeds, false otherwise
	 */
	boolean updateCredentials(URI systemUri, NMPConnectionInfo newCredentials);

	/**
	 * Enables or disables beacon on a RAID system
	 * 
	 * @param systemUri System URI
	 * @param enable True to enable, false to disable
	 * @return True if succeeds, false otherwise
	 */
	boolean setSystemBeacon(URI systemUri, boolean enable);

	/**
	 * Starts maintenance on a RAID system
	 * 
	 * @param systemUri System URI
	 * @param maintenanceType Type defined by com.solsaza.nmp.maintenance.type enumeration
	 * @return True if succeeds, false otherwise
	 */
	boolean startSystemMaintenance(URI systemUri, String maintenanceType);

	/**
	 * Sets a RAID system name
	 * 
	 * @param systemUri System URI
	 * @param systemName New system name
	 * @return True if succeeds, false otherwise
	 */
	boolean setSystemName(URI systemUri, String systemName);

	/**
	 * Sets drive hot spare
	 * 
	 * @param driveUri Drive URI
	 * @param physicalSlot Physical drive slot for secondary identification
	 * @param value True for hot spare, false for standard drive
	 * @return True if succeeds, false otherwise
	 */
	boolean setDriveHotSpare(URI driveUri, Integer physicalSlot, Boolean value);

	/**
	 * Sets initiator ID and/or name
	 * 
	 * @param initiatorUri Initiator URI
	 * @param newId New initiator ID
	 * @param newName New initiator name
	 * @return True if succeeds, false otherwise
	 */
	boolean setInitiatorName(URI initiatorUri, String newId, String newName);

	/**
	 * Deletes an initiator
	 * 
	 * @param initiatorUri Initiator URI
	 * @param initiatorId Initiator ID
	 * @return True if succeeds, false otherwise
	 */
	boolean deleteInitiator(URI initiatorUri, String initiatorId);

	/**
	 * Creates a storage pool
	 * 
	 * @param systemUri System URI
	 * @param diskIds Drive slot ID number list
	 * @param poolName New pool name
	 * @param raidLevel RAID level, ref com.solsaza.nmp.pool.raid.level
	 * @return True if succeeds, false otherwise
	 */
	boolean createPool(URI systemUri, List<Integer> diskIds, String poolName, String raidLevel);
	
	boolean setPoolName(URI systemUri, String poolId, String poolName);
	
	boolean deletePool(URI systemUri, String poolId);
	
	boolean createVolume(URI poolUri, String volumeName, String poolId, Long volumeSize,
			List<Object> hostNames, String volumeType);

	boolean setVolumeName(URI volumeUri, String volumeName);

	boolean expandVolume(URI volumeUri, Long volumeSize);

	boolean assignVolume(URI volumeUri, List<String> nmpInits);

	boolean deleteVolume(URI volumeUri);

	boolean createDatastore(URI volumeUri, String newDsName);

	boolean importDatastore(URI volumeUri, String newDsName, String existingDsUuid, boolean writable, boolean autoMount, String hostUuid);

	boolean setDatastoreName(URI dsUri, String newDsName);

	boolean refreshSystem(URI systemUri);

	boolean refreshAll();

}
