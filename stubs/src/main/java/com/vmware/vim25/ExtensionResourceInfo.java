// Stand-in for VMware's vim25 client library (com.vmware.vim25), written from the plug-in's calls; only the members the program uses.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ExtensionResourceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String locale;
    private String module;
    private List<KeyValue> data;

    public String getLocale() {
        return locale;
    }

    public void setLocale(String value) {
        this.locale = value;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String value) {
        this.module = value;
    }

    public List<KeyValue> getData() {
        if (data == null) {
            data = new ArrayList<>();
        }
        return data;
    }
}
