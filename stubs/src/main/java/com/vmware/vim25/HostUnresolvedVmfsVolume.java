// Stand-in for VMware's vim25 client library (com.vmware.vim25), written from the plug-in's calls; only the members the program uses.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HostUnresolvedVmfsVolume implements Serializable {

    private static final long serialVersionUID = 1L;

    private String vmfsUuid;
    private String vmfsLabel;
    private HostUnresolvedVmfsVolumeResolveStatus resolveStatus;
    private List<HostUnresolvedVmfsExtent> extent;

    public String getVmfsUuid() {
        return vmfsUuid;
    }

    public void setVmfsUuid(String value) {
        this.vmfsUuid = value;
    }

    public String getVmfsLabel() {
        return vmfsLabel;
    }

    public void setVmfsLabel(String value) {
        this.vmfsLabel = value;
    }

    public HostUnresolvedVmfsVolumeResolveStatus getResolveStatus() {
        return resolveStatus;
    }

    public void setResolveStatus(HostUnresolvedVmfsVolumeResolveStatus value) {
        this.resolveStatus = value;
    }

    public List<HostUnresolvedVmfsExtent> getExtent() {
        if (extent == null) {
            extent = new ArrayList<>();
        }
        return extent;
    }
}
