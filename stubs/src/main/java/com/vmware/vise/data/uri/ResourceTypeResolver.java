// Stand-in for the vSphere Web Client host API (com.vmware.vise), written from the plug-in's calls; only the members the program uses.
package com.vmware.vise.data.uri;

import java.net.URI;

/** Implemented by the plug-in's URI resolver; the host asks it the type of a plug-in object's URI. */
public interface ResourceTypeResolver {

    String getResourceType(URI uri);
}
