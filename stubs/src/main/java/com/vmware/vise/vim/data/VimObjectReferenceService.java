// Stand-in for the vSphere Web Client host API (com.vmware.vise), written from the plug-in's calls; only the members the program uses.
package com.vmware.vise.vim.data;

public interface VimObjectReferenceService {

    /** The reference object for a vSphere object of the given type and value on a server. */
    Object getReference(String type, String value, String serverGuid);

    String getServerGuid(Object reference);

    String getResourceObjectType(Object reference);

    String getValue(Object reference);

    String getUid(Object reference);
}
