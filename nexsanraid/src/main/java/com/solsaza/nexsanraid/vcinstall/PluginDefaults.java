/*
 * Constant values for the plugin: its registration key, labels, summaries, type, visibility and
 * contact details, a matching key, label and summary for its events extension, the name of the
 * plugin info XML file, and two HTTPS URL prefixes for default and beta packages.
 */
package com.solsaza.nexsanraid.vcinstall;

public class PluginDefaults
    {
    public static final String    PLUGIN_KEY                   = "com.solsaza.nexsanraid";
    public static final String    PLUGIN_LABEL                 = "Acme RAID Storage";
    public static final String    PLUGIN_SUMMARY               = "Acme RAID Storage Plugin";
    public static final String    PLUGIN_TYPE                  = "vsphere-client-serenity";  // vSphere Client plugin type
    public static final Boolean   PLUGIN_VISIBLE               = true;              // Plugin is shown in the solution manager
    public static final String    PLUGIN_COMPANY               = "Acme";
    public static final String    PLUGIN_EMAIL                 = "support@acme.example";
    /**
     * The events key is the plugin key with a suffix, so both keys share one namespace.
     */
    public static final String    PLUGIN_EVENTS_EXT_KEY        = "com.solsaza.nexsanraid.events";
    public static final String    PLUGIN_EVENTS_EXT_LABEL      = "Acme RAID Storage Events";
    public static final String    PLUGIN_EVENTS_EXT_SUMMARY    = "Acme RAID Storage Events";
    public static final String    PLUGIN_INFO_XML_FILE         = "nexsanraid-vcenter.xml";
    /**
     * Both prefixes end in a slash, so a file name can be appended directly.
     */
    public static final String    INSTALL_DEFAULT_URL_PREFIX   = "https://packages.acme.example/raid-vcenter/";
    public static final String    INSTALL_BETA_URL_PREFIX      = "https://packages.acme.example/raid-vcenter-beta/";
    }
