// Stand-in for VMware's vim25 client library (com.vmware.vim25), written from the plug-in's calls; only the members the program uses.
package com.vmware.vim25;

import java.io.Serializable;

public class HostMountInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Boolean mounted;

    public Boolean isMounted() {
        return mounted;
    }

    public void setMounted(Boolean value) {
        this.mounted = value;
    }
}
