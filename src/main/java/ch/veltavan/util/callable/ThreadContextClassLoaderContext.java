package ch.veltavan.util.callable;

import java.util.concurrent.Callable;

/**
 * Runs code with the thread context class loader set to the loader of a given class.
 */
public class ThreadContextClassLoaderContext
{
  private final ClassLoader classLoader;

  public ThreadContextClassLoaderContext(Class<?> contextClass)
  {
    // A class from the bootstrap loader gives null here, so the context loader becomes null.
    classLoader = contextClass.getClassLoader();
  }

  public <T> T callInContext(Callable<T> callable) throws Exception
  {
    Thread thread = Thread.currentThread();
    ClassLoader previous = thread.getContextClassLoader();
    thread.setContextClassLoader(classLoader);
    try
    {
      return callable.call();
    }
    finally
    {
      // Restored even when the call throws; nested calls unwind in order.
      thread.setContextClassLoader(previous);
    }
  }
}
