// Stand-in for the vSphere Web Client host API (com.vmware.vise), written from the plug-in's calls; only the members the program uses.
package com.vmware.vise.data.query;

import java.util.Map;

/** Implemented by a plug-in that answers the data service's queries for the types it registered. */
public interface DataAdapter {

    /**
     * The asked properties of each object the query selects, keyed by the object's reference;
     * properties the adapter does not know are left out.
     */
    Map<Object, Map<String, Object>> getData(DataQuery query);
}
