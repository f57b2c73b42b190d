// Stand-in for the vSphere Web Client host API (com.vmware.vise), written from the plug-in's calls; only the members the program uses.
package com.vmware.vise.data.uri;

/** The host's registry of plug-in URI resolvers; the plug-in's context registers its resolver here. */
public interface ResourceTypeResolverRegistry {

    void registerSchemaResolver(String schema, ResourceTypeResolver resolver);
}
