/*
 * Controls a server that runs as an operating-system service through a WindowsServiceHandler. The
 * handler is opened lazily by server name and cached, then released whenever the name changes or
 * the service is registered or deleted. Start, stop, start type, user and dependency operations
 * all go through getServiceHandler, and a null handler is read as an unregistered service.
 * computeServerState maps the handler's numeric state through a fixed table. Together with the
 * stopCommandSent flag set by stopServer, it records unexpected stops, which hasStoppedUnexpected
 * reports once and then clears.
 */
package ch.veltavan.server.control.center;

import ch.veltavan.server.ServerState;
import ch.veltavan.server.ServerStopperClient;
import ch.veltavan.server.win.WindowsServiceException;
import ch.veltavan.server.win.WindowsServiceHandler;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class WindowsServiceServer extends Server
{
  /**
   * Appended by getConfigurations so the configuration list offers the service settings dialog.
   */
  final static String WINDOWS_SERVICE_CONFIGURATION = "Windows Service Configuration";
 
  private static final long serialVersionUID = 5936749090585014626L;
  /**
   * Cached native handle; null means not yet opened, not openable, or released.
   */
  private transient WindowsServiceHandler serviceHandler;
  // indexed by the state reported by the service handler
  private static final transient ServerState[] states = {ServerState.UNREGISTERED,
                                                         ServerState.STOPPED,
                                                         ServerState.STARTING,
                                                         ServerState.STOPPING,
                                                         ServerState.RUNNING,
                                                         ServerState.UNREGISTERED,
                                                         ServerState.UNREGISTERED,
                                                         ServerState.UNREGISTERED};

  /**
   * Path of the executable that registerService installs; empty means registration is not
   * possible.
   */
  private String ivyServiceBinary = "";
  /**
   * Set by computeServerState and cleared by hasStoppedUnexpected, so each unexpected stop is
   * reported once.
   */
  private transient boolean hasStoppedUnexpected;
  /**
   * Marks a stop the program asked for, so the following STOPPED state is not counted as
   * unexpected.
   */
  private transient boolean stopCommandSent;

  public WindowsServiceServer(final String serverName)
  {
    super(serverName);
  }

  public WindowsServiceServer(final String serverName,
                              final String ivyServiceBinary,
                              final String description)
  {
    super(serverName, description);
    this.ivyServiceBinary = StringUtils.defaultString(ivyServiceBinary);
  }

  @Override
  public void setServerName(final String serverName)
  {
    super.setServerName(serverName);
    // The cached handle belongs to the old name, so it is released and reopened lazily under the
    // new name.
    release();
  }

  public String getIvyServiceBinary()
  {
    return this.ivyServiceBinary;
  }

  public void setIvyServiceBinary(final String ivyServiceBinary)
  {
    this.ivyServiceBinary = ivyServiceBinary;
  }

  @Override
  public void stopServer() throws Exception
  {
    var sh = getServiceHandler();
    if (sh != null)
    {
      try
      {
        sh.stopService();
        // Set only after the handler accepted the stop, so a failed request leaves later STOPPED
        // states counted as unexpected.
        stopCommandSent = true;
      }
      catch(WindowsServiceException ex)
      {
        throw new Exception("Could not stop Windows service because\n" + ex.getMessage());
      }
    }
    else
    {
      throw new Exception("Could not stop Windows service bacause\nservice could not be found in os");
    }
  }

  @Override
  public void startServer(Component parent) throws Exception
  {
    var sh = getServiceHandler();
    if (sh != null)
    {
      try
      {
        sh.startService();
      }
      catch(WindowsServiceException ex)
      {
        throw new Exception("Could not start Windows service because\n" + ex.getMessage());
      }
    }
    else
    {
      throw new Exception("Could not start Windows service bacause\nservice could not be found in os");
    }
  }

  public void registerService() throws Exception
  {
    // Checks configuration first so a missing binary fails before any handle is released.
    if (StringUtils.isEmpty(this.ivyServiceBinary))
      throw new Exception ("Not enough configuration data to register service");
    
    var serviceBinary = new File(this.ivyServiceBinary);
    if (!serviceBinary.exists())
      throw new Exception ("Could not register service because service binary '"
          + ivyServiceBinary + "' does not exist");
    
    // The old handle is freed before createService replaces the cached one; the server name serves
    // as both arguments.
    release();
    this.serviceHandler = WindowsServiceHandler.createService(this.getServerName(), this.getServerName(), serviceBinary.getCanonicalPath());
  }

  public void unregisterService() throws Exception
  {

    // Both a configured binary and an openable handle are required.
    var sh = getServiceHandler();
    if ("".equals(this.ivyServiceBinary) || sh == null)
      throw new Exception ("Not enough configuration data to unregister service");
    
    sh.deleteService();
    // Releasing after deleteService makes the next lookup reopen by name, which now fails and
    // reads as UNREGISTERED.
    release();
  }

  public List<String> getDependOnServices()
  {
    // Yields an empty list when no handler can be opened.
    return getWindowServiceHandler()
        .map(WindowsServiceHandler::getDependOnServices)
        .orElseGet(Collections::emptyList);
  }

  @Override
  public ServerState computeServerState()
  {
    var sh = getServiceHandler();
    
    if (sh == null)
      return ServerState.UNREGISTERED;
    
    var lastState = getServerState();
    
    try
    {
      // Indices 0 and 5 to 7 map to UNREGISTERED, and 1 to 4 map to STOPPED, STARTING, STOPPING
      // and RUNNING.
      ServerState state = states[sh.getServiceState()];
      
      if (state == ServerState.STOPPED)
      {
        // Example: the last state was RUNNING, no stop was sent, and now the state is STOPPED, so
        // this counts as unexpected. A STOPPED state right after STARTING counts as unexpected
        // even when a stop was sent.
        if ((!this.stopCommandSent && lastState == ServerState.RUNNING)||(lastState == ServerState.STARTING))
        {
          this.hasStoppedUnexpected = true;
        }
        // Reset on every STOPPED poll, so a stop request only excuses the stop it caused.
        this.stopCommandSent = false;
      }
      
      return state;
    }
    catch(WindowsServiceException ex)
    {
      // A failed state query is treated the same as a service that does not exist.
      return ServerState.UNREGISTERED;
    }
  }

  @Override
  public String toString()
  {
    return super.toString()+" [Windows Service]";
  }

  private WindowsServiceHandler getServiceHandler()
  {
    if (this.serviceHandler == null)
    {
      try
      {
        // Retried on each call while the cached handle is null. Native-library or class-loading
        // errors are swallowed too, so on systems without the native support every caller sees
        // null.
        this.serviceHandler = WindowsServiceHandler.openService(this.getServerName());
      }
      catch(WindowsServiceException ex)
      {
      }
      catch(NoClassDefFoundError ex)
      {        
      }
      catch(UnsatisfiedLinkError er)
      {
      }
    }
    return this.serviceHandler;
  }

  @Override
  public boolean isStartable()
  {
    return true;
  }

  public int getServiceStartKind()
  {
    // Falls back to 4, the value the configuration dialog shows as Disabled, when no handler
    // exists.
    return this.getWindowServiceHandler()
        .map(WindowsServiceHandler::getStartType)
        .orElse(4);
  }
  
  public String getServiceUserName()
  {
    return this.getWindowServiceHandler()
        .map(WindowsServiceHandler::getServiceUserName)
        .orElse("");
  }
  
  public void setServiceStartType(final int serviceStartType) throws Exception
  {
    // Does nothing when the service cannot be opened; setServiceUser behaves the same.
    var sh = getServiceHandler();
    if (sh != null)
    {
      try
      {
        sh.setStartType(serviceStartType);
      }
      catch(WindowsServiceException ex)
      {
        throw new Exception("Could not set service start type because\n" + ex.getMessage());
      }
    }
  }

  private Optional<WindowsServiceHandler> getWindowServiceHandler()
  {
    return Optional.ofNullable(getServiceHandler());
  }
  
  public void setServiceUser(final String userName, final String password) throws Exception
  {
    var sh = getServiceHandler();
    if (sh != null)
    {
      try
      {
        sh.setServiceUser(userName, password);
      }
      catch(WindowsServiceException ex)
      {
        throw new Exception("Could not set service user because\n" + ex.getMessage());
      }
    }
  }

  public static List<String> getAvailableServices()
  {
    try
    {
      // Returns an empty list, which cannot be modified, when the service list cannot be read for
      // any of the three caught reasons.
      return WindowsServiceHandler.getServiceNames();
    }
    catch(WindowsServiceException ex)
    {
    }
    catch(NoClassDefFoundError ex)
    {
    }
    catch(UnsatisfiedLinkError er)
    {
    }
    return Collections.emptyList();
  }

  @Override
  public void startConfigurationProgram(Frame frame)
  {
    new WindowsServiceServerConfigDlg(frame, this).setVisible(true);
  }

  private void release()
  {
    if (this.serviceHandler != null)
    {
      this.serviceHandler.release();
      this.serviceHandler = null;
    }
  }

  /**
   * @see ch.veltavan.server.control.center.Server#getConfigurations()
   */
  @Override
  public List<String> getConfigurations()
  {
    List<String> newConfigs = new ArrayList<String>(super.getConfigurations());
    newConfigs.add(WindowsServiceServer.WINDOWS_SERVICE_CONFIGURATION);
    return newConfigs;
  }

  @Override
  public boolean equals(Object obj) 
  {
    if (obj instanceof WindowsServiceServer)
    {
      // Only another WindowsServiceServer can be equal; the comparison itself is left to the
      // superclass.
      return super.equals(obj);
    }
    return false;
  }

  public void addDependOnService(String dependOnServiceName) throws WindowsServiceException
  {
    // Precondition: the service must be openable, because the handler is dereferenced without a
    // null check; removeDependOnService and getExitCode have the same precondition.
    this.getServiceHandler().addDependOnService(dependOnServiceName);
  }
  
  @Override
  public String getConsoleOutput()
  {
    return new ServerStopperClient(this.getServerName(), null).getServerConsoleOutput();
  }

  public void removeDependOnService(String dependOnServiceName) throws WindowsServiceException
  {
    this.getServiceHandler().removeDependOnService(dependOnServiceName);
  }

  @Override
  public int getExitCode()
  {
    return this.getServiceHandler().getExitCode();
  }

  @Override
  public boolean hasStoppedUnexpected()
  {
    // Reading clears the flag, so a second call returns false until computeServerState detects
    // another unexpected stop.
    boolean stoppedUnexpected = this.hasStoppedUnexpected;
    this.hasStoppedUnexpected = false;
    return stoppedUnexpected;
  }

  @Override
  public boolean isConsole()
  {
    return false;
  }
}
