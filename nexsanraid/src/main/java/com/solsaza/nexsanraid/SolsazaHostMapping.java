/*
 * Pairs an NMP initiator with its corresponding RAID host; both final references are set once in
 * the constructor.
 */
package com.solsaza.nexsanraid;

import com.solsaza.nmp.NMPInitiatorInfo;

public class SolsazaHostMapping {

	public final NMPInitiatorInfo nmpInit;	// NMP initiator
	public final ResObjectInfo host;		// corresponding RAID host

	// constructor
	public SolsazaHostMapping(NMPInitiatorInfo nmpInit, ResObjectInfo host) {
		this.nmpInit = nmpInit;
		this.host = host;
	}
	
}
