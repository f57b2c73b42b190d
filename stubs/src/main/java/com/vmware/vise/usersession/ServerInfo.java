// Stand-in for the vSphere Web Client host API (com.vmware.vise), written from the plug-in's calls; only the members the program uses.
package com.vmware.vise.usersession;

import java.io.Serializable;

public class ServerInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public String serviceGuid;

    /** The server's vim25 endpoint URL. */
    public String serviceUrl;

    /** The value of the vmware_soap_session cookie of the client's session on that server. */
    public String sessionCookie;

    public String thumbprint;
}
