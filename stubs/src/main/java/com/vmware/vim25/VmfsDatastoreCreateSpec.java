// Stand-in for VMware's vim25 client library (com.vmware.vim25), written from the plug-in's calls; only the members the program uses.
package com.vmware.vim25;

public class VmfsDatastoreCreateSpec extends VmfsDatastoreSpec {

    private static final long serialVersionUID = 1L;

    private HostVmfsSpec vmfs;

    public HostVmfsSpec getVmfs() {
        return vmfs;
    }

    public void setVmfs(HostVmfsSpec value) {
        this.vmfs = value;
    }
}
