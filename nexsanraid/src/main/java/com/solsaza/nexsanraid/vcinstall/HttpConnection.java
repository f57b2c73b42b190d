package com.solsaza.nexsanraid.vcinstall;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HttpConnection
    {
    private static final Log _logger = LogFactory.getLog(HttpConnection.class);

    /**
     * Checks a HTTPS URL for plugin information. If the file is not
     * a plugin information XML file, returns null.
     *
     * @param pluginInfoURL      Remote URL to check.
     * @param serverThumbprint   Expected server thumbprint, or null to retrieve it.
     * @param pluginVersion      Plugin version to retrieve package URL for.
     *
     * @return PluginInfo object with information about the plugin.
     */
    public static PluginInfo getPluginInfo(String pluginInfoURL, String serverThumbprint, String pluginVersion)
        throws Exception
        {
        PluginInfo pluginInfo = null;
        Exception baseException = null;
        String xmlFile;

        // If the passed in URL is not HTTPS, the thumbprint cannot be validated.
        if (pluginInfoURL == null || !pluginInfoURL.toLowerCase().startsWith("https://"))
            _logger.warn("Invalid plugin URL: " + pluginInfoURL);

        // If the passed in URL is a ZIP file, strip the filename.
        if (pluginInfoURL.toLowerCase().endsWith(".zip"))
            pluginInfoURL = pluginInfoURL.substring(0, pluginInfoURL.lastIndexOf('/'));
        if (!pluginInfoURL.endsWith("/"))
            pluginInfoURL += "/";

        while (pluginInfo == null)
            {
            boolean newSource = false;
            try
                {
                // Check for new version url
                xmlFile = PackageInfo.PLUGIN_INFO_XML_FILE;
                _logger.trace("Checking for plugin info: " + xmlFile);

                // Throws an exception if it cannot retrieve the file.
                String pluginXML = HttpsUtils.getXMLContent(pluginInfoURL + xmlFile, serverThumbprint);

                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // The plugin info XML has no document type: refusing one keeps entities from being declared.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder builder = factory.newDocumentBuilder();
                ByteArrayInputStream input = new ByteArrayInputStream(pluginXML.getBytes("UTF-8"));
                Document request = builder.parse(input);
                Element root = request.getDocumentElement();
                root.normalize();

                // Verify this is an SolsazaRAID vCenter plugin source XML
                if (root.getNodeName().equals("SolsazaRaidVCenterPluginInfo"))
                    {
                    String targetVersion = pluginVersion;
                    if (targetVersion == null)
                        targetVersion = root.getElementsByTagName("CurrentVersion").item(0).getTextContent();
                    if (targetVersion == null)
                        break;

                    NodeList plugins = root.getElementsByTagName("PluginInfo");
                    for (int i=0; i<plugins.getLength(); i++)
                        {
                        Element plugin = (Element) plugins.item(i);
                        String thisVersion = plugin.getAttribute("version");
                        if (targetVersion.equals(thisVersion))
                            {
                            Element e = (Element)plugin.getElementsByTagName("SourceLocation").item(0);
                            if (e != null)
                                {
                                String dir = e.getTextContent();
                                if (dir.length() == 0)
                                    break;
                                pluginInfoURL += dir + "/";
                                newSource = true;
                                }
                            e = (Element)plugin.getElementsByTagName("PackageFile").item(0);
                            if (e != null && e.getTextContent().length() > 0)
                                {
                                String packageFile = e.getTextContent();
                                if (serverThumbprint == null)
                                    serverThumbprint = HttpsUtils.getThumbprint(pluginInfoURL + packageFile);

                                pluginInfo = new PluginInfo();
                                pluginInfo.Version = thisVersion;
                                pluginInfo.ServerThumbprint = serverThumbprint;
                                pluginInfo.PackageURL = pluginInfoURL + packageFile;
                                }
                            break;
                            }
                        }
                    }
                }
            catch (Exception e)
                {
                _logger.debug("Failed to retrieve plugin information: ", e);

                // Keep the first exception so it can be thrown if nothing is found.
                if (baseException == null)
                    baseException = e;

                pluginInfo = null;
                }

            // Only retry when the XML pointed to a new source location.
            if (!newSource)
                break;
            }

        // If no plugin info was found, throw the first exception.
        if (pluginInfo == null && baseException != null)
            throw baseException;

        if (pluginInfo != null)
            _logger.debug("Found plugin version " + pluginInfo.Version + " - " + pluginInfo.PackageURL);

        return pluginInfo;
        }

    public static boolean validatePluginPackage(String packageURL, String serverThumbprint)
        {
        boolean success = false;
        try
            {
            Integer responseCode = HttpsUtils.getUrlResponseCode(packageURL, serverThumbprint);
            if (responseCode.intValue() == 200)
                {
                _logger.debug("Validated plugin package: " + packageURL);
                success = true;
                }
            else
                _logger.debug("Failed to validate plugin package URL: HTTP response code " + responseCode + ", URL '" + packageURL + "'");
            }
        catch (Exception e)
            {
            _logger.debug("Failed to validate plugin package: ", e);
            }
        return success;
        }
    }
