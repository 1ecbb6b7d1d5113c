/*
 * Stand-in for Windows' service control manager: a service manager of this process that keeps
 * its services in memory. Services do not run their binary; start and stop only change the state.
 */
package ch.veltavan.server.win;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class WindowsServiceHandler
{
  private static final int STOPPED = 1;
  private static final int RUNNING = 4;
  private static final int DEMAND_START = 3;

  private static final Map<String, Service> SERVICES = new TreeMap<>();

  private static class Service
  {
    int state = STOPPED;
    int startType = DEMAND_START;
    String userName = "";
    List<String> dependOnServices = new ArrayList<>();
  }

  private final String name;

  private WindowsServiceHandler(String name)
  {
    this.name = name;
  }

  public static synchronized WindowsServiceHandler openService(String name) throws WindowsServiceException
  {
    if (!SERVICES.containsKey(name))
    {
      throw new WindowsServiceException("The specified service '" + name + "' does not exist as an installed service.");
    }
    return new WindowsServiceHandler(name);
  }

  public static synchronized WindowsServiceHandler createService(String name, String displayName, String binaryPath)
          throws WindowsServiceException
  {
    if (SERVICES.containsKey(name))
    {
      throw new WindowsServiceException("The specified service '" + name + "' already exists.");
    }
    // In this stub the display name and binary path are dropped, unlike Windows' service control
    // manager, which stores both with the new service.
    SERVICES.put(name, new Service());
    return new WindowsServiceHandler(name);
  }

  public static synchronized List<String> getServiceNames() throws WindowsServiceException
  {
    return new ArrayList<>(SERVICES.keySet());
  }

  public void startService() throws WindowsServiceException
  {
    // Services this one depends on are not started first, as Windows would start them.
    changeState(STOPPED, RUNNING, "An instance of the service is already running.");
  }

  public void stopService() throws WindowsServiceException
  {
    changeState(RUNNING, STOPPED, "The service has not been started.");
  }

  private void changeState(int from, int to, String refusal) throws WindowsServiceException
  {
    synchronized (WindowsServiceHandler.class)
    {
      Service service = service();
      if (service.state != from)
      {
        throw new WindowsServiceException(refusal);
      }
      service.state = to;
    }
  }

  public void deleteService() throws WindowsServiceException
  {
    synchronized (WindowsServiceHandler.class)
    {
      service();
      // The service is removed at once, even while running, unlike Windows, which only marks it
      // for deletion until it is stopped and every handle to it is closed.
      SERVICES.remove(name);
    }
  }

  public int getServiceState() throws WindowsServiceException
  {
    return service().state;
  }

  public int getStartType()
  {
    return serviceOrNew().startType;
  }

  public void setStartType(int startType) throws WindowsServiceException
  {
    service().startType = startType;
  }

  public String getServiceUserName()
  {
    return serviceOrNew().userName;
  }

  /**
   * @param userName null for the system account
   * @param password null keeps the current password
   */
  public void setServiceUser(String userName, String password) throws WindowsServiceException
  {
    service().userName = userName == null ? "" : userName;
  }

  public List<String> getDependOnServices()
  {
    return new ArrayList<>(serviceOrNew().dependOnServices);
  }

  public void addDependOnService(String serviceName) throws WindowsServiceException
  {
    service().dependOnServices.add(serviceName);
  }

  public void removeDependOnService(String serviceName) throws WindowsServiceException
  {
    service().dependOnServices.remove(serviceName);
  }

  public int getExitCode()
  {
    return 0;
  }

  public void release()
  {
  }

  private Service service() throws WindowsServiceException
  {
    synchronized (WindowsServiceHandler.class)
    {
      Service service = SERVICES.get(name);
      if (service == null)
      {
        throw new WindowsServiceException("The specified service '" + name + "' does not exist as an installed service.");
      }
      return service;
    }
  }

  /**
   * For the getters that callers use without a throws clause: a deleted service reads as a new
   * one.
   */
  private Service serviceOrNew()
  {
    synchronized (WindowsServiceHandler.class)
    {
      return SERVICES.getOrDefault(name, new Service());
    }
  }
}
