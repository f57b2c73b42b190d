// Stand-in for VMware's vim25 client library (com.vmware.vim25), written from the plug-in's calls; only the members the program uses.
package com.vmware.vim25;

public enum ObjectUpdateKind {

    MODIFY("modify"),
    ENTER("enter"),
    LEAVE("leave");

    private final String value;

    ObjectUpdateKind(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static ObjectUpdateKind fromValue(String v) {
        for (ObjectUpdateKind c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
