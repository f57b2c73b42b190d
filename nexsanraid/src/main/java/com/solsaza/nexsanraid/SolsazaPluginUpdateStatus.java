/*
 * Serializable snapshot of plugin update state: which versions are installed and available, when
 * they were checked, and a status level with display text. Callers fill in the version fields and
 * then call setUpdateStatus, which derives the status unless text was already set. The copy
 * constructor clones a prior snapshot field by field.
 */
package com.solsaza.nexsanraid;

import com.solsaza.nexsanraid.vcinstall.PluginInfo;

import java.io.Serializable;
import java.util.Date;

public class SolsazaPluginUpdateStatus implements Serializable {

	// installed extension
	public Boolean installedMatch;
	public PluginInfo installed;

	// available updates
	public Date checked;
	public PluginInfo available;
	public String sourcePath = null;	// source URL/folder of update

	// overall status
	public UpdateStatus updateStatus;
	public String updateStatusText;
	
	// current plugin version
	public String currentVersion = "1.2.16";
	
	/**
	 * Labels returned by toString are display text, and Healthy shows as "Normal".
	 */
	public enum UpdateStatus
	{
		Unknown		("Unknown"),
		Healthy	("Normal"),
		Warning	("Warning"),
		Error		("Error")
		;

		private final String label;
		@Override
		public String toString() { return label; }
		
	    UpdateStatus(String enumLabel) {
	        label = enumLabel;
	    }
	}
	
	/**
	 * Constructor
	 */
	public SolsazaPluginUpdateStatus()
	{
	}
	/**
	 * Only references are copied, so both snapshots share the same PluginInfo objects;
	 * currentVersion keeps its default.
	 */
	public SolsazaPluginUpdateStatus(SolsazaPluginUpdateStatus prevStatus)
	{
		updateStatus = prevStatus.updateStatus;
		updateStatusText = prevStatus.updateStatusText;
		checked = prevStatus.checked;
		installedMatch = prevStatus.installedMatch;
		installed = prevStatus.installed;
		sourcePath = prevStatus.sourcePath;
		available = prevStatus.available;
	}
	
	/**
	 * Function to set update status from available and installed versions
	 */
	public void setUpdateStatus()
	{
		// Presetting the text lets a caller's specific error survive, and updateStatus is then
		// left as the caller set it.
		if(updateStatusText != null) {	// text already set
			return;
		}
		
		if (installed == null || available == null) {	// unable to check for update
			updateStatus = UpdateStatus.Error;
			updateStatusText = "Unable to check for updates";
		}
		else if(!installedMatch) {
			updateStatus = UpdateStatus.Warning;
			updateStatusText = "Multiple versions installed";
		}
		else if(!currentVersion.equals(available.Version)) {
			// Example with currentVersion 1.2.16 and available 1.2.17: installed 1.2.17 gives
			// "Updated - session restart required", while installed 1.2.16 gives "Update
			// available".
			if(installed.Version.equals(available.Version)) {
				updateStatus = UpdateStatus.Warning;
				updateStatusText = "Updated - session restart required";
			}
			else {
				updateStatus = UpdateStatus.Warning;
				updateStatusText = "Update available";
			}
		}
		else if(!available.ServerThumbprint.equals(installed.ServerThumbprint)) {
			updateStatus = UpdateStatus.Warning;
			updateStatusText = "Deployment server certificate changed";
		}
		else {
			updateStatus = UpdateStatus.Healthy;
			updateStatusText = "Up to date";
		}
	}
}
