package com.solsaza.nexsanraid.vcinstall;

/**
 * Information about a plugin registered with the vCenter server.
 */
class PluginInfo {
	public String Label = PackageInfo.PLUGIN_LABEL;
	public String Company = PackageInfo.PLUGIN_COMPANY;
	public String Email = PackageInfo.PLUGIN_EMAIL;
	public String Summary = PackageInfo.PLUGIN_SUMMARY;
	public String PluginKey = PackageInfo.PLUGIN_KEY;
	public String PluginType = PackageInfo.PLUGIN_TYPE;
	public Boolean Visible = PackageInfo.PLUGIN_VISIBLE;

	public String Version;
	public String PackageURL;
	public String ServerThumbprint;

	public void printServerInfo(int prefixWidth, int displayWidth) {
		InstallUtils.printUrl("URL:", this.PackageURL, prefixWidth, displayWidth);
		if (this.ServerThumbprint != null)
			InstallUtils.printPrefix("Thumbprint:", this.ServerThumbprint, prefixWidth);
		else
			InstallUtils.printPrefix("Thumbprint:", "NONE (requires vCenter setting 'webclient.properties' 'allowHttp=true')", prefixWidth);
	}
}
