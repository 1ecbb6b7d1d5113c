package ch.veltavan.server.control.center;

import ch.veltavan.server.ServerState;
import ch.veltavan.server.win.WindowsClusterResourceHandler;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

/**
 * A server which is running as a cluster resource on Windows.
 */
public class WindowsClusterResourceServer extends Server
{
  private static final long serialVersionUID = -7998531371130211586L;
  /**
   * Transient, so the handler is reopened lazily after deserialization.
   */
  private transient WindowsClusterResourceHandler resource = null;

  public WindowsClusterResourceServer(String serverName)
  {
    super(serverName);
  }

  public WindowsClusterResourceServer(String serverName, String configurationProgram, String description)
  {
    super(serverName, configurationProgram, description);
  }

  /**
   * Stops this server
   */
  @Override
  public void stopServer() throws Exception
  {
    getResource().offline();
  }

  /**
   * What is the current state?
   */
  @Override
  public ServerState computeServerState()
  {
    try
    {
      // Numeric resource states are mapped onto ServerState; 0, 1, 128 and any unlisted value
      // report UNREGISTERED.
      switch (getResource().getState())
      {
        case 0 :
          return ServerState.UNREGISTERED;
        case 1 :
          return ServerState.UNREGISTERED;
        case 2 :
          return ServerState.RUNNING;
        case 3 :
          return ServerState.STOPPED;
        case 4 :
          return ServerState.FAILED;
        case 128 :
          return ServerState.UNREGISTERED;
        case 129 :
          return ServerState.STARTING;
        case 130 :
          return ServerState.STOPPING;
      }
      return ServerState.UNREGISTERED;
    }
    catch (Throwable ex)
    {
      // Drops the handle so the next call reopens the resource by name instead of reusing a failed
      // one.
      resource = null;
      return ServerState.UNREGISTERED;
    }
  }

  /**
   * Start this server
   */
  @Override
  public void startServer(Component owner) throws Exception
  {
    getResource().online();
  }

  /**
   * Only servers in status stopped or failed are startable
   */
  @Override
  public boolean isStartable()
  {
    try
    {
      // Any failure to read the state, including failure to open the resource, means not
      // startable.
      int state = getResource().getState();
      // 3 = offline, 4 = failed
      if (state == 3 || state == 4)
      {
        return true;
      }
      return false;
    }
    catch (Throwable e)
    {
      return false;
    }
  }

  /**
   * Get Console Output of this server
   */
  @Override
  public String getConsoleOutput()
  {
    return null;
  }

  /**
   * get the exit code of this server
   */
  @Override
  public int getExitCode()
  {
    return 0;
  }

  /**
   * Server stopped unexpected
   */
  @Override
  public boolean hasStoppedUnexpected()
  {
    return false;
  }

  /**
   * Is this server started within a separate console?
   */
  @Override
  public boolean isConsole()
  {
    return false;
  }

  /**
   * Generate a string representation for this object
   */
  @Override
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(getServerName());
    buffer.append(" [Windows Cluster]");
    return buffer.toString();
  }

  private WindowsClusterResourceHandler getResource()
    throws Exception
  {
    // Opened once by server name and cached until a failed state query in computeServerState
    // clears it.
    if (resource == null)
    {
      resource = WindowsClusterResourceHandler.openResource(getServerName());
    }
    return resource;
  }

  /**
   * Get readable server status
   */
  @Override
  public String getServerStateName()
  {
    try
    {
      // Two handler calls; if either throws, the UNREGISTERED name is shown instead.
      return getResource().getStateName() + " [" + getResource().getNodeName() + "]";
    }
    catch (Throwable ex)
    {
      return STATES[ServerState.UNREGISTERED.getState()];
    }
  }

  /**
   * Return all available cluster resources
   */
  @SuppressWarnings("nls")
  public static List<String> getAvailableResources()
  {
    List<String> results = new ArrayList<String>();
    try
    {
      // A null array or any exception yields an empty list, never null.
      WindowsClusterResourceHandler resources[] = WindowsClusterResourceHandler.getResources();
      if (resources != null)
      {
        for (int pos = 0; pos < resources.length; pos++)
        {
          results.add(resources[pos].getName());
        }
        return results;
      }
    }
    catch (Throwable e)
    {
    }
    return results;
  }

  /**
   * Is Windows Cluster present?
   */
  @SuppressWarnings("nls")
  public static boolean isWindowsClusterAvailable()
  {
    try
    {
      // Any error, such as no cluster being reachable, is reported as false.
      if (WindowsClusterResourceHandler.getClusterName() != null)
      {
        return true;
      }
      return false;
    }
    catch (Throwable th)
    {
    }
    return false;
  }

  /**
   * Is the parameter server equal to the current server?
   * @param obj WindowsClusterResourceServer to be compared
   * @return true if the compared WindowsClusterResourceServer is equal
   */
  @SuppressWarnings("nls")
  @Override
  public boolean equals(Object obj)
  {
    if(obj == null || !(obj instanceof WindowsClusterResourceServer))
    {
      return false;
    }
    // Equality is only defined between cluster resource servers; the rest is left to
    // Server.equals.
    return super.equals(obj);
  }
}
