// Stand-in for the vSphere Web Client host API (com.vmware.vise), written from the plug-in's calls; only the members the program uses.
package com.vmware.vise.usersession;

import java.io.Serializable;

public class UserSession implements Serializable {

    private static final long serialVersionUID = 1L;

    /** One entry per vCenter server the client is logged in to. */
    public ServerInfo[] serversInfo;

    public String userName;
}
