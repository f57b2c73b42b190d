/*
 * Holds constant metadata describing the plugin: its key, label, summary, type, visibility, vendor
 * contact and the names of its descriptor XML files. The key and label of the events extension are
 * derived by appending a suffix to the plugin key and label.
 */
package com.solsaza.nexsanraid;

class PackageInfo
{
   public static final String PLUGIN_VERSION = "1.2.16";
   public static final String PLUGIN_KEY = "com.solsaza.nexsanraid";

   public static final String PLUGIN_LABEL = "Solsaza RAID Storage";
   public static final String PLUGIN_SUMMARY = "Solsaza RAID Storage Plugin";

   public static final String PLUGIN_TYPE = "vsphere-client-serenity";
   public static final Boolean PLUGIN_VISIBLE = true;
   
   public static final String PLUGIN_COMPANY = "Solsaza";
   public static final String PLUGIN_EMAIL = "support@storage-vendor.example";

   public static final String PLUGIN_EVENTS_EXT_KEY = PLUGIN_KEY + ".events";
   public static final String PLUGIN_EVENTS_EXT_LABEL = PLUGIN_LABEL + " events";
   public static final String PLUGIN_EVENTS_EXT_SUMMARY = "Solsaza RAID Storage Events";

   public static final String PLUGIN_INFO_XML_FILE = "nexsanraid-vcenter.xml";
   public static final String PLUGIN_INDEX_XML_FILE = "nexsanraid-vcenter-index.xml";
}
