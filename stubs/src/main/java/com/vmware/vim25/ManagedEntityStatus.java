// Stand-in for VMware's vim25 client library (com.vmware.vim25), written from the plug-in's calls; only the members the program uses.
package com.vmware.vim25;

public enum ManagedEntityStatus {

    GRAY("gray"),
    GREEN("green"),
    YELLOW("yellow"),
    RED("red");

    private final String value;

    ManagedEntityStatus(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static ManagedEntityStatus fromValue(String v) {
        for (ManagedEntityStatus c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
