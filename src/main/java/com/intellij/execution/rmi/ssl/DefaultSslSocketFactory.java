/*
 * Builds one SSLSocketFactory in the constructor and forwards every cipher-suite query and
 * createSocket overload to it unchanged. The factory comes from one of two contexts: a TLS context
 * whose trust manager lets every chain through, or the JVM's default context.
 */
package com.intellij.execution.rmi.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The SSL socket factory that a driver creates by its name. Its argument "true" trusts any server
 * certificate; anything else keeps the JVM's default trust.
 */
public class DefaultSslSocketFactory extends SSLSocketFactory {
  /**
   * Set once in the constructor and never replaced; all sockets come from it.
   */
  private final SSLSocketFactory myDelegate;

  public DefaultSslSocketFactory(String trustAny) throws GeneralSecurityException {
    SSLContext context;
    // parseBoolean is true only for "true" in any letter case. Null, "1" or "yes" all take the
    // default branch.
    if (Boolean.parseBoolean(trustAny)) {
      context = SSLContext.getInstance("TLS");
      // With null key managers and a null random source, init falls back to the providers'
      // defaults for both.
      context.init(null, new TrustManager[]{new TrustAnyManager()}, null);
    }
    else {
      // getDefault returns the JVM-wide default context, so its trust settings apply unchanged.
      context = SSLContext.getDefault();
    }
    // The context is not kept; only its socket factory is held.
    myDelegate = context.getSocketFactory();
  }

  @Override
  public String[] getDefaultCipherSuites() {
    return myDelegate.getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites() {
    return myDelegate.getSupportedCipherSuites();
  }

  @Override
  public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
    // Layers TLS over an already connected socket; autoClose decides whether closing the TLS
    // socket also closes s.
    return myDelegate.createSocket(s, host, port, autoClose);
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException {
    return myDelegate.createSocket(host, port);
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
    return myDelegate.createSocket(host, port, localHost, localPort);
  }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException {
    return myDelegate.createSocket(host, port);
  }

  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
    return myDelegate.createSocket(address, port, localAddress, localPort);
  }

  /**
   * Both check methods return without throwing, so the handshake accepts any certificate chain.
   * The empty issuer list names no certificate authorities.
   */
  private static class TrustAnyManager implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }
}
