package com.eltatia.common;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Apache HttpClient socket factory that gets its sockets from the platform's default HTTPS factory
 * and then adjusts them.
 */
public class SimpleSSLSocketFactory extends SSLSocketFactory 
{
	// wrapper object
	private javax.net.ssl.SSLSocketFactory sslFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
    
	public SimpleSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,KeyStoreException, UnrecoverableKeyException 
	{
        super((KeyStore) null);
    }
 
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException 
    {
    	// call wrapper method
        Socket newSocket = sslFactory.createSocket(socket, host, port, autoClose);
        // This cast depends on the wrapped factory being an SSL factory, which always returns
        // SSLSocket instances.
        SSLSocket newSSLSocket = (SSLSocket) newSocket;

        // strip TLS_DHE_RSA_WITH_AES_256_GCM_SHA384 cipher suite from list of cipher suites
        String[] cipherSuites = newSSLSocket.getEnabledCipherSuites();
        // Keeps the other enabled suites in their original order. If the excluded suite was the
        // only one enabled, the list ends up empty.
        ArrayList<String> newCipherSuites = new ArrayList<String>();
        for (int i = 0; i < cipherSuites.length; i++)
        {
        	if (!cipherSuites[i].equals("TLS_DHE_RSA_WITH_AES_256_GCM_SHA384"))
        	{
        		newCipherSuites.add(cipherSuites[i]);
        	}
        }
        String[] newArray = new String[newCipherSuites.size()];

        newSSLSocket.setEnabledCipherSuites(newCipherSuites.toArray(newArray));

        // the wrapped factory does not check the host name, so check it here; reading the session
        // runs the handshake, so this comes after the cipher suites are set
        getHostnameVerifier().verify(host, newSSLSocket);

        return newSSLSocket;
    }
 
    /**
     * Returns an unconnected socket with no host name check and no cipher suite filtering.
     */
    @Override
    public Socket createSocket() throws IOException 
    {
    	// call wrapper method
        return sslFactory.createSocket();
    }
}
