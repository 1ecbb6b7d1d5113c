package ch.veltavan.io;

import java.io.File;
import java.io.IOException;

public class FilenameUtils
{
  /**
   * @return the path of file relative to dir, e.g. "bin/engine" for dir "/opt/x" and file
   *         "/opt/x/bin/engine"
   */
  public static String getRelativePath(File dir, File file) throws IOException
  {
    // Both sides are made canonical first so links and ".." cancel out; "/opt/y/a" against
    // "/opt/x" gives "../y/a".
    return dir.getCanonicalFile().toPath().relativize(file.getCanonicalFile().toPath()).toString();
  }
}
