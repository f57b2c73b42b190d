// Stand-in for VMware's vim25 client library (com.vmware.vim25), written from the plug-in's calls; only the members the program uses.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HostDatastoreBrowserSearchSpec implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> matchPattern;

    public List<String> getMatchPattern() {
        if (matchPattern == null) {
            matchPattern = new ArrayList<>();
        }
        return matchPattern;
    }
}
