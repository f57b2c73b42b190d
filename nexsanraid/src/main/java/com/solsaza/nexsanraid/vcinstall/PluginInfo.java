/*
 * Describes one plugin registration. The label, company and other fixed fields start from
 * PackageInfo constants, while version, package URL and server thumbprint are filled in from
 * vCenter or from the package source. compareTo orders two of them by version.
 */
package com.solsaza.nexsanraid.vcinstall;

import java.io.Serializable;

public class PluginInfo implements Serializable
    {
    public String Label            = PackageInfo.PLUGIN_LABEL;
    public String Company          = PackageInfo.PLUGIN_COMPANY;
    public String Email            = PackageInfo.PLUGIN_EMAIL;
    public String Summary          = PackageInfo.PLUGIN_SUMMARY;
    public String PluginKey        = PackageInfo.PLUGIN_KEY;
    public String PluginType       = PackageInfo.PLUGIN_TYPE;
    public Boolean Visible         = PackageInfo.PLUGIN_VISIBLE;
    public String Version;
    public String PackageURL;
    public String ServerThumbprint;

    
    /**
     * Without a thumbprint, the line printed says that vCenter must be set to allow HTTP packages.
     */
    public void printServerInfo(int prefixWidth, int displayWidth) {
        InstallUtils.printUrl("URL:", this.PackageURL, prefixWidth, displayWidth);
        if (this.ServerThumbprint != null)
            InstallUtils.printPrefix("Thumbprint:", this.ServerThumbprint, prefixWidth);
        else
            InstallUtils.printPrefix("Thumbprint:", "NONE (requires vCenter setting 'webclient.properties' 'allowHttp=true')", prefixWidth);
    }

    public void setVersion(String version) {
  	    this.Version = version;
    }
    
    public void setPackageURL(String packageURL) {
	    this.PackageURL = packageURL;
    }
    
    public void setServerThumbprint(String serverThumbprint) {
	    this.ServerThumbprint = serverThumbprint;
    }
    
    /**
     * Positive means this one is newer, negative older, zero equal; the size is the raw
     * difference, not just one. A null argument, or a null version when the other has one, counts
     * as the oldest.
     */
    public int compareTo(PluginInfo otherPlugin)
        {
        if (otherPlugin == null)
            return 1;

        if (this.Version == null)
            {
            if (otherPlugin.Version != null)
                return -1;
            return 0;
            }
        if (otherPlugin.Version == null)
            return 1;

        // Both versions are not null.
        String[] verA = this.Version.split("\\.");
        String[] verB = otherPlugin.Version.split("\\.");

        int parts = verA.length;
        if (verB.length > parts)
            parts = verB.length;

        // Dotted parts are compared in order, and a shorter version that matches so far is older:
        // 1.2 against 1.2.1 returns -1 at index 2. Numeric parts compare as numbers, so 1.2
        // against 1.10 gives 2 − 10 = −8.
        for (int i=0; i<parts; i++)
            {
            if (i >= verA.length)
                return -1;
            if (i >= verB.length)
                return 1;

            // If either side of a part is not a number, parseInt throws and the catch compares
            // both parts as text. For example, beta against rc gives a negative result.
            try
                {
                int diff = Integer.parseInt(verA[i]) - Integer.parseInt(verB[i]);
                if (diff != 0)
                    return diff;
                }
            catch (Exception e)
                {
                // A part that is not a number, such as a qualifier, is compared as text.
                int diff = verA[i].compareTo(verB[i]);
                if (diff != 0)
                    return diff;
                }
            }
        return 0;
        }
    }
