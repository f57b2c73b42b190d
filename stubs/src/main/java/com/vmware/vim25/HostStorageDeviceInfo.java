// Stand-in for VMware's vim25 client library (com.vmware.vim25), written from the plug-in's calls; only the members the program uses.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HostStorageDeviceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<HostHostBusAdapter> hostBusAdapter;
    private List<ScsiLun> scsiLun;

    public List<HostHostBusAdapter> getHostBusAdapter() {
        if (hostBusAdapter == null) {
            hostBusAdapter = new ArrayList<>();
        }
        return hostBusAdapter;
    }

    public List<ScsiLun> getScsiLun() {
        if (scsiLun == null) {
            scsiLun = new ArrayList<>();
        }
        return scsiLun;
    }
}
