// Stand-in for VMware's vim25 client library (com.vmware.vim25), written from the plug-in's calls; only the members the program uses.
package com.vmware.vim25;

public class HostInternetScsiHba extends HostHostBusAdapter {

    private static final long serialVersionUID = 1L;

    private String iScsiName;

    public String getIScsiName() {
        return iScsiName;
    }

    public void setIScsiName(String value) {
        this.iScsiName = value;
    }
}
