// Stand-in for VMware's vim25 client library (com.vmware.vim25), written from the plug-in's calls; only the members the program uses.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ScsiLun implements Serializable {

    private static final long serialVersionUID = 1L;

    private String canonicalName;
    private List<String> operationalState;

    public String getCanonicalName() {
        return canonicalName;
    }

    public void setCanonicalName(String value) {
        this.canonicalName = value;
    }

    public List<String> getOperationalState() {
        if (operationalState == null) {
            operationalState = new ArrayList<>();
        }
        return operationalState;
    }
}
