/*
 * Equinox application entry point: start hands control to ServerControlCenter.start, runs it via
 * callInContext of a ThreadContextClassLoaderContext built from ServerControlCenter.class, and
 * returns its result; stop does nothing.
 */
package ch.veltavan.server.control.center;

import ch.veltavan.util.callable.ThreadContextClassLoaderContext;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

public class ServerControlCenterApplication implements IApplication
{

  public ServerControlCenterApplication()
  {
  }
  
  @Override
  public Object start(IApplicationContext context) throws Exception
  {
    return new ThreadContextClassLoaderContext(ServerControlCenter.class).callInContext(this::start);
  }

  public Object start()
  {
    return ServerControlCenter.start();
  }
  
  @Override
  public void stop() {
  }

}
