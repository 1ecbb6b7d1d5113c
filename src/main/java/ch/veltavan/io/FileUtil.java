/*
 * Gives the working directory, read from the user.dir system property.
 */
package ch.veltavan.io;

import java.io.File;

public class FileUtil
{
  public static File getWorkingDirectory()
  {
    return new File(System.getProperty("user.dir"));
  }
}
