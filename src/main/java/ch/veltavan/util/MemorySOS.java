package ch.veltavan.util;

/**
 * Keeps a memory reserve that is freed in an emergency, so that an error can still be shown
 * after memory ran out.
 */
public class MemorySOS
{
  private static final int RESERVE_SIZE = 1024 * 1024;
  private static final MemorySOS DEFAULT = new MemorySOS();

  /**
   * 1024 * 1024 = 1,048,576 bytes held only so they can be dropped.
   */
  private byte[] reserve = new byte[RESERVE_SIZE];

  public static MemorySOS getDefault()
  {
    return DEFAULT;
  }

  public synchronized void startEmergency()
  {
    reserve = null;
  }

  public synchronized void stopEmergency()
  {
    // Refills once only; the allocation can itself throw OutOfMemoryError while memory is still
    // short.
    if (reserve == null)
    {
      reserve = new byte[RESERVE_SIZE];
    }
  }
}
