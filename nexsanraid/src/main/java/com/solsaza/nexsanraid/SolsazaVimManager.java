/*
 * Manages a static pool of vim25 SOAP ports, bound to vCenter servers from the current UI user
 * session, and runs datastore, LUN, host storage, VM registration and privilege operations on
 * them. Each public operation borrows the calling thread's port with getThreadVimPort, binds it to
 * one server with getServiceContent (endpoint URL plus session cookie), issues PropertyCollector
 * queries and host storage calls, and returns the port with releaseThreadVimPort. Operations on
 * several hosts first group the host references by server GUID. They then resolve each connected
 * host's storage system and datastore system, and pick LUNs by comparing canonical names with
 * SOLSAZA_LUN_NAA_PREFIX and the caller's WWN. The pool, the per-thread cache and the VimService
 * are static, so all instances share them, and all access to them is guarded by the pool list's
 * monitor. The class also starts and stops one SolsazaVimMonitor thread per server and feeds
 * server thumbprints to the trust manager.
 */
package com.solsaza.nexsanraid;

import com.vmware.vim25.ArrayOfDatastoreHostMount;
import com.vmware.vim25.ArrayOfHostDatastoreBrowserSearchResults;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.FileInfo;
import com.vmware.vim25.HostConfigManager;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25.HostDiskPartitionAttributes;
import com.vmware.vim25.HostDiskPartitionInfo;
import com.vmware.vim25.HostDiskPartitionSpec;
import com.vmware.vim25.HostMountInfo;
import com.vmware.vim25.HostResignatureRescanResult;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.HostScsiDisk;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.HostUnresolvedVmfsExtent;
import com.vmware.vim25.HostUnresolvedVmfsResignatureSpec;
import com.vmware.vim25.HostUnresolvedVmfsVolume;
import com.vmware.vim25.InvalidDatastoreState;
import com.vmware.vim25.InvalidStateFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NotFoundFaultMsg;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimService;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VmfsDatastoreCreateSpec;
import com.vmware.vim25.VmfsDatastoreExpandSpec;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.VmfsDatastoreOption;
import com.vmware.vise.security.ClientSessionEndListener;
import com.vmware.vise.usersession.ServerInfo;
import com.vmware.vise.usersession.UserSession;
import com.vmware.vise.usersession.UserSessionService;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.MessageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This manager acts a facade for interacting with all VIM servers
 */
public class SolsazaVimManager implements ClientSessionEndListener {

    private static final Log _logger = LogFactory.getLog(SolsazaVimManager.class);
    private boolean isRegistered = false;

    /**
     * Set once by the constructor, which rejects null, so most methods dereference it without a
     * null check.
     */
    private final UserSessionService _userSessionService;
    /**
     * Converts between UI object references and server GUID, type and value pairs; also set once
     * and never null after construction.
     */
    private final VimObjectReferenceService _objectRefService;

    /**
     * Used as both the type and the value of the ManagedObjectReference passed to
     * retrieveServiceContent, which is the fixed root object every vim25 session starts from.
     */
    private static final String SERVICE_INSTANCE = "ServiceInstance";

    /**
     * Static and shared by every instance; destroy sets it to null, after which createVimPort can
     * no longer make new ports and only hands out ones already in the pool.
     */
    private static VimService _vimService = new VimService();
    /**
     * Free ports waiting to be borrowed; the list object also serves as the single lock for the
     * pool, the per-thread cache and the VimService reference.
     */
    private static ArrayList<VimPortType> _vimPortPool = new ArrayList<>();
    /**
     * Maps a thread to the port it has borrowed, so repeated getThreadVimPort calls on one thread
     * return the same port. It is null after destroy, which is why every reader checks it first.
     * Entries for threads that have died are moved back to the pool by releaseStaleThreadVimPorts.
     */
    private static Map<Thread, VimPortType> _vimPortCache = new HashMap<>();

    /**
     * A LUN matches a WWN only when its canonical name starts with this prefix and the name minus
     * its first four characters ("naa.") equals the WWN, ignoring case.
     */
    private static final String SOLSAZA_LUN_NAA_PREFIX = "naa.6000402";

    /**
     * One monitor thread per server GUID, guarded by synchronizing on this map itself; a key can
     * map to null after stopMonitoring, which startMonitoring treats the same as a missing entry.
     */
    private Map<String, SolsazaVimMonitor> vimMonitors = new HashMap<>();

    /**
     * Collects server certificate thumbprints from addThumbprint; init installs it as the default
     * through setDefault.
     */
    private SolsazaSSLTrustManager _trustManager = new SolsazaSSLTrustManager();

    public SolsazaVimManager(
            VimObjectReferenceService objectReferenceService,
            UserSessionService userSessionService) {

        // Validate constructor arguments
        if (objectReferenceService == null ||
                userSessionService == null) {

            // Thrown before either field is assigned, so a constructed manager always holds both
            // services.
            throw new IllegalArgumentException("constructor args cannot be null.");
        } else {
            _objectRefService = objectReferenceService;
            _userSessionService = userSessionService;
        }
    }

    /**
     * Initializes VIM service
     */
    public void init() {
        _logger.debug("VimManager: init");

        // Install the trust manager as default
        _trustManager.setDefault();

        // Initialize basic VIM service
        _logger.trace("initializing vimService...");
        // The pool is empty at startup, so createVimPort (reentering this same lock) asks the
        // VimService for a new port, and adding it back pre-fills the pool with one ready port.
        synchronized (_vimPortPool) {
            // Initialize the first vimport in the pool.
            VimPortType vimPort = createVimPort();
            if (vimPort != null) {
                _vimPortPool.add(vimPort);
            }
        }
        _logger.trace("vimService initialized");
    }

    public void destroy() {
        _logger.debug("VimManager: destroy");
        // Monitor threads are stopped while they can still be reached through the map below.
        stopMonitoring();
        synchronized (_vimPortPool) {
            // Ports still held by threads at this moment are not returned anywhere; only pooled
            // and cached references are dropped.
            _vimPortPool.clear();
            _vimPortCache.clear();
            _vimPortCache = null;
            _vimService = null;
        }
        synchronized (vimMonitors) {
            vimMonitors.clear();
        }
    }

    /**
     * Create a new vimport for a given thread.
     * The client of this should ensure that it is finally cleared using
     * releaseThreadVimPort or the resource will be wasted.
     * @return vim port
     */
    public static VimPortType createVimPort() {
        // Returns a free pooled port if there is one, else a new port from the VimService, or null
        // when neither works; exceptions are logged and yield null rather than propagating.
        VimPortType vimPort = null;
        synchronized (_vimPortPool) {
            _logger.trace("createVimPort (" + _vimPortPool.size() + " pooled, " + (_vimPortCache != null ? _vimPortCache.size() : 0) + " cached)");
            // Dead threads' ports go back to the pool first, so they can be reused here before a
            // new port is created.
            releaseStaleThreadVimPorts();
            try {
                if (_vimPortPool.size() > 0) {
                    // Taking from index 0 while releases append at the end gives first-in,
                    // first-out reuse of pooled ports.
                    vimPort = _vimPortPool.remove(0);
                }
                // A new port is made only when the pool gave nothing and destroy has not cleared
                // the service.
                if (vimPort == null && _vimService != null) {
                    vimPort = _vimService.getVimPort();
                }
                if (vimPort == null) {
                    _logger.error("createVimPort null");
                }
            } catch (Exception e) {
                _logger.error("createVimPort failed: ", e);
            }
        }
        return vimPort;
    }

    public static VimPortType getThreadVimPort() {
        // Lookup and insertion share the pool lock because the cache is a plain HashMap that many
        // threads touch; a thread that already holds a port gets it back without drawing another
        // from the pool.
        VimPortType vimPort = null;
        Thread t = Thread.currentThread();
        _logger.trace("getThreadVimPort ["+t.getName()+"]");
        synchronized (_vimPortPool) {
            try {
                if (_vimPortCache != null) {
                    vimPort = _vimPortCache.get(t);
                }
                if (vimPort != null) {
                    return vimPort;
                }
                // No cached port yet, so one is borrowed; the call reenters the same lock, which
                // Java monitors allow.
                vimPort = createVimPort();
                // After destroy the cache is null, so the port is handed out unrecorded and
                // releaseThreadVimPort cannot return it to the pool.
                if (vimPort != null && _vimPortCache != null) {
                    _vimPortCache.put(t,vimPort);
                }
            } catch (Exception e) {
                _logger.error("getThreadVimPort failed: ", e);
            }
            return vimPort;
        }
    }

    public static void releaseThreadVimPort() {
        // Moves the calling thread's port from the cache back to the pool; a thread without a
        // cached port, or a call after destroy, changes nothing.
        VimPortType vimPort = null;
        Thread t = Thread.currentThread();
        synchronized (_vimPortPool) {
            if (_vimPortCache == null) {
                return;
            }
            vimPort = _vimPortCache.get(t);
            if (vimPort != null) {
                _logger.trace("releaseThreadVimPort ["+t.getName()+"]");
                // Removing the entry ends the thread's ownership, so the next getThreadVimPort on
                // this thread draws a port from the pool again.
                _vimPortCache.remove(t);
                _vimPortPool.add(vimPort);
            }
            return;
        }
    }

    private static void releaseStaleThreadVimPorts() {
        // Called from createVimPort, already under the lock; the nested synchronized is reentrant
        // and keeps the method correct if called from elsewhere.
        synchronized (_vimPortPool) {
            if (_vimPortCache == null) {
                return;
            }
            Iterator<Map.Entry<Thread,VimPortType>> it = _vimPortCache.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Thread,VimPortType> entry = it.next();
                Thread t = entry.getKey();
                // Thread.isAlive is false once a thread has terminated, so its borrowed port can
                // never be released by that thread and is reclaimed here.
                if (!t.isAlive()) {
                    _logger.trace("releaseThreadVimPort ["+t.getName()+"] (stale)");
                    _vimPortPool.add(entry.getValue());
                    // Removal goes through the iterator because removing through the map while
                    // iterating its entry set would throw ConcurrentModificationException.
                    it.remove();
                }
            }
            return;
        }
    }

    public void initialize() {
    }

    /**
     * Invoked when the client session ends
     */
    public void sessionEnded(String clientId) {

        // Only logs the client id; no ports, monitors or thumbprints are released when a session
        // ends.
        _logger.debug("Logging out client session - " + clientId);
    }

    // Return server info for the specified server guid (or first found server session)
    private ServerInfo getServerInfoObject(String serverGuid) {
        // A null GUID picks the first server in the session; otherwise the GUID is matched
        // ignoring case, and null is returned when none matches. A missing user session would
        // throw here.
        UserSession userSession = _userSessionService.getUserSession();
        for (ServerInfo sinfo : userSession.serversInfo) {
            if (serverGuid == null || sinfo.serviceGuid.equalsIgnoreCase(serverGuid)) {
                _logger.trace("serverInfo: Guid=" + sinfo.serviceGuid + ", url=" + sinfo.serviceUrl + ", thumprint=" + sinfo.thumbprint);
                return sinfo;
            }
        }
        return null;
    }

    // Return ServiceContent for the specified host guid (or first found)
    private ServiceContent getServiceContent(VimPortType vimPort, String serverGuid) {

        // Binds the given port to one server and returns its ServiceContent, or null on any
        // failure; callers rely on the port's request context staying set for their later calls on
        // the same port.
        ServiceContent serviceContent = null;
        try {
            ServerInfo serverInfoObject = getServerInfoObject(serverGuid);
            // When no server matches, serverInfoObject is null and this line throws, which the
            // catch below turns into a null result.
            String sessionCookie = serverInfoObject.sessionCookie;
            String serviceUrl = serverInfoObject.serviceUrl;

            _logger.debug("getServiceContent: serviceUrl= " + serviceUrl);

            // Register the server thumbprints with the trust manager before each request
            setCertificateValidation();

            // Sends the UI session's cookie as vmware_soap_session, so calls run as the logged-in
            // user's existing vCenter session without a separate login.
            List<String> values = new ArrayList<String>();
            values.add("vmware_soap_session=" + sessionCookie);

            Map<String, List<String>> reqHeaders =
                    new HashMap<String, List<String>>();
            reqHeaders.put("Cookie", values);

            // The request context belongs to the port object, and pooled ports are reused across
            // servers, so endpoint and headers are rewritten here on every bind. A port must pass
            // through this method before it is used against a different server.
            Map<String, Object> reqContext =
                    ((BindingProvider) vimPort).getRequestContext();
            reqContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, serviceUrl);
            // Asks the JAX-WS binding to keep cookies between calls on this port.
            reqContext.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
            reqContext.put(MessageContext.HTTP_REQUEST_HEADERS, reqHeaders);

            ManagedObjectReference svcInstanceRef = new ManagedObjectReference();
            svcInstanceRef.setType(SERVICE_INSTANCE);
            svcInstanceRef.setValue(SERVICE_INSTANCE);
            // The first call over the newly bound port; it also confirms that the endpoint and
            // cookie work, since a failure lands in the catch below.
            serviceContent = vimPort.retrieveServiceContent(svcInstanceRef);

        } catch (Exception e) {
            // Failures are logged only at debug level; callers that dereference the null result
            // then throw inside their own try blocks.
            _logger.debug("getServiceContent error: ", e);
        }
        return serviceContent;
    }

    /**
     * Adds the thumbprint of every server in the user session to the trust manager
     **/
    private void setCertificateValidation() {
        // Registers every server's thumbprint in the session, not only the target's, so a port
        // rebound later to another server is also covered.
        UserSession userSession = _userSessionService.getUserSession();

        for (ServerInfo sinfo : userSession.serversInfo) {
            addThumbprint(sinfo.thumbprint);
        }
    }

    /**
     * Public so that unshown callers can also register a thumbprint; startMonitoring uses it
     * before starting a monitor thread.
     */
    public void addThumbprint(String thumbprint) {
        _trustManager.addThumbprint(thumbprint);
    }

    public int getUserSessionServerCount() {
        // Returns 0 rather than throwing when the service, the session or its server array is
        // missing.
        int servers = 0;
        if (_userSessionService != null) {
            UserSession userSession = _userSessionService.getUserSession();
            if (userSession != null && userSession.serversInfo != null) {
                servers = userSession.serversInfo.length;
            }
        }
        return servers;
    }

    /**
     * Start monitoring supplied vCenter hosts
     * @param callback (SolsazaVimMonitorCallback) monitor callback
     */
    public void startMonitoring(SolsazaVimMonitorCallback callback) {
        // The whole pass holds the map lock, so it cannot interleave with stopMonitoring or with
        // destroy's clear. A missing session returns before any monitor is started, and the method
        // can be called again later.
        synchronized (vimMonitors) {
            UserSession userSession = _userSessionService.getUserSession();
            if (userSession == null || userSession.serversInfo == null) {
                // Sessions not yet available.
                return;
            }
            // Servers are started independently; an exception for one is logged at trace and the
            // loop goes on to the next server.
            for (ServerInfo sinfo : userSession.serversInfo) {
                String serverGuid = sinfo.serviceGuid;

                try {
                    // Start watching vcenter's Datastore and HostSystem objects
                    if (vimMonitors.get(serverGuid) == null || !vimMonitors.get(serverGuid).isAlive()) {
                        _logger.trace("Starting VIM monitoring thread for " + serverGuid + ": " + sinfo.serviceUrl);
                        // The thumbprint is registered before the monitor thread starts, since the
                        // monitor connects to this server.
                        addThumbprint(sinfo.thumbprint);
                        // Passes this manager to the monitor along with the server info and
                        // callback; the monitor is stored before start so stopMonitoring can reach
                        // it.
                        SolsazaVimMonitor vimMonitor = new SolsazaVimMonitor(_objectRefService, this, sinfo, callback);
                        vimMonitors.put(serverGuid, vimMonitor);
                        vimMonitor.start();
                    }
                } catch (Exception e) {
                    _logger.trace("Error Starting VIM monitoring thread for " + serverGuid + ": " + sinfo.serviceUrl);
                    //ignore
                }
            }
        }
    }

    /**
     * Stop monitoring vCenter hosts
     */
    public void stopMonitoring() {
        synchronized (vimMonitors) {
            // Iterates the key set while changing values; put on an existing key is not a
            // structural change to a HashMap, so this does not throw
            // ConcurrentModificationException the way remove would.
            for (String serverGuid : vimMonitors.keySet()) {
                try {
                    // Stop vcenter's Datastore and HostSystem watching objects
                    SolsazaVimMonitor vimMonitor = vimMonitors.get(serverGuid);
                    if (vimMonitor != null) {
                        _logger.trace("Stopping VIM monitoring thread for " + serverGuid);
                        // close is called on each live monitor; any exception it throws is
                        // swallowed so the remaining monitors are still stopped.
                        vimMonitors.get(serverGuid).close();
                        // The entry is set to null rather than removed; the keys stay, and
                        // startMonitoring later treats the null as a stopped server.
                        vimMonitors.put(serverGuid, null);
                    }
                } catch (Exception e) {
                    //ignore
                }
            }
        }
    }

    /**
     * Get SAN topology for existing hosts and SAN LUN's
     * @param hostHBAs returned SAN host HBA's
     * @param datastoreLUNs returned datastore LUN's
     * @return success
     */
    public boolean getSanTopology(Map<String,ResObjectInfo> hostHBAs, Map<String,ResObjectInfo> datastoreLUNs) {
        // Fills the caller's two maps and returns true when at least one server's query completed.
        // Nothing resets success inside the per-server catch, so one good server is enough.
        // Servers with no ServiceContent are skipped without counting.
        boolean success = false;
        // The port is borrowed outside the try and released after both catches, so every Exception
        // path still returns it to the pool.
        VimPortType vimPort = getThreadVimPort();

        try {
            _logger.trace("getSanTopology...");
            UserSession userSession = _userSessionService.getUserSession();
            if (userSession != null && userSession.serversInfo != null) {
                for (ServerInfo sinfo : userSession.serversInfo) {
                    try {
                        ServiceContent sc = getServiceContent(vimPort, sinfo.serviceGuid);
                        if (sc == null) {
                            continue;
                        }
                        ManagedObjectReference propertyCollector = sc.getPropertyCollector();
                        ManagedObjectReference rootObj = sc.getRootFolder();

                        // The filter spec comes from SolsazaVimUtils and starts at the server's
                        // root folder; only Datastore and HostSystem results are used below.
                        PropertyFilterSpec propertyFilterSpec =
                                SolsazaVimUtils.buildSanTopologyPropertyFilterSpec(rootObj);

                        List<ObjectContent> objectContents = vimPort.retrieveProperties(propertyCollector, Collections.singletonList(propertyFilterSpec));
                        if (objectContents != null) {
                            _logger.trace("getSanTopology: objectContents: " + objectContents.size());
                            for (ObjectContent oc : objectContents) {
                                ManagedObjectReference resObject = oc.getObj();
                                // Converts the raw reference into the UI's object form for this
                                // server, so the stored entries carry the server GUID as well as
                                // type and value.
                                Object morObject = _objectRefService.getReference(resObject.getType(), resObject.getValue(), sinfo.serviceGuid);
                                _logger.trace(" "+morObject.toString());

                                String objectType = resObject.getType();

                                // Any other object types returned by the filter are logged and
                                // skipped.
                                if (!objectType.equals("Datastore") && !objectType.equals("HostSystem")) {
                                    _logger.trace("Unexpected result for object type " + objectType);
                                    continue;
                                }

                                SolsazaVimObjectProperties objProps = new SolsazaVimObjectProperties();
                                List<DynamicProperty> dplist = oc.getPropSet();
                                // Each returned property is folded into objProps by
                                // SolsazaVimUtils.parseVimObjectProperty, which sets the keys,
                                // name, status and accessible fields read below.
                                for (DynamicProperty dp : dplist) {
                                    String propName = dp.getName();
                                    Object propValue = dp.getVal();

                                    SolsazaVimUtils.parseVimObjectProperty(objProps, objectType, propName, propValue);
                                }
                                // Objects without parsed keys contribute nothing. Each key gets
                                // its own ResObjectInfo with the same name and status, and a key
                                // already in the map is overwritten, so the object visited last
                                // wins.
                                if (objProps.keys != null) {
                                    switch (objectType) {
                                        case "HostSystem":
                                            for (String ident : objProps.keys) {
                                                hostHBAs.put(ident, new ResObjectInfo(ident, morObject, objProps.name, objProps.status, objProps.accessible));
                                            }
                                            break;

                                        case "Datastore":
                                            for (String ident : objProps.keys) {
                                                datastoreLUNs.put(ident, new ResObjectInfo(ident, morObject, objProps.name, objProps.status, objProps.accessible));
                                            }
                                            break;
                                    }
                                }
                            }
                        }
                        // Set only after the server's results are fully processed; an exception
                        // earlier in the server's block leaves success unchanged.
                        success = true;
                    } catch (Exception e) {
                        _logger.info("getSanTopology [" + sinfo.serviceGuid + "] failed: ", e);
                    }
                }
            } else {
                _logger.info("getSanTopology failed - no user sessions");
            }
        } catch (Exception e) {
            _logger.info("getSanTopology failed: ", e);
            success = false;
        }
        releaseThreadVimPort();
        if (success) {
            _logger.debug("getSanTopology completed (" + hostHBAs.size() + " HBAs, " + datastoreLUNs.size() + " LUNs)");
        }
        return success;
    }

    /**
     * Check for admin rights
     * @throws AccessControlException if the required privileges are not granted
     */
    public void checkAdminRights() throws AccessControlException {
        // Throws AccessControlException unless the check passes: servers whose ServiceContent or
        // session id cannot be read are skipped, and the first server missing any listed privilege
        // ends the loop with admin false.
        boolean admin = false;
        VimPortType vimPort = getThreadVimPort();

        try {
            _logger.trace("checkAdminRights");
            UserSession userSession = _userSessionService.getUserSession();
            for (ServerInfo sinfo : userSession.serversInfo) {
                ServiceContent sc = getServiceContent(vimPort, sinfo.serviceGuid);
                if (sc == null) {
                    continue;
                }
                // hasPrivilegeOnEntity needs the session key of this port's current session, read
                // from the SessionManager over the same binding.
                String sessionID = getSessionId(vimPort, sc);
                if (sessionID == null) {
                    continue;
                }
                // Reset for each server, so the result reflects the servers checked. With no
                // server successfully checked admin stays false and the method throws.
                admin = false;

                ManagedObjectReference authRef = sc.getAuthorizationManager();
                ManagedObjectReference rootObj = sc.getRootFolder();

                // Check for minimum permissions
                List<String> privs = new ArrayList<>();
                // The order of this list matters, because the booleans returned by
                // hasPrivilegeOnEntity are matched to it by index when logging the privilege that
                // was not granted.
                privs.add("Datastore.Config");
                privs.add("Datastore.Delete");
                privs.add("Datastore.Rename");
                privs.add("Host.Config.Storage");
                privs.add("Task.Create");
                privs.add("Task.Update");

                // The privileges are checked on the root folder, so a grant must cover the whole
                // inventory of that server.
                List<Boolean> hasPrivs = vimPort.hasPrivilegeOnEntity(authRef,rootObj,sessionID,privs);

                // All permissions must be present (assume permission matches count returned if ANY granted)
                admin = true;
                for (int priv=0;priv<hasPrivs.size();priv++) {
                    if (!hasPrivs.get(priv)) {
                        admin = false;
                        _logger.trace("checkAdminRights: not granted "+privs.get(priv));
                        break;
                    }
                }
                // One server without the privileges is enough to stop; the remaining servers are
                // not checked.
                if (!admin) {
                    // not admin on this server
                    break;
                }
            }
        } catch (Exception e) {
            _logger.info("checkAdminRights failed: ", e);
            admin = false;
        }
        // The port is released before the exception is thrown, so a denied check does not keep it
        // out of the pool.
        releaseThreadVimPort();

        // Throw if not admin on ALL vcenter servers
        if (!admin) {
            throw new AccessControlException("Insufficient permissions for operation");
        }
        return;
    }

    /**
     * Create SAN datastore on a LUN
     * @param hostObjs (List<Object>) VIM host_ROI objects
     * @param WWN (String) SAN LUN WWN
     * @param name (String) name to set datastore
     * @return (boolean) success
     */
    public boolean createDatastore(List<Object> hostObjs,
                                   String WWN,
                                   String name) {
        // Creates a VMFS datastore on the LUN named by WWN. For each server, the first pass
        // attaches the LUN on every accessible host where it is detached. The second pass walks
        // the hosts in order until one can create the datastore on an unpartitioned matching disk.
        // After that, the remaining hosts are only rescanned.
        boolean success = false;

        // Missing hosts, WWN or name return false before a port is borrowed, so nothing needs
        // releasing.
        if (hostObjs == null || hostObjs.size() == 0 || WWN == null || WWN.length() == 0 || name == null || name.length() == 0) {
            return success;
        }
        VimPortType vimPort = getThreadVimPort();

        // Sort supplied host list by server
        Map<String,List<ManagedObjectReference>> serverHosts = new HashMap<String,List<ManagedObjectReference>>();
        // Groups the hosts by server: for hosts h1 and h2 on server g1 and h3 on server g2 the
        // result is {g1:[h1,h2], g2:[h3]}; HashMap iteration means the servers are then visited in
        // no fixed order.
        for (Object hostObj : hostObjs) {
            String serverGuid = _objectRefService.getServerGuid(hostObj);

            ManagedObjectReference hostMOR = new ManagedObjectReference();
            hostMOR.setType(_objectRefService.getResourceObjectType(hostObj));
            hostMOR.setValue(_objectRefService.getValue(hostObj));
            if (!serverHosts.containsKey(serverGuid)) {
                serverHosts.put(serverGuid, new ArrayList<>());
            }
            serverHosts.get(serverGuid).add(hostMOR);
        }
        // Loop on servers
        for (String serverGuid : serverHosts.keySet()) {
            try {
                _logger.trace("createDatastore: ["+serverGuid+"] " + WWN);

                // The port is rebound to each server in turn; if no ServiceContent is returned,
                // the next line throws and the server's catch below handles it.
                ServiceContent sc = getServiceContent(vimPort, serverGuid);
                ManagedObjectReference propertyCollector = sc.getPropertyCollector();

                // Get hosts on the current server
                List<ManagedObjectReference> hosts = serverHosts.get(serverGuid);

                // Both maps are keyed by host reference value and omit hosts that are not
                // connected or lack the system; a host missing from either map is treated as
                // inaccessible.
                Map<String,ManagedObjectReference> hostSSs = getHostStorageSystems(vimPort, propertyCollector, hosts);
                Map<String,ManagedObjectReference> hostDSs = getHostDatastoreSystems(vimPort, propertyCollector, hosts);

                // Loop finding SAN LUN and then attach disk
                for (ManagedObjectReference host : hosts) {
                    try {
                        ManagedObjectReference hostSS = hostSSs.get(host.getValue());
                        ManagedObjectReference hostDS = hostDSs.get(host.getValue());

                        if (hostSS == null || hostDS == null) {
                            _logger.trace("createDatastore: Not checking " + WWN + " on " + host.getValue() + " - inaccessible");
                            continue;
                        }
                        _logger.trace("createDatastore: Checking " + WWN + " on " + host.getValue());

                        // The disk list comes from the host storage system's storageDeviceInfo, so
                        // only devices the host currently knows appear.
                        List<HostScsiDisk> scsiDisks = getHostScsiDisks(vimPort, propertyCollector, hostSS);
                        for (HostScsiDisk scsiDisk : scsiDisks) {
                            String lunName = scsiDisk.getCanonicalName();

                            // Worked example: canonical name "naa.6000402ab" passes the prefix
                            // test, and substring(4) gives "6000402ab", which matches WWN
                            // "6000402AB" because both sides are upper-cased before comparing.
                            if (!lunName.startsWith(SOLSAZA_LUN_NAA_PREFIX) ||
                                    !lunName.substring(4).toUpperCase().equals(WWN.toUpperCase())) {
                                continue;
                            }
                            _logger.trace("createDatastore: Located LUN");

                            try {
                                // operationalState is a list of strings, so contains tests for an
                                // element that is exactly "off", which is taken to mean the LUN is
                                // detached.
                                if (scsiDisk.getOperationalState().contains("off")) {
                                    // LUN is offline, so need to attach...
                                    _logger.trace("createDatastore: LUN " + lunName + " is currently detached - attaching...");
                                    // Attach failures are only logged, so the other hosts are
                                    // still tried and the creation pass below still runs.
                                    vimPort.attachScsiLun(hostSS, lunName);
                                } else {
                                    _logger.trace("createDatastore: LUN " + lunName + " is not currently detached: " + scsiDisk.getOperationalState());
                                }
                            } catch (Exception e) {
                                _logger.trace("Error attaching LUN (ignored): ", e);
                            }
                        }
                    } catch (Exception e) {
                        _logger.trace(e);
                    }
                }
                // Rescan/query for the target LUN
                for (ManagedObjectReference host : hosts) {
                    try {
                        // success is not reset per server, so once a datastore exists (even from
                        // an earlier server) every later host here only gets a VMFS rescan so it
                        // can see the new volume.
                        if (success) {
                            ManagedObjectReference hostSS = hostSSs.get(host.getValue());

                            if (hostSS == null) {
                                _logger.trace("createDatastore: Not refreshing VMFS on " + host.getValue() + " - inaccessible");
                                continue;
                            }
                            _logger.trace("createDatastore: Refreshing VMFS on " + host.getValue());
                            vimPort.rescanVmfs(hostSS);
                            continue;
                        }
                        ManagedObjectReference hostSS = hostSSs.get(host.getValue());
                        ManagedObjectReference hostDS = hostDSs.get(host.getValue());

                        if (hostSS == null || hostDS == null) {
                            _logger.trace("createDatastore: Not querying " + WWN + " on " + host.getValue() + " - inaccessible");
                            continue;
                        }
                        _logger.trace("createDatastore: Querying " + WWN + " on " + host.getValue());

                        // The device list is read again because the first pass may have attached
                        // the LUN and changed its state.
                        List<HostScsiDisk> scsiDisks = getHostScsiDisks(vimPort, propertyCollector, hostSS);
                        for (HostScsiDisk scsiDisk : scsiDisks) {
                            String lunName = scsiDisk.getCanonicalName();

                            if (!lunName.startsWith(SOLSAZA_LUN_NAA_PREFIX) ||
                                    !lunName.substring(4).toUpperCase().equals(WWN.toUpperCase())) {
                                continue;
                            }
                            _logger.trace("createDatastore: Located LUN");

                            // Query the disk for number of partitions - if already contains, don't do anything
                            int diskPartCount = 0;
                            // Partition info is read for the disk's device path; the entries of
                            // every returned partition table are summed below.
                            List<HostDiskPartitionInfo> diskParts = vimPort.retrieveDiskPartitionInfo(hostSS, Arrays.asList(scsiDisk.getDevicePath()));
                            for (HostDiskPartitionInfo diskPart : diskParts) {
                                HostDiskPartitionSpec diskPartSpec = diskPart.getSpec();
                                List<HostDiskPartitionAttributes> diskPartAttribs = diskPartSpec.getPartition();
                                if (diskPartAttribs != null) {
                                    diskPartCount += diskPartAttribs.size();
                                }
                            }
                            // Any existing partition means the disk holds data, so creation is
                            // refused on this host. break leaves only the disk loop, and the next
                            // host is then tried the same way.
                            if (diskPartCount > 0) {
                                _logger.warn("LUN " + WWN + " already contains " + diskPartCount + " partitions - not creating datastore");
                                break;
                            }

                            // Get creation options
                            List<VmfsDatastoreOption> dsOptions = vimPort.queryVmfsDatastoreCreateOptions(hostDS, scsiDisk.getDevicePath(), null);
                            _logger.trace("create options=" + dsOptions.size());
                            for (VmfsDatastoreOption dsOption : dsOptions) {
                                if (dsOption.getSpec() instanceof VmfsDatastoreCreateSpec) {
                                    VmfsDatastoreCreateSpec dsSpec = (VmfsDatastoreCreateSpec) dsOption.getSpec();
                                    // The caller's name replaces the proposed volume name before
                                    // the create call.
                                    dsSpec.getVmfs().setVolumeName(name);
                                    _logger.trace("createDatastore: Creating datastore...");
                                    vimPort.createVmfsDatastore(hostDS, dsSpec);
                                    _logger.trace("createDatastore: Datastore created.");
                                    success = true;
                                    break;
                                }
                            }
                            // Only the first matching disk on a host is considered, whether or not
                            // creation happened.
                            break;
                        }
                    } catch (Exception e) {
                        // A failure on one host is logged and the next host is tried; success
                        // keeps its current value.
                        _logger.trace(e);
                    }
                }

            } catch (Exception e) {
                _logger.trace(e);
                // Any failure at server level sets the result to false, even if an earlier server
                // already created the datastore; the last server processed decides what happens to
                // a true result.
                success = false;
            }
        }
        releaseThreadVimPort();
        return success;
    }

    /**
     * Resignature a SAN datastore on a LUN
     * @param hostObjs (List<Object>) VIM host_ROI objects
     * @param WWN (String) SAN LUN WWN
     * @param newName (String) new datastore name
     * @return (ManagedObjectReference) datastore or null if not imported
     */
    public ManagedObjectReference importDatastore(List<Object> hostObjs,
                                                  String WWN,
                                                  String newName) {
        // Mounts a copy of a VMFS volume found on the LUN by resignaturing it, and returns the new
        // datastore reference or null. It shares its grouping, attach and rescan flow with
        // createDatastore. The target is an unresolved volume that has an extent on the matching
        // LUN and is marked resolvable.
        ManagedObjectReference datastore = null;

        // newName is optional here, unlike createDatastore's name; missing hosts or WWN return
        // null without borrowing a port.
        if (hostObjs == null || hostObjs.size() == 0 || WWN == null || WWN.length() == 0) {
            return datastore;
        }
        VimPortType vimPort = getThreadVimPort();

        // Sort supplied host list by server
        Map<String,List<ManagedObjectReference>> serverHosts = new HashMap<String,List<ManagedObjectReference>>();
        for (Object hostObj : hostObjs) {
            String serverGuid = _objectRefService.getServerGuid(hostObj);

            ManagedObjectReference hostMOR = new ManagedObjectReference();
            hostMOR.setType(_objectRefService.getResourceObjectType(hostObj));
            hostMOR.setValue(_objectRefService.getValue(hostObj));
            if (!serverHosts.containsKey(serverGuid)) {
                serverHosts.put(serverGuid, new ArrayList<>());
            }
            serverHosts.get(serverGuid).add(hostMOR);
        }
        // Loop on servers
        for (String serverGuid : serverHosts.keySet()) {
            try {
                _logger.trace("importDatastore: ["+serverGuid+"] " + WWN);

                ServiceContent sc = getServiceContent(vimPort, serverGuid);
                ManagedObjectReference propertyCollector = sc.getPropertyCollector();

                // Get hosts on the current server
                List<ManagedObjectReference> hosts = serverHosts.get(serverGuid);

                Map<String,ManagedObjectReference> hostSSs = getHostStorageSystems(vimPort, propertyCollector, hosts);
                Map<String,ManagedObjectReference> hostDSs = getHostDatastoreSystems(vimPort, propertyCollector, hosts);

                // Loop finding SAN LUN and then attach disk
                for (ManagedObjectReference host : hosts) {
                    try {
                        ManagedObjectReference hostSS = hostSSs.get(host.getValue());
                        ManagedObjectReference hostDS = hostDSs.get(host.getValue());

                        if (hostSS == null || hostDS == null) {
                            _logger.trace("importDatastore: Not checking " + WWN + " on " + host.getValue() + " - inaccessible");
                            continue;
                        }
                        _logger.trace("importDatastore: Checking " + WWN + " on " + host.getValue());

                        List<HostScsiDisk> scsiDisks = getHostScsiDisks(vimPort, propertyCollector, hostSS);
                        for (HostScsiDisk scsiDisk : scsiDisks) {
                            String lunName = scsiDisk.getCanonicalName();

                            if (!lunName.startsWith(SOLSAZA_LUN_NAA_PREFIX) ||
                                    !lunName.substring(4).toUpperCase().equals(WWN.toUpperCase())) {
                                continue;
                            }
                            _logger.trace("importDatastore: Located LUN");

                            try {
                                if (scsiDisk.getOperationalState().contains("off")) {
                                    // LUN is offline, so need to attach...
                                    _logger.trace("importDatastore: LUN " + lunName + " is currently detached - attaching...");
                                    vimPort.attachScsiLun(hostSS, lunName);
                                } else {
                                    _logger.trace("importDatastore: LUN " + lunName + " is not currently detached: " + scsiDisk.getOperationalState());
                                }
                            } catch (Exception e) {
                                _logger.trace("Error attaching LUN (ignored): ", e);
                            }
                        }
                    } catch (Exception e) {
                        _logger.trace(e);
                    }
                }
                // Rescan/query for the target LUN
                for (ManagedObjectReference host : hosts) {
                    try {
                        // Once a datastore has been imported (on this or an earlier server), each
                        // remaining host is only rescanned so it mounts the new volume.
                        if (datastore != null) {
                            ManagedObjectReference hostSS = hostSSs.get(host.getValue());

                            if (hostSS == null) {
                                _logger.trace("importDatastore: Not refreshing VMFS on " + host.getValue() + " - inaccessible");
                                continue;
                            }
                            _logger.trace("importDatastore: Refreshing VMFS on " + host.getValue());
                            vimPort.rescanVmfs(hostSS);
                            continue;
                        }
                        ManagedObjectReference hostSS = hostSSs.get(host.getValue());
                        ManagedObjectReference hostDS = hostDSs.get(host.getValue());

                        if (hostSS == null || hostDS == null) {
                            _logger.trace("importDatastore: Not querying " + WWN + " on " + host.getValue() + " - inaccessible");
                            continue;
                        }
                        _logger.trace("importDatastore: Querying " + WWN + " on " + host.getValue());

                        // Unresolved volumes are VMFS volumes the host sees but has not mounted,
                        // for example because their signature does not match the device they now
                        // sit on.
                        List<HostUnresolvedVmfsVolume> vmfsUnresolved = vimPort.queryUnresolvedVmfsVolumes(hostDS);
                        for (HostUnresolvedVmfsVolume vmfsVol : vmfsUnresolved) {
                            String vmfsUuid = vmfsVol.getVmfsUuid();
                            String vmfsLabel = vmfsVol.getVmfsLabel();
                            boolean vmfsResolvable = vmfsVol.getResolveStatus().isResolvable();

                            _logger.trace("importDatastore: unresolved VMFS volume '" +
                                    vmfsLabel + "' " +
                                    vmfsUuid + " - " +
                                    (vmfsResolvable ? "resolvable" : "unresolvable"));
                            try {
                                boolean found = false;

                                // Check to see if the extent is on a SolsaZa LUN
                                List<HostUnresolvedVmfsExtent> vmfsExtents = vmfsVol.getExtent();
                                // A volume qualifies when any one of its extents is on the
                                // matching LUN; the same prefix and upper-case WWN comparison as
                                // elsewhere applies to the extent's disk name.
                                for (HostUnresolvedVmfsExtent vmfsExtent : vmfsExtents) {
                                    String lunName = vmfsExtent.getDevice().getDiskName();
                                    if (!lunName.startsWith(SOLSAZA_LUN_NAA_PREFIX) ||
                                            !lunName.substring(4).toUpperCase().equals(WWN.toUpperCase())) {
                                        continue;
                                    }
                                    _logger.trace("importDatastore: found LUN "+WWN+" unresolved VMFS volume '" +
                                            vmfsLabel + "' " +
                                            vmfsUuid + " - " +
                                            (vmfsResolvable ? "resolvable" : "unresolvable"));
                                    found = true;
                                    break;
                                }
                                // A volume on another LUN, or one the host reports as not
                                // resolvable, is passed over.
                                if (!found || !vmfsResolvable) {
                                    continue;
                                }

                                // Resignature the volume so it can be mounted...
                                SolsazaVimWaitForValues taskWait = new SolsazaVimWaitForValues(vimPort, sc);

                                HostUnresolvedVmfsResignatureSpec resigSpec = new HostUnresolvedVmfsResignatureSpec();
                                // Every extent of the volume is listed, including extents on other
                                // LUNs, because a resignature covers the whole volume.
                                for (HostUnresolvedVmfsExtent vmfsExtent : vmfsExtents) {
                                    resigSpec.getExtentDevicePath().add(vmfsExtent.getDevicePath());
                                }
                                try {
                                    _logger.info("importDatastore: importing LUN "+WWN+" VMFS volume '" +
                                            vmfsLabel + "' " +
                                            vmfsUuid);
                                    ManagedObjectReference resigTask = vimPort.resignatureUnresolvedVmfsVolumeTask(hostDS, resigSpec);
                                    // Blocks until the task ends; a null TaskInfo, a non-success
                                    // state or an unexpected result type all count as failure.
                                    TaskInfo taskInfo = taskWait.waitForTaskResult(resigTask);

                                    if (taskInfo != null &&
                                            taskInfo.getState() == TaskInfoState.SUCCESS &&
                                            (taskInfo.getResult() instanceof HostResignatureRescanResult) ) {
                                        // The new datastore reference comes from the rescan result
                                        // embedded in the task result.
                                        datastore = ((HostResignatureRescanResult)taskInfo.getResult()).getResult();
                                        _logger.info("importDatastore: imported LUN "+WWN+" VMFS volume '" +
                                                vmfsLabel + "' " +
                                                vmfsUuid + " - datastore=" +
                                                datastore.getType() + " " + datastore.getValue() + " [" + serverGuid + "]");
                                        if (newName != null && newName.length() > 0) {
                                            // A leading "*" is replaced by the volume's label:
                                            // label "ds1" with newName "*-copy" gives "ds1-copy",
                                            // while "archive" is used unchanged.
                                            if ("*".equals(newName.substring(0,1))) {
                                                newName = vmfsLabel+newName.substring(1);
                                            }
                                            _logger.trace("importDatastore: attempting to rename imported datastore to "+newName);
                                            try {
                                                // Rename failures are swallowed, so the import still
                                                // counts as done and the datastore keeps its default
                                                // name.
                                                vimPort.renameDatastore(datastore, newName);
                                                _logger.info("importDatastore: Renamed imported datastore to "+newName);
                                            } catch (Exception e) {
                                                // No rename failures.
                                            }
                                        }
                                    } else {
                                        _logger.error("importDatastore: unable to import LUN "+WWN+" VMFS volume '" +
                                                vmfsLabel + "' " +
                                                vmfsUuid + " - unknown error");
                                    }
                                }
                                catch (Exception e) {
                                    _logger.error("importDatastore: unable to import LUN "+WWN+" VMFS volume '" +
                                            vmfsLabel + "' " +
                                            vmfsUuid + " - " + e.getLocalizedMessage());
                                }
                            } catch (Exception e) {
                                _logger.trace(e);
                            }
                        }

                    } catch (Exception e) {
                        _logger.trace(e);
                    }
                }

            } catch (Exception e) {
                _logger.trace(e);
                // A server-level failure discards any datastore found so far, so the method
                // returns null even if an earlier server imported one.
                datastore = null;
            }
        }
        releaseThreadVimPort();
        return datastore;
    }

    /**
     * Set datastore name
     * @param datastoreObj (Object) VIM datastore_ROI object
     * @param newName (String) new datastore name
     * @return (boolean) success
     */
    public boolean setDatastoreName(Object datastoreObj,
                                    String newName) {
        // Renames one datastore on the server it belongs to; returns true only when
        // renameDatastore returns without an exception.
        boolean success = false;
        String serverGuid = null;
        ManagedObjectReference datastore = new ManagedObjectReference();

        VimPortType vimPort = getThreadVimPort();
        try {
            // Retrieve datastore reference
            serverGuid = _objectRefService.getServerGuid(datastoreObj);

            datastore.setType(_objectRefService.getResourceObjectType(datastoreObj));
            datastore.setValue(_objectRefService.getValue(datastoreObj));

            _logger.trace("setDataStoreName: " + datastore.getType() + " " + datastore.getValue() + " ["+serverGuid+"]");

            // Binding the port to the datastore's server must come before the rename, or the call
            // would go to whichever server the pooled port last pointed at.
            ServiceContent sc = getServiceContent(vimPort, serverGuid);
            // The returned collector is not used; the call only throws when getServiceContent
            // returned null, which sends control to the catch before the rename.
            sc.getPropertyCollector();

            // Rename
            vimPort.renameDatastore(datastore,newName);

            success = true;

        } catch (Exception e) {
            _logger.warn("setDatastoreName: failed to set datastore name", e);
        }
        releaseThreadVimPort();

        return success;
    }

    /**
     * Expand SAN datastore
     * @param datastoreObj (Object) VIM datastore_ROI object
     * @param WWN (String) SAN LUN WWN
     * @return (boolean) success
     */
    public boolean expandDatastore(Object datastoreObj,
                                   String WWN) {
        // Grows a datastore onto newly added space on the LUN named by WWN. It tries the
        // datastore's hosts in turn and stops at the first host where an expansion call returns.
        boolean success = false;
        String serverGuid = null;
        ManagedObjectReference datastore = new ManagedObjectReference();

        VimPortType vimPort = getThreadVimPort();
        try {
            // Retrieve datastore reference
            serverGuid = _objectRefService.getServerGuid(datastoreObj);

            datastore.setType(_objectRefService.getResourceObjectType(datastoreObj));
            datastore.setValue(_objectRefService.getValue(datastoreObj));

            _logger.trace("expandDataStore: " + datastore.getType() + " " + datastore.getValue() + " ["+serverGuid+"]");

            ServiceContent sc = getServiceContent(vimPort, serverGuid);
            ManagedObjectReference propertyCollector = sc.getPropertyCollector();

            // The hosts come from the datastore's own mount list, so hosts that never mounted it
            // are not tried.
            ArrayList<ManagedObjectReference> hosts = getDatastoreHosts(vimPort, propertyCollector, datastore);
            _logger.trace("mountinfo hosts=" + hosts.size());

            Map<String,ManagedObjectReference> hostDSs = getHostDatastoreSystems(vimPort, propertyCollector, hosts);
            Map<String,ManagedObjectReference> hostSSs = getHostStorageSystems(vimPort, propertyCollector, hosts);
            _logger.trace("hostds count=" + hostDSs.size() + ", hostss count=" + hostSSs.size());

            for(ManagedObjectReference host : hosts) {
                try {
                    ManagedObjectReference hostDS = hostDSs.get(host.getValue());
                    ManagedObjectReference hostSS = hostSSs.get(host.getValue());

                    if (hostDS==null || hostSS == null) {
                        _logger.trace("expandDatastore: Not refreshing " + host.getValue() + " - inaccessible");
                        continue;
                    }
                    // Refresh host
                    _logger.trace("expandDatastore: Refreshing " + hostSS.getValue());
                    // Refreshing the storage system first lets the host see the LUN's new size;
                    // without it the expand options may offer nothing.
                    vimPort.refreshStorageSystem(hostSS);

                    // Get expand options
                    _logger.trace("expandDatastore: Getting expand options for " + hostDS.getValue());
                    List<VmfsDatastoreOption> dsOptions = vimPort.queryVmfsDatastoreExpandOptions(hostDS, datastore);
                    _logger.trace("expand options=" + dsOptions.size());
                    // Only expand specs whose extent disk matches the WWN are applied; options for
                    // other disks are skipped.
                    for (VmfsDatastoreOption dsOption : dsOptions) {
                        if (dsOption.getSpec() instanceof VmfsDatastoreExpandSpec) {
                            VmfsDatastoreExpandSpec dsSpec = (VmfsDatastoreExpandSpec) dsOption.getSpec();
                            String diskName = dsSpec.getExtent().getDiskName();
                            // Logs the option's total size in bytes as block count times block
                            // size, for example 2048 blocks of 512 bytes log as 1048576.
                            _logger.trace(" "+diskName+" "+dsOption.getInfo().getLayout().getTotal().getBlock() * dsOption.getInfo().getLayout().getTotal().getBlockSize());

                            if (!diskName.startsWith(SOLSAZA_LUN_NAA_PREFIX) ||
                                    !diskName.substring(4).toUpperCase().equals(WWN.toUpperCase())) {
                                continue;
                            }
                            _logger.trace(" found expanded LUN");

                            // Found expand LUN
                            vimPort.expandVmfsDatastore(hostDS, datastore, dsSpec);
                            success = true;
                        }
                    }
                    // The first host that expanded ends the search; an exception on a host is
                    // logged and the next host is tried.
                    if (success) {
                        break;
                    }
                } catch (Exception e) {
                    _logger.trace(e);
                }
            }
        } catch (Exception e) {
            _logger.warn("expandDataStore: failed to expand datastore: ", e);
        }
        releaseThreadVimPort();

        if (success) {
            _logger.info("expandDatastore: expanded datastore " + datastore.getValue() + " on " + WWN);
        } else {
            _logger.warn("expandDatastore: failed to expand datastore");
        }

        return success;
    }

    /**
     * Unmount/detach datastore
     * @param hostObjs (List<Object>) VIM host_ROI objects
     * @param datastoreObj (Object) VIM datastore_ROI object
     * @return (boolean) success
     */
    public boolean unmountDatastore(List<Object> hostObjs, Object datastoreObj) {
        // Unmounts the datastore's VMFS volume and detaches its single LUN on each given host.
        // Faults meaning "already gone" are tolerated, and any other fault ends the work and
        // returns false.
        boolean success = false;

        if (hostObjs == null || hostObjs.size() == 0 || datastoreObj == null) {
            // With nothing to unmount the call reports success without borrowing a port.
            return true;
        }

        String serverGuid = null;
        ManagedObjectReference datastore = new ManagedObjectReference();
        VimPortType vimPort = getThreadVimPort();

        try {
            // Retrieve datastore reference
            serverGuid = _objectRefService.getServerGuid(datastoreObj);

            datastore.setType(_objectRefService.getResourceObjectType(datastoreObj));
            datastore.setValue(_objectRefService.getValue(datastoreObj));

            _logger.trace("unmountDataStore: " + datastore.getType() + " " + datastore.getValue() + " ["+serverGuid+"]");

            ServiceContent sc = getServiceContent(vimPort, serverGuid);
            ManagedObjectReference propertyCollector = sc.getPropertyCollector();

            ArrayList<ManagedObjectReference> hosts = new ArrayList<ManagedObjectReference>();
            for (Object hostObj : hostObjs) {
                // Every host must belong to the datastore's server; the first host from another
                // server aborts the operation before any change is made.
                if (serverGuid.equals(_objectRefService.getServerGuid(hostObj))) {
                    ManagedObjectReference host = new ManagedObjectReference();
                    host.setType(_objectRefService.getResourceObjectType(hostObj));
                    host.setValue(_objectRefService.getValue(hostObj));
                    hosts.add(host);
                } else {
                    // Shouldn't happen
                    _logger.trace("unmountDataStore: unexpected host server:"+_objectRefService.getServerGuid(hostObj)+" != "+serverGuid);
                    throw new RuntimeFaultFaultMsg("Unexpected host server GUID", null);
                }
            }
            Map<String,ManagedObjectReference> hostDSs = getHostDatastoreSystems(vimPort, propertyCollector, hosts);
            Map<String,ManagedObjectReference> hostSSs = getHostStorageSystems(vimPort, propertyCollector, hosts);
            _logger.trace("hostds count=" + hostDSs.size() + ", hostss count=" + hostSSs.size());

            // Both lookups read the datastore's info property. A non-VMFS datastore yields a null
            // UUID and no disks, so the single-LUN check below rejects it.
            String vmfsUuid = getDatastoreVmfsUuid(vimPort, propertyCollector, datastore);
            List<String> diskLuns = getDatastoreDisks(vimPort, propertyCollector, datastore);

            // VMFS must only be on a single SAN LUN for us to attempt unmount and detach
            if (diskLuns.size() != 1) {
                _logger.trace("unmountDataStore: Datastore is not contained on a single LUN: count=" + diskLuns.size());
                throw new RuntimeFaultFaultMsg("Datastore is not contained on a single LUN", null);
            }
            for(ManagedObjectReference host : hosts) {
                ManagedObjectReference hostDS = hostDSs.get(host.getValue());
                ManagedObjectReference hostSS = hostSSs.get(host.getValue());

                if (hostDS == null || hostSS == null) {
                    _logger.trace("unmountDatastore: Not unmounting from " + host.getValue() + " - inaccessible");
                    continue;
                }
                // Unmount and detach
                _logger.trace("unmountDatastore: Unmounting from " + hostSS.getValue());
                try {
                    // Unmount comes before detach on each host because the volume lives on that
                    // LUN. NotFound and InvalidState are treated as already unmounted, so repeated
                    // calls make progress.
                    vimPort.unmountVmfsVolume(hostSS, vmfsUuid);
                } catch (NotFoundFaultMsg e) {
                    _logger.trace("unmountDatastore: Not found on " + hostSS.getValue(), e);
                } catch (InvalidStateFaultMsg e) {
                    _logger.trace("unmountDatastore: Already unmounted/inaccessible from " + hostSS.getValue(), e);
                }

                _logger.trace("unmountDatastore: Detaching LUN " + diskLuns.get(0));
                try {
                    // Detach is attempted even when the unmount reported the volume missing;
                    // already-detached and unknown LUNs are tolerated the same way.
                    vimPort.detachScsiLun(hostSS, diskLuns.get(0));
                } catch (NotFoundFaultMsg e) {
                    _logger.trace("unmountDatastore: LUN not found on " + hostSS.getValue(), e);
                } catch (InvalidStateFaultMsg e) {
                    _logger.trace("unmountDatastore: Already detached from " + hostSS.getValue(), e);
                }
            }
            // Reached only when every host was handled or skipped as inaccessible without an
            // untolerated fault.
            success = true;

        } catch (Exception e) {
            _logger.warn("unmountDataStore: failed to unmount datastore: ", e);
        }
        releaseThreadVimPort();

        if (success) {
            _logger.info("unmountDatastore: unmounted datastore " + datastore.getValue());
        } else {
            _logger.warn("unmountDatastore: failed to unmount datastore " + datastore.getValue());
        }
        return success;
    }

    /**
     * Reattach a SAN LUN
     * @param hostObjs (List<Object>) VIM host_ROI objects
     * @param WWN (String) SAN LUN WWN
     * @return (boolean) success
     */
    public boolean attachLUN(List<Object> hostObjs,String WWN) {
        // Makes the LUN named by WWN visible and attached on each given host, then rescans VMFS so
        // volumes on it mount. Returns false if any host lacks the LUN or fails.
        boolean success = false;

        if (hostObjs == null || hostObjs.size() == 0 || WWN == null || WWN.length() == 0) {
            return true;
        }
        // Sort supplied host list by server
        Map<String,List<ManagedObjectReference>> serverHosts = new HashMap<String,List<ManagedObjectReference>>();
        VimPortType vimPort = getThreadVimPort();

        for (Object hostObj : hostObjs) {
            String serverGuid = _objectRefService.getServerGuid(hostObj);

            ManagedObjectReference hostMOR = new ManagedObjectReference();
            hostMOR.setType(_objectRefService.getResourceObjectType(hostObj));
            hostMOR.setValue(_objectRefService.getValue(hostObj));
            if (!serverHosts.containsKey(serverGuid)) {
                serverHosts.put(serverGuid, new ArrayList<>());
            }
            serverHosts.get(serverGuid).add(hostMOR);
        }
        // success starts true and is cleared by any missing LUN or failure below; hosts skipped as
        // inaccessible do not clear it.
        success = true;

        // Loop on servers
        for (String serverGuid : serverHosts.keySet()) {
            try {
                _logger.trace("attachLUN: ["+serverGuid+"]");

                ServiceContent sc = getServiceContent(vimPort, serverGuid);
                ManagedObjectReference propertyCollector = sc.getPropertyCollector();

                // Get hosts on the current server
                List<ManagedObjectReference> hosts = serverHosts.get(serverGuid);

                Map<String,ManagedObjectReference> hostSSs = getHostStorageSystems(vimPort, propertyCollector, hosts);

                // Rescan/attach for the target LUN
                for (ManagedObjectReference host : hosts) {
                    try {
                        ManagedObjectReference hostSS = hostSSs.get(host.getValue());

                        if (hostSS == null) {
                            _logger.trace("attachLUN: Not attaching "+WWN+" to " + host.getValue() + " - inaccessible");
                            continue;
                        }
                        _logger.trace("attachLUN: Attaching "+WWN+" to " + host.getValue());
                        // Rescanning all adapters first lets a newly presented LUN appear in the
                        // device list read on the next line.
                        vimPort.rescanAllHba(hostSS);
                        List<HostScsiDisk> scsiDisks = getHostScsiDisks(vimPort, propertyCollector, hostSS);
                        Boolean found = false;
                        for (HostScsiDisk scsiDisk : scsiDisks) {
                            String lunName = scsiDisk.getCanonicalName();

                            if (!lunName.startsWith(SOLSAZA_LUN_NAA_PREFIX) ||
                                    !lunName.substring(4).toUpperCase().equals(WWN.toUpperCase())) {
                                continue;
                            }
                            found = true;
                            try {
                                if (scsiDisk.getOperationalState().contains("off")) {
                                    // LUN is offline, so need to attach...
                                    _logger.trace("attachLUN: LUN " + lunName + " is currently detached - attaching...");
                                    vimPort.attachScsiLun(hostSS, lunName);
                                } else {
                                    _logger.trace("attachLUN: LUN " + lunName + " is not currently detached: " + scsiDisk.getOperationalState());
                                }
                            } catch (Exception e) {
                                _logger.trace("Error attaching LUN (ignored): ", e);
                            }
                            // Only the first matching disk is handled; a failed attach is logged
                            // but still counts as found.
                            break;
                        }
                        if (!found) {
                            success = false;
                        }
                        _logger.trace("attachLUN: Rescanning VMFS on " + host.getValue());
                        // Runs even when the LUN was not found, so the host's VMFS view is
                        // refreshed either way.
                        vimPort.rescanVmfs(hostSS);
                    } catch (Exception e) {
                        _logger.trace(e);
                        success = false;
                    }
                }

            } catch (Exception e) {
                _logger.trace(e);
                success = false;
            }
        }
        releaseThreadVimPort();

        return success;
    }

    /**
     * Remount/attach a datastore to all hosts
     * @param datastoreObj (Object) VIM datastore_ROI object
     * @return (boolean) success
     */
    public boolean mountDatastore(
            Object datastoreObj) {

        // Mounts the datastore's VMFS volume on every host in its mount list that has it
        // unmounted. Returns false when there is nothing to mount, no such host is connected, or
        // any mount fails.
        boolean success = false;

        if (datastoreObj == null) {
            // A null datastore is treated as nothing to do and reports success.
            return true;
        }
        String serverGuid = null;
        ManagedObjectReference datastore = new ManagedObjectReference();
        VimPortType vimPort = getThreadVimPort();

        try {
            // Retrieve datastore reference
            serverGuid = _objectRefService.getServerGuid(datastoreObj);

            datastore.setType(_objectRefService.getResourceObjectType(datastoreObj));
            datastore.setValue(_objectRefService.getValue(datastoreObj));

            _logger.trace("mountDataStore: " + datastore.getType() + " " + datastore.getValue() + " ["+serverGuid+"]");

            ServiceContent sc = getServiceContent(vimPort, serverGuid);
            ManagedObjectReference propertyCollector = sc.getPropertyCollector();

            String vmfsUuid = getDatastoreVmfsUuid(vimPort, propertyCollector, datastore);
            // A null UUID (info missing or not VMFS) skips all work, and the method returns false.
            if (vmfsUuid != null) {
                List<DatastoreHostMount> mounts = getDatastoreMounts(vimPort, propertyCollector, datastore);

                success = true;     // assume succeeding unless failure occurs
                List<ManagedObjectReference> hosts = new ArrayList<>();
                // Worked example: mounts [h1 mounted, h2 unmounted] queue only h2. When every host
                // is already mounted the list stays empty and the fault below makes the result
                // false.
                for (DatastoreHostMount mount : mounts) {
                    HostMountInfo mountInfo = mount.getMountInfo();
                    if (mountInfo.isMounted()) {
                        _logger.trace("mountDatastore: VMFS volume " + vmfsUuid + " already mounted on " + mount.getKey().getValue());
                        continue;
                    }
                    _logger.trace("mountDatastore: Queuing VMFS volume " + vmfsUuid + " mount to " + mount.getKey().getValue());
                    hosts.add(mount.getKey());
                }
                if (hosts.size() <= 0) {
                    _logger.warn("mountDatastore: No hosts found for " + vmfsUuid);
                    throw new InvalidStateFaultMsg("No hosts for datastore " + vmfsUuid, new InvalidDatastoreState());
                }
                // Only connected hosts get a storage system, so queued hosts that are offline drop
                // out here.
                Map<String,ManagedObjectReference> hostSSs = getHostStorageSystems(vimPort, propertyCollector, hosts);
                if (hostSSs.size() == 0) {
                    _logger.warn("mountDatastore: No online hosts found for " + vmfsUuid);
                    throw new InvalidStateFaultMsg("No online hosts for datastore " + vmfsUuid, new InvalidDatastoreState());
                }

                // Iterates host reference values; each mount failure clears success but the
                // remaining hosts are still tried.
                for (String hostSS : hostSSs.keySet()) {
                    try {
                        _logger.trace("mountDatastore: Mounting VMFS volume " + vmfsUuid + " to " + hostSS);
                        vimPort.mountVmfsVolume(hostSSs.get(hostSS), vmfsUuid);
                    } catch (Exception e) {
                        _logger.trace("Error mounting datastore (ignored): ", e);
                        success = false;
                    }
                }
            }

        } catch (Exception e) {
            _logger.trace("Error mounting datastore (ignored): ", e);
            success = false;
        }
        releaseThreadVimPort();

        return success;
    }

    /**
     * Remove a datastore from all hosts
     * @param datastoreObj (Object) VIM datastore_ROI object
     * @param WWN (String) SAN LUN WWN
     * @return (boolean) success
     */
    public boolean removeDatastore(
            Object datastoreObj,
            String WWN) {

        // Deletes the datastore through one host, after optionally checking that every extent lies
        // on the LUN named by WWN.
        boolean success = false;
        String serverGuid = null;
        ManagedObjectReference datastore = new ManagedObjectReference();
        VimPortType vimPort = getThreadVimPort();

        try {
            // Retrieve datastore reference
            serverGuid = _objectRefService.getServerGuid(datastoreObj);

            datastore.setType(_objectRefService.getResourceObjectType(datastoreObj));
            datastore.setValue(_objectRefService.getValue(datastoreObj));

            _logger.trace("removeDataStore: " + datastore.getType() + " " + datastore.getValue() + " ["+serverGuid+"]");

            ServiceContent sc = getServiceContent(vimPort, serverGuid);
            ManagedObjectReference propertyCollector = sc.getPropertyCollector();

            // A null WWN skips the extent check and allows removal of a datastore on any disks.
            if (WWN != null) {
                // Make sure that the entire datastore is contained on a single LUN - unless specified as null
                ArrayList<String> diskNames = getDatastoreDisks(vimPort, propertyCollector, datastore);
                _logger.trace("diskinfo: datastore extents=" + diskNames.size());
                for (String diskName : diskNames) {
                    // Any extent on another disk, or not matching the WWN, aborts before removal,
                    // so a datastore spanning other LUNs is never removed here.
                    if (!diskName.startsWith(SOLSAZA_LUN_NAA_PREFIX) ||
                            !diskName.substring(4).toUpperCase().equals(WWN.toUpperCase())) {
                        _logger.trace("removeDatastore: datastore extends across other disk(s): " + diskName);
                        // Don't allow removal of a datastore extending across other disks
                        throw new RuntimeFaultFaultMsg("Datastore extends across multiple disks", null);
                    }
                }
            }
            ArrayList<ManagedObjectReference> hosts = getDatastoreHosts(vimPort, propertyCollector, datastore);
            _logger.trace("mountinfo hosts=" + hosts.size());

            Map<String,ManagedObjectReference> hostDSs = getHostDatastoreSystems(vimPort, propertyCollector, hosts);
            _logger.trace("hostds count=" + hostDSs.size());

            // removeDatastore is issued through the first accessible host's datastore system only;
            // if no host is accessible, success stays false.
            await_removal :
            for(ManagedObjectReference host : hosts) {
                ManagedObjectReference hostDS = hostDSs.get(host.getValue());

                if (hostDS == null) {
                    _logger.trace("removeDatastore: Not removing "+datastore.getValue()+" from " + host.getValue() + " - inaccessible");
                    continue;
                }
                _logger.trace("removeDatastore: Removing "+datastore.getValue()+" from " + hostDS.getValue());

                // Remove datastore
                vimPort.removeDatastore(hostDS, datastore);
                success = true;
                break await_removal;
            }

        } catch (Exception e) {
            _logger.warn("removeDataStore: failed to remove datastore: ", e);
        }
        releaseThreadVimPort();

        if (success) {
            _logger.info("removeDatastore: removed datastore " + datastore.getValue() + " on " + WWN);
        } else {
            _logger.warn("removeDatastore: failed to remove datastore " + datastore.getValue() + " on " + WWN);
        }

        return success;
    }

    /**
     * Register datastore VMs/templates
     * @param datastoreObj (Object) VIM datastore_ROI object
     * @param registerTemplates (boolean) if false only register VMs, otherwise only register templates
     * @param newName (String) new VM name or null
     * @param vmIdentity (String) moved/copied
     * @return (boolean) success
     */
    public boolean registerDatastoreVMs(
            Object datastoreObj,
            boolean registerTemplates,
            String newName,
            String vmIdentity) {

        // Finds .vmx (VMs) or .vmtx (templates) files on the datastore and registers those not
        // already in the datacenter. Newly registered items can be renamed and have their identity
        // changed. The first host whose pass completes ends the work.
        boolean success = false;
        int registeredVMCount = 0;

        String vmType = (registerTemplates) ? "template" : "VM";
        // The pattern is handed to searchDatastoreSubFoldersTask, which matches it against file
        // names in every folder of the datastore.
        String vmSearchName = (registerTemplates) ? "*.vmtx" : "*.vmx";

        String serverGuid = null;
        ManagedObjectReference datastore = new ManagedObjectReference();
        VimPortType vimPort = getThreadVimPort();

        try {
            // Retrieve datastore reference
            serverGuid = _objectRefService.getServerGuid(datastoreObj);

            datastore.setType(_objectRefService.getResourceObjectType(datastoreObj));
            datastore.setValue(_objectRefService.getValue(datastoreObj));

            _logger.trace("registerDatastoreVMs: " + datastore.getType() + " " + datastore.getValue() + " ["+serverGuid+"]");

            ServiceContent sc = getServiceContent(vimPort, serverGuid);
            ManagedObjectReference propertyCollector = sc.getPropertyCollector();

            ArrayList<ManagedObjectReference> hosts = getDatastoreHosts(vimPort, propertyCollector, datastore);
            _logger.trace("mountinfo hosts=" + hosts.size());

            await_registration :
            for(ManagedObjectReference host : hosts) {
                try {
                    // These lookups depend only on the datastore and the host, not on earlier
                    // iterations; any null sends the loop to the next host.
                    ManagedObjectReference vmFolder = getDatastoreVMFolder(vimPort, propertyCollector, datastore);
                    ManagedObjectReference resPool = getHostResourcePool(vimPort, propertyCollector, host);
                    ManagedObjectReference dsBrowser = getDatastoreBrowser(vimPort, propertyCollector, datastore);
                    String dsPath = getDatastorePath(vimPort, propertyCollector, datastore);

                    if (vmFolder == null || resPool == null || dsBrowser == null) {
                        _logger.trace("registerDatastoreVMs: Not registering to " + host.getValue() + " - inaccessible");
                        continue;
                    }
                    _logger.trace("registerDatastoreVMs: Registering to " +
                            host.getValue() + " " + vmFolder.getValue() + " " + resPool.getValue());

                    // Search and registration tasks are awaited through this waiter, which uses
                    // the port bound to this server.
                    SolsazaVimWaitForValues taskWait = new SolsazaVimWaitForValues(vimPort, sc);

                    // Get virtual machines in datacenter
                    Map<String,String> existingVMs = getAllVMsInFolder(vimPort, propertyCollector, vmFolder);
                    _logger.trace("registerDatastoreVMs: Datacenter contains " + existingVMs.size() + " existing VMs/templates");

                    // Get virtual machines on datastore
                    List<String> vmFileNames = new ArrayList<String>();

                    // Search the datastore sub-folders for VM/template files
                    _logger.info("registerDatastoreVMs: Searching for " + vmType + "s on " + dsPath);
                    HostDatastoreBrowserSearchSpec searchSpec = new HostDatastoreBrowserSearchSpec();
                    searchSpec.getMatchPattern().add(vmSearchName);
                    ManagedObjectReference searchTask = vimPort.searchDatastoreSubFoldersTask(dsBrowser, dsPath, searchSpec);
                    TaskInfo taskInfo = taskWait.waitForTaskResult(searchTask);

                    if (taskInfo != null &&
                            taskInfo.getState() == TaskInfoState.SUCCESS &&
                            (taskInfo.getResult() instanceof ArrayOfHostDatastoreBrowserSearchResults)) {

                        List<HostDatastoreBrowserSearchResults> searchResults = ((ArrayOfHostDatastoreBrowserSearchResults)taskInfo.getResult()).
                                getHostDatastoreBrowserSearchResults();
                        // Assemble virtual machine list
                        for (HostDatastoreBrowserSearchResults searchRes : searchResults) {
                            String folderPath = searchRes.getFolderPath();
                            List<FileInfo> vmFiles = searchRes.getFile();
                            if (vmFiles != null) {
                                for (FileInfo vmFile : vmFiles) {
                                    // For a folder path such as "[ds1] web01/" and file
                                    // "web01.vmx" this builds "[ds1] web01/web01.vmx", the same
                                    // form as an existing VM's vmPathName.
                                    vmFileNames.add(folderPath + vmFile.getPath());
                                }
                            }
                        }
                        _logger.info("registerDatastoreVMs: Datastore " + dsPath + " contains " + vmFileNames.size() + " " + vmType + "s");
                    } else {
                        // A failed search leaves the file list empty; the host still counts as
                        // processed, so success can be true with nothing registered.
                        _logger.error("registerDatastoreVMs: unable to search datastore " + dsPath + " - unknown error");
                    }
                    // Only register virtual machines that are not already present
                    for (String vmFileName : vmFileNames) {
                        // Matching is an exact string comparison on the path, so a file registered
                        // under a differently written path is registered again.
                        if (existingVMs.containsValue(vmFileName)) {
                            _logger.trace("registerDatastoreVMs: Existing " + vmType + " " + vmFileName);
                            continue;
                        }
                        // Register VM
                        _logger.trace("registerDatastoreVMs: registering " + vmFileName);
                        // Templates are registered without a resource pool; VMs get the host's
                        // pool. The host is passed in both cases.
                        ManagedObjectReference regResPool = (registerTemplates) ? null : resPool;
                        try {
                            ManagedObjectReference regTask = vimPort.registerVMTask(vmFolder, vmFileName, null, registerTemplates, regResPool, host);
                            TaskInfo regTaskInfo = taskWait.waitForTaskResult(regTask);

                            if (regTaskInfo != null &&
                                    regTaskInfo.getState() == TaskInfoState.SUCCESS &&
                                    (regTaskInfo.getResult() instanceof ManagedObjectReference)) {

                                _logger.trace("registerDatastoreVMs: registered " + vmFileName);
                                ManagedObjectReference regVM = (ManagedObjectReference) regTaskInfo.getResult();
                                registeredVMCount++;

                                if (newName != null && newName.length() > 0) {
                                    String vmName = getVMName(vimPort, propertyCollector, regVM);
                                    if (vmName != null && vmName.length() > 0) {
                                        _logger.trace("registerDatastoreVMs: registered " + vmFileName + " with default name " + vmName);
                                        // newName is appended as a suffix: default name "web01"
                                        // with newName "-dr" becomes "web01-dr".
                                        vmName += newName;
                                        // Attempt to rename only if the VM name doesn't already exist in the datacenter
                                        if (!existingVMs.containsKey(vmName)) {
                                            _logger.trace("registerDatastoreVMs: attempting to rename registered " + vmType + " to " + vmName);
                                            try {
                                                // The rename task is started but not awaited, and a
                                                // failure to start it is ignored.
                                                vimPort.renameTask(regVM, vmName);
                                            } catch (Exception e) {
                                                // No rename failures.
                                            }
                                        } else {
                                            _logger.trace("registerDatastoreVMs: not renaming registered " + vmType + " to " + vmName + " - name already in use");
                                        }
                                    } else {
                                        _logger.trace("registerDatastoreVMs: not renaming registered " + vmType + " - unable to get current name");
                                    }
                                }

                                // Only VMs get an identity change. "moved" clears the location id;
                                // "copied" also assigns a fresh random UUID.
                                if (!registerTemplates &&
                                        (("moved".equals(vmIdentity) || "copied".equals(vmIdentity)))) {

                                    VirtualMachineConfigSpec configSpec = new VirtualMachineConfigSpec();
                                    configSpec.setLocationId("");
                                    if ("copied".equals(vmIdentity)) {
                                        configSpec.setUuid(UUID.randomUUID().toString());
                                    }

                                    // Attempt to set identity
                                    _logger.trace("registerDatastoreVMs: Setting registered " + vmType + " identity to '" +
                                            vmIdentity + "'" + ((configSpec.getUuid() != null) ? (" uuid=" + configSpec.getUuid()) : ""));
                                    try {
                                        // The reconfigure task is not awaited, and a failure to
                                        // start it is ignored.
                                        vimPort.reconfigVMTask(regVM, configSpec);
                                    } catch (Exception e) {
                                        // Ignore reconfigure failures.
                                    }
                                }
                            } else {
                                _logger.trace("registerDatastoreVMs: failed to register " + vmFileName);
                                if (regTaskInfo == null) {
                                    _logger.trace(" no taskinfo");
                                } else if (regTaskInfo.getState() != TaskInfoState.SUCCESS) {
                                    _logger.trace(" taskstate=" + regTaskInfo.getState());
                                } else {
                                    _logger.trace(" result=" + ((regTaskInfo.getResult() != null) ? regTaskInfo.getResult().getClass() : "(null)"));
                                }
                            }
                        } catch (Exception e) {
                            _logger.trace(e);
                        }
                    }
                    // Marks the host pass as complete even if individual registrations failed, and
                    // leaves the host loop; an exception before this point moves on to the next
                    // host.
                    success = true;
                    break await_registration;
                } catch (Exception e) {
                    _logger.trace(e);
                }
            }

        } catch (Exception e) {
            _logger.warn("registerDatastoreVMs: failed to register VMs: ", e);
        }
        releaseThreadVimPort();

        if (success) {
            _logger.info("registerDatastoreVMs: registered " + registeredVMCount + " " + vmType + "s on datastore " + datastore.getValue());
        } else {
            _logger.warn("registerDatastoreVMs: failed to register VMs");
        }

        return success;
    }

    /**
     * Refresh host storage
     * @param hostObjs (List<Object>) VIM host_ROI objects
     * @param scanVmfs (boolean) true to perform rescanAllHba and rescanVmfs calls
     * @return (boolean) success
     */
    public boolean refreshHostStorage(List<Object> hostObjs,boolean scanVmfs) {
        // Refreshes the storage view of every given connected host, adding adapter and VMFS
        // rescans when scanVmfs is true. Starts as true and is cleared by any host or server
        // failure.
        boolean success = true;

        if (hostObjs == null || hostObjs.size() == 0) {
            return true;
        }
        // Sort supplied host list by server
        Map<String,List<ManagedObjectReference>> serverHosts = new HashMap<String,List<ManagedObjectReference>>();
        VimPortType vimPort = getThreadVimPort();

        for (Object hostObj : hostObjs) {
            String serverGuid = _objectRefService.getServerGuid(hostObj);

            ManagedObjectReference hostMOR = new ManagedObjectReference();
            hostMOR.setType(_objectRefService.getResourceObjectType(hostObj));
            hostMOR.setValue(_objectRefService.getValue(hostObj));
            if (!serverHosts.containsKey(serverGuid)) {
                serverHosts.put(serverGuid, new ArrayList<>());
            }
            serverHosts.get(serverGuid).add(hostMOR);
        }
        // Loop on servers
        for (String serverGuid : serverHosts.keySet()) {
            try {
                _logger.trace("refreshHostStorage: ["+serverGuid+"]");

                ServiceContent sc = getServiceContent(vimPort, serverGuid);
                ManagedObjectReference propertyCollector = sc.getPropertyCollector();

                // Get hosts on the current server
                List<ManagedObjectReference> hosts = serverHosts.get(serverGuid);

                Map<String,ManagedObjectReference> hostSSs = getHostStorageSystems(vimPort, propertyCollector, hosts);

                for (ManagedObjectReference host : hosts) {
                    try {
                        ManagedObjectReference hostSS = hostSSs.get(host.getValue());
                        if (hostSS == null) {
                            // host being refreshed is marked inaccessible - cannot refresh
                            _logger.trace("refreshHostStorage: Not refreshing " + host.getValue() + (scanVmfs?" (deep)":"") + " - inaccessible");
                            continue;
                        }
                        _logger.trace("refreshHostStorage: Refreshing " + host.getValue() + (scanVmfs?" (deep)":""));
                        // The refresh always runs; the rescans are heavier and run only on
                        // request, adapters first so new devices are known before VMFS is scanned.
                        vimPort.refreshStorageSystem(hostSS);
                        if (scanVmfs) {
                            vimPort.rescanAllHba(hostSS);
                            vimPort.rescanVmfs(hostSS);
                        }
                    }
                    catch (Exception e) {
                        _logger.trace(e);
                        success = false;
                    }
                }
            }
            catch (Exception e) {
                _logger.trace(e);
                success = false;
            }
        }
        releaseThreadVimPort();

        return success;
    }

    /**
     * Reads the datastore's host property and returns the host reference of every mount entry,
     * whether mounted or not; an empty list means the server returned no such property.
     */
    private ArrayList<ManagedObjectReference> getDatastoreHosts(VimPortType vimPort, ManagedObjectReference propertyCollector, ManagedObjectReference datastore) throws Exception {
        ArrayList<ManagedObjectReference> hosts = new ArrayList<ManagedObjectReference>();
        PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();

        PropertySpec propertySpec = new PropertySpec();
        propertySpec.setType("Datastore");

        ObjectSpec objectSpec = new ObjectSpec();
        objectSpec.setObj(datastore);
        objectSpec.setSkip(Boolean.FALSE);

        propertyFilterSpec.getObjectSet().add(objectSpec);
        List<String> propertyNames = new ArrayList<String>() {{
            add("host");
        }};
        for (String propertyName : propertyNames) {
            propertySpec.getPathSet().add(propertyName);
        }
        propertyFilterSpec.getPropSet().add(propertySpec);

        List<ObjectContent> objectContents = vimPort.retrieveProperties(propertyCollector, Collections.singletonList(propertyFilterSpec));
        if (objectContents!=null) {
            _logger.trace("getDatastoreHosts: objectContents: "+objectContents.size());
            for (ObjectContent oc : objectContents) {
                List<DynamicProperty> dplist = oc.getPropSet();
                for (DynamicProperty dp : dplist) {
                    _logger.trace(" "+dp.getName());
                    if (dp.getName().equals("host")) {
                        // The property value holds the DatastoreHostMount list; each entry's key
                        // is the host reference.
                        ArrayList<DatastoreHostMount> dhms = (ArrayList<DatastoreHostMount>)((ArrayOfDatastoreHostMount)dp.getVal()).getDatastoreHostMount();
                        for(DatastoreHostMount dhm : dhms) {
                            hosts.add(dhm.getKey());
                            _logger.trace("  "+dhm.getKey().getValue());
                        }
                    }
                }
            }
        }
        return hosts;
    }

    /**
     * Returns the disk names of all extents of a VMFS datastore; any other datastore type is
     * logged and yields an empty list.
     */
    private ArrayList<String> getDatastoreDisks(VimPortType vimPort, ManagedObjectReference propertyCollector, ManagedObjectReference datastore) throws Exception {
        ArrayList<String> disks = new ArrayList<String>();
        PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();

        PropertySpec propertySpec = new PropertySpec();
        propertySpec.setType("Datastore");

        ObjectSpec objectSpec = new ObjectSpec();
        objectSpec.setObj(datastore);
        objectSpec.setSkip(Boolean.FALSE);

        propertyFilterSpec.getObjectSet().add(objectSpec);
        List<String> propertyNames = new ArrayList<String>() {{
            add("info");
        }};
        for (String propertyName : propertyNames) {
            propertySpec.getPathSet().add(propertyName);
        }
        propertyFilterSpec.getPropSet().add(propertySpec);

        List<ObjectContent> objectContents = vimPort.retrieveProperties(propertyCollector, Collections.singletonList(propertyFilterSpec));
        if (objectContents!=null) {
            _logger.trace("getDatastoreDisks: objectContents: "+objectContents.size());
            for (ObjectContent oc : objectContents) {
                List<DynamicProperty> dplist = oc.getPropSet();
                for (DynamicProperty dp : dplist) {
                    _logger.trace(" "+dp.getName());
                    if (dp.getName().equals("info")) {
                        if (dp.getVal() instanceof VmfsDatastoreInfo) {
                            VmfsDatastoreInfo di = (VmfsDatastoreInfo)dp.getVal();

                            List<HostScsiDiskPartition> extents = di.getVmfs().getExtent();
                            for (HostScsiDiskPartition extent : extents) {
                                disks.add(extent.getDiskName());
                            }
                        } else {
                            _logger.info("getDatastoreDisks: unexpected datastore type " + dp.getVal().getClass());
                        }
                    }
                }
            }
        }
        return disks;
    }

    /**
     * Returns the VMFS UUID from the datastore's info, or null when the info is absent or not
     * VMFS.
     */
    private String getDatastoreVmfsUuid(VimPortType vimPort, ManagedObjectReference propertyCollector, ManagedObjectReference datastore) throws Exception {
        String vmfsUuid = null;
        PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();

        PropertySpec propertySpec = new PropertySpec();
        propertySpec.setType("Datastore");

        ObjectSpec objectSpec = new ObjectSpec();
        objectSpec.setObj(datastore);
        objectSpec.setSkip(Boolean.FALSE);

        propertyFilterSpec.getObjectSet().add(objectSpec);
        List<String> propertyNames = new ArrayList<String>() {{
            add("info");
        }};
        for (String propertyName : propertyNames) {
            propertySpec.getPathSet().add(propertyName);
        }
        propertyFilterSpec.getPropSet().add(propertySpec);

        List<ObjectContent> objectContents = vimPort.retrieveProperties(propertyCollector, Collections.singletonList(propertyFilterSpec));
        if (objectContents!=null) {
            _logger.trace("getDatastoreVmfsUuid: objectContents: "+objectContents.size());
            for (ObjectContent oc : objectContents) {
                List<DynamicProperty> dplist = oc.getPropSet();
                for (DynamicProperty dp : dplist) {
                    _logger.trace(" "+dp.getName());
                    if (dp.getName().equals("info")) {
                        if (dp.getVal() instanceof VmfsDatastoreInfo) {
                            VmfsDatastoreInfo di = (VmfsDatastoreInfo)dp.getVal();
                            vmfsUuid = di.getVmfs().getUuid();
                        } else {
                            _logger.info("getDatastoreVmfsUuid: unexpected datastore type " + dp.getVal().getClass());
                        }
                    }
                }
            }
        }
        return vmfsUuid;
    }

    /**
     * Same query as getDatastoreHosts but keeps whole mount entries, so mountDatastore can read
     * each host's mounted flag.
     */
    private List<DatastoreHostMount> getDatastoreMounts(VimPortType vimPort, ManagedObjectReference propertyCollector, ManagedObjectReference datastore) throws Exception {
        List<DatastoreHostMount> mounts = new ArrayList<>();
        PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();

        PropertySpec propertySpec = new PropertySpec();
        propertySpec.setType("Datastore");

        ObjectSpec objectSpec = new ObjectSpec();
        objectSpec.setObj(datastore);
        objectSpec.setSkip(Boolean.FALSE);

        propertyFilterSpec.getObjectSet().add(objectSpec);
        List<String> propertyNames = new ArrayList<String>() {{
            add("host");
        }};
        for (String propertyName : propertyNames) {
            propertySpec.getPathSet().add(propertyName);
        }
        propertyFilterSpec.getPropSet().add(propertySpec);

        List<ObjectContent> objectContents = vimPort.retrieveProperties(propertyCollector, Collections.singletonList(propertyFilterSpec));
        if (objectContents!=null) {
            _logger.trace("getDatastoreMounts: objectContents: "+objectContents.size());
            for (ObjectContent oc : objectContents) {
                List<DynamicProperty> dplist = oc.getPropSet();
                for (DynamicProperty dp : dplist) {
                    _logger.trace(" "+dp.getName());
                    if (dp.getName().equals("host")) {
                        ArrayList<DatastoreHostMount> dhms = (ArrayList<DatastoreHostMount>)((ArrayOfDatastoreHostMount)dp.getVal()).getDatastoreHostMount();
                        for(DatastoreHostMount dhm : dhms) {
                            mounts.add(dhm);
                            _logger.trace("  "+dhm.getKey().getValue());
                        }
                    }
                }
            }
        }
        return mounts;
    }

    /**
     * The VM folder of the datastore's datacenter, reached through the traversal spec built by
     * SolsazaVimUtils. Null if not found.
     */
    private ManagedObjectReference getDatastoreVMFolder(VimPortType vimPort, ManagedObjectReference propertyCollector, ManagedObjectReference datastore) throws Exception {
        // Returns the first vmFolder property found in the results, or null when none is returned.
        PropertyFilterSpec propertyFilterSpec = SolsazaVimUtils.buildDatastoreToDatacenterPropertyFilterSpec(datastore);

        List<ObjectContent> objectContents = vimPort.retrieveProperties(propertyCollector, Collections.singletonList(propertyFilterSpec));
        if (objectContents!=null) {
            _logger.trace("getDatastoreVMFolder: objectContents: "+objectContents.size());
            for (ObjectContent oc : objectContents) {
                List<DynamicProperty> dplist = oc.getPropSet();
                for (DynamicProperty dp : dplist) {
                    _logger.trace(" "+dp.getName());
                    if ( dp.getName().equals("vmFolder") ) {
                        return (ManagedObjectReference)dp.getVal();
                    }
                }
            }
        }
        return null;
    }

    private ManagedObjectReference getHostResourcePool(VimPortType vimPort, ManagedObjectReference propertyCollector, ManagedObjectReference host) throws Exception {
        // The spec from SolsazaVimUtils leads from the host to its compute resource; the first
        // resourcePool property found is returned, or null.
        PropertyFilterSpec propertyFilterSpec = SolsazaVimUtils.buildHostToComputeResourcePropertyFilterSpec(host);

        List<ObjectContent> objectContents = vimPort.retrieveProperties(propertyCollector, Collections.singletonList(propertyFilterSpec));
        if (objectContents!=null) {
            _logger.trace("getHostResourcePool: objectContents: "+objectContents.size());
            for (ObjectContent oc : objectContents) {
                List<DynamicProperty> dplist = oc.getPropSet();
                for (DynamicProperty dp : dplist) {
                    _logger.trace(" "+dp.getName());
                    if ( dp.getName().equals("resourcePool") ) {
                        return (ManagedObjectReference)dp.getVal();
                    }
                }
            }
        }
        return null;
    }

    /**
     * One request covers every host. The result maps host reference value to datastore system and
     * leaves out hosts without runtime or config data, not in the connected state, or without a
     * datastore system.
     */
    private Map<String,ManagedObjectReference> getHostDatastoreSystems(VimPortType vimPort, ManagedObjectReference propertyCollector, List<ManagedObjectReference> hosts) throws Exception {
        Map<String,ManagedObjectReference> hostDSs = new HashMap<String,ManagedObjectReference>();
        PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();

        PropertySpec propertySpec = new PropertySpec();
        propertySpec.setType("HostSystem");

        for (ManagedObjectReference host : hosts) {
            ObjectSpec objectSpec = new ObjectSpec();
            objectSpec.setObj(host);
            objectSpec.setSkip(Boolean.FALSE);

            propertyFilterSpec.getObjectSet().add(objectSpec);
        }
        List<String> propertyNames = new ArrayList<String>() {{
            add("configManager");
            add("runtime");
        }};
        for (String propertyName : propertyNames) {
            propertySpec.getPathSet().add(propertyName);
        }
        propertyFilterSpec.getPropSet().add(propertySpec);

        List<ObjectContent> objectContents = vimPort.retrieveProperties(propertyCollector, Collections.singletonList(propertyFilterSpec));
        if (objectContents!=null) {
            _logger.trace("getHostDatastoreSystems: objectContents: "+objectContents.size());
            for (ObjectContent oc : objectContents) {
                String objName = oc.getObj().getValue().toString();
                List<DynamicProperty> dplist = oc.getPropSet();
                HostConfigManager hcm = null;
                HostRuntimeInfo hri = null;
                for (DynamicProperty dp : dplist) {
                    if ( dp.getName().equals("configManager") ) {
                        hcm = (HostConfigManager)dp.getVal();
                    }
                    else if ( dp.getName().equals("runtime") ) {
                        hri = (HostRuntimeInfo)dp.getVal();
                    }
                }
                // The connection state enum is compared by its lower-cased name, so only the
                // connected state passes and disconnected or not responding hosts are skipped.
                if (hri == null ||
                        !hri.getConnectionState().toString().toLowerCase().equals("connected") ||
                        hcm == null || hcm.getDatastoreSystem() == null ) {
                    // Skip inaccessible hosts (i.e. shutdown, disconnected, etc.)
                    _logger.trace("  "+objName+" - inaccessible");
                    continue;
                }
                hostDSs.put(oc.getObj().getValue(),hcm.getDatastoreSystem());
                _logger.trace("  "+objName+" "+hcm.getDatastoreSystem().getValue());
            }
        }
        return hostDSs;
    }

    /**
     * Same query and same filtering as getHostDatastoreSystems, but maps each connected host to
     * its storage system instead.
     */
    private Map<String,ManagedObjectReference> getHostStorageSystems(VimPortType vimPort, ManagedObjectReference propertyCollector, List<ManagedObjectReference> hosts) throws Exception {
        Map<String,ManagedObjectReference> hostSSs = new HashMap<String,ManagedObjectReference>();
        PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();

        PropertySpec propertySpec = new PropertySpec();
        propertySpec.setType("HostSystem");

        for (ManagedObjectReference host : hosts) {
            ObjectSpec objectSpec = new ObjectSpec();
            objectSpec.setObj(host);
            objectSpec.setSkip(Boolean.FALSE);

            propertyFilterSpec.getObjectSet().add(objectSpec);
        }
        List<String> propertyNames = new ArrayList<String>() {{
            add("configManager");
            add("runtime");
        }};
        for (String propertyName : propertyNames) {
            propertySpec.getPathSet().add(propertyName);
        }
        propertyFilterSpec.getPropSet().add(propertySpec);

        List<ObjectContent> objectContents = vimPort.retrieveProperties(propertyCollector, Collections.singletonList(propertyFilterSpec));
        if (objectContents!=null) {
            _logger.trace("getHostStorageSystems: objectContents: "+objectContents.size());
            for (ObjectContent oc : objectContents) {
                String objName = oc.getObj().getValue().toString();
                List<DynamicProperty> dplist = oc.getPropSet();
                HostConfigManager hcm = null;
                HostRuntimeInfo hri = null;
                for (DynamicProperty dp : dplist) {
                    if ( dp.getName().equals("configManager") ) {
                        hcm = (HostConfigManager)dp.getVal();
                    }
                    else if ( dp.getName().equals("runtime") ) {
                        hri = (HostRuntimeInfo)dp.getVal();
                    }
                }
                if (hri == null ||
                        !hri.getConnectionState().toString().toLowerCase().equals("connected") ||
                        hcm == null || hcm.getStorageSystem() == null ) {
                    // Skip inaccessible hosts (i.e. shutdown, disconnected, etc.)
                    _logger.trace("  "+objName+" - inaccessible");
                    continue;
                }
                hostSSs.put(oc.getObj().getValue(),hcm.getStorageSystem());
                _logger.trace("  "+objName+" "+hcm.getStorageSystem().getValue());
            }
        }
        return hostSSs;
    }

    /**
     * Reads storageDeviceInfo from a host storage system and keeps only the SCSI LUNs that are
     * disks; other LUN kinds are dropped.
     */
    private List<HostScsiDisk> getHostScsiDisks(VimPortType vimPort, ManagedObjectReference propertyCollector, ManagedObjectReference hostSS) throws Exception {
        List<HostScsiDisk> scsiDisks = new ArrayList<>();
        PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();

        PropertySpec propertySpec = new PropertySpec();
        propertySpec.setType("HostStorageSystem");

        ObjectSpec objectSpec = new ObjectSpec();
        objectSpec.setObj(hostSS);
        objectSpec.setSkip(Boolean.FALSE);

        propertyFilterSpec.getObjectSet().add(objectSpec);
        List<String> propertyNames = new ArrayList<String>() { {
            add("storageDeviceInfo");
        }};
        for (String propertyName : propertyNames) {
            propertySpec.getPathSet().add(propertyName);
        }
        propertyFilterSpec.getPropSet().add(propertySpec);

        List<ObjectContent> objectContents = vimPort.retrieveProperties(propertyCollector, Collections.singletonList(propertyFilterSpec));
        if (objectContents!=null) {
            for (ObjectContent oc : objectContents) {
                List<DynamicProperty> dplist = oc.getPropSet();
                for (DynamicProperty dp : dplist) {
                    if ( dp.getName().equals("storageDeviceInfo") ) {
                        HostStorageDeviceInfo deviceInfo = (HostStorageDeviceInfo)dp.getVal();
                        List<ScsiLun> scsiLuns = deviceInfo.getScsiLun();
                        for (ScsiLun scsiLun : scsiLuns) {
                            if ( scsiLun instanceof HostScsiDisk ) {
                                scsiDisks.add((HostScsiDisk)scsiLun);
                            }
                        }
                    }
                }
            }
        }
        return scsiDisks;
    }

    /**
     * Returns the datastore's browser reference, used to start the file search, or null.
     */
    private ManagedObjectReference getDatastoreBrowser(VimPortType vimPort, ManagedObjectReference propertyCollector, ManagedObjectReference datastore) throws Exception {
        PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();

        PropertySpec propertySpec = new PropertySpec();
        propertySpec.setType("Datastore");

        ObjectSpec objectSpec = new ObjectSpec();
        objectSpec.setObj(datastore);
        objectSpec.setSkip(Boolean.FALSE);

        propertyFilterSpec.getObjectSet().add(objectSpec);
        List<String> propertyNames = new ArrayList<String>() { {
            add("browser");
        }};
        for (String propertyName : propertyNames) {
            propertySpec.getPathSet().add(propertyName);
        }
        propertyFilterSpec.getPropSet().add(propertySpec);

        List<ObjectContent> objectContents = vimPort.retrieveProperties(propertyCollector, Collections.singletonList(propertyFilterSpec));
        if (objectContents!=null) {
            for (ObjectContent oc : objectContents) {
                List<DynamicProperty> dplist = oc.getPropSet();
                for (DynamicProperty dp : dplist) {
                    if ( dp.getName().equals("browser") ) {
                        return (ManagedObjectReference)dp.getVal();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Wraps the datastore name in brackets, the root path form used by the datastore browser: name
     * "ds1" gives "[ds1]". Returns null if no name is returned.
     */
    private String getDatastorePath(VimPortType vimPort, ManagedObjectReference propertyCollector, ManagedObjectReference datastore) throws Exception {
        PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();

        PropertySpec propertySpec = new PropertySpec();
        propertySpec.setType("Datastore");

        ObjectSpec objectSpec = new ObjectSpec();
        objectSpec.setObj(datastore);
        objectSpec.setSkip(Boolean.FALSE);

        propertyFilterSpec.getObjectSet().add(objectSpec);
        List<String> propertyNames = new ArrayList<String>() { {
            add("name");
        }};
        for (String propertyName : propertyNames) {
            propertySpec.getPathSet().add(propertyName);
        }
        propertyFilterSpec.getPropSet().add(propertySpec);

        List<ObjectContent> objectContents = vimPort.retrieveProperties(propertyCollector, Collections.singletonList(propertyFilterSpec));
        if (objectContents!=null) {
            for (ObjectContent oc : objectContents) {
                List<DynamicProperty> dplist = oc.getPropSet();
                for (DynamicProperty dp : dplist) {
                    if ( dp.getName().equals("name") ) {
                        // Convert datastore name into full path
                        return "["+(String)dp.getVal()+"]";
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get all of the VMs in the given folder, mapped from name to VM path name
     */
    private Map<String, String> getAllVMsInFolder(VimPortType vimPort
            , ManagedObjectReference propertyCollector
            , ManagedObjectReference folder) throws Exception {

        // Objects without a name are skipped, a path can be null, and when two VMs share a name
        // the one read last keeps the entry.
        Map<String, String> vmFileNames = new HashMap<>();
        PropertyFilterSpec propertyFilterSpec = SolsazaVimUtils.buildFolderToVMPropertyFilterSpec(folder);

        List<ObjectContent> objectContents = vimPort.retrieveProperties(propertyCollector, Collections.singletonList(propertyFilterSpec));

        if (objectContents!=null) {
            for (ObjectContent oc : objectContents) {
                String vmName = null;
                String vmFileName = null;

                List<DynamicProperty> dplist = oc.getPropSet();

                for (DynamicProperty dp : dplist) {

                    if ( dp.getName().equals("name") ) {
                        vmName = (String)dp.getVal();
                    }
                    if ( dp.getName().equals("summary.config.vmPathName") ) {
                        vmFileName = (String)dp.getVal();
                    }
                }

                if (vmName != null) {
                    vmFileNames.put(vmName, vmFileName);
                }
            }
        }
        return vmFileNames;
    }

    /**
     * Both name properties are requested, but only summary.config.name is returned; null when it
     * is absent.
     */
    private String getVMName(VimPortType vimPort,
                             ManagedObjectReference propertyCollector,
                             ManagedObjectReference vm) throws Exception {

        PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();

        PropertySpec propertySpec = new PropertySpec();
        propertySpec.setType("VirtualMachine");

        ObjectSpec objectSpec = new ObjectSpec();
        objectSpec.setObj(vm);
        objectSpec.setSkip(Boolean.FALSE);

        propertyFilterSpec.getObjectSet().add(objectSpec);
        List<String> propertyNames = new ArrayList<String>() { {
            add("name");
            add("summary.config.name");
        }};
        for (String propertyName : propertyNames) {
            propertySpec.getPathSet().add(propertyName);
        }
        propertyFilterSpec.getPropSet().add(propertySpec);

        List<ObjectContent> objectContents = vimPort.retrieveProperties(propertyCollector, Collections.singletonList(propertyFilterSpec));
        if (objectContents!=null) {
            for (ObjectContent oc : objectContents) {
                List<DynamicProperty> dplist = oc.getPropSet();
                for (DynamicProperty dp : dplist) {
                    if ( dp.getName().equals("summary.config.name") ) {
                        return (String)dp.getVal();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads currentSession.key from the SessionManager over the bound port, giving the key of the
     * session the cookie belongs to; null when the property is not returned.
     */
    private String getSessionId(VimPortType vimPort, ServiceContent sc) throws Exception {
        String sessionId = null;
        ManagedObjectReference sessionManager = sc.getSessionManager();
        ManagedObjectReference propertyCollector = sc.getPropertyCollector();

        PropertyFilterSpec propertyFilterSpec = new PropertyFilterSpec();

        PropertySpec propertySpec = new PropertySpec();
        propertySpec.setType("SessionManager");

        ObjectSpec objectSpec = new ObjectSpec();
        objectSpec.setObj(sessionManager);
        objectSpec.setSkip(Boolean.FALSE);

        propertyFilterSpec.getObjectSet().add(objectSpec);
        List<String> propertyNames = new ArrayList<String>() { {
            add("currentSession.key");
        }};
        for (String propertyName : propertyNames) {
            propertySpec.getPathSet().add(propertyName);
        }
        propertyFilterSpec.getPropSet().add(propertySpec);

        List<ObjectContent> objectContents = vimPort.retrieveProperties(propertyCollector, Collections.singletonList(propertyFilterSpec));
        if (objectContents!=null) {
            for (ObjectContent oc : objectContents) {
                List<DynamicProperty> dplist = oc.getPropSet();
                for (DynamicProperty dp : dplist) {
                    if ( dp.getName().equals("currentSession.key") ) {
                        sessionId = (String)dp.getVal();
                    }
                }
            }
        }
        return sessionId;
    }
}
