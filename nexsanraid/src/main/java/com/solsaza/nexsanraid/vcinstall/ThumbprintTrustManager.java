package com.solsaza.nexsanraid.vcinstall;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class implements a trust manager that may be used to perform certificate checking based on thumbprint for SSL
 * connections.
 */
class ThumbprintTrustManager implements TrustManager, X509TrustManager {
	private static final Log _logger = LogFactory.getLog(ThumbprintTrustManager.class);

	private List<String> validThumbprints = new ArrayList<String>();

	/**
	 * Create a ThumbprintTrustManager with a set of valid thumbprints. If the list of thumbprints is empty, the
	 * platform's default certificate validation is used instead.
	 * 
	 * @param list
	 *            a List of String objects representing valid thumbprints for this manager
	 */
	public ThumbprintTrustManager(List<String> list) {
		if (list != null)
			validThumbprints.addAll(list);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}

	@Override
	public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
		boolean found = false;
		for (int idx = 0; idx < certs.length; ++idx) {
			try {
				String thumbprint = getThumbprint(certs[idx]);
				boolean[] keyUsage = certs[idx].getKeyUsage();
				if (keyUsage != null && keyUsage[5]) {
					// When is CA cert is available, and current cert is
					// verified against this CA cert
					_logger.trace(" trustcert ca thumbprint=" + thumbprint);
				}

				_logger.trace(" trustcert ep thumbprint=" + thumbprint);
				// Only the server's own certificate, the first in the chain, may match a pin.
				if (idx == 0 && validThumbprints.contains(thumbprint))
					found = true;
			} catch (Exception e) {
			}
		}

		if (!found) {
			if (validThumbprints.size() > 0) {
				_logger.debug("checkServerTrusted: thumbprint does not match");
				throw new CertificateException();
			} else {
				_logger.debug("checkServerTrusted: no valid thumbprints specified - using default certificate validation");
				defaultTrustManager().checkServerTrusted(certs, authType);
			}
		}
	}

	private static X509TrustManager defaultTrustManager() throws CertificateException {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager t : tmf.getTrustManagers()) {
				if (t instanceof X509TrustManager)
					return (X509TrustManager) t;
			}
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
		throw new CertificateException("No default X509TrustManager available");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
	}

	/**
	 * Get the x.509 certificate thumbprint specified by the certificate
	 * 
	 * @param cert
	 *            X509Certificate
	 * @return the cert thumbprint in the default format (ie as returned by the vSphere client and most SSL tools)
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateEncodingException
	 *             fail encoding the certificate
	 */
	@SuppressWarnings("javadoc")
	public static String getThumbprint(X509Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] der = cert.getEncoded();
		md.update(der);
		byte[] digest = md.digest();
		StringBuffer thumbprint = new StringBuffer(digest.length * 3);
		for (int i = 0; i < digest.length; i++) {
			@SuppressWarnings("DMI")
			String hex = String.format("%02X:", digest[i]);
			thumbprint.append(hex);
		}
		return thumbprint.substring(0, thumbprint.length() - 1);
	}
}
