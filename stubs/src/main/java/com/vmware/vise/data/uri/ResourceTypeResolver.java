// Stand-in for the vSphere Web Client host API (com.vmware.vise), written from the plug-in's calls; only the members the program uses.
package com.vmware.vise.data.uri;

/** Implemented by the plug-in's URI resolver, which overrides nothing, so no member is declared. */
public interface ResourceTypeResolver {
}
