/*
 * Enumerates initiator port types, each with a display label that toString returns instead of its
 * name.
 */
package com.solsaza.nmp;

public enum NMPPortType
{
	Unknown("Unknown"),
	SAS("SAS"),
	/**
	 * Displays as "FC", so toString text differs from the name valueOf expects.
	 */
	Fibre("FC"),
	iSCSI("iSCSI");
	
    @Override
    public String toString() {
        return this.label;
    }
	
    private final String label;
    
	private NMPPortType(String label) {
        this.label = label;
    }
}
