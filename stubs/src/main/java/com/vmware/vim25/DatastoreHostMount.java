// Stand-in for VMware's vim25 client library (com.vmware.vim25), written from the plug-in's calls; only the members the program uses.
package com.vmware.vim25;

import java.io.Serializable;

public class DatastoreHostMount implements Serializable {

    private static final long serialVersionUID = 1L;

    private ManagedObjectReference key;
    private HostMountInfo mountInfo;

    public ManagedObjectReference getKey() {
        return key;
    }

    public void setKey(ManagedObjectReference value) {
        this.key = value;
    }

    public HostMountInfo getMountInfo() {
        return mountInfo;
    }

    public void setMountInfo(HostMountInfo value) {
        this.mountInfo = value;
    }
}
