// Stand-in for VMware's vim25 client library (com.vmware.vim25), written from the plug-in's calls; only the members the program uses.
package com.vmware.vim25;

import java.io.Serializable;

public class VmfsDatastoreOption implements Serializable {

    private static final long serialVersionUID = 1L;

    private VmfsDatastoreBaseOption info;
    private VmfsDatastoreSpec spec;

    public VmfsDatastoreBaseOption getInfo() {
        return info;
    }

    public void setInfo(VmfsDatastoreBaseOption value) {
        this.info = value;
    }

    public VmfsDatastoreSpec getSpec() {
        return spec;
    }

    public void setSpec(VmfsDatastoreSpec value) {
        this.spec = value;
    }
}
