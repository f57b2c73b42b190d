// Stand-in for the vSphere Web Client host API (com.vmware.vise), written from the plug-in's calls; only the members the program uses.
package com.vmware.vise.usersession;

public interface UserSessionService {

    /** The current client's session, or null when there is none. */
    UserSession getUserSession();
}
