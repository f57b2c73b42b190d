/*
 * Constants that describe a vSphere Client plugin and its event extension, name its two XML files,
 * and give the install version with default and beta download prefixes.
 */
package com.solsaza.nexsanraid.vcinstall;

class PackageInfo {
	public static final String PLUGIN_KEY = "com.solsaza.nexsanraid";
	public static final String PLUGIN_LABEL = "Examplevendor RAID Storage";
	public static final String PLUGIN_SUMMARY = "vSphere Client UI plugin for managing Examplevendor RAID Storage";
	public static final String PLUGIN_TYPE = "vsphere-client-serenity";
	public static final Boolean PLUGIN_VISIBLE = true; 
	public static final String PLUGIN_COMPANY = "Examplevendor";
	public static final String PLUGIN_EMAIL = "support@vendor.example";
	/**
	 * The events key is the plugin key plus an ".events" suffix, which keeps the two keys
	 * distinct.
	 */
	public static final String PLUGIN_EVENTS_EXT_KEY = "com.solsaza.nexsanraid.events";
	public static final String PLUGIN_EVENTS_EXT_LABEL = "Examplevendor RAID Storage events";
	public static final String PLUGIN_EVENTS_EXT_SUMMARY = "Event extension for Examplevendor RAID Storage";
	
	public static final String PLUGIN_INFO_XML_FILE = "nexsanraid-vcenter.xml";
	public static final String PLUGIN_INDEX_XML_FILE = "nexsanraid-vcenter-index.xml";
	
	public static final String INSTALL_VERSION = "v1f";
	/**
	 * Both prefixes end in a slash, so a file name can follow directly.
	 */
	public static final String INSTALL_DEFAULT_URL_PREFIX = "https://packages.vendor.example/raid-vcenter/";
	public static final String INSTALL_BETA_URL_PREFIX = "https://packages.vendor.example/raid-vcenter-beta/";
}
