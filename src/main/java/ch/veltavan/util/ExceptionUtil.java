package ch.veltavan.util;

public class ExceptionUtil
{
  /**
   * @return the throwable that the given one wraps, or null
   */
  public static Throwable getInnerThrowable(Throwable throwable)
  {
    // Only one level down; a null argument throws NullPointerException.
    return throwable.getCause();
  }
}
