// Stand-in for VMware's vim25 client library (com.vmware.vim25), written from the plug-in's calls; only the members the program uses.
package com.vmware.vim25;

public class InvalidDatastoreState extends InvalidState {

    private static final long serialVersionUID = 1L;
}
