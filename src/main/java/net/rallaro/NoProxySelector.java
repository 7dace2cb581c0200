/*
 * ProxySelector that sends every connection directly, with no proxy. A single shared INSTANCE is
 * created when the class loads.
 */
package net.rallaro;

import app.report2.CashRegisterReportUtils;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

public final class NoProxySelector
  extends ProxySelector
{

  public static final NoProxySelector INSTANCE;

  static
  {
    NoProxySelector noProxySelector = new NoProxySelector();
    INSTANCE = noProxySelector;
  }

  /**
   * Failures are ignored, because there is no proxy to mark as bad.
   */
  @Override
  public void connectFailed(URI uri, SocketAddress address, IOException e)
  {
    // nothing to do here
    return;
  }

  @Override
  public List<Proxy> select(URI uri)
  {
    // Rejects a null URI, as the ProxySelector contract requires.
    if (uri == null)
    {
      throw new IllegalArgumentException("uri must not be null");
    }
    // Answers with Proxy.NO_PROXY for every URI.
    return CashRegisterReportUtils.asSingletonList(Proxy.NO_PROXY);
  }
}
