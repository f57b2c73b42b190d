/*
 * Plugin-wide settings with monitoring switches and a timeout; the copy constructor copies the
 * three mutable fields and leaves pluginVersion at its constant value.
 */
package com.solsaza.nexsanraid;

public class SolsazaSettings
{
	public final String pluginVersion = "1.2.16";
	public boolean nmpMonitorEnabled = true;
	public boolean vimMonitorEnabled = true;
	public int monitorTimeout = 120;
	
	/**
	 * Constructor
	 */
	public SolsazaSettings() {
	}
	public SolsazaSettings(SolsazaSettings settings) {
		this.nmpMonitorEnabled = settings.nmpMonitorEnabled;
		this.vimMonitorEnabled = settings.vimMonitorEnabled;
		this.monitorTimeout = settings.monitorTimeout;
	}
}
