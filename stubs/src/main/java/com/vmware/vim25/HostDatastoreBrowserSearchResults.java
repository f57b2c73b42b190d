// Stand-in for VMware's vim25 client library (com.vmware.vim25), written from the plug-in's calls; only the members the program uses.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HostDatastoreBrowserSearchResults implements Serializable {

    private static final long serialVersionUID = 1L;

    private String folderPath;
    private List<FileInfo> file;

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String value) {
        this.folderPath = value;
    }

    public List<FileInfo> getFile() {
        if (file == null) {
            file = new ArrayList<>();
        }
        return file;
    }
}
