/*
 * Trusts server certificates by their SHA-1 thumbprint rather than by an issuer chain. Thumbprints
 * are registered with addThumbprint. setDefault installs this object in a TLS context and makes
 * that context, plus a matching host name verifier, the JVM-wide defaults for new
 * HttpsURLConnection instances. checkServerTrusted and the verifier both hash the leaf certificate
 * and look it up in the shared list, so setDefault and addThumbprint must come before the
 * connection is made.
 */
package com.solsaza.nexsanraid;

import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SolsazaSSLTrustManager implements TrustManager, X509TrustManager {

	private static final Log _logger = 	LogFactory.getLog(SolsazaSSLTrustManager.class);
	/**
	 * This pin list is shared, and every read and write locks on the list itself, so handshakes on
	 * other threads see newly added entries.
	 */
	private List<String> sessionThumbprints = new ArrayList<String>();
    HostnameVerifier hostNameVerifier = new HostnameVerifier() {
        @Override
        public boolean verify(String urlHostName, SSLSession session) {
           // Asked only when the host name does not match the certificate: a session's pinned
           // certificate is trusted whatever the name, any other is refused.
           try {
               synchronized (sessionThumbprints) {
                   // Any exception while reading or hashing the peer certificate, such as an empty
                   // chain, refuses the host.
                   return sessionThumbprints.contains(getThumbprint((X509Certificate) session.getPeerCertificates()[0]));
               }
           } catch (Exception e) {
               return false;
           }
       }
    };

	public SolsazaSSLTrustManager()
	{
	}
	
	public void setDefault()
	{
    	// Set up an SSL context that trusts the session thumbprints
    	TrustManager[] trustUserSessionCerts = new TrustManager[1];
    	// This object is the only trust manager, so a server passes the handshake only if its
    	// thumbprint is pinned.
    	trustUserSessionCerts[0] = this;
    	SSLContext sc = null;

    	// Get a new SSLContext instance
    	try {
    		sc = SSLContext.getInstance("TLS");
    		if(sc != null) {
				sc.init(null, trustUserSessionCerts, null);
    		}
    	} catch (NoSuchAlgorithmException e) {
    		_logger.debug(e);
    	} catch (KeyManagementException e) {
    		_logger.debug(e);
    	}

    	// Make this context the default.
    	// All new connections will use this context by default.
    	if(sc !=null) {
    		SSLSessionContext sslsc = sc.getServerSessionContext();
    		// Zero means no time limit for cached server-side sessions.
    		sslsc.setSessionTimeout(0);

    		// This affects connections created after this call, across the whole JVM.
    		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    		HttpsURLConnection.setDefaultHostnameVerifier(hostNameVerifier);
    	}		
	}

    public void addThumbprint(String sessionThumbprint) {
        synchronized (this.sessionThumbprints) {
    		// Duplicates are skipped, so each thumbprint appears once.
    		if (!this.sessionThumbprints.contains(sessionThumbprint)) {
    			this.sessionThumbprints.add(sessionThumbprint);
    		}
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    @Override
	public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        synchronized (this.sessionThumbprints) {
	        boolean found = false;
	        for(int idx = 0; idx < certs.length; idx++) {
	    		try {
	    			String thumbprint;
	                thumbprint = getThumbprint(certs[idx]);
	    			_logger.trace(" checking ["+this.sessionThumbprints.size()+"] thumbprint="+thumbprint);
	    			// Only the server's own certificate, the first in the chain, may match a pin.
	    			if (idx == 0 && this.sessionThumbprints.contains(thumbprint)) {
	    				found = true;
	    				break;
	    			}
                } catch (Exception e) {
                }
	        }
	        // An empty chain, or a leaf whose hash fails, also ends here and is rejected.
	        if (found == false) {
	        	_logger.debug("checkServerTrusted: thumbprint not trusted");
	            throw new CertificateException();
	        }
        }
    }

    @Override
	public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
    	// nop
    }

	/**
	 * Lookups compare exact strings, so registered thumbprints match only in this uppercase,
	 * colon-separated form.
	 */
	private String getThumbprint(X509Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] der = cert.getEncoded();
        md.update(der);
        byte[] digest = md.digest();
        // Each byte becomes two hex digits plus a colon, and the final colon is cut. For example,
        // bytes 0x0A and 0xFF give "0A:FF", and a 20-byte SHA-1 digest yields 59 characters.
        StringBuffer thumbprint = new StringBuffer(digest.length * 3);
        for(int i=0; i<digest.length; i++) {
        	thumbprint.append(String.format("%02X:", digest[i]));
        }
        return thumbprint.substring(0, thumbprint.length() - 1);
    }
}
