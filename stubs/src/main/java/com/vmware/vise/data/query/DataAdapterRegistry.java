// Stand-in for the vSphere Web Client host API (com.vmware.vise), written from the plug-in's calls; only the members the program uses.
package com.vmware.vise.data.query;

/** The host's registry of data adapters; the plug-in's context registers its adapter here. */
public interface DataAdapterRegistry {

    /** The adapter answers queries on objects of these resource types. */
    void registerAdapter(DataAdapter adapter, String[] types);
}
