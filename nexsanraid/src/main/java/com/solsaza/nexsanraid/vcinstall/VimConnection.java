/*
 * Holds one vCenter SOAP connection over a JAX-WS VimPortType and reads, registers, updates and
 * removes a plugin extension through the extension manager. Two constructors log in with a user
 * and password; the third reuses an existing session by sending its cookie and never logs in.
 * Every public call runs connect first, which binds the port to this server each time but fetches
 * the service content and logs in only until that first succeeds. Public methods lock both this
 * object and the port, so connections sharing a port do not interleave binding and requests.
 */
package com.solsaza.nexsanraid.vcinstall;

import com.vmware.vim25.Description;
import com.vmware.vim25.Extension;
import com.vmware.vim25.ExtensionClientInfo;
import com.vmware.vim25.ExtensionServerInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimService;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.TrustManager;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.MessageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VimConnection
    {
    private static final Log _logger = LogFactory.getLog(VimConnection.class);

    /**
     * Used as both the type and the value of the reference to the root service instance, from
     * which the service content is read.
     */
    private static final String SERVICE_INSTANCE = "ServiceInstance";
    private final VimPortType _vimPort;
    private final String      _serverURL;
    private final String      _serverThumbprint;
    private final String      _username;
    private final String      _password;
    /**
     * Set only by the session constructor. When present, connect sends it as a cookie, and
     * _username is null there, so no login is made.
     */
    private final String      _sessionCookie;
        
    private ServiceContent _serviceContent;
    /**
     * Guards the one-time part of connect and is set only after that part succeeds.
     */
    private boolean _isConnected = false;

    public VimConnection(VimPortType vimPort, String serverURL,
                         String serverThumbprint, String username, String password)
        {
        _serverURL = serverURL;
        _serverThumbprint = serverThumbprint;
        _username = username;
        _password = password;
        _sessionCookie = null;
        // A null port is replaced by a fresh one from a new VimService; a port passed in may be
        // shared with other connections.
        _vimPort = initializeVimPort(vimPort);
        }

    public VimConnection(String serverURL, String serverThumbprint, String username,
                         String password)
        {
        this(null, serverURL, serverThumbprint, username, password);
        }

    public VimConnection(VimPortType vimPort, String serverURL,
    						String serverThumbprint, String sessionCookie)
    	{
        _serverURL = serverURL;
        _serverThumbprint = serverThumbprint;
        _username = null;
        _password = null;
        _sessionCookie = sessionCookie;
        _vimPort = initializeVimPort(vimPort);
    	}

    private static VimPortType initializeVimPort(VimPortType vimPort) {
        if (vimPort == null)
        {
            VimService vimService = new VimService();
            vimPort = vimService.getVimPort();
        }
        return vimPort;
    }
    
    private void connect() throws Exception
        {
        // Bind the VMware vim service to a specific URL, on every use: the port may be shared
        // with connections to other servers.
        Map<String, Object> ctxt = ((BindingProvider) _vimPort).getRequestContext();
        ctxt.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, _serverURL);
        ctxt.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);

        // The cookie goes out under the name vmware_soap_session. Putting this map replaces any
        // HTTP request headers set earlier on the shared request context.
        if(_sessionCookie != null){
        	List<String> values = new ArrayList<String>();
        	values.add("vmware_soap_session=" + _sessionCookie);
        	
        	Map<String, List<String>> reqHeaders = new HashMap<String, List<String>>();
        	reqHeaders.put("Cookie", values);
        	ctxt.put(MessageContext.HTTP_REQUEST_HEADERS, reqHeaders);
        }

        // The binding above runs on every call; everything below runs only until one full connect
        // succeeds.
        if (_isConnected)
            return;
        
        // Without a thumbprint, the JVM's default TLS checks are left as they are.
        if (_serverThumbprint != null)
            setCertificateValidation();

        // Retrieve service content
        ManagedObjectReference svcInstanceRef = new ManagedObjectReference();
        svcInstanceRef.setType(SERVICE_INSTANCE);
        svcInstanceRef.setValue(SERVICE_INSTANCE);
        // An exception here or in the login leaves _isConnected false, so the next call starts
        // over from this step.
        _serviceContent = _vimPort.retrieveServiceContent(svcInstanceRef);

        // Login
        if (_username != null)
            _vimPort.login(_serviceContent.getSessionManager(), _username, _password, null);
        
        _isConnected = true;
        }

    private void setCertificateValidation()
        {
        // These defaults apply to every HttpsURLConnection opened afterwards in the JVM, not only
        // to this connection.
        HttpsURLConnection.setDefaultHostnameVerifier(new TrustAllHostnameVerifier());
        TrustManager[] trustThumbprints = new TrustManager[1];

        List<String> thumbprints = new ArrayList<String>();
        thumbprints.add(_serverThumbprint);

        // The trust manager is given a list holding only this connection's thumbprint.
        trustThumbprints[0] = new ThumbprintTrustManager(thumbprints);
        SSLContext sc = null;
        try
            {
            sc = SSLContext.getInstance("SSL");
            }
        catch (NoSuchAlgorithmException e)
            {
            _logger.debug(e);
            }
        if (null != sc)
            {
            SSLSessionContext sslsc = sc.getServerSessionContext();
            // A timeout of zero means that sessions cached by this context do not expire.
            sslsc.setSessionTimeout(0);

            try
                {
                // A KeyManagementException is only logged, and the socket factory below is
                // installed regardless.
                sc.init(null, trustThumbprints, null);
                }
            catch (KeyManagementException e)
                {
                _logger.debug(e);
                }
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            }
        }

    public synchronized PluginInfo getPluginExtension(String extensionName)
        throws Exception
        {
        PluginInfo pluginInfo = null;
        _logger.debug("Getting installed extension");

        synchronized (_vimPort)
            {
            connect();

            ManagedObjectReference em = _serviceContent.getExtensionManager();
            Extension extension = _vimPort.findExtension(em, extensionName);

            // Null means no extension with that key is registered.
            if (extension == null)
                return null;

            pluginInfo = new PluginInfo();
            pluginInfo.PluginKey = extension.getKey();
            pluginInfo.Version = extension.getVersion();
            pluginInfo.Company = extension.getCompany();
            pluginInfo.Label = extension.getDescription().getLabel();
            pluginInfo.Summary = extension.getDescription().getSummary();
 
            // Only the first client and first server entries are read. Fields they do not supply,
            // such as Visible, keep their PackageInfo defaults.
            if (extension.getClient().size() > 0)
                {
                pluginInfo.PackageURL = extension.getClient().get(0).getUrl();
                pluginInfo.PluginType = extension.getClient().get(0).getType();
                }
            if (extension.getServer().size() > 0)
                {
                pluginInfo.ServerThumbprint = extension.getServer().get(0).getServerThumbprint();
                if (extension.getServer().get(0).getAdminEmail().size() > 0)
                    pluginInfo.Email = extension.getServer().get(0).getAdminEmail().get(0);
                }
            return pluginInfo;
            }
        }

    public synchronized boolean registerPluginExtension(PluginInfo pluginInfo)
        throws Exception
        {
        _logger.debug("Installing extension...");

        Extension extension = new Extension();
        Description description = new Description();
        ExtensionClientInfo extClientInfo = new ExtensionClientInfo();

        description.setLabel(pluginInfo.Label);
        description.setSummary(pluginInfo.Summary);

        extension.setKey(pluginInfo.PluginKey);
        extension.setVersion(pluginInfo.Version);
        extension.setCompany(pluginInfo.Company);
        extension.setDescription(description);
        extension.setShownInSolutionManager(pluginInfo.Visible);

        extClientInfo.setVersion(pluginInfo.Version);
        extClientInfo.setCompany(pluginInfo.Company);
        extClientInfo.setType(pluginInfo.PluginType);
        extClientInfo.setUrl(pluginInfo.PackageURL);
        extClientInfo.setDescription(description);
        extension.getClient().add(extClientInfo);

        // A server entry carrying the thumbprint and admin email is added only for an https
        // package URL. Any other URL registers the client entry alone and prints the warning
        // below.
        if (pluginInfo.PackageURL.startsWith("https://"))
            {
            ExtensionServerInfo extServerInfo = new ExtensionServerInfo();

            extServerInfo.getAdminEmail().add(pluginInfo.Email);
            extServerInfo.setCompany(pluginInfo.Company);
            extServerInfo.setType("HTTPS");
            extServerInfo.setServerThumbprint(pluginInfo.ServerThumbprint);
            extServerInfo.setUrl(pluginInfo.PackageURL);
            extServerInfo.setDescription(description);
            extension.getServer().add(extServerInfo);
            }

        // The heartbeat time is the current moment, taken in GMT.
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        DatatypeFactory dtFactory = DatatypeFactory.newInstance();
        XMLGregorianCalendar xmlCalendar = dtFactory.newXMLGregorianCalendar(cal);
        extension.setLastHeartbeatTime(xmlCalendar);

        // Register the extension to vCenter
        synchronized (_vimPort)
            {
            connect();
            ManagedObjectReference em = _serviceContent.getExtensionManager();

            // An existing registration under the same key is updated in place; otherwise a new one
            // is registered.
            if (_vimPort.findExtension(em, pluginInfo.PluginKey) != null)
                {
                _vimPort.updateExtension(em, extension);
                }
            else
                {
                _vimPort.registerExtension(em, extension);
                }
            }

        if (!pluginInfo.PackageURL.startsWith("https://"))
            {
            System.out.println(
                    "\nWARNING: Not using HTTPS for the plugin package is not recommended for\n" +
                    "production environments. The flag 'allowHttp=true' must be set in the\n" +
                    "vSphere Client 'webclient.properties' to enable the plugin.\n");
            }
        // Always true: any failure is thrown as an exception instead of being reported here.
        return true;
        }

    public synchronized boolean unregisterExtension(String extensionKey)
        throws Exception
        {
        _logger.debug("Uninstalling extension...");
        synchronized (_vimPort)
            {
            connect();
            ManagedObjectReference em = _serviceContent.getExtensionManager();
            Extension extension = _vimPort.findExtension(em, extensionKey);
            // Removing a key that is not registered does nothing and still returns true.
            if (extension != null)
                {
                _vimPort.unregisterExtension(em, extensionKey);
                }
            }
        return true;
        }
    }
