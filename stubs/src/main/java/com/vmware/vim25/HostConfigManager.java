// Stand-in for VMware's vim25 client library (com.vmware.vim25), written from the plug-in's calls; only the members the program uses.
package com.vmware.vim25;

import java.io.Serializable;

public class HostConfigManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private ManagedObjectReference storageSystem;
    private ManagedObjectReference datastoreSystem;

    public ManagedObjectReference getStorageSystem() {
        return storageSystem;
    }

    public void setStorageSystem(ManagedObjectReference value) {
        this.storageSystem = value;
    }

    public ManagedObjectReference getDatastoreSystem() {
        return datastoreSystem;
    }

    public void setDatastoreSystem(ManagedObjectReference value) {
        this.datastoreSystem = value;
    }
}
