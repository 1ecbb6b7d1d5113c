/*
 * Represents one engine entry that is launched as a local process, and whose state, console output
 * and stop request all go through a ServerStopperClient addressed by server name and instance
 * name. startServer spawns the process, and stopServer marks the stop as requested before asking
 * the client. computeServerState, called through Server.evaluateServerState, compares the client's
 * state with the last cached state to detect unexpected stops and to reap the finished process.
 * The process handle, exit code and stop flags are transient runtime state shared by these
 * methods; the names and the console flag are the persisted part.
 */
package ch.veltavan.server.control.center;

import ch.veltavan.server.ServerState;
import ch.veltavan.server.ServerStopperClient;
import ch.veltavan.util.Shell;

import java.awt.Component;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class IvyServer extends Server
{
  private static final long serialVersionUID = -8389065990533872683L;
  
  /**
   * Built lazily by getSSC from the current names; both name setters reset it to null, so the next
   * call rebuilds it for the new target.
   */
  private transient ServerStopperClient ssc;
  private String serverInstanceName;
  private String serverStartExecutable;
  /**
   * When set, the instance is started and addressed with the CONSOLE prefix in front of its
   * instance name.
   */
  private boolean isConsole;
  private transient int exitCode;
  /**
   * Set by computeServerState and cleared when it is read through hasStoppedUnexpected.
   */
  private transient boolean hasStoppedUnexpected;
  /**
   * Set by stopServer so that the next transition to stopped counts as requested rather than
   * unexpected.
   */
  private transient boolean stopCommandSent;
  private transient Process process;
  
  private static final String CONSOLE = "Console_";

  public IvyServer(String serverName, String serverInstanceName)
  {
    super(serverName);
    // A null instance name becomes the empty string; a prefixed name such as "Console_A" turns
    // console mode on and keeps only "A".
    if (serverInstanceName == null)
    {
      this.serverInstanceName = "";
    }
    else if (serverInstanceName.startsWith(CONSOLE))
    {
      setConsole(true);
      this.serverInstanceName = serverInstanceName.substring(CONSOLE.length(), serverInstanceName.length());
    }
    else
    {
      this.serverInstanceName = serverInstanceName;
    }
    this.serverStartExecutable = "";
  }

  public IvyServer(String serverName, String serverInstanceName, String serverStartExecutable, boolean isConsole, String description)
  {
    super(serverName, description);
    // Null arguments are stored as empty strings, which toString, equals and getSSC rely on when
    // they call methods on the instance name.
    this.serverInstanceName = StringUtils.defaultString(serverInstanceName);
    this.serverStartExecutable = StringUtils.defaultString(serverStartExecutable);
    this.isConsole = isConsole;
  }

  /**
   * Sets the serverName.
   * 
   * @param serverName
   *          The serverName to set
   */
  @Override
  public void setServerName(String serverName)
  {
    // flush cached ssc.
    ssc = null;
    super.setServerName(serverName);
  }

  /**
   * Sets the serverInstanceName.
   * 
   * @param serverInstanceName
   *          The serverInstanceName to set
   */
  public void setServerInstanceName(String serverInstanceName)
  {
    this.serverInstanceName = serverInstanceName;
    // flush cached ssc.
    ssc = null;
  }

  /**
   * Gets the serverInstanceName
   * 
   * @return Returns a String
   */
  public String getServerInstanceName()
  {
    return serverInstanceName;
  }

  /**
   * Gets the serverStartExecutable
   * 
   * @return Returns a String
   */
  public String getServerStartExecutable()
  {
    return serverStartExecutable;
  }

  /**
   * Sets the serverStartExecutable.
   * 
   * @param serverStartExecutable
   *          The serverStartExecutable to set
   */
  public void setServerStartExecutable(String serverStartExecutable)
  {
    this.serverStartExecutable = serverStartExecutable;
  }

  /**
   * @see ch.veltavan.server.control.center.Server#stopServer()
   */
  @Override
  public void stopServer()
          throws Exception
  {
    // The flag is set before the request is sent, so it stays set even if the request fails.
    stopCommandSent = true;
    if (!getSSC().stopServer())
    {
      throw new Exception("Could not stop server");
    }
  }

  /**
   * @see ch.veltavan.server.control.center.Server#startServer(Component)
   */
  @Override
  public void startServer(Component owner)
          throws Exception
  {
    try
    {
      // An empty executable means the entry is not startable, which matches isStartable.
      if (!("".equals(getServerStartExecutable())))
      {
        if (isConsole)
        {
          // Console mode passes the absolute executable path and the prefixed instance name, e.g.
          // "Console_A", and starts through Shell.exec instead of ProcessBuilder.
          process = Shell.exec(new String[] { new File(getServerStartExecutable()).getAbsolutePath(), "start", CONSOLE + this.serverInstanceName }, getServerName());
        }
        else
        {
          String[] commands;
          // Without an instance name, only the start argument is passed.
          if (serverInstanceName.equals(""))
          {
            commands = new String[] { getServerStartExecutable(), "start" };
          }
          else
          {
            commands = new String[] { getServerStartExecutable(), "start", serverInstanceName };
          }
          process = new ProcessBuilder(commands).redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD).start();
        }
        // The output is discarded, since nothing reads it and a full pipe would block the server;
        // only on Windows are the pipes of the child process closed right after the start.
        if (SystemUtils.IS_OS_WINDOWS)
        {
          closeProcessStreams();
        }
      }
      else
      {
        throw new Exception("There is no executable configured to start this server with");
      }
    }
    catch (IOException ex)
    {
      // IO failures are rethrown as a plain Exception that carries only the message.
      throw new Exception("Could not start server because " + ex.getMessage());
    }
  }

  /**
   * @see ch.veltavan.server.control.center.Server#computeServerState()
   */
  @Override
  public ServerState computeServerState()
  {
    // Only a STOPPED report from the client needs extra work; every other state is returned
    // unchanged.
    ServerState state = getSSC().getServerState();
    ServerState lastState = getServerState();
    if (state == ServerState.STOPPED)
    {
      // Example: the last state is RUNNING, the client now reports STOPPED and no stop was sent,
      // so the stop is recorded as unexpected; the flag is cleared either way for the next run.
      if ((lastState == ServerState.RUNNING) || (lastState == ServerState.STARTING))
      {
        if (!stopCommandSent)
        {
          hasStoppedUnexpected = true;
        }
        stopCommandSent = false;
      }
      // While the spawned process is still alive, exitValue throws and the state is reported as
      // STOPPING; once it has exited, its exit code is kept and its handle and streams are
      // released.
      if (lastState != ServerState.STOPPED)
      {
        // check if process is stopped
        if (process != null)
        {
          try
          {
            exitCode = process.exitValue();
            closeProcessStreams();
            process = null;
          }
          catch (IllegalThreadStateException ex)
          {
            state = ServerState.STOPPING;
          }
        }
      }
    }
    return state;
  }

  private void closeProcessStreams()
  {
    // Requires a non-null process; all three pipes are closed and close errors are ignored.
    closeQuietly(process.getInputStream());
    closeQuietly(process.getOutputStream());
    closeQuietly(process.getErrorStream());
  }

  private static void closeQuietly(Closeable in)
  {
    if (in == null)
    {
      return;
    }
    try
    {
      in.close();
    }
    catch (IOException ex)
    {
      // ignore
    }
  }

  @Override
  public String toString()
  {
    String string;
    // Examples: a blank instance gives "Engine", while instance "A" with console mode gives
    // "Engine (A) [Console]".
    if (serverInstanceName.trim().equals(""))
    {
      string = super.toString();
    }
    else
    {
      string = super.toString() + " (" + serverInstanceName + ")";
    }
    
    if (isConsole)
    {
      string += " [Console]";
    }
    return string;
  }

  private ServerStopperClient getSSC()
  {
    // Console mode always sends the prefix plus the trimmed instance name, even when that name is
    // blank; otherwise a blank name becomes null and a non-blank one is sent untrimmed.
    if (ssc == null)
    {
      if (isConsole)
      {
        ssc = new ServerStopperClient(getServerName(), CONSOLE + serverInstanceName.trim());  
      }
      else if (serverInstanceName.trim().equals(""))
      {
        ssc = new ServerStopperClient(getServerName(), null);
      }
      else
      {
        ssc = new ServerStopperClient(getServerName(), serverInstanceName);
      }
    }
    return ssc;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof IvyServer)
    {
      IvyServer server = (IvyServer) obj;
      // Entries are equal only when server names, instance names and console flags all match.
      if (!super.equals(obj) || !serverInstanceName.equals(server.serverInstanceName) || (isConsole != server.isConsole))
      {
        return false;
      }
      return true;
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    // The console flag is left out, which still gives equal objects equal hash codes.
    return new HashCodeBuilder().append(super.hashCode()).append(serverInstanceName).toHashCode();
  }

  /**
   * @see ch.veltavan.server.control.center.Server#isStartable()
   */
  @Override
  public boolean isStartable()
  {
    return !"".equals(getServerStartExecutable());
  }

  /**
   * @see ch.veltavan.server.control.center.Server#getConsoleOutput()
   */
  @Override
  public String getConsoleOutput()
  {
    return getSSC().getServerConsoleOutput();
  }

  /**
   * @see ch.veltavan.server.control.center.Server#getExitCode()
   */
  @Override
  public int getExitCode()
  {
    return exitCode;
  }

  /**
   * @see ch.veltavan.server.control.center.Server#hasStoppedUnexpected()
   */
  @Override
  public boolean hasStoppedUnexpected()
  {
    // Reading clears the flag, so each unexpected stop is reported once.
    boolean stoppedUnexpected = hasStoppedUnexpected;
    hasStoppedUnexpected = false;
    return stoppedUnexpected;
  }

  /**
   * @see ch.veltavan.server.control.center.Server#isConsole()
   */
  @Override
  public boolean isConsole()
  {
    return isConsole;
  }
  
  public void setConsole(boolean isConsole)
  {
    this.isConsole = isConsole;
  }
}
