/*
 * Tests the engines that run as Windows services or cluster resources, driven through the control
 * center with a configuration saved to hold one engine. The service tests register, configure,
 * start, stop and unregister through the dialogs, then check the result through
 * WindowsServiceHandler. The cluster tests check the state and node shown in the status field.
 */
package ch.veltavan.server.control.center;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import ch.veltavan.server.win.WindowsServiceException;
import ch.veltavan.server.win.WindowsServiceHandler;

import org.junit.jupiter.api.Test;

class WindowsTest extends Gui
{
  /**
   * Saving before opening makes the given server the only row in the list.
   */
  private static ServerControlCenter openWith(Server server)
  {
    ServerConfig.saveConfigServers(new Server[] {server});
    return openControlCenter();
  }

  private static Window openServiceConfiguration(ServerControlCenter center)
  {
    click(center, "Windows Service");
    return dialog("Windows Service configuration");
  }

  @Test
  void registerConfigureAndUnregisterService() throws Exception
  {
    // A second service must exist for the dependency chooser to offer; its first entry is expected
    // to be this one.
    WindowsServiceHandler.createService("Dependency", "Dependency", "dependency.exe");
    ServerControlCenter center = openWith(new WindowsServiceServer("Service A", EXECUTABLE, ""));
    // A configured service that is not yet registered shows as Unregistered.
    waitForStatus(center, "Unregistered");

    Window configuration = openServiceConfiguration(center);
    click(configuration, "Register service");
    // Registration enables the start-type buttons later, so the test waits for Automatically to be
    // enabled before pressing it.
    waitUntil(() -> onEdt(() -> button(configuration, "Automatically").isEnabled()));
    click(configuration, "Automatically");
    click(configuration, "Add ...");
    chooseFirst(dialog("Choose"));
    // Dependencies reach the service while the dialog is still open, before Ok is pressed.
    waitUntil(() -> List.of("Dependency").equals(service("Service A").getDependOnServices()));
    click(configuration, "Remove ...");
    click(dialog("Remove service from dependencies"), "Yes");
    waitUntil(() -> service("Service A").getDependOnServices().isEmpty());
    click(configuration, "Ok");
    waitUntil(() -> !configuration.isShowing());
    // Automatically must be stored as start type 2.
    assertEquals(2, service("Service A").getStartType());
    // Once the service is registered, the status changes to Stopped.
    waitForStatus(center, "Stopped");

    Window again = openServiceConfiguration(center);
    click(again, "Unregister service");
    // Unregistering takes effect even though the dialog is then left with Cancel, so opening the
    // service afterwards must fail.
    click(again, "Cancel");
    waitForStatus(center, "Unregistered");
    assertThrows(WindowsServiceException.class, () -> WindowsServiceHandler.openService("Service A"));
  }

  /**
   * Turns the checked exception into an unchecked one so the lookup can be used inside the lambdas
   * passed to waitUntil.
   */
  private static WindowsServiceHandler service(String name)
  {
    try
    {
      return WindowsServiceHandler.openService(name);
    }
    catch (WindowsServiceException ex)
    {
      throw new IllegalStateException(ex);
    }
  }

  @Test
  void startAndStopService() throws Exception
  {
    // The service is created before the control center opens, so it shows as registered from the
    // start.
    WindowsServiceHandler.createService("Service B", "Service B", "service.exe");
    ServerControlCenter center = openWith(new WindowsServiceServer("Service B", EXECUTABLE, ""));

    click(startButton(center));
    waitForStatus(center, "Running");
    // The service state must read 4 while the status shows Running, and 1 after Stopped.
    assertEquals(4, service("Service B").getServiceState());
    click(stopButton(center));
    waitForStatus(center, "Stopped");
    assertEquals(1, service("Service B").getServiceState());
  }

  @Test
  void registeringWithMissingBinaryIsRefused()
  {
    ServerControlCenter center = openWith(new WindowsServiceServer("Service C", "bin/missing.exe", ""));

    click(openServiceConfiguration(center), "Register service");
    Window message = dialog("Message");
    // The refusal must quote the configured binary path as it was given.
    assertTrue(all(message, JLabel.class).stream().anyMatch(l -> l.getText().contains("service binary 'bin/missing.exe' does not exist")));
  }

  @Test
  void editKeepsTheChangedServiceBinary()
  {
    ServerControlCenter center = openWith(new WindowsServiceServer("Service D", "bin/old.exe", ""));

    Window edit = edit(center);
    // Cancelling the file chooser must leave the field unchanged.
    browse(edit, new File(EXECUTABLE).getAbsoluteFile(), false);
    assertEquals("bin/old.exe", onEdt(() -> ((JTextField) after(edit, "Service binary")).getText()));
    type(edit, "Service binary", "bin/new.exe");
    click(edit, "Ok");
    waitUntil(() -> "bin/new.exe".equals(onEdt(() -> ((WindowsServiceServer) engines(center).getModel().getElementAt(0)).getIvyServiceBinary())));
  }

  @Test
  void clusterResourceShowsStateAndNode() throws Exception
  {
    String node = InetAddress.getLocalHost().getHostName();
    ServerControlCenter center = openWith(new WindowsClusterResourceServer("Resource"));
    // The status is read without waiting, so the window must already show the state and the local
    // host's name as the node.
    assertEquals("Offline [" + node + "]", status(center));

    click(startButton(center));
    waitForStatus(center, "Online [" + node + "]");
    click(stopButton(center));
    waitForStatus(center, "Offline [" + node + "]");
  }

  @Test
  void editChangesClusterResourceInPlace()
  {
    ServerControlCenter center = openWith(new WindowsClusterResourceServer("Resource", "", "old"));

    Window edit = edit(center);
    // The edit form preselects the configured resource in its first combo box and shows its
    // description.
    assertEquals("Resource", onEdt(() -> all(edit, JComboBox.class).get(0).getSelectedItem()));
    assertEquals("old", description(edit));
    describe(edit, "changed");
    click(edit, "Ok");
    waitUntil(() -> "changed".equals(description(center)));
  }
}
