/*
 * Carries out storage-array and host-datastore operations for a management client, keeping the
 * array's view (_nxnData) and the virtualization hosts' view (_vimManager) in step. Most mutating
 * methods follow one path: parse the system ID and item ID out of the URI, look up the cached
 * NMPSystem and the targeted pool, volume, drive or initiator, and return false with no task
 * recorded if any lookup fails. After that they check admin rights, open a task through
 * _eventManager, and run the array operation. Some then run host-side steps, updating task
 * progress between them. They finish by completing the task with the success flag and an error
 * object. Reads of datastores and host HBAs come from the database's SAN topology, so callers
 * refresh that topology before relying on it.
 */
package com.solsaza.nexsanraid;

import com.solsaza.nexsanraid.vcinstall.PluginInfo;
import com.solsaza.nmp.NMPConnection;
import com.solsaza.nmp.NMPConnectionInfo;
import com.solsaza.nmp.NMPInitiatorInfo;
import com.solsaza.nmp.NMPPoolInfo;
import com.solsaza.nmp.NMPSystem;
import com.solsaza.nmp.NMPVolumeInfo;
import com.solsaza.nmp.ResponseNmp;
import com.vmware.vim25.InvalidState;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.net.URI;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;


/**
 * Every field is final and set once in the constructor, so all per-operation state lives in
 * locals. Methods share only the collaborators' own state, chiefly the system cache held by
 * _nxnData.
 */
public class SolsazaRaidServiceImpl implements SolsazaRaidService {
	private static final Log _logger = LogFactory.getLog(SolsazaRaidServiceImpl.class);
	
	private final VimObjectReferenceService _objectRefService;
	private final ModelObjectUriResolver _uriResolver;
	private final ObjectStore _objectStore;
	/**
	 * Not injected directly. It comes from the object store at construction, so this service and
	 * the object store work on the same database instance.
	 */
	private final SolsazaRaidDatabase _nxnData;
	private final SolsazaEventManager _eventManager;
	private final SolsazaPluginManager _pluginManager;
	private final SolsazaVimManager _vimManager;
	
	/**
	 * objectStore must be non-null and able to supply its database here, because _nxnData is
	 * fetched eagerly rather than on first use.
	 */
	public SolsazaRaidServiceImpl(VimObjectReferenceService vimObjectRefService, ModelObjectUriResolver uriResolver, ObjectStore objectStore, SolsazaEventManager eventManager, SolsazaPluginManager pluginManager, SolsazaVimManager vimManager) {
		_objectRefService = vimObjectRefService;
		_uriResolver = uriResolver;
		_objectStore = objectStore;
		_eventManager = eventManager;
		_vimManager = vimManager;
		_pluginManager = pluginManager;
		_nxnData = objectStore.getNxnData();
	}
	
	/**
	 * Lifecycle hook with nothing to set up, since every collaborator arrives through the
	 * constructor.
	 */
	public void init() {
	}
	
	/**
	 * Lifecycle hook with nothing to release; this class owns no resources of its own.
	 */
	public void destroy() {
	}
	
	@Override
	public SolsazaSettings getSettings() {
		// Passes straight through to the database, with no admin check and no task.
		return _nxnData.getSettings();
	}

	@Override
	public boolean setSettings(SolsazaSettings settings) {
		// Returns whatever the database reports. No task is recorded for a settings change.
		return _nxnData.setSettings(settings);
	}

	@Override
	public SolsazaPluginUpdateStatus getUpdateStatus() {
		// Update handling is left entirely to the plugin manager; this service adds no task or
		// rights check around it.
		return _pluginManager.getStatus();
	}
	@Override
	public boolean installUpdate(PluginInfo pluginInfo) {
		return _pluginManager.installUpdate(pluginInfo);
	}
	@Override
	public boolean checkUpdates() {
		return _pluginManager.checkUpdates();
	}

	
	@Override
	public URI addSystem(NMPConnectionInfo connectionInfo) throws AccessControlException
	{
		Object errorCode = null;
		_logger.debug("addSystem: " + connectionInfo.SystemID + " (" + connectionInfo.IPAddress + ") - " + connectionInfo.FriendlyName + " (" + connectionInfo.UserName + ")");

		// Runs before createTask, so if it throws, no task is left behind.
		_vimManager.checkAdminRights();
		Object taskObj = _eventManager.createTask(null, "com.solsaza.nexsanraid.event.systemAdd", false, "Adding Solsaza system "+connectionInfo.IPAddress);

		URI uri = null;
		// A non-null return is the ID under which the system is now stored. Null means the add did
		// not take, and the method then returns null with an unsuccessful task.
		String systemID = _nxnData.updateSystem(connectionInfo, true);
		if (systemID == null) {
			_logger.debug("System not added");
		}
		else {
			_logger.debug("System added: "+systemID);
			// Connections are saved before the system is registered with the object store, so the
			// persisted list already holds the system when its URI is handed out.
			_nxnData.saveConnections();
			uri = _objectStore.addSystem(systemID);
		}

		// The task outcome is derived only from whether a URI was produced.
		_eventManager.completeTask(taskObj, uri != null, errorCode);

		return uri;
	}
	
	@Override
	public boolean removeSystem(URI systemUri)
	{
		String systemID = _uriResolver.parseUriSystemID(systemUri);
		if (systemID == null) {
			_logger.debug("Invalid system URI "+systemUri);
			return false;
		}
		NMPSystem nxnSystem = _nxnData.getSystem(systemID);
		if (nxnSystem == null) {
			_logger.debug("Unable to locate system "+systemID);
			return false;
		}

		_vimManager.checkAdminRights();
		Object taskObj = _eventManager.createTask(null, "com.solsaza.nexsanraid.event.systemRemove", false, "Removing Solsaza system '"+nxnSystem.SystemInfo.FriendlyName+"'");

		// A false result here is only logged. The object store removal, the connection save and a
		// successful task completion still follow.
		if (!_nxnData.removeSystem(systemID)) {
			_logger.debug("Error during remove operation: "+systemID );
		}
		_objectStore.removeSystem(systemID);
		_nxnData.saveConnections();

		_eventManager.completeTask(taskObj, true, null);

		return true;
	}
	
	@Override
	public boolean updateCredentials(URI systemUri, NMPConnectionInfo newInfo)
	{
		boolean success = false;
		NMPConnection.ConnectStatus errorCode = null;

		String systemID = _uriResolver.parseUriSystemID(systemUri);
		NMPSystem nxnSystem = _nxnData.getSystem(systemID);
		if (nxnSystem == null) {
			_logger.debug("Unable to locate system "+systemUri);
			return false;
		}

		_vimManager.checkAdminRights();
		Object taskObj = _eventManager.createTask(null, "com.solsaza.nexsanraid.event.systemConnect", false, "Updating connection settings for Solsaza system '"+nxnSystem.SystemInfo.FriendlyName+"'");

		// Try and connect
		NMPSystem newSystem = new NMPSystem(newInfo, true);
		if (newSystem != null)
			errorCode = newSystem.getConnectStatus();
		// On a successful connection, errorCode stays ConnectStatus.Success and is passed to
		// completeTask alongside success=true.
		if (errorCode == NMPConnection.ConnectStatus.Success) {
			// Guards against credentials that reach a different array. For example, if the cached
			// ID is "A" and the new connection reports "B", the update is refused with
			// ErrorSystemMismatch even though the login worked.
			if (newSystem.SystemInfo.SystemID.equals(nxnSystem.SystemInfo.SystemID)) {
				_logger.debug("New connection settings validated for "+systemUri+" ("+nxnSystem.SystemInfo.SystemID+")");
				success = true;
			}
			else {
				_logger.debug("System ID mismatch with new connection settings: "+systemUri+" ("+nxnSystem.SystemInfo.SystemID+")");
				errorCode = NMPConnection.ConnectStatus.ErrorSystemMismatch;
			}
		}
		else {
			// errorCode may be null if the new system reported no status, hence the guard before
			// toString().
			_logger.debug("Failed to connect with new settings: "+systemUri+" ("+nxnSystem.SystemInfo.SystemID+") "+(errorCode!=null?errorCode.toString():""));
		}
		if (success) {
			// The database can still refuse the update. A null ID turns success back to false and
			// skips saving connections.
			systemID = _nxnData.updateSystem(newInfo, true);
			if (systemID != null)
				_nxnData.saveConnections();
			else
				success = false;
		}

		_eventManager.completeTask(taskObj, success, errorCode);

		return success;
	}

	
	/**
	 * Set beacon
	 * 
	 * @param systemUri system URI
	 * @param beaconOn target state
	 * @return true if success
	 */
	@Override
	public boolean setSystemBeacon(URI systemUri, boolean beaconOn)
	{
		boolean success = false;
		Object errorCode = null;

		String systemID = _uriResolver.parseUriSystemID(systemUri);
		NMPSystem nxnSystem = _nxnData.getSystem(systemID);
		if (nxnSystem == null) {
			_logger.debug("Unable to locate system "+systemUri);
			return false;
		}

		_vimManager.checkAdminRights();
		// The task text reads "Starting" or "Stopping" depending on beaconOn.
		Object taskObj = _eventManager.createTask(null, "com.solsaza.nexsanraid.event.systemBeacon", false, (beaconOn?"Starting":"Stopping") +" beaconing Solsaza system '"+nxnSystem.SystemInfo.FriendlyName+"'");

		ResponseNmp response = _nxnData.setSystemBeacon(systemID, beaconOn);
		success = response.success;
		if (!response.success) {
			_logger.debug("Error during beacon operation: "+systemUri+" ["+response.responseCode+"]" );
			// The whole ResponseNmp, not just its code, becomes the error object handed to
			// completeTask. Every array operation below follows this pattern.
			errorCode = response;
		}

		_eventManager.completeTask(taskObj, success, errorCode);

		return success;
	}

	@Override
	public boolean startSystemMaintenance(URI systemUri, String action)
	{
		String event_id = null;
		String event_text = null;
		boolean success = false;
		Object errorCode = null;

		String systemID = _uriResolver.parseUriSystemID(systemUri);
		NMPSystem nxnSystem = _nxnData.getSystem(systemID);
		if (nxnSystem == null) {
			_logger.debug("Unable to locate system "+systemUri);
			return false;
		}

		if (action != null) {
			// Only the comparison uses the upper-cased form. The original string is what reaches
			// the database below, so "reboot" is sent as "reboot".
			switch ((action).toUpperCase()) {
			case "SHUTDOWN":
				event_id = "com.solsaza.nexsanraid.event.systemShutdown";
				event_text = "Shutting down Solsaza system '"+nxnSystem.SystemInfo.FriendlyName+"'";
				break;
			case "HOTRESTART":
				// HOTRESTART, ROLLING and REBOOT share the same restart event ID and differ only
				// in task text.
				event_id = "com.solsaza.nexsanraid.event.systemRestart";
				event_text = "Hot restarting Solsaza system '"+nxnSystem.SystemInfo.FriendlyName+"'";
				break;
			case "ROLLING":
				event_id = "com.solsaza.nexsanraid.event.systemRestart";
				event_text = "Restarting Solsaza system '"+nxnSystem.SystemInfo.FriendlyName+"'";
				break;
			case "REBOOT":
				event_id = "com.solsaza.nexsanraid.event.systemRestart";
				event_text = "Rebooting Solsaza system '"+nxnSystem.SystemInfo.FriendlyName+"'";
				break;
			default:
				// Clearing action is how an unrecognised value is flagged for the check that
				// follows.
				action = null;
				break;
			}
		}
		if (action == null) {
			_logger.debug("Invalid maintenance action for "+systemUri);
			return false;
		}

		_vimManager.checkAdminRights();
		Object taskObj = _eventManager.createTask(null, event_id, false, event_text);

		ResponseNmp response = _nxnData.startSystemMaintenance(systemID, action);
		success = response.success;
		if (!response.success) {
			_logger.debug("Error during maintenance operation "+action+": "+systemUri+" ["+response.responseCode+"]" );
			errorCode = response;
		}

		_eventManager.completeTask(taskObj, success, errorCode);

		return success;
	}

	@Override
	public boolean setSystemName(URI systemUri, String newName)
	{
		boolean success = false;
		Object errorCode = null;

		String systemID = _uriResolver.parseUriSystemID(systemUri);
		NMPSystem nxnSystem = _nxnData.getSystem(systemID);
		if (nxnSystem == null) {
			_logger.debug("Unable to locate system "+systemUri);
			return false;
		}

		_vimManager.checkAdminRights();
		Object taskObj = _eventManager.createTask(null, "com.solsaza.nexsanraid.event.systemRename", false, "Renaming Solsaza system '"+nxnSystem.SystemInfo.FriendlyName+"' ("+systemID+") to '"+newName+"'");

		// The task text is built from the cached friendly name before the rename, so it shows both
		// the old and the new name.
		ResponseNmp response = _nxnData.setSystemName(systemID, newName);
		success = response.success;
		if (!response.success) {
			_logger.debug("Error during rename operation: "+systemUri+" ["+response.responseCode+"]" );
			errorCode = response;
		}

		_eventManager.completeTask(taskObj, success, errorCode);

		return success;
	}

	@Override
	public boolean setDriveHotSpare(URI systemUri, Integer diskno, Boolean spare) {
		boolean success = false;
		Object errorCode = null;

		String systemID = _uriResolver.parseUriSystemID(systemUri);
		NMPSystem nxnSystem = _nxnData.getSystem(systemID);
		if (nxnSystem == null) {
			_logger.debug("Unable to locate system "+systemUri);
			return false;
		}
		// DriveInfo is keyed by disk number. An unknown number returns false before the admin
		// check and without a task.
		if (!nxnSystem.DriveInfo.containsKey(diskno)) {
			_logger.debug("Unable to locate system "+systemUri+" diskidx "+diskno);
			return false;
		}

		_vimManager.checkAdminRights();
		Object taskObj = _eventManager.createTask(null, "com.solsaza.nexsanraid.event.configDisk", false, "Configuring Solsaza disk '"+nxnSystem.SystemInfo.FriendlyName+"' "+nxnSystem.DriveInfo.get(diskno).FriendlyName);

		// The requested spare state is passed through as the Boolean it arrived as.
		ResponseNmp response = _nxnData.setDriveHotSpare(systemID, diskno, spare);
		success = response.success;
		if (!response.success) {
			_logger.debug("Error during spare operation: "+systemUri+" ["+response.responseCode+"]" );
			errorCode = response;
		}

		_eventManager.completeTask(taskObj, success, errorCode);

		return success;
	}

	@Override
	public boolean setInitiatorName(URI systemUri, String hostIdent, String newName)
	{
		boolean success = false;
		Object errorCode = null;

		String systemID = _uriResolver.parseUriSystemID(systemUri);
		NMPSystem nmpSystem = _nxnData.getSystem(systemID);
		if (nmpSystem == null) {
			_logger.debug("Unable to locate system "+systemUri);
			return false;
		}

		// InitiatorInfo is keyed by the host identifier string, while the task text shows the
		// initiator's Identifier field.
		NMPInitiatorInfo nmpInit = nmpSystem.InitiatorInfo.get(hostIdent);
		if (nmpInit == null) {
			_logger.debug("Unable to locate initiator "+hostIdent);
			return false;
		}

		_vimManager.checkAdminRights();
		Object taskObj = _eventManager.createTask(null, "com.solsaza.nexsanraid.event.initRename", false, "Renaming Solsaza initiator "+nmpInit.Identifier+" to '"+newName+"'");

		ResponseNmp response = _nxnData.setInitiatorName(systemID, hostIdent, newName);
		success = response.success;
		if (!response.success) {
			_logger.debug("Error during rename operation: IN-"+systemUri+"-"+hostIdent+" ["+response.responseCode+"]" );
			errorCode = response;
		}

		_eventManager.completeTask(taskObj, success, errorCode);

		return success;
	}

	@Override
	public boolean deleteInitiator(URI systemUri, String hostIdent)
	{
		boolean success = false;
		Object errorCode = null;

		String systemID = _uriResolver.parseUriSystemID(systemUri);
		NMPSystem nmpSystem = _nxnData.getSystem(systemID);
		if (nmpSystem == null) {
			_logger.debug("Unable to locate system "+systemUri);
			return false;
		}

		// The initiator must exist in the cached system before the delete request is sent, so an
		// identifier the cache does not hold returns false with no task.
		NMPInitiatorInfo nmpInit = nmpSystem.InitiatorInfo.get(hostIdent);
		if (nmpInit == null) {
			_logger.debug("Unable to locate initiator "+hostIdent);
			return false;
		}

		_vimManager.checkAdminRights();
		Object taskObj = _eventManager.createTask(null, "com.solsaza.nexsanraid.event.initDelete", false, "Deleting Solsaza initiator "+nmpInit.Identifier);

		ResponseNmp response = _nxnData.deleteInitiator(systemID, hostIdent);
		success = response.success;
		if (!response.success) {
			_logger.debug("Error during delete operation: IN-"+systemUri+"-"+hostIdent+" ["+response.responseCode+"]" );
			errorCode = response;
		}

		_eventManager.completeTask(taskObj, success, errorCode);

		return success;
	}
	
	@Override
	public boolean createPool(URI systemUri, List<Integer> disks, String raidLevel, String poolName) 
	{
		boolean success = false;
		Object errorCode = null;

		String systemID = _uriResolver.parseUriSystemID(systemUri);
		NMPSystem nmpSystem = _nxnData.getSystem(systemID);
		if (nmpSystem == null) {
			_logger.debug("Unable to locate system "+systemUri);
			return false;
		}

		_vimManager.checkAdminRights();
		Object taskObj = _eventManager.createTask(null, "com.solsaza.nexsanraid.event.poolCreate", false, "Creating Solsaza storage pool '"+poolName+"'");

		ResponseNmp response = _nxnData.createPool(systemID, disks, raidLevel, poolName);
		success = response.success;
		if (!response.success) {
			_logger.debug("Error during pool create operation: "+systemUri+" ["+response.responseCode+"]" );
			errorCode = response;
		}

		_eventManager.completeTask(taskObj, success, errorCode);

		return success;
	}
	
	@Override
	public boolean setPoolName(URI systemUri, String poolID, String newName)
	{
		boolean success = false;
		Object errorCode = null;

		String systemID = _uriResolver.parseUriSystemID(systemUri);
		NMPSystem nmpSystem = _nxnData.getSystem(systemID);
		if (nmpSystem == null) {
			_logger.debug("Unable to locate system "+systemUri);
			return false;
		}

		// PoolInfo is keyed by pool ID. The cached friendly name is used only for the task text.
		NMPPoolInfo nmpPool = nmpSystem.PoolInfo.get(poolID);
		if (nmpPool == null) {
			_logger.debug("Unable to locate pool "+poolID);
			return false;
		}

		_vimManager.checkAdminRights();
		Object taskObj = _eventManager.createTask(null, "com.solsaza.nexsanraid.event.poolRename", false, "Renaming Solsaza storage pool '"+nmpPool.FriendlyName+"' to '"+newName+"'");

		ResponseNmp response = _nxnData.setPoolName(systemID, poolID, newName);
		success = response.success;
		if (!response.success) {
			_logger.debug("Error during rename operation: SP-"+systemUri+"-"+poolID+" ["+response.responseCode+"]" );
			errorCode = response;
		}

		_eventManager.completeTask(taskObj, success, errorCode);

		return success;
	}
	
	@Override
	public boolean deletePool(URI systemUri, String poolID)
	{
		boolean success = false;
		Object errorCode = null;

		String systemID = _uriResolver.parseUriSystemID(systemUri);
		NMPSystem nmpSystem = _nxnData.getSystem(systemID);
		if (nmpSystem == null) {
			_logger.debug("Unable to locate system "+systemUri);
			return false;
		}

		NMPPoolInfo nmpPool = nmpSystem.PoolInfo.get(poolID);
		if (nmpPool == null) {
			_logger.debug("Unable to locate pool "+poolID);
			return false;
		}

		_vimManager.checkAdminRights();
		Object taskObj = _eventManager.createTask(null, "com.solsaza.nexsanraid.event.poolDelete", false, "Deleting Solsaza storage pool '"+nmpPool.FriendlyName+"'");

		// The pool is checked in the cached snapshot only. Whether it can be deleted is decided by
		// the array's response.
		ResponseNmp response = _nxnData.deletePool(systemID, poolID);
		success = response.success;
		if (!response.success) {
			_logger.debug("Error during delete operation: SP-"+systemUri+"-"+poolID+" ["+response.responseCode+"]" );
			errorCode = response;
		}

		_eventManager.completeTask(taskObj, success, errorCode);

		return success;
	}
	
	@Override
	public boolean setVolumeName(URI volumeUri, String newName)
	{
		boolean success = false;
		Object errorCode = null;

		String systemID = _uriResolver.parseUriSystemID(volumeUri);
		NMPSystem nxnSystem = _nxnData.getSystem(systemID);
		if (nxnSystem == null) {
			_logger.debug("Unable to locate system "+volumeUri);
			return false;
		}

		// The volume serial is pulled from the URI item tagged "SV" and used as the key into
		// VolumeInfo and for every later database call.
		String volSerial = _uriResolver.parseUriItemID(volumeUri, "SV");
		NMPVolumeInfo nxnVolume = nxnSystem.VolumeInfo.get(volSerial);
		if (nxnVolume == null) {
			_logger.debug("Unable to locate volume "+volSerial);
			return false;
		}

		_vimManager.checkAdminRights();
		Object taskObj = _eventManager.createTask(null, "com.solsaza.nexsanraid.event.volumeRename", false, "Renaming Solsaza volume '"+nxnVolume.FriendlyName+"' ("+volSerial+") to '"+newName+"'");

		ResponseNmp response = _nxnData.setVolumeName(systemID, volSerial, newName);
		success = response.success;
		if (!response.success) {
			_logger.debug("Error during rename operation: "+volumeUri+" ["+response.responseCode+"]" );
			errorCode = response;
		}

		_eventManager.completeTask(taskObj, success, errorCode);

		return success;
	}
	
	@Override
	public boolean expandVolume(URI volumeUri, Long newCapacity)
	{
		boolean success = false;
		Object errorCode = null;

		String systemID = _uriResolver.parseUriSystemID(volumeUri);
		NMPSystem nmpSystem = _nxnData.getSystem(systemID);
		if (nmpSystem == null) {
			_logger.debug("Unable to locate system "+volumeUri);
			return false;
		}

		String volSerial = _uriResolver.parseUriItemID(volumeUri, "SV");
		NMPVolumeInfo nmpVolume = nmpSystem.VolumeInfo.get(volSerial);
		if (nmpVolume == null) {
			_logger.debug("Unable to locate volume "+volSerial);
			return false;
		}

		_vimManager.checkAdminRights();
		Object taskObj = _eventManager.createTask(null, "com.solsaza.nexsanraid.event.volumeExpand", false, "Expanding Solsaza volume '"+nmpVolume.FriendlyName+"' ("+volSerial+")");
		// Refreshed before the resize so the datastore lookup below works from current topology.
		_nxnData.refreshSanTopology();
		_eventManager.updateTask(taskObj, 5, null);

		// The trailing false is passed as-is to resizeVolume.
		ResponseNmp response = _nxnData.resizeVolume(systemID, volSerial, newCapacity, false);
		success = response.success;
		if (!response.success) {
			_logger.debug("Error during expand operation: "+volumeUri+" ["+response.responseCode+"]" );
			errorCode = response;
		}

		if (success) {
			_eventManager.updateTask(taskObj, 20, null);

			ResObjectInfo datastore = null;
			Map<String, ResObjectInfo> datastores = _nxnData.getDatastoreLUNs();
			// Datastores are matched to volumes by the volume's WWN.
			datastore = datastores.get(nmpVolume.WWN);

			// If no datastore sits on the volume, the array resize alone counts as success. If one
			// exists but is inaccessible, the task fails with an InvalidState fault even though
			// the array resize went through.
			if (datastore != null) {
				if (datastore.accessible) {
					success = _vimManager.expandDatastore(datastore.resourceObject, nmpVolume.WWN);
				}
				else {
					errorCode = new InvalidState();
					success = false;
				}
			}
		}

		_eventManager.completeTask(taskObj, success, errorCode);

		return success;
	}

	
	
	
	@Override
	public boolean assignVolume(URI volumeUri, List<String> newIdents)
	{
		boolean success = false;
		Object errorCode = null;

		String systemID = _uriResolver.parseUriSystemID(volumeUri);
		NMPSystem nmpSystem = _nxnData.getSystem(systemID);
		if (nmpSystem == null) {
			_logger.debug("Unable to locate system "+volumeUri);
			return false;
		}

		String volSerial = _uriResolver.parseUriItemID(volumeUri, "SV");
		NMPVolumeInfo nmpVolume = nmpSystem.VolumeInfo.get(volSerial);
		if (nmpVolume == null) {
			_logger.debug("Unable to locate volume "+volSerial);
			return false;
		}

		_vimManager.checkAdminRights();
		Object taskObj = _eventManager.createTask(null, "com.solsaza.nexsanraid.event.volumeAssign", false, "Assigning Solsaza volume '"+nmpVolume.FriendlyName+"' ("+volSerial+")");
		// Starts true so that unknown identifiers in newIdents can turn it false. Host sets are
		// still computed, but every later stage is skipped and the task is completed as failed.
		success = true;

		_nxnData.refreshSanTopology();
		_eventManager.updateTask(taskObj, 5, null);

		ResObjectInfo datastore = null;
		Map<String, ResObjectInfo> datastores = _nxnData.getDatastoreLUNs();
		// This is the datastore on the volume before any mapping change. It is needed to unmount
		// from the old hosts.
		datastore = datastores.get(nmpVolume.WWN);

		// Currently mapped initiators
		List<NMPInitiatorInfo> oldInits = nmpSystem.getMappedInitiators(volSerial);

		// Requested initiators
		List<NMPInitiatorInfo> newInits = new ArrayList<NMPInitiatorInfo>();
		for (String ident : newIdents) {
			NMPInitiatorInfo init = nmpSystem.InitiatorInfo.get(ident);
			if (init != null)
				newInits.add(init);
			else {
				_logger.debug("assignVolume: failed to find existing initiator entry for "+ident);
				success = false;
			}
		}

		// Resolve old and new initiators to distinct hosts
		Map<String, ResObjectInfo> hostHBAs = _nxnData.getHostHBAs();
		// Initiators are folded into distinct hosts. The key joins server GUID, object type and
		// value, so two HBAs on the same host produce a single entry.
		Map<String, Object> oldHostObjMap = new HashMap<String, Object>();
		for (NMPInitiatorInfo init : oldInits) {
			// Initiators with no matching host HBA in the topology are ignored, so they are
			// neither unmounted nor mounted.
			if (init != null && hostHBAs.containsKey(init.Identifier)) {
				Object hostObj = hostHBAs.get(init.Identifier).resourceObject;
				String hostuid = _objectRefService.getServerGuid(hostObj) + ":" + _objectRefService.getResourceObjectType(hostObj) + ":" + _objectRefService.getValue(hostObj);
				// Inaccessible hosts are logged but left out, so no host operation is attempted on
				// them.
				if (hostHBAs.get(init.Identifier).accessible) {
					oldHostObjMap.put(hostuid, hostObj);
					_logger.trace("assignVolume: old ident "+init.HostIdent+" host "+hostuid);
				}
				else {
					_logger.trace("assignVolume: old ident "+init.HostIdent+" host "+hostuid + " - inaccessible");
				}
			}
		}

		Map<String, Object> newHostObjMap = new HashMap<String, Object>();
		for (NMPInitiatorInfo init : newInits) {
			if (init != null && hostHBAs.containsKey(init.Identifier)) {
				Object hostObj = hostHBAs.get(init.Identifier).resourceObject;
				String hostuid = _objectRefService.getServerGuid(hostObj) + ":" + _objectRefService.getResourceObjectType(hostObj) + ":" + _objectRefService.getValue(hostObj);
				// Removing a host from the old set keeps it from being unmounted when it stays
				// mapped. For example, old hosts {A, B} and new hosts {B, C} give unmount {A} and
				// mount {B, C}. The cull runs before the accessibility check, so an inaccessible
				// new host still spares its old entry.
				if (oldHostObjMap.containsKey(hostuid))
					oldHostObjMap.remove(hostuid);			// Cull if match
				if (hostHBAs.get(init.Identifier).accessible) {
					newHostObjMap.put(hostuid, hostObj);
					_logger.trace("assignVolume: new ident "+init.HostIdent+" host "+hostuid);
				}
				else {
					_logger.trace("assignVolume: new ident "+init.HostIdent+" host "+hostuid + " - inaccessible");
				}
			}
		}
		List<Object> unmountHostObjs = new ArrayList<Object>();
		List<Object> mountHostObjs = new ArrayList<Object>();
		for (String hostuid : oldHostObjMap.keySet()) {
			_logger.trace("assignVolume: will unmount host "+hostuid);
			unmountHostObjs.add(oldHostObjMap.get(hostuid));
		}
		for (String hostuid : newHostObjMap.keySet()) {
			_logger.trace("assignVolume: will mount host "+hostuid);
			mountHostObjs.add(newHostObjMap.get(hostuid));
		}

		// Unmount old hosts
		if (success) {
			_eventManager.updateTask(taskObj, 10, null);

			// Unmounting happens only when a datastore was found. It comes before the array change
			// so hosts losing the LUN are unmounted while they can still see it.
			if (datastore != null && unmountHostObjs.size() > 0)
				success = _vimManager.unmountDatastore(unmountHostObjs, datastore.resourceObject);
		}

		// Update the volume's mappings
		if (success) {
			_eventManager.updateTask(taskObj, 30, null);

			// The full list of requested initiators is sent, not just the ones added or removed.
			ResponseNmp response = _nxnData.assignVolume(systemID, volSerial, newInits);
			success = response.success;
			if (!response.success) {
				_logger.debug("Error during assign operation: "+volumeUri+" ["+response.responseCode+"]" );
				errorCode = response;
			}
		}

		// Notify old hosts of unassigned LUNs
		if (success) {
			_eventManager.updateTask(taskObj, 50, null);

			// Old hosts are rescanned after the mapping change so they notice the LUN is gone.
			if (unmountHostObjs.size() > 0)
				_vimManager.refreshHostStorage(unmountHostObjs, true);
		}

		// Mount new hosts
		if (success) {
			_eventManager.updateTask(taskObj, 70, null);

			if (mountHostObjs.size() > 0) {
				// The LUN is attached by WWN on every accessible new host, including hosts that
				// already had it.
				_vimManager.attachLUN(mountHostObjs, nmpVolume.WWN);
			}
		}

		// Wait for the datastore to appear on the new hosts, rescanning if needed
		if (success) {
			_eventManager.updateTask(taskObj, 80, null);

			if (mountHostObjs.size() > 0) {

				// try and get the new datastore
				boolean getDatastore = true;
				int retries = 0;

				// Makes up to three lookups. Only the second and third are preceded by a rescan of
				// the new hosts. For example, if the datastore shows up on the second pass,
				// exactly one rescan has run. If it never appears, datastore keeps the value found
				// before the change, which may be null, and success is not affected.
				while (getDatastore && retries < 3) {

					if (retries > 0) {
						_logger.debug("Datastore not found for "+nmpVolume.WWN+", rescanning ("+retries+")");
						_vimManager.refreshHostStorage(mountHostObjs, true);
					}

					_nxnData.refreshSanTopology();
					ResObjectInfo newDatastore = null;
					Map<String, ResObjectInfo> newDatastores = _nxnData.getDatastoreLUNs();
					newDatastore = newDatastores.get(nmpVolume.WWN);
				
					if (newDatastore != null) {
						_logger.debug("Found new/updated datastore "+nmpVolume.WWN+" "+newDatastore.resourceObject.toString());
						getDatastore = false;
						datastore = newDatastore;
					}
					retries++;
				}
			}
		}

		// Mount the datastore
		if (success) {
			_eventManager.updateTask(taskObj, 90, null);

			// Mounting needs a known datastore. With none found before or after attach, this step
			// does nothing and the assignment still succeeds.
			if (datastore != null && mountHostObjs.size() > 0) {
				_vimManager.mountDatastore(datastore.resourceObject);
			}
		}

		if (success) {
			// Final refresh so the cached topology reflects the new mappings and mounts.
			_nxnData.refreshSanTopology();
		}

		_eventManager.completeTask(taskObj, success, errorCode);

		return success;
	}


		
	@Override
	public boolean createDatastore(URI volumeUri, String name)
	{
		boolean success = false;
		Object errorCode = null;

		String systemID = _uriResolver.parseUriSystemID(volumeUri);
		NMPSystem nmpSystem = _nxnData.getSystem(systemID);
		if (nmpSystem == null) {
			_logger.debug("Unable to locate system "+volumeUri);
			return false;
		}

		String volSerial = _uriResolver.parseUriItemID(volumeUri, "SV");
		NMPVolumeInfo nmpVolume = nmpSystem.VolumeInfo.get(volSerial);
		if (nmpVolume == null) {
			_logger.debug("Unable to locate volume "+volSerial);
			return false;
		}

		_vimManager.checkAdminRights();

		// Refreshed before reading host HBAs so the host list matches the current SAN state.
		_nxnData.refreshSanTopology();

		// Get list of hosts and their ResObjects
		List<NMPInitiatorInfo> inits = nmpSystem.getMappedInitiators(volSerial);		// could have multiple mappings so use map below to get distinct list

		Map<String, ResObjectInfo> hostHBAs = _nxnData.getHostHBAs();
		Map<String, Object> hostObjMap = new HashMap<String, Object>();
		for (NMPInitiatorInfo init : inits) {
			if (init != null && hostHBAs.containsKey(init.Identifier)) {
				Object hostObj = hostHBAs.get(init.Identifier).resourceObject;
				String hostuid = _objectRefService.getServerGuid(hostObj) + ":" + _objectRefService.getResourceObjectType(hostObj) + ":" + _objectRefService.getValue(hostObj);
				if (hostHBAs.get(init.Identifier).accessible) {
					hostObjMap.put(hostuid, hostObj);
					_logger.trace("createDatastore: ident "+init.HostIdent+" host "+hostuid);
				}
				else {
					_logger.trace("createDatastore: ident "+init.HostIdent+" host "+hostuid + " - inaccessible");
				}
			}
		}
		List<Object> hostObjs = new ArrayList<Object>();
		// Keys are discarded here; each distinct host object appears once in the list passed to
		// the host manager.
		for (String hostuid : hostObjMap.keySet())
			hostObjs.add(hostObjMap.get(hostuid));

		// With no accessible mapped host there is nothing to create the datastore on, so the
		// method fails without calling the host manager.
		if (hostObjs.size() > 0) {
			success = _vimManager.createDatastore(hostObjs, nmpVolume.WWN, name);
		}
		else {
			errorCode = new InvalidState();
			success = false;
		}
		if (success) {
			_nxnData.refreshSanTopology();
		}

		return success;
	}

	
	@Override
	public boolean importDatastore(URI volumeUri, String namingDS, String namingVM, boolean registerVM, boolean registerTemplate, String vmIdentity)
	{
		boolean success = false;
		String datastoreName = null;
		Object datastore = null;
		Object errorCode = null;

		String systemID = _uriResolver.parseUriSystemID(volumeUri);
		NMPSystem nmpSystem = _nxnData.getSystem(systemID);
		if (nmpSystem == null) {
			_logger.debug("Unable to locate system "+volumeUri);
			return false;
		}

		String volSerial = _uriResolver.parseUriItemID(volumeUri, "SV");
		NMPVolumeInfo nmpVolume = nmpSystem.VolumeInfo.get(volSerial);
		if (nmpVolume == null) {
			_logger.debug("Unable to locate volume "+volSerial);
			return false;
		}

		_vimManager.checkAdminRights();
		Object taskObj = _eventManager.createTask(null, "com.solsaza.nexsanraid.event.datastoreImport", false, "Importing datastore from Solsaza volume '"+nmpVolume.FriendlyName+"'");
		_nxnData.refreshSanTopology();
		_eventManager.updateTask(taskObj, 5, null);
		success = true;

		ResObjectInfo datastoreRO = null;
		Map<String, ResObjectInfo> datastores = _nxnData.getDatastoreLUNs();
		datastoreRO = datastores.get(nmpVolume.WWN);
		// An already-mounted datastore skips the import entirely and goes straight to VM
		// registration, using its current name.
		if (datastoreRO != null) {
			datastore = datastoreRO.resourceObject;
			datastoreName = datastoreRO.name;
			_logger.trace("importDatastore: datastore on "+nmpVolume.WWN+" already mounted - "+datastoreName);
		}

		if (datastore == null) {

			// Get list of hosts and their ResObjects
			List<NMPInitiatorInfo> inits = nmpSystem.getMappedInitiators(volSerial);		// could have multiple mappings so use map below to get distinct list

			Map<String, ResObjectInfo> hostHBAs = _nxnData.getHostHBAs();
			Map<String, Object> hostObjMap = new HashMap<String, Object>();
			for (NMPInitiatorInfo init : inits) {
				if (init != null && hostHBAs.containsKey(init.Identifier)) {
					Object hostObj = hostHBAs.get(init.Identifier).resourceObject;
					String hostuid = _objectRefService.getServerGuid(hostObj) + ":" + _objectRefService.getResourceObjectType(hostObj) + ":" + _objectRefService.getValue(hostObj);
					if (hostHBAs.get(init.Identifier).accessible) {
						hostObjMap.put(hostuid, hostObj);
						_logger.trace("importDatastore: ident "+init.HostIdent+" host "+hostuid);
					}
					else {
						_logger.trace("importDatastore: ident "+init.HostIdent+" host "+hostuid + " - inaccessible");
					}
				}
			}
			List<Object> hostObjs = new ArrayList<Object>();
			for (String hostuid : hostObjMap.keySet())
				hostObjs.add(hostObjMap.get(hostuid));

			// Importing needs at least one accessible mapped host. Without one, the task fails
			// with an InvalidState fault.
			if (hostObjs.size() == 0) {
				success = false;
				errorCode = new InvalidState();
			}
			if (success) {
				_eventManager.updateTask(taskObj, 10, null);

				String newName = null;
				// namingDS picks the name passed to the import. "datastore" and
				// "datastoreimported" give "*" and "* (Imported)". "volume" and "volumeimported"
				// use the volume's friendly name, so a volume named "Vol1" becomes "Vol1
				// (Imported)". Any other value leaves the name null.
				if (namingDS != null && namingDS.length() > 0) {
					switch(namingDS) {
					case "datastore":
						newName = "*";
						break;
					case "datastoreimported":
						newName = "* (Imported)";
						break;
					case "volume":
						newName = nmpVolume.FriendlyName;
						break;
					case "volumeimported":
						newName = nmpVolume.FriendlyName + " (Imported)";
						break;
					}
				}
				datastore = _vimManager.importDatastore(hostObjs, nmpVolume.WWN, newName);
			}
			// The object returned by the import is replaced by the one found in the refreshed
			// topology under the volume's WWN. If the topology has no datastore there, the import
			// counts as failed.
			if (datastore != null) {
				_eventManager.updateTask(taskObj, 20, null);

				_nxnData.refreshSanTopology();
				datastores = _nxnData.getDatastoreLUNs();
				datastoreRO = datastores.get(nmpVolume.WWN);
				if (datastoreRO != null) {
					datastore = datastoreRO.resourceObject;
					datastoreName = datastoreRO.name;
				}
				else {
					_logger.warn("importDatastore: datastore on "+nmpVolume.WWN+" not imported");
					datastore = null;
				}
			}
		}

		if (datastore == null) {
			success = false;
		}

		if (success && (registerVM || registerTemplate)) {
			_eventManager.updateTask(taskObj, 30, null);

			String newName = null;
			// namingVM yields a suffix, not a full name. "imported" gives " (Imported)", and
			// "datastore" with datastore "DS1" gives " - DS1". Other values leave it null.
			if (namingVM != null && namingVM.length() > 0) {
				switch(namingVM) {
				case "imported":
					newName = " (Imported)";
					break;
				case "datastore":
					newName = " - "+datastoreName;
					break;
				}
			}
			// VMs are registered before templates.
			if (registerVM)
				success = _vimManager.registerDatastoreVMs(datastore, false, newName, vmIdentity);		// vms first

			_eventManager.updateTask(taskObj, 70, null);

			// Template registration runs even if VM registration failed, and its result is ANDed
			// with the earlier one, so either failure fails the task.
			if (registerTemplate)
				success = _vimManager.registerDatastoreVMs(datastore, true, newName, vmIdentity) && success;
		}

		_eventManager.completeTask(taskObj, success, errorCode);

		return success;
	}

	@Override
	public boolean setDatastoreName(URI volumeUri, String newName)
	{
		boolean success = false;
		Object errorCode = null;
		_logger.trace("setDatastoreName: "+volumeUri.toString()+" "+newName);

		String systemID = _uriResolver.parseUriSystemID(volumeUri);
		NMPSystem nmpSystem = _nxnData.getSystem(systemID);
		if (nmpSystem == null) {
			_logger.debug("Unable to locate system "+volumeUri);
			return false;
		}

		String volSerial = _uriResolver.parseUriItemID(volumeUri, "SV");
		NMPVolumeInfo nmpVolume = nmpSystem.VolumeInfo.get(volSerial);
		if (nmpVolume == null) {
			_logger.debug("Unable to locate volume "+volSerial);
			return false;
		}

		_vimManager.checkAdminRights();

		ResObjectInfo datastore = null;
		Map<String, ResObjectInfo> datastores = _nxnData.getDatastoreLUNs();
		datastore = datastores.get(nmpVolume.WWN);

		if (datastore != null) {
			success = _vimManager.setDatastoreName(datastore.resourceObject, newName);

			if (success) {
				// Refreshed only after a successful rename, so the cached datastore name is
				// updated.
				_nxnData.refreshSanTopology();
			}
		}

		if (!success) {
			_logger.debug("Rename operation failed: "+volumeUri);
		}

		return success;
	}

	@Override
	public boolean createVolume(URI systemUri, String poolID, String volumeName, Long volumeCapacity, List<Object> hosts, String datastoreName)
	{
		boolean success = false;
		Object errorCode = null;
		String volSerial = null;
		NMPVolumeInfo nmpVolume = null;

		String systemID = _uriResolver.parseUriSystemID(systemUri);
		NMPSystem nmpSystem = _nxnData.getSystem(systemID);
		if (nmpSystem == null) {
			_logger.debug("Unable to locate system "+systemUri);
			return false;
		}
		NMPPoolInfo nmpPool = nmpSystem.PoolInfo.get(poolID);
		if (nmpPool == null) {
			_logger.debug("Unable to locate pool "+poolID);
			return false;
		}

		_vimManager.checkAdminRights();
		Object taskObj = _eventManager.createTask(null, "com.solsaza.nexsanraid.event.volumeCreate", false, "Creating Solsaza volume '" + volumeName + "' on storage pool '" + nmpPool.FriendlyName + "'");
		_nxnData.refreshSanTopology();
		_eventManager.updateTask(taskObj, 5, null);
		success = true;

		// Collect the initiators of the requested hosts before creating the volume
		Map<String, Object> assignHosts = new HashMap<String, Object>();
		// Requested hosts are keyed by their UID, and hosts with no UID are dropped from matching.
		// They are still passed to attachLUN and createDatastore below, which use the original
		// list.
		for (Object host : hosts) {
			String hostUid = _objectRefService.getUid(host);
			if (hostUid != null)
				assignHosts.put(hostUid, host);
		}
		List<NMPInitiatorInfo> assignInits = new ArrayList<NMPInitiatorInfo>();
		Map<String, ResObjectInfo> hostHBAs = _nxnData.getHostHBAs();
		List<NMPInitiatorInfo> systemInits = nmpSystem.getInitiators();
		// Builds the initiator list before creating the volume. An initiator is chosen when its
		// HBA belongs to one of the requested hosts, so a host with two HBAs contributes two
		// initiators.
		for (NMPInitiatorInfo init : systemInits) {
			if (init.Identifier != null && hostHBAs.containsKey(init.Identifier)) {
				Object hostObj = hostHBAs.get(init.Identifier).resourceObject;
				if (assignHosts.containsKey(_objectRefService.getUid(hostObj))) {
					assignInits.add(init);
				}
			}
		}
		if (success) {
			ResponseNmp response = _nxnData.createVolume(systemID, poolID, volumeName, volumeCapacity);
			success = response.success;
			if (!response.success) {
				_logger.debug("Error during volume create operation: SP-"+systemUri+"-"+poolID+" ["+response.responseCode+"]" );
				errorCode = response;
			}
			else {
				// The new volume's serial comes back in responseField. The system is fetched from
				// the database again instead of using the earlier reference, so the new volume can
				// be found in VolumeInfo.
				volSerial = response.responseField;
				if (volSerial != null) {
					nmpSystem = _nxnData.getSystem(systemID);
					if (nmpSystem != null)
						nmpVolume = nmpSystem.VolumeInfo.get(volSerial);
					if (nmpVolume == null) {
						_logger.debug("Failed to find created volume: "+systemUri+"-"+poolID+" "+volSerial+" ["+response.responseCode+"]" );
					}
				}
			}
		}
		// If the created volume cannot be found in the cache, the task fails even though the array
		// reported the create as successful.
		if (nmpVolume == null) {
			success = false;
		}
		if (success) {
			_logger.trace("Created volume: "+volSerial);
		}

		// Assign
		if (success) {
			_eventManager.updateTask(taskObj, 10, null);
		
			// When no initiator matched the requested hosts, mapping is skipped, but attaching the
			// LUN on those hosts still proceeds.
			if (assignInits.size() > 0) {
				ResponseNmp response = _nxnData.assignVolume(systemID, volSerial, assignInits);
				success = response.success;
				if (!response.success) {
					_logger.debug("Error assigning created volume: "+volSerial+" ["+response.responseCode+"]" );
					errorCode = response;
				}
			}
		}

		// Mount the new LUN
		if (success) {
			_eventManager.updateTask(taskObj, 40, null);
		
			if (hosts.size() > 0) {
				_vimManager.attachLUN(hosts, nmpVolume.WWN);
			}
		}

		if (success) {
			_eventManager.updateTask(taskObj, 70, null);

			// A datastore is created only when a name is given. Its result then decides the task
			// outcome.
			if (hosts.size() > 0 && datastoreName != null) {
				success = _vimManager.createDatastore(hosts, nmpVolume.WWN, datastoreName);
			}
		}

		if (success) {
			_eventManager.updateTask(taskObj, 90, null);
			_nxnData.refreshSanTopology();
		}

		_eventManager.completeTask(taskObj, success, errorCode);

		return success;
	}
   
	@Override
	public boolean deleteVolume(URI volumeUri)
	{
		boolean success = false;
		Object errorCode = null;

		String systemID = _uriResolver.parseUriSystemID(volumeUri);
		NMPSystem nmpSystem = _nxnData.getSystem(systemID);
		if (nmpSystem == null) {
			_logger.debug("Unable to locate system "+volumeUri);
			return false;
		}

		String volSerial = _uriResolver.parseUriItemID(volumeUri, "SV");
		NMPVolumeInfo nmpVolume = nmpSystem.VolumeInfo.get(volSerial);
		if (nmpVolume == null) {
			_logger.debug("Unable to locate volume "+volSerial);
			return false;
		}

		_vimManager.checkAdminRights();
		Object taskObj = _eventManager.createTask(null, "com.solsaza.nexsanraid.event.volumeDelete", false, "Deleting Solsaza volume '"+nmpVolume.FriendlyName+"' ("+volSerial+")");
		_nxnData.refreshSanTopology();
		_eventManager.updateTask(taskObj, 5, null);

		ResObjectInfo datastore = null;
		Map<String, ResObjectInfo> datastores = _nxnData.getDatastoreLUNs();
		datastore = datastores.get(nmpVolume.WWN);

		// Remove the datastore on the volume first, if there is one
		if (datastore == null)
			success = true;
		else
			success = _vimManager.removeDatastore(datastore.resourceObject, nmpVolume.WWN);

		// Delete
		if (success) {
			success = false;
			_eventManager.updateTask(taskObj, 80, null);
		
			ResponseNmp response = _nxnData.deleteVolume(systemID, volSerial);
			success = response.success;
			if (!response.success) {
				_logger.debug("Error during delete operation: "+volumeUri+" ["+response.responseCode+"]" );
				errorCode = response;
			}
		}

		// Refreshed whatever the outcome, so the cache reflects partial changes from a failed run.
		_nxnData.refreshSanTopology();

		_eventManager.completeTask(taskObj, success, errorCode);

		return success;
	}

	
	@Override
	public boolean refreshSystem(URI objectUri) {
		boolean success = true;
		Object errorCode = null;

		String systemID = _uriResolver.parseUriSystemID(objectUri);
		NMPSystem nxnSystem = _nxnData.getSystem(systemID);
		if (nxnSystem == null) {
			_logger.debug("Unable to locate system "+objectUri);
			return false;
		}

		Object taskObj = _eventManager.createTask(null, "com.solsaza.nexsanraid.event.systemRefresh", false, "Refreshing Solsaza system '"+nxnSystem.SystemInfo.FriendlyName+"'");
		success = _nxnData.refreshSystem(systemID, true);
		_nxnData.refreshSanTopology();
		if (!success) {
			_logger.debug("Error during refresh operation: "+objectUri );
			// The system is fetched again after the refresh so the error reported is its latest
			// connection status.
			nxnSystem = _nxnData.getSystem(systemID);
			if (nxnSystem != null)
				errorCode = nxnSystem.getConnectStatus();
		}
		_eventManager.completeTask(taskObj, success, errorCode);

		return success;
	}

	@Override
	public boolean refreshAll() {
		boolean success = true;
		Object errorCode = null;

		Object taskObj = _eventManager.createTask(null, "com.solsaza.nexsanraid.event.systemRefresh", false, "Refreshing all Solsaza information");
		if (!_nxnData.refreshAll()) {
			_logger.debug("Error during refresh all operation");
			success = false;
		}

		List<String> systemIDs = _nxnData.getAllSystemIDs();
		// Combines per-system statuses into one error. The first non-Success status is kept, and
		// any different one replaces it with ErrorOther. For example, statuses [Success,
		// ErrorSystemMismatch, ErrorSystemMismatch] give ErrorSystemMismatch; adding ErrorOther,
		// or any other distinct failure, gives ErrorOther.
		for (String systemID : systemIDs) {
			NMPSystem nmpSystem = _nxnData.getSystem(systemID);
			if (nmpSystem != null) {
				NMPConnection.ConnectStatus systemError = nmpSystem.getConnectStatus();
				if (systemError != NMPConnection.ConnectStatus.Success) {
					if (errorCode == null)
						errorCode = systemError;
					else if (errorCode != systemError)
						errorCode = NMPConnection.ConnectStatus.ErrorOther;
				}
			}
		}

		_eventManager.completeTask(taskObj, success, errorCode);

		return success;
	}
 	
}
