// Stand-in for VMware's vim25 client library (com.vmware.vim25), written from the plug-in's calls; only the members the program uses.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The vim25 class extends DynamicData and also has members such as type, subjectName, eventList,
 * faultList and privilegeList. This stub only implements Serializable and holds just the fields
 * below.
 */
public class Extension implements Serializable {

    private static final long serialVersionUID = 1L;

    private Description description;
    private String key;
    private String company;
    private String version;
    private List<ExtensionServerInfo> server;
    private List<ExtensionClientInfo> client;
    private List<ExtensionTaskTypeInfo> taskList;
    private List<ExtensionResourceInfo> resourceList;
    private XMLGregorianCalendar lastHeartbeatTime;
    private Boolean shownInSolutionManager;

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description value) {
        this.description = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String value) {
        this.key = value;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String value) {
        this.company = value;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public List<ExtensionServerInfo> getServer() {
        if (server == null) {
            server = new ArrayList<>();
        }
        return server;
    }

    public List<ExtensionClientInfo> getClient() {
        if (client == null) {
            client = new ArrayList<>();
        }
        return client;
    }

    public List<ExtensionTaskTypeInfo> getTaskList() {
        if (taskList == null) {
            taskList = new ArrayList<>();
        }
        return taskList;
    }

    public List<ExtensionResourceInfo> getResourceList() {
        if (resourceList == null) {
            resourceList = new ArrayList<>();
        }
        return resourceList;
    }

    public XMLGregorianCalendar getLastHeartbeatTime() {
        return lastHeartbeatTime;
    }

    public void setLastHeartbeatTime(XMLGregorianCalendar value) {
        this.lastHeartbeatTime = value;
    }

    public Boolean isShownInSolutionManager() {
        return shownInSolutionManager;
    }

    public void setShownInSolutionManager(Boolean value) {
        this.shownInSolutionManager = value;
    }
}
