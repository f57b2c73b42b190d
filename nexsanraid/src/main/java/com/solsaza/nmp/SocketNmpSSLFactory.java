/*
 * Creates TLS sockets for an NMP connection. Every socket creation goes to a factory built once in
 * the constructor from a TLS SSLContext, and each new socket then passes through setSocketOptions.
 * That method wraps the socket's existing algorithm constraints in BlockAlgorithmConstraints. The
 * wrapper first asks the wrapped constraints, then refuses any algorithm whose name, minus an
 * "and..." suffix, matches the block list. Cipher-suite queries go straight to the delegate.
 */
package com.solsaza.nmp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p><strong>Class for providing SSL Connections to an NMP server</strong>.</p>
 * <p>Provides SSL Connections to an NMP server, and hooks the JDK algorithm constraints
 * mechanism to filter out blocked signature algorithms.</p>
 */
public class SocketNmpSSLFactory extends SSLSocketFactory {
	private static final Log _logger = LogFactory.getLog(SocketNmpSSLFactory.class);
	/**
	 * Delegate factory assigned only in the constructor; every createSocket overload and both
	 * cipher-suite queries depend on it.
	 */
	private SSLSocketFactory _sslFactory;

	public SocketNmpSSLFactory() throws KeyManagementException, NoSuchAlgorithmException {
		TrustManager tm = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}
		};
		 
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// A null SecureRandom makes the context use its default source of randomness.
		sslContext.init(null, new TrustManager[] { tm }, null);

		_sslFactory = sslContext.getSocketFactory();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
		// The cast holds because the delegate comes from an SSLContext. The block list is attached
		// before the socket is returned, so it is in place before the caller starts the handshake.
		SSLSocket sslSocket = (SSLSocket)_sslFactory.createSocket(socket, host, port, autoClose);
		setSocketOptions(sslSocket);
		return sslSocket;
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
		SSLSocket sslSocket = (SSLSocket)_sslFactory.createSocket(host, port, localHost, localPort);
		setSocketOptions(sslSocket);
		return sslSocket;
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		SSLSocket sslSocket = (SSLSocket)_sslFactory.createSocket(address, port, localAddress, localPort);
		setSocketOptions(sslSocket);
		return sslSocket;
	}

	@Override
	public Socket createSocket(InetAddress address, int port) throws IOException {
		SSLSocket sslSocket = (SSLSocket)_sslFactory.createSocket(address, port);
		setSocketOptions(sslSocket);
		return sslSocket;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		SSLSocket sslSocket = (SSLSocket)_sslFactory.createSocket(host, port);
		setSocketOptions(sslSocket);
		return sslSocket;
	}

	@Override
	public Socket createSocket() throws IOException {
		// Even an unconnected socket gets the constraints now, so a later connect and handshake
		// still follow the block list.
		SSLSocket sslSocket = (SSLSocket)_sslFactory.createSocket();
		setSocketOptions(sslSocket);
		return sslSocket;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return _sslFactory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return _sslFactory.getSupportedCipherSuites();
	}
	
	private void setSocketOptions(SSLSocket sslSocket) {
		// Names are compared whole and case-insensitively, so "MD5withRSA" is refused but
		// "SHA1withRSA" is not, and a name reported as "RSASSA-PSS" is refused.
		String[] blockAlgos = new String[]{"MD5withRSA", "RSASSA-PSS"};
		SSLParameters params = sslSocket.getSSLParameters();
		
		// The socket's current constraints become the delegate, so the block list only narrows
		// what they already allow. If none are set, only the block list applies.
		AlgorithmConstraints constraints = new BlockAlgorithmConstraints(blockAlgos,
				params.getAlgorithmConstraints());
		params.setAlgorithmConstraints(constraints);
		// Setting the edited parameters back on the socket is what applies the new constraints to
		// it.
		sslSocket.setSSLParameters(params);
	}

	private class BlockAlgorithmConstraints implements AlgorithmConstraints {

	    /**
	     * Held as a private clone, so later changes to the caller's array do not change what is
	     * blocked. Null or empty means this class blocks nothing itself.
	     */
	    private String[] blockAlgorithms;

	    // delegate invocations of interface methods
	    private final AlgorithmConstraints defaultHandler;

	    BlockAlgorithmConstraints(String[] blockAlgorithms,
	                    AlgorithmConstraints defaultHandler) {

	        this.defaultHandler = defaultHandler;
	        if (blockAlgorithms != null) {
	            this.blockAlgorithms = blockAlgorithms.clone();
	        } else {
	            this.blockAlgorithms = null;
	        }
	    }

	    /**
	     * Cuts the name at the first "and" before comparing, e.g. "SHA256withRSAandMGF1" becomes
	     * "SHA256withRSA" and is then checked against each entry. The position must be above zero,
	     * so a name starting with "and" is compared whole. Returns false on the first match.
	     */
	    private boolean permits(String algorithm) {
	        boolean result = true;

	        if (blockAlgorithms != null && blockAlgorithms.length > 0) {
	        	// compare only the part before an "and..." suffix
	        	int position = algorithm.indexOf("and");
	        	if (position > 0)
	        		algorithm = algorithm.substring(0, position);

	        	for (String blockAlgorithm : blockAlgorithms) {
	                if (algorithm.equalsIgnoreCase(blockAlgorithm)) {
	                	_logger.trace("permits: BLOCKED");
	                	result = false;
	                	break;
	                }
	            }
	        }

	        return result;
	    }

	    public boolean permits(Set<CryptoPrimitive> primitives,
	            String algorithm, AlgorithmParameters parameters) {

	        boolean result = true;

	        // A missing or empty algorithm name, or a missing or empty primitive set, is rejected
	        // before any check runs.
	        if (algorithm == null || algorithm.length() == 0) {
	            throw new IllegalArgumentException("No algorithm name specified");
	        }

	        if (primitives == null || primitives.isEmpty()) {
	            throw new IllegalArgumentException(
	                "No cryptographic primitive specified");
	        }

	        for (CryptoPrimitive prim: primitives) {
	        	_logger.trace("permits: " + prim.toString() + " " + algorithm);
	        }

	        // The wrapped constraints decide first, and the block list is consulted only when they
	        // permit, so a refusal there is never overturned.
	        if (defaultHandler != null) {
	            result = defaultHandler.permits(primitives, algorithm, parameters);
	        }
	        _logger.trace("permits: default " + result);

	        if (result) {
	            result = permits(algorithm);
	        }

	        return result;
	    }

	    /**
	     * Key-only checks carry no algorithm name, so they go to the wrapped constraints alone and
	     * pass when there are none.
	     */
	    final public boolean permits(Set<CryptoPrimitive> primitives, Key key) {

	        boolean result = true;
	        if (defaultHandler != null) {
	            result = defaultHandler.permits(primitives, key);
	        }

	        return result;
	    }

	    final public boolean permits(Set<CryptoPrimitive> primitives,
	            String algorithm, Key key,  AlgorithmParameters parameters) {

	        boolean result = true;
	        // Unlike the three-argument form, only the name is validated here; primitives are used
	        // as given.
	        if (algorithm == null || algorithm.length() == 0) {
	            throw new IllegalArgumentException("No algorithm name specified");
	        }

	        for (CryptoPrimitive prim: primitives) {
	        	_logger.trace("permitskey: " + prim.toString() + " " + algorithm);
	        }

	        if (defaultHandler != null) {
	            result = defaultHandler.permits(primitives,
	                                            algorithm, key, parameters);
	        }

	        if (result) {
	            // Same name test as the key-less form, applied only after the wrapped constraints
	            // allow the algorithm together with the key.
	            result = permits(algorithm);
	        }

	        return result;
	    }
	}
}
