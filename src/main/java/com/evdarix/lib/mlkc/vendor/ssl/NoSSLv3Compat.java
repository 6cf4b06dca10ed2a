/*
 * Keeps SSLv3 out of TLS connections by wrapping sockets. NoSSLv3Factory creates each socket
 * through the platform default SSLSocketFactory and wraps any SSLSocket in a NoSSLv3Socket. The
 * wrapper rewrites a request to enable SSLv3 alone into the socket's current protocols minus
 * SSLv3. Only sockets made through the factory get this wrapping.
 */
package com.evdarix.lib.mlkc.vendor.ssl;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.VolleyLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class NoSSLv3Compat  {

  /** Wrap the default {@link SSLSocketFactory}. In the wrapper, we're modifying a given {@link SSLSocket} to
   * disable the SSLv3 protocol. */
  public static class NoSSLv3Factory extends SSLSocketFactory {
    /**
     * Captured once per factory when it is constructed, so a later change to the default factory
     * does not reach existing instances.
     */
    private final SSLSocketFactory delegate = HttpsURLConnection.getDefaultSSLSocketFactory();

    /**
     * Non-SSL sockets pass through unwrapped. SSL sockets are wrapped rather than reconfigured
     * here, so the filtering happens later, when protocols are set.
     */
    private static Socket makeSocketSafe(Socket socket) {
      if (socket instanceof SSLSocket) {
        socket = new NoSSLv3Compat.NoSSLv3Socket((SSLSocket) socket);
      }
      return socket;
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
      // Layers TLS over the existing socket s; the result is wrapped like in the other overloads.
      return makeSocketSafe(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public String[] getDefaultCipherSuites() {
      return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
      return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
      return makeSocketSafe(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
      return makeSocketSafe(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
      return makeSocketSafe(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
        throws IOException {
      return makeSocketSafe(delegate.createSocket(address, port, localAddress, localPort));
    }
  }

  /** Wrap a given {@link SSLSocket}. In the wrapper, we're disabling the SSLv3 protocol for it. */
  public static class NoSSLv3Socket extends DelegateSSLSocket {

    /**
     * Private, so only code inside NoSSLv3Compat, namely makeSocketSafe, creates these wrappers.
     */
    private NoSSLv3Socket(@NonNull SSLSocket delegate) {
      super(delegate);
    }

    @Override
    public void setEnabledProtocols(@Nullable String[] protocols) {
      // Only an exact single-entry SSLv3 request is rewritten. Any other array, including null or
      // one listing SSLv3 among other protocols, passes through unchanged.
      if (protocols != null && protocols.length == 1 && "SSLv3".equals(protocols[0])) {
        List<String> enabledProtocols = new ArrayList<String>(Arrays.asList(delegate.getEnabledProtocols()));
        // With [TLSv1, SSLv3] enabled, the call sets [TLSv1]. With a single enabled protocol the
        // list is kept as it is, so the socket still has one protocol.
        if (enabledProtocols.size() > 1) {
          enabledProtocols.remove("SSLv3");
          VolleyLog.d("Removed SSLv3 from enabled protocols");
        } else {
          VolleyLog.d("SSL stuck with protocol available for " + enabledProtocols);
        }
        protocols = enabledProtocols.toArray(new String[enabledProtocols.size()]);
      }
      super.setEnabledProtocols(protocols);
    }
  }
}
