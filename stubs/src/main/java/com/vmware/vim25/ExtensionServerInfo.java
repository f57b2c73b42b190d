// Stand-in for VMware's vim25 client library (com.vmware.vim25), written from the plug-in's calls; only the members the program uses.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The vim25 class extends DynamicData; this stub only implements Serializable.
 */
public class ExtensionServerInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String url;
    private Description description;
    private String company;
    private String type;
    private List<String> adminEmail;
    private String serverThumbprint;

    public String getUrl() {
        return url;
    }

    public void setUrl(String value) {
        this.url = value;
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description value) {
        this.description = value;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String value) {
        this.company = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public List<String> getAdminEmail() {
        if (adminEmail == null) {
            adminEmail = new ArrayList<>();
        }
        return adminEmail;
    }

    public String getServerThumbprint() {
        return serverThumbprint;
    }

    public void setServerThumbprint(String value) {
        this.serverThumbprint = value;
    }
}
