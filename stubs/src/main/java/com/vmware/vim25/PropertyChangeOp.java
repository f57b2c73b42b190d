// Stand-in for VMware's vim25 client library (com.vmware.vim25), written from the plug-in's calls; only the members the program uses.
package com.vmware.vim25;

public enum PropertyChangeOp {

    ADD("add"),
    REMOVE("remove"),
    ASSIGN("assign"),
    INDIRECT_REMOVE("indirectRemove");

    private final String value;

    PropertyChangeOp(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static PropertyChangeOp fromValue(String v) {
        for (PropertyChangeOp c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
