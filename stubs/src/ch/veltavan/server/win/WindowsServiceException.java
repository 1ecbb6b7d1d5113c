/*
 * Stand-in: the error of Windows' service control manager, for WindowsServiceHandler's stand-in.
 */
package ch.veltavan.server.win;

public class WindowsServiceException extends Exception
{
  private static final long serialVersionUID = 1L;

  public WindowsServiceException(String message)
  {
    super(message);
  }
}
