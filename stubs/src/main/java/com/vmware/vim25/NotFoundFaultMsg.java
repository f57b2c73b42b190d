// Stand-in for VMware's vim25 client library (com.vmware.vim25), written from the plug-in's calls; only the members the program uses.
package com.vmware.vim25;

public class NotFoundFaultMsg extends Exception {

    private static final long serialVersionUID = 1L;

    private final NotFound faultInfo;

    public NotFoundFaultMsg(String message, NotFound faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public NotFound getFaultInfo() {
        return faultInfo;
    }
}
