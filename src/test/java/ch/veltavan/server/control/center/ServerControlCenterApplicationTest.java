/*
 * Runs the application's start on a pool thread while this thread finds the control center it
 * opens. It checks that the window lists the default engine as stopped, then closes the window and
 * expects start to return 0.
 */
package ch.veltavan.server.control.center;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class ServerControlCenterApplicationTest extends Gui
{
  @Test
  void startOpensTheControlCenterWithTheDefaultEngine() throws Exception
  {
    CompletableFuture<Object> result = CompletableFuture.supplyAsync(() -> {
      try
      {
        return new ServerControlCenterApplication().start(null);
      }
      catch (Exception ex)
      {
        throw new IllegalStateException(ex);
      }
    });
    ServerControlCenter center = (ServerControlCenter) window(w -> w instanceof ServerControlCenter);

    assertEquals(List.of(ENGINE), engineNames(center));
    assertEquals("Stopped", status(center));
    onEdt(() -> {
      center.dispose();
      return null;
    });
    // get waits for start to finish; once the window is disposed it must yield 0.
    assertEquals(0, result.get());
  }
}
