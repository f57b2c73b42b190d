// Stand-in for VMware's vim25 client library (com.vmware.vim25), written from the plug-in's calls; only the members the program uses.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HostUnresolvedVmfsResignatureSpec implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> extentDevicePath;

    public List<String> getExtentDevicePath() {
        if (extentDevicePath == null) {
            extentDevicePath = new ArrayList<>();
        }
        return extentDevicePath;
    }
}
