// Stand-in for the vSphere Web Client host API (com.vmware.vise), written from the plug-in's calls; only the members the program uses.
package com.vmware.vise.security;

public interface ClientSessionEndListener {

    void sessionEnded(String clientId);
}
