package com.beltavia.efiling.client.request;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

/**
 * This implementation wraps around an existing {@link SSLSocketFactory}
 * and delegates all calls to it.
 *
 */
public class TlsSocketFactory extends SSLSocketFactory {
	/**
	 * The no-argument createSocket() is not overridden, so it comes from SocketFactory rather than
	 * from the delegate.
	 */
	SSLSocketFactory delegate;
	
	/**
	 * The factory is not null-checked, so a null factory fails on first use.
	 */
	public TlsSocketFactory(SSLSocketFactory factory) {
		super();
		this.delegate = factory;
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.SSLSocketFactory#getDefaultCipherSuites()
	 */
	@Override
	public String[] getDefaultCipherSuites() {
		// Reports the wrapped context's cipher suites, so callers see exactly what the delegate
		// offers.
		return this.delegate.getDefaultCipherSuites();
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.SSLSocketFactory#getSupportedCipherSuites()
	 */
	@Override
	public String[] getSupportedCipherSuites() {
		return this.delegate.getSupportedCipherSuites();
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.SSLSocketFactory#createSocket(java.net.Socket, java.lang.String, int, boolean)
	 */
	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over an already connected socket. With autoClose true, closing the returned
		// socket also closes s.
		return this.delegate.createSocket(s, host, port, autoClose);
	}

	/* (non-Javadoc)
	 * @see javax.net.SocketFactory#createSocket(java.lang.String, int)
	 */
	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return this.delegate.createSocket(host, port);
	}

	/* (non-Javadoc)
	 * @see javax.net.SocketFactory#createSocket(java.lang.String, int, java.net.InetAddress, int)
	 */
	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
		return this.delegate.createSocket(host, port, localHost, localPort);
	}

	/* (non-Javadoc)
	 * @see javax.net.SocketFactory#createSocket(java.net.InetAddress, int)
	 */
	@Override
	public Socket createSocket(InetAddress address, int port) throws IOException {
		return this.delegate.createSocket(address, port);
	}

	/* (non-Javadoc)
	 * @see javax.net.SocketFactory#createSocket(java.net.InetAddress, int, java.net.InetAddress, int)
	 */
	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return this.delegate.createSocket(address, port, localAddress, localPort);
	}

}
