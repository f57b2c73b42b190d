// Stand-in for the vSphere Web Client host API (com.vmware.vise), written from the plug-in's calls; only the members the program uses.
package com.vmware.vise.data.query;

public interface ObjectReferenceService {

    /** The reference object for a uid, or null. */
    Object getReference(String uid);
}
