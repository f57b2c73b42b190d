package com.solsaza.nexsanraid.vcinstall;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility functions to allow SSL connections with self-signed certs.
 */
class HttpsUtils {
    private static final Log _logger = LogFactory.getLog(HttpsUtils.class);

    /**
     * Get the server SSL certificate thumbprint for a given endpoint.
     * 
     * @param https_url the endpoint URL
     * @return the thumbprint
     * @throws MalformedURLException
     * @throws IOException
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     */
    public static String getThumbprint(String https_url) throws MalformedURLException,
            IOException, KeyManagementException, NoSuchAlgorithmException {
        _logger.trace("Fetching thumbprint for " + https_url);

        URL url = new URL(https_url);
        HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
        con.setSSLSocketFactory(new ThumbprintSSLFactory(url, null));
        con.setHostnameVerifier(new TrustAllHostnameVerifier());
        con.connect();

        Certificate[] certs = con.getServerCertificates();
        con.disconnect();
        return getEndpointThumbprint(certs);
    }

    /** Get the endpoint certificate thumbprint. */
    private static String getEndpointThumbprint(Certificate[] certs) {
        // Find the appropriate certificate in the chain
        for (int idx = 0; idx < certs.length; idx++) {
            try {
                if (certs[idx] instanceof X509Certificate) {
                    X509Certificate cert = (X509Certificate) certs[idx];
                    boolean[] keyUsage = cert.getKeyUsage();
                    if (keyUsage != null && keyUsage[5]) {
                        // If more than one certificate in the chain, the
                        // endpoint certificate won't
                        // be a CA certificate.
                        if (certs.length == 1) {
                            return ThumbprintTrustManager.getThumbprint(cert);
                        }
                    } else { // Not a CA certificate, take the first one
                             // that
                             // parses.
                        return ThumbprintTrustManager.getThumbprint(cert);
                    }
                }
            } catch (Exception e) {
                _logger.debug("Unable to get endpoint thumbprint - ", e);
            }
        }
        return null;
    }

    /** Open a connection with the given URL and thumbprint. */
    private static HttpURLConnection openConnection(String https_url, String serverThumbprint)
            throws MalformedURLException, IOException, KeyManagementException,
            NoSuchAlgorithmException {
        URL url = new URL(https_url);
        HttpURLConnection con;
        if (https_url.startsWith("http://")) {
            con = (HttpURLConnection) url.openConnection();

        } else {
            HttpsURLConnection scon = (HttpsURLConnection) url.openConnection();
            List<String> thumbprints = new ArrayList<String>();
            if (serverThumbprint != null) {
                thumbprints.add(serverThumbprint);
            }
            scon.setSSLSocketFactory(new ThumbprintSSLFactory(url, thumbprints));
            scon.setHostnameVerifier(new TrustAllHostnameVerifier());

            con = scon;
        }
        con.connect();
        return con;
    }

    /**
     * Check that a given URL is valid.
     * 
     * @param https_url
     * @return the HTTP response code
     * @throws MalformedURLException
     * @throws IOException
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     */
    public static Integer getUrlResponseCode(String https_url, String serverThumbprint)
            throws MalformedURLException, IOException, KeyManagementException,
            NoSuchAlgorithmException {
        _logger.trace("Checking URL is valid: "
                + https_url
                + (serverThumbprint != null ? " [thumbprint: " + serverThumbprint + "]"
                        : " [no thumbprint]"));

        HttpURLConnection con = openConnection(https_url, serverThumbprint);
        try {
            return con.getResponseCode();
        } finally {
            con.disconnect();
        }

    }

    /**
     * Fetch the XML content of a given URL.
     * 
     * @param https_url
     * @return the XML content
     * @throws MalformedURLException
     * @throws IOException
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     */
    public static String getXMLContent(String https_url, String serverThumbprint)
            throws MalformedURLException, IOException, KeyManagementException,
            NoSuchAlgorithmException {
        _logger.trace("Fetching XML content: " + https_url);

        HttpURLConnection con = openConnection(https_url, serverThumbprint);

        StringBuilder contentXML = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
            String input;
            while ((input = br.readLine()) != null) {
                contentXML.append(input);
                contentXML.append("\r\n");

            }
        } finally {
            con.disconnect();
        }

        return contentXML.toString();
    }

}
