// Stand-in for the vSphere Web Client host API (com.vmware.vise), written from the plug-in's calls; only the members the program uses.
package com.vmware.vise.data.query;

/** The plug-in only holds on to this service; no member is called. */
public interface DataService {
}
