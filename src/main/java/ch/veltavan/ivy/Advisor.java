package ch.veltavan.ivy;

import ch.veltavan.io.FileUtil;

import java.io.File;

/**
 * Knows where the parts of the engine installation lie; the engine folder is the working
 * directory.
 */
public class Advisor
{
  private static final Advisor INSTANCE = new Advisor();

  public static Advisor instance()
  {
    return INSTANCE;
  }

  /**
   * @return the URL of the engine's documentation folder
   */
  public String getDocBaseUrl()
  {
    // Built on each call from the working directory; toURI adds a trailing slash when "doc" exists
    // as a folder.
    return new File(FileUtil.getWorkingDirectory(), "doc").toURI().toString();
  }
}
