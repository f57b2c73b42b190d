// Stand-in for VMware's vim25 client library (com.vmware.vim25), written from the plug-in's calls; only the members the program uses.
package com.vmware.vim25;

import java.io.Serializable;

public class HostRuntimeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private HostSystemConnectionState connectionState;

    public HostSystemConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(HostSystemConnectionState value) {
        this.connectionState = value;
    }
}
