// Stand-in for VMware's vim25 client library (com.vmware.vim25), written from the plug-in's calls; only the members the program uses.
package com.vmware.vim25;

import java.io.Serializable;

public class VmfsDatastoreBaseOption implements Serializable {

    private static final long serialVersionUID = 1L;

    private HostDiskPartitionLayout layout;

    public HostDiskPartitionLayout getLayout() {
        return layout;
    }

    public void setLayout(HostDiskPartitionLayout value) {
        this.layout = value;
    }
}
