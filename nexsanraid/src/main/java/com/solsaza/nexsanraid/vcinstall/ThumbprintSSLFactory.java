package com.solsaza.nexsanraid.vcinstall;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A {@link SSLSocketFactory} with support for checking a server SSL certificate's thumbprint. Thumprints are
 * computed using a SHA-1 algorithm.
 */
public class ThumbprintSSLFactory extends SSLSocketFactory {
	private static final Log _logger = LogFactory.getLog(ThumbprintSSLFactory.class);
	private SSLSocketFactory _sslFactory;
	private URL _hostURL;

	/**
	 * Create a new ThumbprintSSLFactory with optional SHA-1 thumbprint checking. A list of thumbprints can be specified
	 * as a list of String objects in the default uppercase Hex format delimited by colons.
	 * 
	 * @param hostURL
	 *            The URL for the host being connected to
	 * @param thumbprints
	 *            A list of thumbprints to accept, or null to use the default certificate validation
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 */
	public ThumbprintSSLFactory(URL hostURL, List<String> thumbprints) throws KeyManagementException,
			NoSuchAlgorithmException {
		ThumbprintTrustManager tm = new ThumbprintTrustManager(thumbprints);
		@SuppressWarnings("javadoc")
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, new ThumbprintTrustManager[] { tm }, null);
		_sslFactory = sslContext.getSocketFactory();
		this._hostURL = hostURL;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
			UnknownHostException {
		@SuppressWarnings("javadoc")
		SSLSocket sslsocket = (SSLSocket) _sslFactory.createSocket(socket, host, port, autoClose);
		setParameters(sslsocket);
		return sslsocket;
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException,
			UnknownHostException {
		SSLSocket sslsocket = (SSLSocket) _sslFactory.createSocket(host, port, localHost, localPort);
		setParameters(sslsocket);
		return sslsocket;
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		SSLSocket sslsocket = (SSLSocket) _sslFactory.createSocket(address, port, localAddress, localPort);
		setParameters(sslsocket);
		return sslsocket;
	}

	@Override
	public Socket createSocket(InetAddress address, int port) throws IOException {
		SSLSocket sslsocket = (SSLSocket) _sslFactory.createSocket(address, port);
		setParameters(sslsocket);
		return sslsocket;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		SSLSocket sslsocket = (SSLSocket) _sslFactory.createSocket(host, port);
		setParameters(sslsocket);
		return sslsocket;
	}

	@Override
	public Socket createSocket() throws IOException {
		SSLSocket sslsocket = (SSLSocket) _sslFactory.createSocket();
		setParameters(sslsocket);
		return sslsocket;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return _sslFactory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return _sslFactory.getSupportedCipherSuites();
	}

	@SuppressWarnings("javadoc")
	private void setParameters(SSLSocket sslsocket) {
		// no additional socket parameters are applied
	}
}
