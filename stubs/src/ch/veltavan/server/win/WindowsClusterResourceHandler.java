/*
 * Stand-in for a Windows failover cluster: a cluster of this host alone that keeps its resources
 * in memory. A resource is created, offline, when it is first opened.
 */
package ch.veltavan.server.win;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.TreeMap;

public class WindowsClusterResourceHandler
{
  private static final int ONLINE = 2;
  private static final int OFFLINE = 3;

  private static final Map<String, WindowsClusterResourceHandler> RESOURCES = new TreeMap<>();

  private final String name;
  private int state = OFFLINE;

  private WindowsClusterResourceHandler(String name)
  {
    this.name = name;
  }

  public static synchronized WindowsClusterResourceHandler openResource(String name)
  {
    return RESOURCES.computeIfAbsent(name, WindowsClusterResourceHandler::new);
  }

  public static synchronized WindowsClusterResourceHandler[] getResources()
  {
    return RESOURCES.values().toArray(new WindowsClusterResourceHandler[0]);
  }

  public static String getClusterName() throws UnknownHostException
  {
    return InetAddress.getLocalHost().getHostName();
  }

  public String getName()
  {
    return name;
  }

  public synchronized int getState()
  {
    return state;
  }

  public synchronized String getStateName()
  {
    return state == ONLINE ? "Online" : "Offline";
  }

  public String getNodeName() throws UnknownHostException
  {
    return getClusterName();
  }

  public synchronized void online()
  {
    state = ONLINE;
  }

  public synchronized void offline()
  {
    state = OFFLINE;
  }
}
