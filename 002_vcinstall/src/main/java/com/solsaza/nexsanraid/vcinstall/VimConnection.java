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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VimConnection {
	private static final Log _logger = LogFactory.getLog(VimConnection.class);
	private static final String SERVICE_INSTANCE = "ServiceInstance";
	private static VimPortType _vimPort = initializeVimPort();
	private final String _serverURL;
	private final String _serverThumbprint;
	private final String _username;
	private final String _password;
	private ServiceContent _serviceContent;
	private boolean _isConnected = false;

	public VimConnection(String serverURL, String serverThumbprint, String username,
			String password) {
		this._serverURL = serverURL;
		this._serverThumbprint = serverThumbprint;
		this._username = username;
		this._password = password;
		
	}

	private static VimPortType initializeVimPort() {
		VimService vimService = new VimService();
		return vimService.getVimPort();
	}

	private void connect() throws Exception {
		if (_isConnected)
			return;
		setCertificateValidation();

		Map<String, Object> ctxt = ((BindingProvider) _vimPort)
				.getRequestContext();

		ctxt.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, _serverURL);
		ctxt.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);

		ManagedObjectReference svcInstanceRef = new ManagedObjectReference();
		svcInstanceRef.setType(SERVICE_INSTANCE);
		svcInstanceRef.setValue(SERVICE_INSTANCE);

		_serviceContent = _vimPort.retrieveServiceContent(svcInstanceRef);
		_vimPort.login(_serviceContent.getSessionManager(), _username, _password, null);
		_isConnected = true;
	}

	/**
	 * Setup to bypass hostname checking and to validate the server certificate by its thumbprint
	 */
	private void setCertificateValidation() {
		// Small fix for hostname verification
		HttpsURLConnection.setDefaultHostnameVerifier(new TrustAllHostnameVerifier());

		// now deal with actual thumbprint validation

		// first create a trust manager with the server's thumbprint
		// to do this, we need to create a list of trusted thumbprints
		// which will just contain the target server's thumbprint
		TrustManager[] trustThumbprints = new TrustManager[1];
		List<String> thumbprints = new ArrayList<String>();
		thumbprints.add(_serverThumbprint);
		TrustManager tm = new ThumbprintTrustManager(thumbprints);
		trustThumbprints[0] = tm;

		// initialize a SSLContext object with our trust manager
		SSLContext sc = null;
		try {
			sc = SSLContext.getInstance("SSL");
		} catch (NoSuchAlgorithmException e) {
			_logger.debug(e);
		}
		if (sc != null) {
			SSLSessionContext sslsc = sc.getServerSessionContext();
			sslsc.setSessionTimeout(0);
			try {
				sc.init(null, trustThumbprints, null);
			} catch (KeyManagementException e) {
				_logger.debug(e);
			}

			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		}

	}

	/**
	 * @param extensionName
	 * 
	 * @return null if the extension is not defined
	 * @throws Exception 
	 */
	public synchronized PluginInfo getExtension(String extensionName)
			throws Exception {
		PluginInfo pluginInfo = null;

		_logger.debug("Getting installed extension");
		// _vimPort is shared by all connections
		synchronized (_vimPort) {
			if (!_isConnected)
				connect();

			ManagedObjectReference em = _serviceContent.getExtensionManager();
			Extension extension = _vimPort
					.findExtension(em, extensionName); 
			if (extension == null)
				return null;

			pluginInfo = new PluginInfo();

			pluginInfo.PluginKey = extension.getKey();
			pluginInfo.Version = extension.getVersion();
			pluginInfo.Company = extension.getCompany();
			pluginInfo.Label = extension.getDescription().getLabel();
			pluginInfo.Summary = extension.getDescription().getSummary();

			if (extension.getClient().size() > 0) {
				pluginInfo.PackageURL = extension.getClient().get(0).getUrl();
				pluginInfo.PluginType = extension.getClient().get(0).getType();
			}

			// the server info may be missing from the registration
			if (extension.getServer().size() > 0) {
				pluginInfo.ServerThumbprint = extension.getServer().get(0)
						.getServerThumbprint();
				if (extension.getServer().get(0).getAdminEmail().size() > 0)
					pluginInfo.Email = extension.getServer().get(0)
							.getAdminEmail().get(0);
			}

			return pluginInfo;
		}
	}
		
	public synchronized boolean registerExtension(PluginInfo pluginInfo) throws Exception {
		_logger.debug("Installing extension...");

		// create an extension object and add the information related to the
		// plugin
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

		if (pluginInfo.PackageURL.startsWith("https://")) {
			ExtensionServerInfo extServerInfo = new ExtensionServerInfo();
			extServerInfo.getAdminEmail().add(pluginInfo.Email);
			extServerInfo.setCompany(pluginInfo.Company);
			extServerInfo.setType("HTTPS");
			extServerInfo.setServerThumbprint(pluginInfo.ServerThumbprint);
			extServerInfo.setUrl(pluginInfo.PackageURL);
			extServerInfo.setDescription(description);

			extension.getServer().add(extServerInfo);
		}

		GregorianCalendar cal = new GregorianCalendar(
				TimeZone.getTimeZone("GMT"));
		DatatypeFactory dtFactory = DatatypeFactory.newInstance();
		XMLGregorianCalendar xmlCalendar = dtFactory.newXMLGregorianCalendar(cal);

		extension.setLastHeartbeatTime(xmlCalendar);

		// _vimPort is shared by all connections
		synchronized (_vimPort) {
			if (!_isConnected)
				connect();

			ManagedObjectReference em = _serviceContent.getExtensionManager();
			if (_vimPort.findExtension(em, pluginInfo.PluginKey) != null)
				_vimPort.updateExtension(em, extension);
			else
				_vimPort.registerExtension(em, extension);
		}
				
		if (!pluginInfo.PackageURL.startsWith("https://"))
			System.out.println("\nWARNING: Not using HTTPS for the plugin package is not recommended for\n"
					+ "production environments. The flag 'allowHttp=true' must be set in the\n"
					+ "vSphere Client 'webclient.properties' to enable the plugin.\n");

		return true;
	}

	// if extension was not registered, returns true despite not doing anything
	public synchronized boolean unregisterExtension(String pluginKey)
			throws Exception {
		_logger.debug("Uninstalling extension...");

		// _vimPort is shared by all connections
		synchronized (_vimPort) {
			if (!_isConnected)
				connect();

			ManagedObjectReference em = _serviceContent.getExtensionManager();
			Extension extension = _vimPort
					.findExtension(em, pluginKey);
			if (extension != null)
				_vimPort.unregisterExtension(
						em, pluginKey);
			return true;
		}
	}

}
