package ch.veltavan.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Optional;

/**
 * Watches and stops a server through the files it keeps in the working directory while it runs:
 * "&lt;serverName&gt;[_&lt;instanceName&gt;].server" holds its process id, the .log file of the same
 * base name what it prints.
 */
public class ServerStopperClient
{
  private final String baseName;

  public ServerStopperClient(String serverName, String instanceName)
  {
    // A null instance gives "Engine.server"; "Engine" with "Main" gives "Engine_Main.server".
    baseName = instanceName == null ? serverName : serverName + "_" + instanceName;
  }

  public ServerState getServerState()
  {
    // Only the pid file is consulted, so STARTING or STOPPING is never reported here.
    return findProcess().isPresent() ? ServerState.RUNNING : ServerState.STOPPED;
  }

  /**
   * @return false when no live server process was found
   */
  public boolean stopServer()
  {
    // The pid file is read once, so the check and the kill use the same process.
    Optional<ProcessHandle> process = findProcess();
    process.ifPresent(ProcessHandle::destroy);
    return process.isPresent();
  }

  public String getServerConsoleOutput()
  {
    try
    {
      // Relative to the working directory; a missing or unreadable log gives "".
      return Files.readString(new File(baseName + ".log").toPath());
    }
    catch (IOException ex)
    {
      return "";
    }
  }

  private Optional<ProcessHandle> findProcess()
  {
    try
    {
      // trim() lets a trailing newline after the pid pass.
      long pid = Long.parseLong(Files.readString(new File(baseName + ".server").toPath()).trim());
      // A pid whose process has ended counts as no server.
      return ProcessHandle.of(pid).filter(ProcessHandle::isAlive);
    }
    catch (IOException | NumberFormatException ex)
    {
      // no file, or one the server is still writing
      return Optional.empty();
    }
  }
}
