/*
 * Queries and configures a storage system over an NMPConnection by sending text commands and
 * reading the ResponseNmp each one returns. getSystem sends SHOW commands and passes each reply
 * line through splitNmpLine to a parser chosen by the line's first field. The parsers fill the
 * maps of one shared NMPSystem, so ACCESS, SNAPSHOT and REPLICATION lines only attach when their
 * VOLUME line was parsed earlier. The other public methods each send one command, or a short
 * series, and turn a thrown IOException into a fault response. Names and actions that fail local
 * checks return code 999 without any command being sent.
 */
package com.solsaza.nmp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class NMPOperation {
	
	private static final Log _logger = LogFactory.getLog(NMPOperation.class);

	/**
	 * Retry budget for setVolumeAccess while the system answers busy (223). The loop sleeps after
	 * every busy reply, including the last, so 12 attempts can wait 12 × 5000 ms = 60 s in all.
	 */
	private static int SETVOLUMEACCESS_BUSY_RETRIES = 12;
	private static long SETVOLUMEACCESS_BUSY_DELAY_MS = 5000;
	
	/**
	 * Each version below is compared as compareTo(connectionVersion) <= 0, so a feature is on when
	 * the connected NMP version is 2.4.0 or higher.
	 */
	private static final NMPVersion NMP_VERSION_UTC_TIMESTAMPS = new NMPVersion(2,4,0);
    private static final NMPVersion NMP_VERSION_REPLICATION_API_SUPPORT = new NMPVersion(2,4,0);
	private static final NMPVersion NMP_VERSION_SHOW_EXTENDED_SUPPORT = new NMPVersion(2,4,0);
	
	/** NMP Operations **/
	
	public static boolean getSystem(NMPConnection connection, NMPSystem nmpSystem) {
		// Builds the whole system model in nmpSystem and returns true only when the main SHOW ALL
		// information was read and the connection is still up. Replies to optional blocks never
		// change the result.
		boolean success = false;
		// POOL and SNAPSHOT are always requested. The replication types are only added below when
		// the version allows them.
		List<String> showObjectTypes = new ArrayList<>();
		showObjectTypes.add("POOL");
		showObjectTypes.add("SNAPSHOT");
		
		if (NMPOperation.NMP_VERSION_REPLICATION_API_SUPPORT.compareTo(connection.getNMPVersion()) <= 0) {
			// Enable 'replicationManagement' capability
			nmpSystem.SystemInfo.Capabilities.add(NMPSystemInfo.SystemCapabilities.ReplicationManagement);
			// Replication API supported. Get extra information.
			showObjectTypes.add("PARTNER");
			showObjectTypes.add("REPLICA");
			showObjectTypes.add("REPLICATION");
			showObjectTypes.add("REP_SNAPSHOT");
		}
		
		// On 2.4.0 or later all types go in one command. For a replication-capable system this is
		// "SHOW ALL,POOL,SNAPSHOT,PARTNER,REPLICA,REPLICATION,REP_SNAPSHOT", sent as a required
		// (non-optional) block.
		if (NMPOperation.NMP_VERSION_SHOW_EXTENDED_SUPPORT.compareTo(connection.getNMPVersion()) <= 0) {
			// Supports 'show' of extended type information
			String cmd = "SHOW ALL";
			for (String showObject : showObjectTypes) {
				cmd += "," + showObject;
			}
			success = getNMPInformationBlock(connection, nmpSystem, cmd, false);
		}
		// Also reached when the combined command failed, so a 2.4.0+ system falls back to separate
		// blocks.
		if (!success) {
			// Standard behaviour - retrieve information as a series of optional blocks
			success = getNMPInformationBlock(connection, nmpSystem, "SHOW ALL", false);
			if (success) {
				// The extra blocks are only asked for once SHOW ALL has succeeded. Each one is
				// optional, so a rejected type does not fail getSystem.
				for (String showObject : showObjectTypes) {
					// Failure of an optional block is ignored
					getNMPInformationBlock(connection, nmpSystem, "SHOW " + showObject, true);
				}
			}
		}
		// Set additional derived information
		for (String volSerial : nmpSystem.VolumeInfo.keySet()) {
			// Primary serials must be filled in before the WWN pass below, because
			// extractVolumeWWN picks its suffix by whether PrimaryVolSerial is set.
			NMPVolumeInfo volume = nmpSystem.VolumeInfo.get(volSerial);
			if (volume.Snapshot != null && volume.Snapshot) {
				// A snapshot volume
				volume.PrimaryVolSerial = NMPOperation.getPrimaryVolSerial(nmpSystem, volume);
			}
		}
		for (String volSerial : nmpSystem.VolumeInfo.keySet()) {
			NMPVolumeInfo volume = nmpSystem.VolumeInfo.get(volSerial);
			// A WWN that a parser already set is kept; only missing ones are derived.
			if (volume.WWN == null) {
				volume.WWN = NMPOperation.extractVolumeWWN(nmpSystem.SystemInfo, volume);
			}
		}
		
		if (NMPOperation.NMP_VERSION_UTC_TIMESTAMPS.compareTo(connection.getNMPVersion()) <= 0) {
			// NMP supports UTC timestamps - enable 'utcTimestamps' capability
			nmpSystem.SystemInfo.Capabilities.add(NMPSystemInfo.SystemCapabilities.UTCTimestamps);
		}

		// Result
		if (success) {
			_logger.trace("NMPOperation: getSystem succeeded for " + nmpSystem.SystemInfo.SystemID + " (" + nmpSystem.SystemInfo.FriendlyName + ")");
		} else {
			_logger.debug("NMPOperation: getSystem failed");
		}
		return success;
	}
	
	/**
	 * Splits on ':' outside double quotes. Each quote character flips the quoted state and is
	 * dropped. For example, VOLUME:"a:b":x gives [VOLUME, a:b, x]. An empty line gives one empty
	 * field, which callers treat as blank. A trailing colon adds an empty last field, and an
	 * unmatched quote keeps every later colon inside the current field.
	 */
	static List<String> splitNmpLine(String line) {
		// Split an NMP line into the list of colon separated fields
		// Respect quoted strings that may contain colons; the quotes themselves are dropped
		boolean inQuotes = false;
		
		StringBuilder currentParam = new StringBuilder();
		List<String> splitResult = new ArrayList<>();
		for (char c : line.toCharArray()) {
			if (c == '"') {
				inQuotes = !inQuotes;
			} else if (c == ':' && !inQuotes) {
				// Field separator
				splitResult.add(currentParam.toString());
				currentParam = new StringBuilder();
			} else {
				currentParam.append(c);
			}
		}
		// The last field has no separator after it, so it is added once the loop ends.
		splitResult.add(currentParam.toString());		
		return splitResult;
	}
	
	/**
	 * Sends one command and feeds each body line to parseNMPInformationLine. Lines that fail to
	 * parse are only logged. With optional set, a rejected command still counts as success. Any
	 * state other than Success on the connection afterwards forces false, even for optional
	 * blocks.
	 */
	private static boolean getNMPInformationBlock(NMPConnection connection, NMPSystem nmpSystem, String command, boolean optional) {
		ResponseNmp response = null;
		boolean success = false;
		try {
			response = connection.sendCommand(command);
		} catch (IOException e) {
			// Lost connection
			_logger.debug("Failed to get NMP information block");
			// Returns at once, so no part of the block is parsed after an I/O failure.
			return false;
		}
		if (response != null && response.success) {
			success = true;
			// Body lines returned; process
			if (response.body != null) {
				for (String line : response.body) {
					if (!parseNMPInformationLine(line, nmpSystem)) {
						_logger.trace("Failed to parse NMP line: " + line);
						// Continue anyway
					}
				}
			}
		} else if (optional) {
			// Command failed but ignore
			success = true;
		}

		// Connection error may have consumed the operation result
		if (connection.getConnectStatus() != NMPConnection.ConnectStatus.Success) {
			// No longer connected
			_logger.trace("Lost connection getting NMP information block");
			// The status check runs last so that it overrides both the parsed success and the
			// optional pass.
			success = false;
		}
		
		return success;
	}
	
	/**
	 * Returns false for blank lines or when the chosen parser rejects the line. The type match
	 * ignores case. A type with no case here, such as REP_SNAPSHOT, returns true and its line is
	 * skipped.
	 */
	private static boolean parseNMPInformationLine(String line, NMPSystem nmpSystem) {
		// Start by breaking up the line into the ':' separated elements
		List<String> fields = splitNmpLine(line);
		// At least two fields are guaranteed past this point, so the parsers below can read
		// fields.get(1) without a bounds check.
		if (fields.size() <= 1) {
			// Line blank (no point attempting to parse)
			return false;
		}
		
		// Parse NMP FORMAT for this line
		switch (fields.get(0).toUpperCase()) {
			case "SYSTEM":
				return parseNMP_System(fields, nmpSystem);
			case "CONTROLLER":
				return parseNMP_Controller(fields, nmpSystem);
			case "VOLUME":
				return parseNMP_Volume(fields, nmpSystem);
			case "ACCESS":
				return parseNMP_Access(fields, nmpSystem);
			case "SNAPSHOT":
				return parseNMP_Snapshot(fields, nmpSystem);
			case "POOL":
				return parseNMP_Pool(fields, nmpSystem);
			case "PORT":
				return parseNMP_TgtPort(fields, nmpSystem);
			case "HOST":
				return parseNMP_Initiator(fields, nmpSystem);
			case "DRIVE":
				return parseNMP_Drive(fields, nmpSystem);
			case "PARTNER":
				return parseNMP_Partner(fields, nmpSystem);
			case "REPLICA":
				// REPLICA lines are parsed as volumes and stored in VolumeInfo by serial, beside
				// ordinary volumes.
				return parseNMP_Volume(fields, nmpSystem);
			case "REPLICATION":
				return parseNMP_Replication(fields, nmpSystem);
			default:
				break;
		}

		// Unknown line type - NMP FORMAT change?
		return true;
	}
	
	private static boolean parseNMP_System(List<String> fields, NMPSystem nmpSystem) {
		if (!nmpSystem.SystemInfo.parseNMP_System(fields)) {
			return false;
		}
		return true;
	}
	
	private static boolean parseNMP_Controller(List<String> fields, NMPSystem nmpSystem) {
		NMPControllerInfo controller = new NMPControllerInfo();
		if (!controller.parseNMP_Controller(fields)) {
			return false;
		}
		// Each parsed controller adds its IP address to the system info. Controllers are keyed by
		// slot, so a second line for the same slot replaces the first.
		nmpSystem.SystemInfo.addIPAddress(controller.IPAddress);
		nmpSystem.ControllerInfo.put(controller.Slot, controller);
		return true;
	}
	
	private static boolean parseNMP_Volume(List<String> fields, NMPSystem nmpSystem) {
		NMPVolumeInfo volume = new NMPVolumeInfo();
		if (!volume.parseNMP_Volume(fields)) {
			return false;
		}
		// Keyed by serial; a later line with the same serial, including a REPLICA line, replaces
		// the earlier volume object.
		nmpSystem.VolumeInfo.put(volume.Serial, volume);
		return true;
	}
	
	private static boolean parseNMP_Access(List<String> fields, NMPSystem nmpSystem) {
		// ACCESS lines carry the volume serial in field 1 and update that existing volume. They
		// fail when no VOLUME line for that serial was parsed first.
		String volSerial = fields.get(1);
		NMPVolumeInfo volume = nmpSystem.VolumeInfo.get(volSerial);
		if (volume == null) {
			return false;
		}
		if (!volume.parseNMP_Access(fields)) {
			return false;
		}
		return true;
	}
	private static boolean parseNMP_TgtPort(List<String> fields, NMPSystem nmpSystem) {
		NMPTgtPortInfo tgtport = new NMPTgtPortInfo();
		if (!tgtport.parseNMP_Port(fields)) {
			return false;
		}
		// Keyed by target port number; a repeat port replaces the earlier entry.
		nmpSystem.TgtPortInfo.put(tgtport.TgtPort, tgtport);
		return true;
	}
	private static boolean parseNMP_Initiator(List<String> fields, NMPSystem nmpSystem) {
		NMPInitiatorInfo initiator = new NMPInitiatorInfo();
		if (!initiator.parseNMP_Host(fields)) {
			return false;
		}
		// Keyed by HostIdent, which syncInitiators later copies onto caller initiators that match.
		nmpSystem.InitiatorInfo.put(initiator.HostIdent, initiator);
		return true;
	}
	
	private static boolean parseNMP_Pool(List<String> fields, NMPSystem nmpSystem) {
		NMPPoolInfo pool = new NMPPoolInfo();
		if (!pool.parseNMP_Pool(fields)) {
			return false;
		}
		nmpSystem.PoolInfo.put(pool.PoolID, pool);
		return true;
	}
	
	private static boolean parseNMP_Drive(List<String> fields, NMPSystem nmpSystem) {
		NMPDriveInfo drive = new NMPDriveInfo();
		if (!drive.parseNMP_Drive(fields)) {
			return false;
		}
		// Slots reported as NotPresent still count as parsed (true) but are kept out of DriveInfo.
		if (drive.Status == NMPDriveInfo.DriveStatus.NotPresent) {
			// Ignore empty drive slots
		} else {
			nmpSystem.DriveInfo.put(drive.DiskNo, drive);
		}
		return true;
	}
	
	private static boolean parseNMP_Snapshot(List<String> fields, NMPSystem nmpSystem) {
		// Like ACCESS, a SNAPSHOT line only updates a volume that is already in VolumeInfo.
		String volSerial = fields.get(1);
		NMPVolumeInfo volume = nmpSystem.VolumeInfo.get(volSerial);
		if (volume == null) {
			return false;
		}
		if (!volume.parseNMP_Snapshot(fields)) {
			return false;
		}
		return true;
	}
	
	private static boolean parseNMP_Partner(List<String> fields, NMPSystem nmpSystem) {
		NMPPartnerInfo partner = new NMPPartnerInfo();
		if (!partner.parseNMP_Partner(fields)) {
			return false;
		}
		nmpSystem.PartnerInfo.put(partner.SystemID, partner);
		return true;
	}

	private static boolean parseNMP_Replication(List<String> fields, NMPSystem nmpSystem) {
		// REPLICATION lines also need the volume, which may have come from a REPLICA line.
		String volSerial = fields.get(1);
		NMPVolumeInfo volume = nmpSystem.VolumeInfo.get(volSerial);
		if (volume == null) {
			return false;
		}
		if (!volume.parseNMP_Replication(fields)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns a known PrimaryVolSerial as is. Otherwise, for a snapshot volume, it scans every
	 * volume for one whose Snapshots map has this volume's serial as a key. The scan returns the
	 * first match and gives null when no primary lists it or the volume is not a snapshot.
	 */
	private static String getPrimaryVolSerial(NMPSystem system, NMPVolumeInfo volume) {
		if (volume.PrimaryVolSerial != null) {
			// Snapshot volume (with known primary volume serial)
			return volume.PrimaryVolSerial;
		} else if (volume.Snapshot != null && volume.Snapshot) {
			// A snapshot volume - find the primary volume that lists it
			for (String primaryVolSerial : system.VolumeInfo.keySet()) {
				NMPVolumeInfo primaryVol = system.VolumeInfo.get(primaryVolSerial);
				if (primaryVol.Snapshots != null && primaryVol.Snapshots.containsKey(volume.Serial)) {
					return primaryVol.Serial;
				}
			}
		}
		return null;
	}
	
	private static String extractVolumeWWN(NMPSystemInfo system, NMPVolumeInfo volume) {
		// Both source strings must be long enough for the fixed substrings below (16 and up to 14
		// characters); otherwise no WWN is set.
		if (system.EnclosureID.length() < 16 || volume.Identifier.length() < 32) {
			_logger.debug("Unable to extract Volume WWN " + volume.Serial + " (" + system.EnclosureID + "," + volume.Identifier + ")");
			return null;
		}
		// The WWN is the first 16 characters of EnclosureID, then the first 8 of Identifier, then
		// a suffix.
		String volWWN = system.EnclosureID.substring(0, 16);
		volWWN += volume.Identifier.substring(0, 8);
		if (volume.PrimaryVolSerial == null) {
			// For a non-snapshot volume the suffix is "000000" plus Identifier characters 12–13,
			// so the WWN is 16 + 8 + 8 = 32 characters. A snapshot uses its primary's serial
			// instead, so its length depends on that serial.
			volWWN += "000000" + volume.Identifier.substring(12, 14);
		} else {
			volWWN += volume.PrimaryVolSerial;
		}
		return volWWN;
	}
	
	/**
	 * Adds each parsed EVENT line to the caller's map under EventIdx without clearing it first.
	 * Existing indexes are overwritten, and the TreeMap keeps events in index order. The
	 * ResponseNmp is returned whether or not any lines parsed.
	 */
	public static ResponseNmp getEventLog(NMPConnection connection, TreeMap<Long, NMPEventInfo> events) {
		ResponseNmp response = new ResponseNmp();
		try {
			response = connection.sendCommand("EVENT SHOW");
		} catch (IOException e) {
			// Lost connection
			_logger.debug("getEventLog: Lost connection");
			// On I/O failure the response built at the start of the method is set to fault and
			// returned.
			response.setFault();
		}
		if (response.success && response.body != null) {
			for (String line : response.body) {
				List<String> fields = NMPOperation.splitNmpLine(line);
				// Only lines whose first field is EVENT (any case) are parsed; all others are
				// skipped silently.
				if (fields.size() <= 1 || !fields.get(0).toUpperCase().equals("EVENT")) {
					// Line blank (no point attempting to parse)
				} else {
					NMPEventInfo event = new NMPEventInfo();
					if (event.parseNMP_Event(fields)) {
						events.put(event.EventIdx, event);
					}
				}
			}
		}
		if (response.success) {
			_logger.trace("getEventLog succeeded");
		} else {
			_logger.debug("getEventLog failed (" + response.responseCode + ")");
		}
		return response;
	}
	
	/**
	 * Parsed OPTION lines are appended to the caller's list. Nothing is cleared or de-duplicated,
	 * so calling twice into one list repeats every setting.
	 */
	public static ResponseNmp getSettings(NMPConnection connection, List<NMPSetting> settings) {
		ResponseNmp response = new ResponseNmp();
		try {
			response = connection.sendCommand("GETOPT");
		} catch (IOException e) {
			// Lost connection
			_logger.debug("LetSettings: Lost connection");
			response.setFault();
		}
		if (response.success && response.body != null) {
			for (String line : response.body) {
				List<String> fields = NMPOperation.splitNmpLine(line);
				if (fields.size() <= 1 || !fields.get(0).toUpperCase().equals("OPTION")) {
					// Line blank (no point attempting to parse)
				} else {
					NMPSetting setting = new NMPSetting();
					if (setting.parseNMP_Setting(fields)) {
						settings.add(setting);
					}
				}
			}
		}
		if (response.success) {
			_logger.trace("getSettings succeeded");
		} else {
			_logger.debug("getSettings failed (" + response.responseCode + ")");
		}
		return response;
	}
	
	public static ResponseNmp getTgtPortStats(NMPConnection connection, HashMap<Integer,NMPTgtPortStats> stats) {
		ResponseNmp response = new ResponseNmp();
		try {
			response = connection.sendCommand("SHOW PORTSTAT");
		} catch (IOException e) {
			// Lost connection
			_logger.debug("getTgtPortStats: Lost connection");
			response.setFault();
		}
		if (response.success) {
			// All stats from one response share the single timestamp taken here, after the reply
			// arrived, so the samples can be compared with each other.
			Date now = new Date();
			if (response.body != null) {
				for (String line : response.body) {
					List<String> fields = NMPOperation.splitNmpLine(line);
					if (fields.size() <= 1 || !fields.get(0).toUpperCase().equals("PORTSTAT")) {
						// Line blank (no point attempting to parse)
					} else {
						NMPTgtPortStats portstats = new NMPTgtPortStats();
						if (portstats.parseNMP_PortStat(fields)) {
							portstats.Timestamp = now;
							// Keyed by target port, so the caller's map keeps the latest sample
							// per port.
							stats.put(portstats.TgtPort, portstats);
						}
					}
				}
			}
		}
		if (response.success) {
			_logger.trace("getTgtPortStats succeeded");
		} else {
			_logger.debug("getTgtPortStats failed (" + response.responseCode + ")");
		}
		return response;
	}
	
	public static ResponseNmp getIOPathStats(NMPConnection connection, String volSerial, HashMap<String,NMPIOPathStats> stats) {
		ResponseNmp response = new ResponseNmp();
		try {
			String cmdline = "SHOW IOSTAT";
			// With no serial, SHOW IOSTAT is sent without an argument.
			if (volSerial != null) {
				cmdline += " " + volSerial;
			}
			response = connection.sendCommand(cmdline);
		} catch (IOException e) {
			// Lost connection
			_logger.debug("getIOPathStats: Lost connection");
			response.setFault();
		}
		if (response.success) {
			Date now = new Date();
			if (response.body != null) {
				for (String line : response.body) {
					List<String> fields = NMPOperation.splitNmpLine(line);
					if (fields.size() <= 1 || !fields.get(0).toUpperCase().equals("IOSTAT")) {
						// Line blank (no point attempting to parse)
					} else {
						NMPIOPathStats iostats = new NMPIOPathStats();
						if (iostats.parseNMP_IOStat(fields)) {
							iostats.Timestamp = now;
							// The key joins initiator and port, for example HostIdent "H1" and
							// TgtPort 2 give "H1-2". One entry is kept per host/port path.
							stats.put(iostats.HostIdent + "-" + iostats.TgtPort, iostats);
						}
					}
				}
			}
		}
		if (response.success) {
			_logger.trace("getIOPathStats succeeded");
		} else {
			_logger.debug("getIOPathStats failed (" + response.responseCode + ")");
		}
		return response;
	}
	
	public static ResponseNmp setSystemBeacon(NMPConnection connection, boolean beaconOn) {
		ResponseNmp response = new ResponseNmp();
		try {
			response = connection.sendCommand("SET BEACON SYSTEM " + (beaconOn ? "ON" : "OFF"));
		} catch (IOException e) {
			// Lost connection
			_logger.debug("setSystemBeacon: Lost connection");
			response.setFault();
		}
		if (response.success) {
			_logger.trace("setSystemBeacon succeeded");
		} else {
			_logger.debug("setSystemBeacon failed (" + response.responseCode + ")");
		}
		return response;
	}

	public static ResponseNmp startSystemMaintenance(NMPConnection connection, String action) {
		ResponseNmp response = new ResponseNmp();

		// Validate action string
		if (action != null) {
			// Upper-casing first lets "reboot" be sent as "MAINT REBOOT".
			action = action.toUpperCase();
			switch (action) {
				case "REBOOT":
				case "SHUTDOWN":
				case "ROLLING":
				case "HOTRESTART":
					// OK
					break;
				default:
				// Any action outside the four accepted ones is cleared to null, so it is handled
				// like a missing action below.
				action = null;
			}
		}
		if (action == null) {
			// Bad action requested
			return new ResponseNmp(false, 999, "");
		}
		try {
			response = connection.sendCommand("MAINT " + action);
		} catch (IOException e) {
			// Lost connection
			_logger.debug("startSystemMaintenance: Lost connection");
			response.setFault();
		}
		if (response.success) {
			_logger.trace("startSystemMaintenance succeeded");
		} else {
			_logger.debug("startSystemMaintenance failed (" + response.responseCode + ")");
		}
		return response;
	}

	public static ResponseNmp setSystemName(NMPConnection connection, String newName) {
		ResponseNmp response = new ResponseNmp();
		
		// Check for valid potential system names
		if (!NMPUtils.isNameValid(newName)) {
			// Invalid system name requested
			return new ResponseNmp(false, 999, "");
		}
		try {
			// The name is sent inside double quotes, and only after NMPUtils.isNameValid accepted
			// it.
			response = connection.sendCommand("SET NAME SYSTEM \"" + newName + "\"");
		} catch (IOException e) {
			// Lost connection
			_logger.debug("setSystemName: Lost connection");
			response.setFault();
		}
		if (response.success) {
			_logger.trace("setSystemName succeeded");
		} else {
			_logger.debug("setSystemName failed (" + response.responseCode + ")");
		}
		return response;
	}
	
	public static ResponseNmp setDriveHotSpare(NMPConnection connection, Integer diskno, boolean spare) {
		ResponseNmp response = new ResponseNmp();
		try {
			// Sending SPARE marks the drive as a hot spare, and UNUSED is sent to release it.
			response = connection.sendCommand("SET DRIVE " + diskno + (spare ? " SPARE" : " UNUSED"));
		} catch (IOException e) {
			// Lost connection
			_logger.debug("setDriveHotSpare: Lost connection");
			response.setFault();
		}
		if (response.success) {
			_logger.trace("setDriveHotSpare succeeded");
		} else {
			_logger.debug("setDriveHotSpare failed (" + response.responseCode + ")");
		}
		return response;
	}

	public static ResponseNmp createPool(NMPConnection connection, List<Integer> disks, String raidLevel, String poolName) {
		ResponseNmp response = new ResponseNmp();

		// Check for valid potential pool names
		if (!NMPUtils.isNameValid(poolName)) {
			// Invalid pool name requested
			return new ResponseNmp(false, 999, "");
		}
		// Check drives
		if (disks.size() == 0) {
			// No 'free' drives provided
			return new ResponseNmp(false, 999, "");
		}
		// Convert
		String driveStr = null;
		// Drive numbers are joined with ';', so [3, 4, 7] becomes "3;4;7" and the command ends in
		// "DRIVES:3;4;7".
		for (Integer diskidx : disks) {
			if (driveStr == null) {
				driveStr = diskidx.toString();
			} else {
				driveStr += ";" + diskidx.toString();
			}
		}

		try {
			response = connection.sendCommand("CREATE FIXEDPOOL " + raidLevel + " 0 \"" + poolName + "\" DRIVES:" + driveStr);
		} catch (IOException e) {
			// Lost connection
			_logger.debug("createPool: Lost connection");
			response.setFault();
		}
		if (response.success) {
			_logger.trace("createPool succeeded");
		} else {
			_logger.debug("createPool failed (" + response.responseCode + ")");
		}
		return response;
	}
	
	public static ResponseNmp setPoolName(NMPConnection connection, String poolID, String newName) {
		ResponseNmp response = new ResponseNmp();
		
		// Check for valid potential pool names
		if (!NMPUtils.isNameValid(newName)) {
			// Invalid pool name requested
			return new ResponseNmp(false, 999, "");
		}
		try {
			response = connection.sendCommand("SET NAME POOL:" + poolID + " \"" + newName + "\"");
		} catch (IOException e) {
			// Lost connection
			_logger.debug("setPoolName: Lost connection");
			response.setFault();
		}
		if (response.success) {
			_logger.trace("setPoolName succeeded");
		} else {
			_logger.debug("setPoolName failed (" + response.responseCode + ")");
		}
		return response;
	}
	
	public static ResponseNmp deletePool(NMPConnection connection, String poolID) {
		ResponseNmp response = new ResponseNmp();
		try {
			response = connection.sendCommand("DELETE POOL:" + poolID);
		} catch (IOException e) {
			// Lost connection
			_logger.debug("deletePool: Lost connection");
			response.setFault();
		}
		if (response.success) {
			_logger.trace("deletePool succeeded");
		} else {
			_logger.debug("deletePool failed (" + response.responseCode + ")");
		}
		return response;
	}
	
	public static ResponseNmp createVolume(NMPConnection connection, String raidLevel, String poolID, String volumeName, Long volumeCapacity) {
		ResponseNmp response = new ResponseNmp();

		// Check for valid potential volume names
		if (!NMPUtils.isNameValid(volumeName)) {
			// Invalid name requested
			return new ResponseNmp(false, 999, "");
		}

		try {
			// Capacity is sent as its decimal toString value. The POOL: suffix is only added when
			// a pool ID is given.
			String cmd = "CREATE AUTOMAGIC " + raidLevel + " " + volumeCapacity.toString() + " \"" + volumeName + "\"";
			if (poolID != null) {
				cmd += " POOL:" + poolID;
			}
			response = connection.sendCommand(cmd);
		} catch (IOException e) {
			// Lost connection
			_logger.debug("createVolume: Lost connection");
			response.setFault();
		}
		if (response.success) {
			_logger.trace("createVolume succeeded");
		} else {
			_logger.debug("createVolume failed (" + response.responseCode + ")");
		}
		return response;
	}
	
	public static ResponseNmp setVolumeName(NMPConnection connection, String volSerial, String newName) {
		ResponseNmp response = new ResponseNmp();
		
		// Check for valid potential volume names
		if (!NMPUtils.isNameValid(newName)) {
			// Invalid volume name requested
			return new ResponseNmp(false, 999, "");
		}
		try {
			response = connection.sendCommand("SET NAME VOL:" + volSerial + " \"" + newName + "\"");
		} catch (IOException e) {
			// Lost connection
			_logger.debug("setVolumeName: Lost connection");
			response.setFault();
		}
		if (response.success) {
			_logger.trace("setVolumeName succeeded");
		} else {
			_logger.debug("setVolumeName failed (" + response.responseCode + ")");
		}
		return response;
	}
	
	public static ResponseNmp resizeVolume(NMPConnection connection, String volSerial, Long newCapacity) {
		ResponseNmp response = new ResponseNmp();
		
		try {
			response = connection.sendCommand("RESIZE VOL:" + volSerial + " " + newCapacity.toString());
		} catch (IOException e) {
			// Lost connection
			_logger.debug("resizeVolume: Lost connection");
			response.setFault();
		}
		if (response.success) {
			_logger.trace("resizeVolume succeeded");
		} else {
			_logger.debug("resizeVolume failed (" + response.responseCode + ")");
		}
		return response;
	}
	
	public static ResponseNmp deleteVolume(NMPConnection connection, String volSerial) {
		ResponseNmp response = new ResponseNmp();
		try {
			// LEAVEPOOL is appended to every volume delete here, while offlineAllSnapshots sends
			// DELETE VOL without it.
			response = connection.sendCommand("DELETE VOL:" + volSerial + " LEAVEPOOL");
		} catch (IOException e) {
			// Lost connection
			_logger.debug("deleteVolume: Lost connection");
			response.setFault();
		}
		if (response.success) {
			_logger.trace("deleteVolume succeeded");
		} else {
			_logger.debug("deleteVolume failed (" + response.responseCode + ")");
		}
		return response;
	}

	/**
	 * Gives every initiator in accessGroups a HostIdent by writing into the caller's objects.
	 * Existing hosts are matched on port type and identifier; unmatched Fibre, SAS and iSCSI
	 * initiators are added with ADD HOST. The response starts as success (true, 0). Each failure
	 * replaces it and the loop carries on, so the last failure seen is the one returned.
	 */
	public static ResponseNmp syncInitiators(NMPConnection connection, NMPSystem nmpSystem, Map<String, List<NMPInitiatorInfo>> accessGroups) {
		ResponseNmp response = new ResponseNmp();
		
		response.setResponse(true, 0, "");
		// Access groups may contain new initiators - make sure they're known to the NMP system
		for (String group : accessGroups.keySet()) {
			// For each access group
			List<NMPInitiatorInfo> nmpInits = accessGroups.get(group);
			
			// For each initiator
			for (NMPInitiatorInfo nmpInit : nmpInits) {
				// Search for a match
				for (String currentIdent : nmpSystem.InitiatorInfo.keySet()) {
					NMPInitiatorInfo currentInit = nmpSystem.InitiatorInfo.get(currentIdent);
					// Only the first match is used. An initiator that arrived with HostIdent
					// already set and has no match keeps that value and is not added.
					if (nmpInit.PortType == currentInit.PortType && nmpInit.Identifier.equals(currentInit.Identifier)) {
						nmpInit.HostIdent = currentInit.HostIdent;
						break;
					}
				}
				
				if (nmpInit.HostIdent == null) {
					// No such initiator defined - add it
					String portType = null;
					// Port types other than these three leave portType null, so no ADD HOST is
					// sent for them and the result is not changed.
					switch (nmpInit.PortType) {
					case Fibre:
						portType = "FIBRE";
						break;
					case SAS:
						portType = "SAS";
						break;
					case iSCSI:
						portType = "ISCSI";
						break;
					}
					if (portType != null) {
						try {
							// The host is added with an empty quoted name. Its new HostIdent comes
							// from the response's responseField.
							ResponseNmp cmdresponse = connection.sendCommand("ADD HOST " + portType + " " + nmpInit.Identifier + " \"\"");
							if (cmdresponse.success && cmdresponse.responseField != null) {
								nmpInit.HostIdent = cmdresponse.responseField;
							} else {
								_logger.warn("Failed to add initiator " + nmpInit.PortType + " " + nmpInit.Identifier);
								// Report in result but carry on syncing for now
								response = cmdresponse;
							}
						} catch (IOException e) {
							// Lost connection
							_logger.debug("syncInitiators: Lost connection");
							// The catch is inside the loop, so after a lost connection the
							// remaining initiators are still tried.
							response.setFault();
						}
					}
				}
			}
		}
		if (response.success) {
			_logger.trace("syncInitiators succeeded");
		} else {
			_logger.debug("syncInitiators failed (" + response.responseCode + ")");
		}
		return response;
	}

	public static ResponseNmp deleteInitiator(NMPConnection connection, String hostIdent) {
		ResponseNmp response = new ResponseNmp();
		try {
			response = connection.sendCommand("DELETE HOST:" + hostIdent);
		} catch (IOException e) {
			// Lost connection
			_logger.debug("deleteInitiator: Lost connection");
			response.setFault();
		}
		if (response.success) {
			_logger.trace("deleteInitiator succeeded");
		} else {
			_logger.debug("deleteInitiator failed (" + response.responseCode + ")");
		}
		return response;
	}

	/**
	 * Renames a host by reading it with SHOW HOST and sending ADD HOST again with the same port
	 * type and identifier under the new name. SHOW HOST must succeed with exactly one body line
	 * that parses. If any step is not met, no ADD HOST is sent and the ResponseNmp built at the
	 * start is returned.
	 */
	public static ResponseNmp setInitiatorName(NMPConnection connection, String hostIdent, String newName) {
		ResponseNmp response = new ResponseNmp();
		
		// Check for valid potential initiator names
		if (!NMPUtils.isNameValid(newName)) {
			// Invalid initiator name requested
			return new ResponseNmp(false, 999, "");
		}
		try {
			// Rename by re-adding the existing host with the new name
			ResponseNmp hostResponse = connection.sendCommand("SHOW HOST " + hostIdent);
			if (hostResponse.success && hostResponse.body != null && hostResponse.body.size() == 1) {
				NMPInitiatorInfo oldInit = new NMPInitiatorInfo();
				List<String> oldFields = splitNmpLine(hostResponse.body.get(0));
				if (oldInit.parseNMP_Host(oldFields)) {
					String portType = null;
					switch (oldInit.PortType) {
					case Fibre:
						portType = "FIBRE";
						break;
					case SAS:
						portType = "SAS";
						break;
					case iSCSI:
						portType = "ISCSI";
						break;
					}
					// The existing host is re-added with its port type and identifier and the new
					// name. A host of another port type cannot be re-added.
					if (portType != null) {
						response = connection.sendCommand("ADD HOST " + portType + " " + oldInit.Identifier + " \"" + newName + "\"");
					}
				}
			}
		} catch (IOException e) {
			// Lost connection
			_logger.debug("setInitiatorName: Lost connection");
			response.setFault();
		}
		if (response.success) {
			_logger.trace("setInitiatorName succeeded");
		} else {
			_logger.debug("setInitiatorName failed (" + response.responseCode + ")");
		}
		return response;
	}

	/**
	 * Success means exactly one VOLUME line with the requested serial. A volume that is
	 * Inaccessible but not in Fault status is reported as success with code 223 "223 Busy", the
	 * busy code setVolumeAccess retries on. Anything else is a fault.
	 */
	public static ResponseNmp checkVolumeReady(NMPConnection connection, String volSerial) {
		ResponseNmp response = new ResponseNmp();
		try {
			response = connection.sendCommand("SHOW VOLUME " + volSerial);
			// More or fewer than one body line is treated as a fault before any parsing.
			if (response.success && (response.body == null || response.body.size() != 1)) {
				// Response without parameter details
				response.setFault();
			}
			if (response.success) {
				boolean found = false;
				if (response.body != null) {
					for (String line : response.body) {
						List<String> fields = NMPOperation.splitNmpLine(line);
						if (fields.size() <= 1 || !fields.get(0).toUpperCase().equals("VOLUME")) {
							// Irrelevant line (no point attempting to parse)
						} else {
							// Parse the VOLUME line
							NMPVolumeInfo volume = new NMPVolumeInfo();
							if (volume.parseNMP_Volume(fields) && volume.Serial.equals(volSerial)) {
								if (volume.Inaccessible && volume.Status != NMPVolumeInfo.VolumeStatus.Fault) {
									// Inaccessible but not faulted - report a 'busy' status
									response.setResponse(true, 223, "223 Busy");
								}
								found = true;
							}
						}
					}
				}
				// The line was present but did not parse or named another serial.
				if (!found) {
					// No volume parameters found matching volSerial equals serial
					response.setFault();
				}
			}
		} catch (IOException e) {
			// Lost connection
			_logger.debug("checkVolumeReady: Lost connection");
			response.setFault();
		}
		if (response.success) {
			_logger.trace("checkVolumeReady succeeded");
		} else {
			_logger.debug("checkVolumeReady failed (" + response.responseCode + ")");
		}
		return response;
	}

	public static ResponseNmp setVolumeAccess(NMPConnection connection, String volSerial, List<NMPInitiatorInfo> nmpInits) {
		ResponseNmp response = new ResponseNmp();
		
		// Only initiators with a HostIdent are sent; for example, idents "5" and "9" give
		// "MULTIPATH 5;9".
		String idents = null;
		if (nmpInits != null) {
			for (NMPInitiatorInfo nmpInit : nmpInits) {
				if (nmpInit.HostIdent != null) {
					if (idents == null) {
						idents = nmpInit.HostIdent;
					} else {
						idents += ";" + nmpInit.HostIdent;
					}
				}
			}
		}
		if (idents == null) {
			// With no usable idents, an empty quoted argument is sent, which asks for an empty
			// access list on the volume.
			idents = "\"\"";
		}
		try {
			for (int retries = 0; retries < NMPOperation.SETVOLUMEACCESS_BUSY_RETRIES; ++retries) {
				// Set access, and try again while the response is busy
				response = connection.sendCommand("SET ACCESS VOL:" + volSerial + " MULTIPATH " + idents);
				// Any code other than busy ends the loop, whether it is success or another
				// failure. After the last busy attempt the 223 response is the one returned.
				if (response.responseCode != 223) {
					break;
				}
				Thread.sleep(NMPOperation.SETVOLUMEACCESS_BUSY_DELAY_MS);
			}
		} catch (IOException e) {
			// Lost connection
			_logger.debug("setVolumeAccess: Lost connection");
			response.setFault();
		} catch (InterruptedException e) {
			_logger.debug("setVolumeAccess: Interrupted");
			response.setFault();
			// The interrupt flag is set again so that code further up can still see the
			// interruption after it was caught here.
			Thread.currentThread().interrupt();
		}
		
		if (response.success) {
			_logger.trace("setVolumeAccess succeeded");
		} else {
			_logger.debug("setVolumeAccess failed (" + response.responseCode + ")");
		}
		return response;
	}
	
	/**
	 * Lists the volume's snapshots and sends DELETE VOL for each one flagged ONLINE. Each failed
	 * delete replaces the response and the loop goes on, so the last failure is returned. An
	 * IOException ends the loop at once with a fault.
	 */
	public static ResponseNmp offlineAllSnapshots(NMPConnection connection, String volSerial) {
		ResponseNmp response = new ResponseNmp();
		
		try {
			response = connection.sendCommand("SHOW SNAPSHOT " + volSerial);
			if (response.success && response.body != null) {
				for (String line : response.body) {
					List<String> fields = NMPOperation.splitNmpLine(line);
					// At least four fields are needed for the serial and flags read below. Lines
					// for other volumes are skipped.
					if (fields.size() <= 3 || !fields.get(0).toUpperCase().equals("SNAPSHOT") || !fields.get(1).equals(volSerial)) {
						// Line blank or not relevant
					} else {
						String snapSerial = fields.get(2);
						// Field 3 is a ';'-separated flag list, and ONLINE must match exactly,
						// including its case.
						List<String> flags = new ArrayList<>(Arrays.asList(fields.get(3).split(";")));
						if (flags.contains("ONLINE")) {
							ResponseNmp delresponse = connection.sendCommand("DELETE VOL:" + snapSerial);
							if (!delresponse.success) {
								// Failed to delete a snapshot
								_logger.debug("offlineAllSnapshots: Failed to offline volume " + volSerial + " snapshot " + snapSerial);
								response = delresponse;
							}
						}
					}
				}
			}
		} catch (IOException e) {
			// Lost connection
			_logger.debug("offlineAllSnapshots: Lost connection");
			response.setFault();
		}
		
		if (response.success) {
			_logger.trace("offlineAllSnapshots succeeded");
		} else {
			_logger.debug("offlineAllSnapshots failed (" + response.responseCode + ")");
		}
		return response;
	}
}
