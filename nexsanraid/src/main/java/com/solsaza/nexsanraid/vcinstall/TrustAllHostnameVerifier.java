package com.solsaza.nexsanraid.vcinstall;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * A HostnameVerifier which trusts all connections regardless of the SSL certificate presented by the host.
 */
class TrustAllHostnameVerifier implements HostnameVerifier {
	@Override
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}

}
