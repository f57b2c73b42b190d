package com.solsaza.nexsanraid;

import com.solsaza.nmp.NMPConnection;
import com.solsaza.nmp.NMPConnection.ConnectStatus;
import com.solsaza.nmp.NMPConnectionInfo;
import com.solsaza.nmp.NMPInitiatorInfo;
import com.solsaza.nmp.NMPMonitor;
import com.solsaza.nmp.NMPMonitorCallback;
import com.solsaza.nmp.NMPOperation;
import com.solsaza.nmp.NMPPoolInfo;
import com.solsaza.nmp.NMPSystem;
import com.solsaza.nmp.NMPVolumeInfo;
import com.solsaza.nmp.ResponseNmp;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the cached storage systems, the host and datastore topology maps and the persisted
 * settings. It also reacts to NMP and VIM monitor callbacks. _QueryLock is the same object as
 * _UpdateLock, so taking both is re-entrant; every method that takes both takes _UpdateLock first.
 */
public class SolsazaRaidDatabase implements NMPMonitorCallback, SolsazaVimMonitorCallback {
	private static final Log _logger = LogFactory.getLog(SolsazaRaidDatabase.class);

	private final DataService _dataService;
	private final ObjectStore _objectStore;
	private final VimObjectReferenceService _vimObjectRefService;
	private final SolsazaVimManager _vimManager;

	private Boolean _initialized = false;

	// Lock to synchronize all updates by this class
	protected Object _UpdateLock = new Object();
    
    // Lock to synchronize all queries and access to all internal data structures
	protected Object _QueryLock = _UpdateLock;
	
    // Data store variables
	private Map<String, NMPSystem> _nmpSystemMap = new HashMap<String, NMPSystem>();
    /**
     * Replaced as whole maps, never edited in place, so a reader holding an older map sees a
     * consistent snapshot.
     */
    private Map<String, ResObjectInfo> _hostHBAs = new HashMap<String, ResObjectInfo>();
    private Map<String, ResObjectInfo> _datastoreLUNs = new HashMap<String, ResObjectInfo>();
    
    // Connection persistence management variables
    private static final String CONNECTIONS_FILE_DIR = getDataFolder();
    /**
     * The connections file, the settings file and the cache directory all live under the same data
     * folder; the cache is a subdirectory holding one file per SystemID.
     */
    private static final String CONNECTIONS_FILE_PATH =
    		CONNECTIONS_FILE_DIR + File.separator + "connections";
    private static final String CACHE_FILE_DIR = CONNECTIONS_FILE_DIR + File.separator + "cache";
    private File _storedConnectionFile = new  File(CONNECTIONS_FILE_PATH);
    
    // Settings persistence management variables
    private static final String SETTINGS_FILE_DIR = getDataFolder();
    private static final String SETTINGS_FILE_PATH =
    		SETTINGS_FILE_DIR + File.separator + "settings.properties";
    private File _settingsFile = new  File(SETTINGS_FILE_PATH);
    
    // Monitoring and idle timeout variables
    private NMPMonitor _nmpMonitor = new NMPMonitor(this);
    /**
     * Null means no idle countdown is running. idleRefresh treats that as the signal to do a full
     * refresh.
     */
    Timer _idleTimer = null;

    // Settings
    private static int MIN_MONITORING_TIMEOUT_MINS = 15;
    /**
     * Slack used by createVolume and resizeVolume. A requested size within this distance of the
     * limit is snapped to exactly the limit; see the worked numbers in those methods.
     */
    private static final Long CAPACITY_ROUNDING_TOLERANCE = 100000000L;
    private SolsazaSettings _settings = new SolsazaSettings();
    
    public SolsazaRaidDatabase(DataService dataService, SolsazaVimManager vimManager,
    		VimObjectReferenceService vimObjectRefService, ObjectStore objectStore) {
    	_dataService = dataService;
    	_vimManager = vimManager;
      	_vimObjectRefService = vimObjectRefService;
    	_objectStore = objectStore;
    }
    
    /**
     * Runs only once per instance; later calls do nothing.
     */
    public void initialize() {
    	if (!_initialized) {
        	_initialized = true;
        	_logger.debug("Initializing Solsaza RAID Storage 1.2.16 ...");

        	// Read existing settings and persistent connections, and restart monitoring
        	loadSettings();
        	// Must follow loadSettings, because loading connections reads
        	// _settings.nmpMonitorEnabled to decide whether each restored system is monitored.
        	loadConnections();
   	    	
    		// Started after the systems are registered, so monitoring begins with the restored
    		// set.
    		_nmpMonitor.start();
    		
    		_logger.debug("Initialized");
    	}
    }
    
    public void unload() {
    	_logger.debug("Unload");
   		// Monitoring is torn down before the monitor is closed.
   		stopMonitoring();
   		_nmpMonitor.close();
    }
    
    /**
     * With VMWARE_DATA_DIR set to D and user.name set to U, the result is D/U/nexsanraid. Without
     * the variable it is the relative path temp/nexsanraid, resolved against the working
     * directory.
     */
    private static String getDataFolder() {
		String userName = System.getProperty("user.name");
		String baseDir = System.getenv("VMWARE_DATA_DIR");
		if (baseDir != null && baseDir.length() > 0 && userName != null && userName.length() > 0) {
			baseDir += File.separator + userName;
		}
		return ((baseDir == null) ? "temp" : baseDir) + File.separator + "nexsanraid";
    }
    
    private void loadSettings() {
    	_logger.debug("Loading settings");
    	
        // A missing or unreadable file leaves _settings untouched.
        synchronized(_UpdateLock) {
        synchronized(_QueryLock) {
        	InputStream in = null;
        	try {
        		in = new FileInputStream(_settingsFile);
        	} catch(FileNotFoundException e) {
        	}
        	if (in == null) {
        		// Nothing to do (settings file not found)
        		return;
        	}
        	try {
        		Properties props = new Properties();
        		props.load(in);
        		SolsazaSettings newSettings = new SolsazaSettings();
        		
        		String str = props.getProperty("monitor.nmpMonitor");
        		if (str != null) {
        			// Matching ignores case, so the "Enabled"/"Disabled" written by saveSettings
        			// round-trips. Any other value keeps the SolsazaSettings default.
        			if (str.toLowerCase().equals("enabled")) {
        				newSettings.nmpMonitorEnabled = true;
        			}
        			if (str.toLowerCase().equals("disabled")) {
        				newSettings.nmpMonitorEnabled = false;
        			}
        		}
        		str = props.getProperty("monitor.vimMonitor");
        		if (str != null) {
        			if (str.toLowerCase().equals("enabled")) {
        				newSettings.vimMonitorEnabled = true;
        			}
        			if (str.toLowerCase().equals("disabled")) {
        				newSettings.vimMonitorEnabled = false;
        			}
        		}
        		str = props.getProperty("monitor.Timeout");
        		if (str != null) {
        			try {
	        			Integer monitorTimeout = Integer.parseInt(str);
		        		// A non-numeric value is ignored and keeps the default. A value below the
		        		// minimum is raised to it, for example 5 becomes 15.
		        		if (monitorTimeout < MIN_MONITORING_TIMEOUT_MINS) {
		        			monitorTimeout = MIN_MONITORING_TIMEOUT_MINS;
		        		}
	        			newSettings.monitorTimeout = monitorTimeout;
        			} catch (Exception e) {
        			}
        		}
        		// Installed only after the whole file parsed, so an exception midway keeps the
        		// previous settings.
        		_settings = newSettings;
        	} catch(Exception e) {
    			_logger.warn("Unable to load settings", e);
        	} finally {
        		try { in.close(); } catch (IOException e) { }
        	}
        }
        }
    }
	
	/**
	 * Writes the current settings; returns false if the file could not be written. Failures to
	 * create the directory or file are only logged, and the write that follows then fails and
	 * returns false.
	 */
	private boolean saveSettings() {  
    	boolean success = false;

    	synchronized(_UpdateLock) {
        synchronized(_QueryLock) {
	    	// Create snapshot of current settings in Properties class
	    	Properties props = new Properties();
	    	props.put("monitor.nmpMonitor", _settings.nmpMonitorEnabled ? "Enabled" : "Disabled");
	    	props.put("monitor.vimMonitor", _settings.vimMonitorEnabled ? "Enabled" : "Disabled");
	    	props.put("monitor.Timeout", Integer.toString(_settings.monitorTimeout));
	    	
	    	if (!_settingsFile.exists()) {
	    		// Create directory and settings file
	    		File dir = new File(SETTINGS_FILE_DIR);
	    		if (!dir.exists()) {
	    			if (!dir.mkdirs()) {
	    				String errorMsg = "Could not create directory " + SETTINGS_FILE_DIR;
		    			_logger.debug(errorMsg);
	    			}
	    			_logger.debug("Created directory " + SETTINGS_FILE_DIR);
	    		}   		
	    		try {
					_settingsFile.createNewFile();
				} catch (IOException e) {
	    			String errorMsg = "Could not create settings file " + SETTINGS_FILE_PATH;
	    			_logger.debug(errorMsg);
				}
	    	}
	
	    	OutputStream out = null;
	    	try {
	    		out = new FileOutputStream(_settingsFile);
	    		
	    		props.store(out, "Solsaza RAID Storage Settings");
				_logger.info("Settings updated");
				success = true;
			} catch (Exception e) {
    			String errorMsg = "Error while saving settings in " + SETTINGS_FILE_PATH;
    			_logger.debug(errorMsg, e);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						_logger.debug(e);
					}
				}
			}
        }
	    }
    	
    	return success;
    }
	
	public SolsazaSettings getSettings() {
		synchronized(_QueryLock) {
			// Return copy of current settings
    		return new SolsazaSettings(_settings);
		}
	}
	
	/**
	 * The new settings are kept in memory even when saving fails; the return value reports only
	 * the save. The idle timer is restarted so a changed timeout takes effect at once.
	 */
	public boolean setSettings(SolsazaSettings settings) {
		boolean success = false;
		
		synchronized(_UpdateLock) {
		synchronized(_QueryLock) {
	    	try {
	    		// Set the new settings
	    		SolsazaSettings newSettings = new SolsazaSettings(settings);
	    		if (newSettings != null) {
	        		
	    			// Same floor as loadSettings, so a stored timeout is never below
	    			// MIN_MONITORING_TIMEOUT_MINS.
	    			if (newSettings.monitorTimeout < MIN_MONITORING_TIMEOUT_MINS) {
	    				newSettings.monitorTimeout = MIN_MONITORING_TIMEOUT_MINS;
	    			}
	    			_settings = newSettings;
	        	}

	    		// Save the updated settings
	    		success = saveSettings();
	    		startIdleTimer();
	    	} catch(Exception e) {
	    		_logger.debug("Failed to update settings:", e);
	    	}
		}
		}
		
    	return success;
	}
	
    // Returns the cache file for a system, or null if the name does not resolve inside the cache directory
    private static File getCachedFile(String systemID) {
    	// A systemID such as ".." or one containing a separator can resolve outside the cache
    	// directory. The canonical-path check returns null for those.
    	File cachedFile = new File(CACHE_FILE_DIR + File.separator + systemID);
    	try {
    		String dirPath = new File(CACHE_FILE_DIR).getCanonicalPath();
    		// The trailing separator keeps a sibling such as "cache2" from passing as inside
    		// "cache". The directory itself is also rejected.
    		if (cachedFile.getCanonicalPath().startsWith(dirPath + File.separator)) {
    			return cachedFile;
    		}
    	} catch (IOException e) {
    	}
    	return null;
    }
    
    /**
     * The cast is unchecked here. A wrong type surfaces as ClassCastException at the caller's
     * assignment, inside the caller's catch.
     */
    @SuppressWarnings("unchecked")
	private static<T> T readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	return (T) in.readObject();
    }

    // Closes a file stream whose object stream could not be opened on it.
    private static void closeQuietly(InputStream in) {
    	if (in != null) {
    		try {
    			in.close();
    		} catch (IOException e) {
    			_logger.debug(e);
    		}
    	}
    }
    
    /**
     * Returns null when the name resolves outside the cache directory, the file is missing, or its
     * contents cannot be read as an NMPSystem.
     */
    private NMPSystem loadCachedSystem(String systemID) {
    	NMPSystem nmpSystem = null;
    	String cachedfilename = CACHE_FILE_DIR + File.separator + systemID;
    	
    	_logger.debug("Loading cached system " + systemID);

        synchronized(_UpdateLock) {
        synchronized(_QueryLock) {
	    	// Get reference to cached object file, open it, and read stored object
	    	File cachedFile = getCachedFile(systemID);
	    	ObjectInputStream in = null;
	    	FileInputStream fileIn = null;
	    	try {
	    		if (cachedFile != null) {
	    			fileIn = new FileInputStream(cachedFile);
	    			in = new ObjectInputStream(fileIn);
	    		}
	    	} catch(Exception e) {
	    		closeQuietly(fileIn);
	    	}
	    	if (in == null) {
	    		_logger.debug("No cached system file " + cachedfilename);
	    		return null;
	    	}
	    	
	    	try {
	    		nmpSystem = readObject(in);
	    	} catch(Exception e) {
	    		_logger.debug("Unable to read cached system file " + cachedfilename + ": " + e.getMessage());
	    		nmpSystem = null;
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					_logger.debug(e);
				}
			}
        }
	    }

    	// Debug info
    	if (nmpSystem != null) {
	       	_logger.debug("Loaded cached system " + systemID
	       		+ " '" + nmpSystem.SystemInfo.FriendlyName + "'"
	       		+ ", updated " + nmpSystem.getLastUpdated());
    	}
	    
    	return nmpSystem;
    }
    
    /**
     * Only called for systems whose SystemID passes getCachedFile; any other name is logged and
     * skipped.
     */
    private void saveCachedSystem(NMPSystem nmpSystem) {
    	String systemID = nmpSystem.SystemInfo.SystemID;
    	String cachedfilename = CACHE_FILE_DIR + File.separator + systemID;
    	
    	_logger.debug("Saving cached system " + systemID);

        synchronized(_UpdateLock) {
        synchronized(_QueryLock) {
        	File cachedFile = getCachedFile(systemID);
	    	if (cachedFile == null) {
	    		_logger.debug("Invalid system cache file name " + cachedfilename);
	    		return;
	    	}
	    	ObjectOutputStream out = null;
	    	if (!cachedFile.exists()) {
	    		// Create system cache file
	    		File dir = new File(CACHE_FILE_DIR);
	    		if (!dir.exists()) {
	    			if (!dir.mkdirs()) {
	    				String errorMsg = "Could not create system cache directory " + CACHE_FILE_DIR;
		    			_logger.debug(errorMsg);
	    			}
	    			_logger.debug("Created directory " + CACHE_FILE_DIR);
	    		}
	    		try {
					cachedFile.createNewFile();
				} catch (IOException e) {
	    			String errorMsg = "Could not create system cache file " + cachedfilename;
	    			_logger.debug(errorMsg);
	    		}
	    	}
	    	try {
	    		// Save system data to file
	    		out = new ObjectOutputStream(new FileOutputStream(cachedFile));
                out.writeObject(nmpSystem);
			} catch (Exception e) {
    			String errorMsg = "Error saving system cache file " + cachedfilename;
    			_logger.debug(errorMsg, e);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						_logger.debug(e);
					}
				}
			}
	    }
    	}
    }
    
    /**
     * Restores each stored connection. It uses the cached system when one exists with the same
     * SystemID; otherwise it rebuilds the system from the connection info without connecting
     * (connect=false). Entries without a SystemID are skipped.
     */
    private void loadConnections() {    	
    	_logger.debug("Loading persistent connections");
    	
        synchronized(_UpdateLock) {
        synchronized(_QueryLock) {
        	ObjectInputStream in = null;
	    	FileInputStream fileIn = null;
	    	List<NMPConnectionInfo> storedConnections = null;
	    	try {
	    		fileIn = new FileInputStream(_storedConnectionFile);
	    		in = new ObjectInputStream(fileIn);
	    	} catch(Exception e) {
	    		if (fileIn != null) {
	    			_logger.debug("Unable to read persistent connections file " + CONNECTIONS_FILE_PATH + ": " + e.getMessage());
	    			closeQuietly(fileIn);
	    		}
	    	}
	    	if (in == null) {
	    		_logger.debug("No persistent connections file " + CONNECTIONS_FILE_PATH);
	    		return;
	    	}
	    	
	    	try {
	    		// Read list of stored connections
	    		storedConnections = readObject(in);
			} catch (Exception e) {
				_logger.debug("Error loading persistent connections file "
						+ CONNECTIONS_FILE_PATH + ": " + e.getMessage());
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					_logger.debug(e);
				}
			}
	    	
	    	if (storedConnections != null) {
	        	for (NMPConnectionInfo connectionInfo : storedConnections) {
	        		if ((connectionInfo.SystemID != null) && connectionInfo.SystemID.length() > 0) {
	        			NMPSystem nmpSystem = loadCachedSystem(connectionInfo.SystemID);
	        			// The SystemID inside the cached object must equal the requested one. A
	        			// cache file holding another system is not used.
	        			if ((nmpSystem != null) && (nmpSystem.SystemInfo.SystemID.equals(connectionInfo.SystemID))) {
	        				// Load stored connection information into saved system
	        				nmpSystem.setConnectionInfo(connectionInfo);
	        				_nmpSystemMap.put(connectionInfo.SystemID, nmpSystem);
	        				// Monitoring follows the setting loaded just before this.
	        				if (_settings.nmpMonitorEnabled) {
	        					// Start monitoring loaded system
	        					_nmpMonitor.monitorSystem(nmpSystem.SystemInfo.SystemID, nmpSystem.SystemInfo.IPAddress);
	        				}
	        			} else {
	        				// Update this system
	        				updateSystem(connectionInfo, false);
	        			}
	        		}
	        	}
	    	}
	    }
        }
    }
    
    // Save current persistent connections to a file
    public void saveConnections() {
       	// Rewrites the whole file from the current map. Systems with no connection info or no
       	// SystemID are left out, so they are not restored on the next load.
       	synchronized(_UpdateLock) {
        synchronized(_QueryLock) {
	    	ObjectOutputStream out = null;
	    	
	    	// Create snapshot of active stored connections
	    	List<NMPConnectionInfo> storedConnections = new ArrayList<NMPConnectionInfo>();
	    	for (String systemID : _nmpSystemMap.keySet()) {
	    		_logger.debug("System: " + systemID);
	    		NMPConnectionInfo store = _nmpSystemMap.get(systemID).getConnectionInfo();
	    		if (store != null && store.SystemID != null) {
    				storedConnections.add(store);
	    		}
	    	}
			_logger.debug("Saving " + storedConnections.size() + " persistent connections");
	
			if (!_storedConnectionFile.exists()) {
				// Create persistent connections file
				File dir = new File(CONNECTIONS_FILE_DIR);
	    		if (!dir.exists()) {
	    			if (!dir.mkdirs()) {
	    				String errorMsg = "Could not create directory " + CONNECTIONS_FILE_DIR;
		    			_logger.debug(errorMsg);
	    			}
	    			_logger.debug("Created directory " + CONNECTIONS_FILE_DIR);
	    		}
				try {
					_storedConnectionFile.createNewFile();
				} catch (IOException e) {
	    			String errorMsg = "Could not create persistent connections file " + CONNECTIONS_FILE_PATH;
	    			_logger.debug(errorMsg);
				}
			}
	    	try {
	    		// Save connection data to file
	    		out = new ObjectOutputStream(new FileOutputStream(_storedConnectionFile));
                out.writeObject(storedConnections);
			} catch (Exception e) {
    			String errorMsg = "Error saving persistent connections file " + CONNECTIONS_FILE_PATH;
    			_logger.debug(errorMsg, e);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						_logger.debug(e);
					}
				}
			}
        }
       	}
    }
        
    // Get cached system data. Connection status may be returned as "NotConnected."
	public NMPSystem getSystem(String systemID)  {
		synchronized(_QueryLock) {
    		return _nmpSystemMap.get(systemID);
    	}
	}
	
	// Remove a Solsaza system
	public boolean removeSystem(String systemID)  {
		// Monitoring stops before the entry leaves the map. The cache file is deleted, but the
		// connections file still lists the system until saveConnections runs.
		synchronized(_UpdateLock) {
        synchronized(_QueryLock) {
	    	if (!_nmpSystemMap.containsKey(systemID)) {
	    		return false;
	    	}
	    	_nmpMonitor.removeSystem(systemID);
	    	_nmpSystemMap.remove(systemID);

	    	// Delete cached system
	    	File cachedFile = getCachedFile(systemID);
	    	if (cachedFile != null && cachedFile.exists()) {
	    		try {
		    		cachedFile.delete();
	    		} catch (Exception e) {};
	    	}
	    	
	    	return true;
        }
		}
	}

	/**
	 * A failed connection without a SystemID is dropped. A failed refresh of a known system keeps
	 * its old data and updates only the status. Anything else replaces the entry; only successful
	 * results are written to the cache file.
	 */
	private void storeSystem(NMPSystem nmpSystem) {
		String systemID = nmpSystem.SystemInfo.SystemID;
    	boolean valid = (nmpSystem.getConnectStatus() == ConnectStatus.Success);
    	synchronized(_UpdateLock) {
	    	// Make sure we at least have a non-empty SystemID if the connection failed
	    	if (!valid && (systemID == null || systemID.length() == 0))
	    		return;
	
	    	synchronized(_QueryLock) {
				// setConnectStatus gets null as its last argument here, while offlineSystem passes
				// the last contact time.
				if (!valid && _nmpSystemMap.containsKey(systemID)) {
					// Failure updating existing system. Retain old data, update error status.
					_nmpSystemMap.get(systemID).setConnectStatus(nmpSystem.getConnectStatus(),
							nmpSystem.getLastConnectionAttempt(), null);
				} else {
					// Store this system in internal data structure
					_nmpSystemMap.put(systemID, nmpSystem);
			    	// Called after the put, so the object store sees the new system data.
			    	_objectStore.updateVolumes(systemID);
			    	if (_settings.nmpMonitorEnabled) {
			    		// Configure monitoring for this system
		    			_nmpMonitor.monitorSystem(systemID, nmpSystem.SystemInfo.IPAddress);
			    	}
					// A failed new system stays in the map with its error status, but it is not
					// cached, so a stale or empty snapshot is never written.
					if (valid) {
				    	// Save system to cached object file
				    	saveCachedSystem(nmpSystem);
					}
				}
	    	}
    	}
	}
	
	// Update a Solsaza system. Returns null on failure; otherwise the system ID
	public String updateSystem(NMPConnectionInfo connectionInfo, boolean connect) {
		// Returns null when there is no IP address or the resulting system has no SystemID.
		// Otherwise the result is stored through storeSystem, including failed connections.
		_logger.debug("updateSystem: " + connectionInfo.SystemID
				+ " (" + connectionInfo.IPAddress + ") - " + connectionInfo.FriendlyName
				+ " (" + connectionInfo.UserName + ") connect=" + connect);
		if ((connectionInfo.IPAddress == null) || (connectionInfo.IPAddress.length() == 0)) {
			return null;
		}
		
		NMPSystem nmpSystem = new NMPSystem(connectionInfo, connect);
		
		String systemID = nmpSystem.SystemInfo.SystemID;
		if (systemID == null || systemID.length() == 0)
			return null;

    	storeSystem(nmpSystem);
		_logger.debug("UpdateSystem: " + systemID + " status " + nmpSystem.getConnectStatus());
		
		return systemID;
	}
	
	// Refresh data for the given system. Store updated data if fetch succeeds
	public boolean refreshSystem(String systemID, boolean save) {
		NMPConnectionInfo connectionInfo = null;
		boolean success = false;
		
		NMPSystem nmpSystem = getSystem(systemID);
		if (nmpSystem == null) {
			return false;
		}
		connectionInfo = nmpSystem.getConnectionInfo();
		
		if (connectionInfo != null) {
			// Refresh system data (connect and request all info)
			updateSystem(connectionInfo, true);
			// Reread because storeSystem may have replaced the entry. On failure the old entry
			// remains with a non-Success status, so success is judged from the stored status.
			nmpSystem = getSystem(systemID);
			if (nmpSystem != null && nmpSystem.getConnectStatus() == ConnectStatus.Success) {
				success = true;
			}
		}

		// Connections are saved only after a successful refresh.
		if (success && save) {
			// Save current connections to file
			saveConnections();
		}
		
		return success;		
	}
	
	// Take a system "offline" (e.g., in case of monitoring event)
	public boolean offlineSystem(String systemID, boolean save, Date lastContact) {
		// Keeps all cached data and only marks the system not connected with the given
		// last-contact time. Returns false only for an unknown system.
		boolean success = false;
		
        _logger.debug("offlineSystem: " + systemID);
        synchronized(_UpdateLock) {
        synchronized(_QueryLock) {
		
	    	NMPSystem nmpSystem = _nmpSystemMap.get(systemID);
	    	if (nmpSystem == null) {
	    		return false;
	    	}
	    	
	    	nmpSystem.setConnectStatus(ConnectStatus.ErrorNotConnected, null, lastContact);
	    	// Rewritten so a reload shows the offline status instead of the last connected
	    	// snapshot.
	    	saveCachedSystem(nmpSystem);
    		success = true;
	    	
	    	if (success && save) {
	    		// Save current connections to file
	    		saveConnections();
	    	}
	    	
	    	return success;
    	}
        }
	}
	
	// Returns list of all stored system IDs
	public List<String> getAllSystemIDs() {
    	List<String> systemIDs = new ArrayList<String>();
    	
    	synchronized(_QueryLock) {
	    	systemIDs.addAll(_nmpSystemMap.keySet());
    	}
    	
    	return systemIDs;
	}
	
	// Refresh connections between hosts and LUNs
	public boolean refreshSanTopology() {	
    	synchronized(_UpdateLock) {
        synchronized(_QueryLock) {
    	
	        try {
				Map<String, ResObjectInfo> newHostHBAs = new HashMap<String, ResObjectInfo>();
				Map<String, ResObjectInfo> newDatastoreLUNs = new HashMap<String, ResObjectInfo>();
				
	            if (_vimManager.getSanTopology(newHostHBAs, newDatastoreLUNs)) {
	            	_hostHBAs = newHostHBAs;
	            	_datastoreLUNs = newDatastoreLUNs;
	            }
	            else {
	            	_logger.debug("Error in refreshSanTopology - no results");
	            }
	    	}
	    	catch (Exception ex) {
	    		_logger.debug("Error in refreshSanTopology: ", ex);
	    	}
        }
	    }
	    		
		if (_settings.vimMonitorEnabled) {
			_vimManager.startMonitoring(this);
		}
    	
		return true;
	}
	
	// Task to connect/refresh data from a Solsaza system
	private class querySystemTask implements Callable<NMPSystem> {
		private final NMPConnectionInfo connectionInfo;
	    public querySystemTask(NMPConnectionInfo connectionInfo) {
	    	this.connectionInfo = connectionInfo;
	    }
	    public NMPSystem call() throws Exception {
	    	if (connectionInfo.IPAddress == null || connectionInfo.IPAddress.length() == 0) {
	    		return null;
	    	}
	    	
    		return new NMPSystem(connectionInfo, true);
	    }
	}
	
	// Refresh data from all Solsaza systems. Returns false on error.
	public boolean refreshAll() {
		boolean success = true;
		
		_logger.debug("refreshAll (" + getAllSystemIDs().size() + " systems)");
		
		// Create list of stored connection info. Synchronize only to get list.
		// This avoids blocking on a long-running (i.e., multiple connect timeouts to Solsaza system)
		List<NMPConnectionInfo> connections = new ArrayList<NMPConnectionInfo>();
        // The lock is held only while copying connection info. Connecting to several systems can
        // take several timeouts, and must not block queries or monitor callbacks.
        synchronized(_QueryLock) {
	    	for (String systemID : _nmpSystemMap.keySet()) {
	    		connections.add(_nmpSystemMap.get(systemID).getConnectionInfo());
	    	}
        }
		
		// newFixedThreadPool rejects a size of zero, so this guard is needed when no systems are
		// stored.
		if (connections.size() > 0) {
			// Run one thread per system
	    	ExecutorService executor = Executors.newFixedThreadPool(connections.size());
			try {
		  	    List<Callable<NMPSystem>> tasks = new ArrayList<Callable<NMPSystem>>();
		  	    for (NMPConnectionInfo connectionInfo : connections) {
		  	    	tasks.add(new querySystemTask(connectionInfo));
		  	    }
	  	      
		  	    // Execute tasks
		  	    _logger.trace("refreshAll: starting " + tasks.size() + " tasks");
		  	    // Blocks until every task has finished, successfully or not.
		  	    List<Future<NMPSystem>> taskResults = executor.invokeAll(tasks);
		  	    _logger.trace("refreshAll: completed " + taskResults.size() + " tasks");     
		  	    
		  	    // Collect results
		  	    for (Future<NMPSystem> taskResult : taskResults) {
		  	    	// get() rethrows a task's exception. That ends result collection and makes
		  	    	// refreshAll return false.
		  	    	NMPSystem nmpSystem = taskResult.get();
		  	    	// Synchronization to update system data is carried out in storeSystem
		  	    	if (nmpSystem != null) {
		  	    		storeSystem(nmpSystem);
		  	    	}
		  	    }
			} catch (Exception e) {
				_logger.debug("refreshAll failed: ", e);
				success = false;
			} finally {
				executor.shutdown();
			}
		}
		
		_logger.trace("refreshAll: all system tasks completed: " + success);
		if (!refreshSanTopology()) {
			success = false;
		}

		// Save current connections to file
		saveConnections();

        // Restart idle timeout timer
        startIdleTimer();

		return success;
	}
	
    // NMP Monitoring Notification: Refresh data from NMP-enabled storage device when event is triggered
    public void doNMPMonitorEvent(String systemID) {
        refreshSystem(systemID, true);
    }
    
    // NMP Monitoring Notification: Take system "offline" when unable to get trap dispatcher status
    public void doNMPMonitorOffline(String systemID, Date lastContact) {
        // TODO: How to detect ESX server shutting down, at which point monitoring is no longer necessary?
   		offlineSystem(systemID, true, lastContact);
    }
    
    // VI Monitoring Notification: Refresh topology map when event is triggered
    public void doSolsazaVimMonitorEvent(List<ResObjectInfo> changedObjs) {
    	// Applies incremental VIM changes to copies of both topology maps and installs the copies
    	// when done. A removed key is first set to null and stripped at the end, so the other
    	// loops skip null entries.
    	boolean fullRefresh = false;
    	boolean removed = false;
    	
    	// Process individual changed objects relative to current topology and create new maps
    	synchronized(_UpdateLock) {
        synchronized(_QueryLock) {
    		// Entries are rebuilt rather than reused, so the maps being replaced are left
    		// unchanged.
    		Map<String, ResObjectInfo> hostHBAs = new HashMap<String, ResObjectInfo>();
    		Map<String, ResObjectInfo> datastoreLUNs = new HashMap<String, ResObjectInfo>();
    		for (String key : _hostHBAs.keySet()) {
    			ResObjectInfo oldObj = _hostHBAs.get(key);
    			if (oldObj != null) {
	    			hostHBAs.put(key, new ResObjectInfo(key, oldObj.resourceObject, oldObj.name,
	    				oldObj.status, oldObj.accessible));
    			}
    		}
    		for (String key : _datastoreLUNs.keySet()) {
    			ResObjectInfo oldObj = _datastoreLUNs.get(key);
    			if (oldObj != null) {
	    			datastoreLUNs.put(key, new ResObjectInfo(key, oldObj.resourceObject, oldObj.name,
	    				oldObj.status, oldObj.accessible));
    			}
    		}
    		   		
    		for (ResObjectInfo changedObj : changedObjs) {
    			try {
    				Map<String, ResObjectInfo> map = null;
    				// HostSystem changes update hostHBAs and Datastore changes update
    				// datastoreLUNs. Other types are skipped.
    				if (_vimObjectRefService.getResourceObjectType(changedObj.resourceObject)
    					.equals("HostSystem")) {
						map = hostHBAs;
    				}
    				else if (_vimObjectRefService.getResourceObjectType(changedObj.resourceObject)
        					.equals("Datastore")) {
    					map = datastoreLUNs;
    				}
    				else {
    					_logger.trace("doSolsazaVimMonitorEvent: unexpected object type "
    						+ _vimObjectRefService.getResourceObjectType(changedObj.resourceObject));
    					continue;
    				}
    				
    				// Object was removed; delete all references to it
    				if (changedObj.key == null && changedObj.name == null &&
    						changedObj.status == null && changedObj.accessible == null) {
    		    		// A change with key, name, status and accessible all null marks the object
    		    		// as gone. Every entry whose resource UID matches becomes null. The
    		    		// key-null branch below then finds only nulls for this object and changes
    		    		// nothing.
    		    		for (String key : map.keySet()) {
    		    			if (map.get(key) != null && _vimObjectRefService.getUid(map.get(key).resourceObject)
    		    					.equals(_vimObjectRefService.getUid(changedObj.resourceObject))) {
    		    				map.put(key, null);
    		    				removed = true;
    		    			}
    		    		} 
    				}
    				// New information is available
      				if (changedObj.key != null) {
      					// Information is missing; fill in any null fields with current data (if available)
    	    			if (changedObj.name == null || changedObj.status == null || changedObj.accessible == null) {
    	    				// Object exists; update existing information for this object
    	    				for (String key : map.keySet()) {
    	    					// Missing fields are filled from the first matching entry. The
    	    					// loop stops as soon as all three fields are known.
    	    					if (map.get(key) != null && _vimObjectRefService.getUid(map.get(key).resourceObject)
    		    					.equals(_vimObjectRefService.getUid(changedObj.resourceObject))) {
    	    						ResObjectInfo oldObj = map.get(key);
    	    						ResObjectInfo newObj = new ResObjectInfo(changedObj.key, changedObj.resourceObject,
    	    							changedObj.name != null ? changedObj.name : oldObj.name,
    	    							changedObj.status != null ? changedObj.status : oldObj.status,
    	    							changedObj.accessible != null ? changedObj.accessible : oldObj.accessible);
    	    						changedObj = newObj;
    	    						
    	    						// Take ResObjectInfo from first matching entry; don't necessarily
    	    						// need to update other entries with same reference
    	    						if (changedObj.name != null && changedObj.status != null && changedObj.accessible != null) {
    	    							break;
    	    						}
    	    					}
    	    				}
    	    			}
    	    			// Merge updated information into full topology with all complete data
    	    			if (changedObj.name != null && changedObj.status != null && changedObj.accessible != null) {
    	    				// When key is non-null it is treated as the full list of keys that now
    	    				// refer to this object.
    	    				@SuppressWarnings("unchecked")
							List<String> newKeys = (List<String>)changedObj.key;
    	    				
    		    			// Remove any Map entries that no longer contain this object
    	    	    		for (String key : map.keySet()) {
    	    	    			if (map.get(key) != null && _vimObjectRefService.getUid(map.get(key).resourceObject)
    	    	    					.equals(_vimObjectRefService.getUid(changedObj.resourceObject))) {
    	    	    				boolean found = false;
    	    	    				for (String newKey : newKeys) {
    	    	    					if (newKey.equals(key)) {
    	    	    						found = true;
    	    	    						break;
    	    	    					}
    	    	    				}
    	    	    				// Example: the object was under keys a and b and the change
    	    	    				// lists b and c. Key a becomes null here, and b and c are
    	    	    				// written below with the new data.
    	    	    				if (!found) {
    	    	    					map.put(key, null);
    	    	    					removed = true;
    	    	    				}
    	    	    			}
    	    	    		}
    	    	    		
    	    	    		// Add/update remaining ("still active") entries for this object
    	    				for (String key : newKeys) {
    	    					map.put(key, new ResObjectInfo(key, changedObj.resourceObject, changedObj.name,
    		    					changedObj.status, changedObj.accessible));
    	    				}
    	    			}
    	    			else {
    	    				// System is missing information - do full refresh later
    	    				_logger.trace("doSolsazaVimMonitorEvent: No cached information for "
    		    				+ _vimObjectRefService.getUid(changedObj.resourceObject));
    	    				// The incremental result is still installed below; a full topology
    	    				// reload then replaces it.
    	    				fullRefresh = true;
    	    			}
     				}
      				else {
      					// No key list supplied; update the remaining fields of existing entries for this object
	    	    		for (String key : map.keySet()) {
	    	    			// No key list was given, so only existing entries for this object are
	    	    			// updated. Fields left null in the change keep their old values.
	    	    			if (map.get(key) != null && _vimObjectRefService.getUid(map.get(key).resourceObject)
	    	    					.equals(_vimObjectRefService.getUid(changedObj.resourceObject))) {
	    	    				// Object exists; update existing information for this object
	    	    				ResObjectInfo oldObj = map.get(key);
	    	    				ResObjectInfo newObj = new ResObjectInfo(changedObj.key, changedObj.resourceObject,
	    	    					changedObj.name != null ? changedObj.name : oldObj.name,
	    	    					changedObj.status != null ? changedObj.status : oldObj.status,
	    	    					changedObj.accessible != null ? changedObj.accessible : oldObj.accessible);
	    	    				map.put(key, newObj);
	    	    			}
	    	    		}
      				}
    			} catch (Exception e) {
    				_logger.trace("doSolsazaVimMonitorEvent: Failed to process change notification: ", e);
    			}
    		}
    		
    		// Stripped only when something was nulled, since nulls arise only from removals.
    		if (removed) {
	    		// Clean up map
	    		for (Iterator<Map.Entry<String, ResObjectInfo>> it = hostHBAs.entrySet().iterator(); it.hasNext(); ) {
	    			Map.Entry<String, ResObjectInfo> entry = it.next();
	    			if (entry.getValue() == null) {
	    				it.remove();
	    			}
	    		}
	    		for (Iterator<Map.Entry<String, ResObjectInfo>> it = datastoreLUNs.entrySet().iterator(); it.hasNext(); ) {
	    			Map.Entry<String, ResObjectInfo> entry = it.next();
	    			if (entry.getValue() == null) {
	    				it.remove();
	    			}
	    		}
    		}

    		// Copy new maps to topology map
    		_hostHBAs = hostHBAs;
    		// Installed before any full refresh, so refreshSanTopology can overwrite it with a
    		// complete reload.
    		_datastoreLUNs = datastoreLUNs;		
    		
    		if (fullRefresh) {
    			// Reload the whole topology
				_logger.trace("doSolsazaVimMonitorEvent: full refresh required");
    			refreshSanTopology();
    		}
        }
    	}
    }
    
    // Refresh data on idle and restart the idle timer
    protected void idleRefresh() {
        // Runs only while a user session server exists. A refresh runs only after the idle timeout
        // has cleared _idleTimer; otherwise only the countdown is restarted.
        boolean refresh = false;
        synchronized(_QueryLock) {
	        // Refresh topology data if it has been previously requested
	        if (_vimManager.getUserSessionServerCount() > 0) {
	        	// Refresh topology data if it isn't in progress
	        	if (_idleTimer == null) {
	        		_logger.debug("idleRefresh");
	        		refresh = true;
	        	}
		        // Restart timer. A running timer also keeps other callers from starting a refresh
		        // while this one runs.
	    		startIdleTimer();
	        }
        }
        // refreshAll connects to every system, so it runs outside the lock; it restarts the idle
        // timer itself.
        if (refresh) {
        	refreshAll();
        }
    }
    
    // Start timeout timer for idle disable
    protected void startIdleTimer() {
        synchronized(_QueryLock) {
	    	if (_idleTimer != null) {
	    		// Cancel existing timeout timer
	    		_idleTimer.cancel();
	    	}
			long timeout = _settings.monitorTimeout;
			// Clamped again because _settings may hold an unclamped default that never passed
			// setSettings or loadSettings.
			if (timeout < MIN_MONITORING_TIMEOUT_MINS) {
				timeout = MIN_MONITORING_TIMEOUT_MINS;
			}
			// Minutes to milliseconds: 15 minutes gives 15 * 60 * 1000 = 900,000 ms.
			timeout = timeout * 60 * 1000;
			// A new Timer is created every time; the previous one was cancelled above.
			_idleTimer = new Timer();
			_idleTimer.schedule(new TimerTask() {    
			    public void run() {
			    	idleTimeout();
			    }
			}, timeout);
        }
    }

    // Disable monitoring when timeout timer expires
    protected void idleTimeout() {
        synchronized(_QueryLock) {
            _logger.trace("idleTimeout");
            // Clears _idleTimer through stopMonitoring, so the next idleRefresh does a full
            // refresh.
            stopMonitoring();
        }
    }
    
    // Stop all monitoring
    public void stopMonitoring() {
        synchronized(_QueryLock) {
            _logger.trace("stopMonitoring");
            if (_idleTimer != null) {
    			_idleTimer.cancel();
            }
    		// Set to null even when no timer ran; idleRefresh relies on null meaning idle.
    		_idleTimer = null;
    		_vimManager.stopMonitoring();
    		_nmpMonitor.removeAll();
        }
    }
    
	// Get current host HBA map
	public Map<String, ResObjectInfo> getHostHBAs() {
		// Returns the live map object. It is replaced, never modified, when the topology changes.
		return _hostHBAs;
	}
	
	// Get current datastore:LUN map
	public Map<String, ResObjectInfo> getDatastoreLUNs() {
		return _datastoreLUNs;
	}
	
	// Set beacon on a Solsaza system. Sets a fault on failure.
	public ResponseNmp setSystemBeacon(String systemID, boolean beaconOn) {
		ResponseNmp response = new ResponseNmp();
		
		NMPSystem nmpSystem = _nmpSystemMap.get(systemID);
		if (nmpSystem == null) {
			response.setFault();
			return response;
		}
		
		try {
	   		NMPConnection connection;
   			connection = new NMPConnection(nmpSystem.getConnectionInfo());
   			// Unknown system: fault. If connect() does not return Success, the response built
   			// above is returned unchanged. After a successful operation the system is refreshed
   			// and connections are saved; a failed refresh turns the result into a fault even
   			// though the device already applied the change. Exceptions are logged and the response
   			// as it stood is returned. The other operations below follow the same pattern.
   			if (connection.connect() == ConnectStatus.Success) {
   				response = NMPOperation.setSystemBeacon(connection, beaconOn);
   				if (!response.success) {
   					_logger.warn("setSystemBeacon: failed to set system beacon: "
   						+ response.response);
   				}
   			}
   			if (response.success && !refreshSystem(systemID, true)) {
   				// Set FAULT code if the refresh failed
   				response.setFault();
   			}
		} catch (Exception e) {
   			_logger.warn("setSystemBeacon: failed to set system beacon: ", e);
		}
		
		return response;
	}
	
	// Start system maintenance on a Solsaza system. Sets a fault if the system is unknown.
	public ResponseNmp startSystemMaintenance(String systemID, String action) {
		ResponseNmp response = new ResponseNmp();
		
		NMPSystem nmpSystem = _nmpSystemMap.get(systemID);
		if (nmpSystem == null) {
			response.setFault();
			return response;
		}
		
		try {
	   		NMPConnection connection;
   			connection = new NMPConnection(nmpSystem.getConnectionInfo());
   			if (connection.connect() == ConnectStatus.Success) {
   				response = NMPOperation.startSystemMaintenance(connection, action);
   				if (!response.success) {
   					_logger.warn("startSystemMaintenance: failed to start system maintenance: "
   						+ response.response);
   				}
   			}
   			if (response.success) {
   			}
		} catch (Exception e) {
   			_logger.warn("startSystemMaintenance: failed to start system maintenance: ", e);
		}
		
		return response;
	}
	
	// Set name on a Solsaza system. Sets a fault on failure.
	public ResponseNmp setSystemName(String systemID, String newName) {
		ResponseNmp response = new ResponseNmp();
		
		NMPSystem nmpSystem = _nmpSystemMap.get(systemID);
		if (nmpSystem == null) {
			response.setFault();
			return response;
		}
		
		try {
	   		NMPConnection connection;
   			connection = new NMPConnection(nmpSystem.getConnectionInfo());
   			if (connection.connect() == ConnectStatus.Success) {
   				response = NMPOperation.setSystemName(connection, newName);
   				if (!response.success) {
   					_logger.warn("setSystemName: failed to set system name: "
   						+ response.response);
   				}
   			}
   			if (response.success && !refreshSystem(systemID, true)) {
   				// Set FAULT code if the refresh failed
   				response.setFault();
   			}
		} catch (Exception e) {
   			_logger.warn("setSystemName: failed to set system name: ", e);
		}
		
		return response;
	}
	
	// Set/clear disk spare status on a drive. Sets a fault on failure.
	public ResponseNmp setDriveHotSpare(String systemID, Integer diskno, boolean spare) {
		ResponseNmp response = new ResponseNmp();
		
		NMPSystem nmpSystem = _nmpSystemMap.get(systemID);
		// Checked against cached DriveInfo, so a drive added since the last refresh is refused
		// until the next refresh.
		if (nmpSystem == null || !nmpSystem.DriveInfo.containsKey(diskno)) {
			response.setFault();
			return response;
		}
		
		try {
	   		NMPConnection connection;
   			connection = new NMPConnection(nmpSystem.getConnectionInfo());
   			if (connection.connect() == ConnectStatus.Success) {
   				response = NMPOperation.setDriveHotSpare(connection, diskno, spare);
   				if (!response.success) {
   					_logger.warn("setDriveHotSpare: failed to set spare: "
   						+ response.response);
   				}
   			}
   			if (response.success && !refreshSystem(systemID, true)) {
   				// Set FAULT code if the refresh failed
   				response.setFault();
   			}
		} catch (Exception e) {
   			_logger.warn("setDriveHotSpare: failed to set spare: ", e);
		}
		
		return response;
	}
	
	// Set initiator friendly name. Sets a fault on failure.
	public ResponseNmp setInitiatorName(String systemID, String hostIdent, String newName) {
		ResponseNmp response = new ResponseNmp();
		
		NMPSystem nmpSystem = _nmpSystemMap.get(systemID);
		// Checked against cached InitiatorInfo from the last refresh.
		if (nmpSystem == null || !nmpSystem.InitiatorInfo.containsKey(hostIdent)) {
			response.setFault();
			return response;
		}
		
		try {
	   		NMPConnection connection;
   			connection = new NMPConnection(nmpSystem.getConnectionInfo());
   			if (connection.connect() == ConnectStatus.Success) {
   				response = NMPOperation.setInitiatorName(connection, hostIdent, newName);
   				if (!response.success) {
   					_logger.warn("setInitiatorName: failed to set initiator name: "
   						+ response.response);
   				}
   			}
   			if (response.success && !refreshSystem(systemID, true)) {
   				// Set FAULT code if the refresh failed
   				response.setFault();
   			}
		} catch (Exception e) {
   			_logger.warn("setInitiatorName: failed to set pool name: ", e);
		}
		
		return response;
	}
	
	// Delete an initiator. Sets a fault on failure.
	public ResponseNmp deleteInitiator(String systemID, String hostIdent) {
		ResponseNmp response = new ResponseNmp();
		
		NMPSystem nmpSystem = _nmpSystemMap.get(systemID);
		if (nmpSystem == null || !nmpSystem.InitiatorInfo.containsKey(hostIdent)) {
			response.setFault();
			return response;
		}
		
		try {
	   		NMPConnection connection;
   			connection = new NMPConnection(nmpSystem.getConnectionInfo());
   			if (connection.connect() == ConnectStatus.Success) {
   				response = NMPOperation.deleteInitiator(connection, hostIdent);
   				if (!response.success) {
   					_logger.warn("deleteInitiator: failed to delete initiator: "
   						+ response.response);
   				}
   			}
   			if (response.success && !refreshSystem(systemID, true)) {
   				// Set FAULT code if the refresh failed
   				response.setFault();
   			}
		} catch (Exception e) {
   			_logger.warn("deleteInitiator: failed to delete initiator: ", e);
		}
		
		return response;
	}
	
	// Set volume name on a Solsaza system. Sets a fault on failure.
	public ResponseNmp setVolumeName(String systemID, String volSerial, String newName) {
		ResponseNmp response = new ResponseNmp();
		
		NMPSystem nmpSystem = _nmpSystemMap.get(systemID);
		if (nmpSystem == null || !nmpSystem.VolumeInfo.containsKey(volSerial)) {
			response.setFault();
			return response;
		}
		
		try {
	   		NMPConnection connection;
   			connection = new NMPConnection(nmpSystem.getConnectionInfo());
   			if (connection.connect() == ConnectStatus.Success) {
   				response = NMPOperation.setVolumeName(connection, volSerial, newName);
   				if (!response.success) {
   					_logger.warn("setVolumeName: failed to set volume name: "
   						+ response.response);
   				}
   			}
   			if (response.success && !refreshSystem(systemID, true)) {
   				// Set FAULT code if the refresh failed
   				response.setFault();
   			}
		} catch (Exception e) {
   			_logger.warn("setVolumeName: failed to set volume name: ", e);
		}
		
		return response;
	}
	
	// Create a pool/LDEV. Sets a fault on failure.
	public ResponseNmp createPool(String systemID, List<Integer> disks, String raidLevel, String poolName) {
		ResponseNmp response = new ResponseNmp();
		
		NMPSystem nmpSystem = _nmpSystemMap.get(systemID);
		if (nmpSystem == null) {
			response.setFault();
			return response;
		}
		
		try {
	   		NMPConnection connection;
   			connection = new NMPConnection(nmpSystem.getConnectionInfo());
   			if (connection.connect() == ConnectStatus.Success) {
   				response = NMPOperation.createPool(connection, disks, raidLevel, poolName);
   				if (!response.success) {
   					_logger.warn("createPool: failed to create pool: "
   						+ response.response);
   				}
   			}
   			if (response.success && !refreshSystem(systemID, true)) {
   				// Set FAULT code if the refresh failed
   				response.setFault();
   			}
		} catch (Exception e) {
   			_logger.warn("createPool: failed to create pool: ", e);
		}
		
		return response;
	}
	
	// Set name on a pool/LDEV. Sets a fault on failure.
	public ResponseNmp setPoolName(String systemID, String poolID, String newName) {
		ResponseNmp response = new ResponseNmp();
		
		NMPSystem nmpSystem = _nmpSystemMap.get(systemID);
		if (nmpSystem == null || !nmpSystem.PoolInfo.containsKey(poolID)) {
			response.setFault();
			return response;
		}
		
		try {
	   		NMPConnection connection;
   			connection = new NMPConnection(nmpSystem.getConnectionInfo());
   			if (connection.connect() == ConnectStatus.Success) {
   				response = NMPOperation.setPoolName(connection, poolID, newName);
   				if (!response.success) {
   					_logger.warn("setPoolName: failed to set pool name: "
   						+ response.response);
   				}
   			}
   			if (response.success && !refreshSystem(systemID, true)) {
   				// Set FAULT code if the refresh failed
   				response.setFault();
   			}
		} catch (Exception e) {
   			_logger.warn("setPoolName: failed to set pool name: ", e);
		}
		
		return response;
	}
	
	// Delete a pool/LDEV. Sets a fault on failure.
	public ResponseNmp deletePool(String systemID, String poolID) {
		ResponseNmp response = new ResponseNmp();
		
		NMPSystem nmpSystem = _nmpSystemMap.get(systemID);
		if (nmpSystem == null || !nmpSystem.PoolInfo.containsKey(poolID)) {
			response.setFault();
			return response;
		}
		
		try {
	   		NMPConnection connection;
   			connection = new NMPConnection(nmpSystem.getConnectionInfo());
   			if (connection.connect() == ConnectStatus.Success) {
   				response = NMPOperation.deletePool(connection, poolID);
   				if (!response.success) {
   					_logger.warn("deletePool: failed to delete pool: "
   						+ response.response);
   				}
   			}
   			if (response.success && !refreshSystem(systemID, true)) {
   				// Set FAULT code if the refresh failed
   				response.setFault();
   			}
		} catch (Exception e) {
   			_logger.warn("deletePool: failed to delete pool: ", e);
		}
		
		return response;
	}
	
	// Create a volume within a pool/LDEV. Sets a fault on failure.
	public ResponseNmp createVolume(String systemID, String poolID, String volumeName, Long volumeCapacity) {
		ResponseNmp response = new ResponseNmp();
		
		NMPSystem nmpSystem = _nmpSystemMap.get(systemID);
		if (nmpSystem == null || !nmpSystem.PoolInfo.containsKey(poolID)) {
			response.setFault();
			return response;
		}
		
		NMPPoolInfo nmpPool = nmpSystem.PoolInfo.get(poolID);
		// The target must be a non-primordial pool with exactly one capacity entry. Its free space
		// and RAID level are read from that entry.
		if (nmpPool.Primordial || nmpPool.Capacity == null || nmpPool.Capacity.size() != 1) {
			_logger.info("createVolume: invalid target pool " + poolID);
			response.setFault();
			return response;
		}
		
		// Example with free = 5,000,000,000: a request of 5,050,000,000 is 50,000,000 over, within
		// tolerance, and becomes 5,000,000,000. A request of 4,950,000,000 is rounded up to
		// 5,000,000,000. A request of 4,800,000,000 is kept.
		if (volumeCapacity > nmpPool.Capacity.get(0).Free) {
			if ((volumeCapacity - nmpPool.Capacity.get(0).Free) <= CAPACITY_ROUNDING_TOLERANCE) {
				// Round down to free capacity
				volumeCapacity = nmpPool.Capacity.get(0).Free;
			}
		}
		else {
			if ((nmpPool.Capacity.get(0).Free - volumeCapacity) <= CAPACITY_ROUNDING_TOLERANCE) {
				// Round up to free capacity
				volumeCapacity = nmpPool.Capacity.get(0).Free;
			}						
		}
		// True only when the request was above free space by more than the tolerance.
		if (volumeCapacity > nmpPool.Capacity.get(0).Free) {
			// Could not round new capacity to a valid value; create operation would fail
			_logger.info("createVolume: new capacity " + volumeCapacity
				+ " is invalid: free=" + nmpPool.Capacity.get(0).Free);
			response.setFault();
			return response;
		}
		
		String raidLevel = nmpPool.Capacity.get(0).RaidLevel;

		try {
	   		NMPConnection connection;
   			connection = new NMPConnection(nmpSystem.getConnectionInfo());
   			if (connection.connect() == ConnectStatus.Success) {
   				response = NMPOperation.createVolume(connection, raidLevel, poolID, volumeName, volumeCapacity);
   				if (!response.success) {
   					_logger.warn("createVolume: failed to create volume: "
   						+ response.response);
   				}
   			}
   			if (response.success && !refreshSystem(systemID, true)) {
   				// Set FAULT code if the refresh failed
   				response.setFault();
   			}
		} catch (Exception e) {
   			_logger.warn("createVolume: failed to create volume: ", e);
		}
		
		return response;
	}
	
	// Resize a volume. Sets a fault on failure.
	public ResponseNmp resizeVolume(String systemID, String volSerial, Long newCapacity, boolean allowShrink) {
		ResponseNmp response = new ResponseNmp();
		
		NMPSystem nmpSystem = _nmpSystemMap.get(systemID);
		if (nmpSystem == null || !nmpSystem.VolumeInfo.containsKey(volSerial)) {
			response.setFault();
			return response;
		}

		NMPVolumeInfo nmpVolume = nmpSystem.VolumeInfo.get(volSerial);

		// Example with MaxCapacity = 10,000,000,000: a request of 9,950,000,000 or 10,050,000,000
		// becomes 10,000,000,000. A request of 10,200,000,000 stays too large and is refused
		// below.
		if (newCapacity > nmpVolume.MaxCapacity) {
			if ((newCapacity - nmpVolume.MaxCapacity) <= CAPACITY_ROUNDING_TOLERANCE) {
				// Round down to maximum capacity
				newCapacity = nmpVolume.MaxCapacity;
			}
		}
		else {
			if ((nmpVolume.MaxCapacity - newCapacity) <= CAPACITY_ROUNDING_TOLERANCE) {
				// Round up to maximum capacity
				newCapacity = nmpVolume.MaxCapacity;
			}									
		}
		// A size below the current capacity is allowed only with allowShrink. With current
		// 6,000,000,000, a request of 5,000,000,000 and allowShrink false is a fault.
		if ((newCapacity < nmpVolume.Capacity && !allowShrink) || newCapacity > nmpVolume.MaxCapacity) {
			// Could not round new capacity to a valid value; resize operation would fail
			_logger.info("resizeVolume: new capacity " + newCapacity
				+ " is invalid (current=" + nmpVolume.Capacity
				+ ", max=" + nmpVolume.MaxCapacity);
			response.setFault();
			return response;
		}
		
		try {
	   		NMPConnection connection;
   			connection = new NMPConnection(nmpSystem.getConnectionInfo());
   			if (connection.connect() == ConnectStatus.Success) {
   				response = NMPOperation.resizeVolume(connection, volSerial, newCapacity);
   				if (!response.success) {
   					_logger.warn("resizeVolume: failed to resize volume: "
   						+ response.response);
   				}
   			}
   			if (response.success && !refreshSystem(systemID, true)) {
   				// Set FAULT code if the refresh failed
   				response.setFault();
   			}
		} catch (Exception e) {
   			_logger.warn("resizeVolume: failed to resize volume: ", e);
		}
		
		return response;
	}
	
	// Assign existing volume to initiator. Sets a fault on failure.
	public ResponseNmp assignVolume(String systemID, String volSerial, List<NMPInitiatorInfo> nmpInits) {
		ResponseNmp response = new ResponseNmp();
		
		NMPSystem nmpSystem = _nmpSystemMap.get(systemID);
		if (nmpSystem == null || !nmpSystem.VolumeInfo.containsKey(volSerial)) {
			response.setFault();
			return response;
		}

		try {
	   		NMPConnection connection;
   			connection = new NMPConnection(nmpSystem.getConnectionInfo());
   			if (connection.connect() == ConnectStatus.Success) {
   				response = NMPOperation.setVolumeAccess(connection, volSerial, nmpInits);
   				if (!response.success) {
   					_logger.warn("assignVolume: failed to assign volume: "
   						+ response.response);
   				}
   			}
   			if (response.success && !refreshSystem(systemID, true)) {
   				// Set FAULT code if the refresh failed
   				response.setFault();
   			}
		} catch (Exception e) {
   			_logger.warn("assignVolume: failed to assign volume: ", e);
		}
		
		return response;
	}
	
	// Delete an exported volume. Sets a fault on failure.
	public ResponseNmp deleteVolume(String systemID, String volSerial) {
		ResponseNmp response = new ResponseNmp();
		
		NMPSystem nmpSystem = _nmpSystemMap.get(systemID);
		if (nmpSystem == null || !nmpSystem.VolumeInfo.containsKey(volSerial)) {
			response.setFault();
			return response;
		}

		try {
	   		NMPConnection connection;
   			connection = new NMPConnection(nmpSystem.getConnectionInfo());
   			if (connection.connect() == ConnectStatus.Success) {
   				response = NMPOperation.deleteVolume(connection, volSerial);
   				if (!response.success) {
   					_logger.warn("deleteVolume: failed to delete volume: "
   						+ response.response);
   				}
   			}
   			if (response.success && !refreshSystem(systemID, true)) {
   				// Set FAULT code if the refresh failed
   				response.setFault();
   			}
		} catch (Exception e) {
   			_logger.warn("deleteVolume: failed to delete volume: ", e);
		}
		
		return response;
	}
}
