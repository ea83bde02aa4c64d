/*
 * Builds one TLS socket factory when constructed and forwards every SSLSocketFactory call to it
 * unchanged, so the cipher suite lists and sockets it hands out are exactly those of that wrapped
 * factory.
 */
package com.melsanex.epocweb;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS socket factory for the app's HTTPS connections. It uses the platform's default key and
 * trust managers.
 */
public class EPOCSSLSocketFactory extends SSLSocketFactory
{
	/**
	 * Created once per instance in the constructor; each override below delegates to it, so
	 * replacing it changes every socket this class returns.
	 */
	private final SSLSocketFactory factory;

	public EPOCSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException
	{
		// Throws NoSuchAlgorithmException when no installed provider offers TLS; which TLS
		// versions end up enabled is left to that provider.
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, null, null);
		// Taken only after init, since an SSLContext will not hand out a socket factory before it
		// is initialised.
		factory = context.getSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites()
	{
		return factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites()
	{
		return factory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException
	{
		return factory.createSocket();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
	{
		// Layers TLS over the already connected socket s for host and port; with autoClose true,
		// closing the returned socket also closes s.
		return factory.createSocket(s, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException
	{
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
	{
		return factory.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException
	{
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
	{
		return factory.createSocket(address, port, localAddress, localPort);
	}
}
