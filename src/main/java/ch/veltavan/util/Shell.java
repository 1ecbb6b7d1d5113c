package ch.veltavan.util;

import java.io.IOException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.SystemUtils;

public class Shell
{
  /**
   * Runs the command in a console window of its own.
   *
   * @return the process of the console window, which ends with the command
   */
  public static Process exec(String[] command, String title) throws IOException
  {
    String[] console;
    if (SystemUtils.IS_OS_WINDOWS)
    {
      // start reads the first quoted argument as the window title; /wait keeps cmd alive until the
      // command ends.
      console = new String[] {"cmd", "/c", "start", "\"" + title + "\"", "/wait"};
    }
    else
    {
      // -e must come last: xterm runs everything after it as the command.
      console = new String[] {"xterm", "-T", title, "-e"};
    }
    return Runtime.getRuntime().exec(ArrayUtils.addAll(console, command));
  }
}
