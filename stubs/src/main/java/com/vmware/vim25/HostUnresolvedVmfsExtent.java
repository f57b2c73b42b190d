// Stand-in for VMware's vim25 client library (com.vmware.vim25), written from the plug-in's calls; only the members the program uses.
package com.vmware.vim25;

import java.io.Serializable;

public class HostUnresolvedVmfsExtent implements Serializable {

    private static final long serialVersionUID = 1L;

    private HostScsiDiskPartition device;
    private String devicePath;

    public HostScsiDiskPartition getDevice() {
        return device;
    }

    public void setDevice(HostScsiDiskPartition value) {
        this.device = value;
    }

    public String getDevicePath() {
        return devicePath;
    }

    public void setDevicePath(String value) {
        this.devicePath = value;
    }
}
