// Stand-in for VMware's vim25 client library (com.vmware.vim25), written from the plug-in's calls; only the members the program uses.
package com.vmware.vim25;

import java.io.Serializable;

public class HostDiskDimensionsLba implements Serializable {

    private static final long serialVersionUID = 1L;

    private int blockSize;
    private long block;

    public int getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(int value) {
        this.blockSize = value;
    }

    public long getBlock() {
        return block;
    }

    public void setBlock(long value) {
        this.block = value;
    }
}
