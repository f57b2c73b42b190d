// Stand-in for VMware's vim25 client library (com.vmware.vim25), written from the plug-in's calls; only the members the program uses.
package com.vmware.vim25;

public class HostSerialAttachedHba extends HostHostBusAdapter {

    private static final long serialVersionUID = 1L;

    private String nodeWorldWideName;

    public String getNodeWorldWideName() {
        return nodeWorldWideName;
    }

    public void setNodeWorldWideName(String value) {
        this.nodeWorldWideName = value;
    }
}
