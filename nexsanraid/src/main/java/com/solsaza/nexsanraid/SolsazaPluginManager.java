package com.solsaza.nexsanraid;

import com.solsaza.nexsanraid.SolsazaPluginUpdateStatus.UpdateStatus;
import com.solsaza.nexsanraid.vcinstall.HttpConnection;
import com.solsaza.nexsanraid.vcinstall.PluginInfo;
import com.solsaza.nexsanraid.vcinstall.VimConnection;
import com.vmware.vise.security.ClientSessionEndListener;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;

import java.util.Date;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SolsazaPluginManager implements ClientSessionEndListener {

	private static final Log _logger = LogFactory.getLog(SolsazaPluginManager.class);
	private final UserSessionService _userSessionService;
	private final SolsazaEventManager _eventManager;
	private final SolsazaVimManager _vimManager;
	private SolsazaPluginUpdateStatus _updateStatus = new SolsazaPluginUpdateStatus();
	private boolean _initialized = false;
	private final boolean VALIDATE_THUMBPRINT = false;

	/**
	 * Constructor, allows dependency injection
	 * 
	 * @param userSessionService User session service instance
	 * @param eventManager Event manager instance
	 * @param vimManager VIM manager instance
	 */
	public SolsazaPluginManager(
			UserSessionService userSessionService,
			SolsazaEventManager eventManager,
			SolsazaVimManager vimManager)
	{
		if (userSessionService == null || eventManager == null || vimManager == null) {
			throw new IllegalArgumentException("constructor args cannot be null.");
		}
		_userSessionService = userSessionService;
		_eventManager = eventManager;
		_vimManager = vimManager;
	}
	
	/**
	 * Initialization callback
	 */
	public synchronized void init() {
		_logger.debug("PluginManager: init");
	}
	
	/**
	 * Destruction callback
	 */
	public synchronized void destroy() {
		_logger.debug("PluginManager: destroy");
	}
	
	/**
	 * One-time initialization, skipped once initialized
	 */
    public synchronized void initialize() {
    	if(_initialized) {
    		return;
    	}
		_logger.trace("initializing...");
		_logger.trace("initialized");
        return;
    }
    
	/**
	 * Invoked on client logout
	 * 
	 * @param clientId Client session id
	 */
    @Override
	public synchronized void sessionEnded(String clientId) {
    	_logger.debug("Logging out client session - "+clientId);
    }
    
	/**
	 * Returns current update status
	 * 
	 * @return Current update status instance
	 */
    public synchronized SolsazaPluginUpdateStatus getStatus() {
    	return _updateStatus;
    }

	/**
	 * Updates current update status
	 * 
	 * @param newStatus Update status instance
	 */
    private synchronized void updateStatus(SolsazaPluginUpdateStatus newStatus) {
    	_updateStatus = newStatus;
    }

    /**
     * Checks for plugin updates and tracks status with an event task
     * 
     * @return True if the check succeeds, false otherwise
     */
	public boolean checkUpdates() {
		Object errorCode = null;	// no errors
		boolean success = true;

		initialize();
		
		Object taskObj = null;
		taskObj = _eventManager.createTask(null, "com.solsaza.nexsanraid.event.checkUpdates",
			false, "Check for Solsaza RAID Storage plugin updates");

		SolsazaPluginUpdateStatus status = new SolsazaPluginUpdateStatus();
		status.checked = new Date();
		_eventManager.updateTask(taskObj, 10, null);	// percent done
		
		// get installed plugin(s), latest version, latest URL
		status.installedMatch = true;
		UserSession userSession = _userSessionService.getUserSession();
		if (userSession != null && userSession.serversInfo != null) {
	        for (ServerInfo sinfo : userSession.serversInfo) {
	            try {
	            	_vimManager.addThumbprint(sinfo.thumbprint);

	            	// get plugin extension installed for this server
		            VimConnection vc = new VimConnection(SolsazaVimManager.getThreadVimPort(), sinfo.serviceUrl, null, sinfo.sessionCookie);
	            	PluginInfo p = vc.getPluginExtension("com.solsaza.nexsanraid");
	            	if(p != null) {
	            		_logger.debug("checkUpdates: server "+sinfo.serviceGuid+" has plugin version "+p.Version);
	            		if(status.installed != null) {
	            			int compPlugin = p.compareTo(status.installed);
	            			if (compPlugin != 0) {
	            				// different versions installed - status is warning
	            				status.installedMatch = false;
	            			}
	            			if (compPlugin > 0) {
	            				// plugin newer than current highest - consider this current
	            				status.installed = p;
	            			}
	            		}
	            		else {
	            			// no current installed - consider this current
	            			status.installed = p;
	            		}
	            	}
	            	else {
	            		// no plugin installed for this server - status is warning
	            		_logger.debug("checkUpdates: server "+sinfo.serviceGuid+" has no plugin installed");
	            		status.installedMatch = false;
	            	}
        		}
        		catch (Exception e) {
        			_logger.debug("Unable to get plugin status for vCenter server " + sinfo.serviceGuid , e);
        			// unknown plugin for this server - status is warning
        			status.installedMatch = false;
        		}
			}
	        _vimManager.releaseThreadVimPort();
		}
		else {
			_logger.trace("checkUpdates: no user sessions");
		}
		_eventManager.updateTask(taskObj, 60, null);	// percent done

		if (status.installed != null)
		{
			// get plugin extension URL and validate package
			String pluginInfoURL = status.installed.PackageURL;
			String serverThumbprint = null;
			if (pluginInfoURL != null
					&& !pluginInfoURL.toLowerCase().startsWith("https://") 
					&& !pluginInfoURL.toLowerCase().startsWith("http://")
					)
			{
				_logger.warn("Invalid plugin URL: "+pluginInfoURL);
				pluginInfoURL = null;
			}
			if (pluginInfoURL != null)
			{
				PluginInfo pluginInfo = null;
				String sourcePath = null;
				
				// strip .zip package file if provided and add '/' if needed
				if (pluginInfoURL.toLowerCase().endsWith(".zip")) {
					pluginInfoURL = pluginInfoURL.substring(0, 
							pluginInfoURL.lastIndexOf('/'));
				}
				if (!pluginInfoURL.endsWith("/")) {
					pluginInfoURL = pluginInfoURL + "/";
				}
				sourcePath = pluginInfoURL;	// save for later
				
				try {
					// search URL and parent folders for plugin.xml
					while(pluginInfoURL != null) {
						
						// check if plugin exists in this folder
						PluginInfo plugin = HttpConnection.getPluginInfo(pluginInfoURL, serverThumbprint, null);
						if(plugin == null) {
							break;
						}
						
						// got a plugin - continue up the chain in case a more recent plugin exists
						if (pluginInfo == null || plugin.compareTo(pluginInfo) > 0) {
							sourcePath = pluginInfoURL;
							pluginInfo = plugin;
						}
						pluginInfoURL = pluginInfoURL.substring(0, pluginInfoURL.length() - 1);
						// stop when we get above the range of possible folders
						if(pluginInfoURL.length()-pluginInfoURL.replace("/", "").length() < 3) {
							break;
						}
						// move to the parent folder
						pluginInfoURL = pluginInfoURL.substring(0, pluginInfoURL.lastIndexOf('/'));
						pluginInfoURL = pluginInfoURL + "/";
					}
				}
				catch (Exception e) {
                    _logger.trace("checkUpdates: " + pluginInfoURL + " - exception ", e);
                    if(pluginInfo == null && e instanceof SSLHandshakeException) {
                    	status.updateStatus = UpdateStatus.Error;
                        status.updateStatusText = "SSL handshake error accessing installation URL";
                        status.sourcePath = sourcePath;
                        success = false;
                    }
				}

				if(pluginInfo != null) {
                    _logger.debug("checkUpdates: URL " + pluginInfo.PackageURL + " has plugin version "+pluginInfo.Version);
                    status.available = pluginInfo;
                    status.sourcePath = sourcePath;
                    
					if (!HttpConnection.validatePluginPackage(pluginInfo.PackageURL, pluginInfo.ServerThumbprint)) {
						_logger.debug("checkUpdates: URL " + pluginInfo.PackageURL + " is not accessible");
						status.updateStatus = UpdateStatus.Error;
						status.updateStatusText = "Failed to access installation package";
						success = false;
					}
				}
				else {
					// no plugin found
					if (status.updateStatus != UpdateStatus.Error) {
						status.updateStatus = UpdateStatus.Error;
						status.updateStatusText = "Failed to access installation URL";
						status.sourcePath = sourcePath;
                        success = false;
					}
                }
			}
			else	// no update URL
			{
				_logger.debug("No plugin installation URL found.");
				status.updateStatus = UpdateStatus.Error;
				status.updateStatusText = "Invalid installation URL";
                success = false;
			}
		}
		else	// plugin not installed for any server
		{
			_logger.debug("No installed plugin found.");
			status.updateStatus = UpdateStatus.Warning;
			status.updateStatusText = "Not installed";
            success = false;
		}
		
		status.setUpdateStatus();
		updateStatus(status);
		
		// complete the event task
		_eventManager.completeTask(taskObj, success, errorCode);
		
		// return check status for caller
		return success;
	}

	/**
     * Installs a plugin update on all vCenter servers and tracks status with an event task
     * 
	 * @param pluginInfo Solsaza RAID plugin information
	 * @return True if succeeds, false otherwise
	 */
	public boolean installUpdate(PluginInfo pluginInfo) {
		Object errorCode = null;	// no errors
		boolean success = true;

		initialize();
		
		Object taskObj = null;
		taskObj = _eventManager.createTask(null, "com.solsaza.nexsanraid.event.installUpdate",
			false, "Install Solsaza RAID Storage plugin update");
		_eventManager.updateTask(taskObj, 10, null);	// percent done
		
		// revalidate package URL to make sure its valid
		if (!HttpConnection.validatePluginPackage(pluginInfo.PackageURL, pluginInfo.ServerThumbprint)) {
			_logger.warn("installUpdate: Unable to validate plugin package "+pluginInfo.PackageURL);
            success = false;
		}
		
		// install plugin on all vCenter servers
		if(success)
		{
			UserSession userSession = _userSessionService.getUserSession();
			if (userSession != null && userSession.serversInfo != null) {
				int serveridx = 0;
				int servercount = userSession.serversInfo.length;
		        for (ServerInfo sinfo : userSession.serversInfo) {
					_eventManager.updateTask(taskObj, 20+(80*serveridx/servercount), null);	// percent done
					
		            try {
		            	_vimManager.addThumbprint(sinfo.thumbprint);

	                	VimConnection vc = new VimConnection(SolsazaVimManager.getThreadVimPort(), sinfo.serviceUrl, null, sinfo.sessionCookie);
	                	vc.registerPluginExtension(pluginInfo);
		            }
	            	catch (Exception e) {
	            		_logger.debug("Unable to register plugin for vCenter server " + sinfo.serviceGuid , e);
	            		success = false;
	                }
					serveridx++;
		        }
		        _vimManager.releaseThreadVimPort();
			}
			else {
				_logger.trace("installUpdate: no user session");
			}
		}
		
		// set up new status
		if(success)
		{
			SolsazaPluginUpdateStatus status = new SolsazaPluginUpdateStatus();
			status.checked = new Date();
			status.available = pluginInfo;
			status.installed = pluginInfo;
			status.installedMatch = true;
			status.sourcePath = _updateStatus.sourcePath;
			status.setUpdateStatus();
			updateStatus(status);
		}
		
		// complete the event task
		_eventManager.completeTask(taskObj, success, errorCode);
		
		// return install status for caller
		return success;
	}
	
}
