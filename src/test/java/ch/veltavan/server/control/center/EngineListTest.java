/*
 * Tests that drive the control center's engine list as a user would: adding engines through the
 * Choose dialog and the creation form, editing, removing, saving and reading the list back, the
 * help fallback and the browse button. Each test opens a new control center through Gui's helpers.
 * The configuration file is deleted before the run and after each test, so the list starts with
 * the default engine ENGINE alone.
 */
package ch.veltavan.server.control.center;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListModel;

import org.junit.jupiter.api.Test;

class EngineListTest extends Gui
{
  /**
   * Walks both steps of adding: the first entry of the Choose dialog is taken, and the creation
   * form is returned still open for the caller to fill.
   */
  private static Window add(ServerControlCenter center)
  {
    click(center, "Add");
    chooseFirst(dialog("Choose"));
    return dialog("Create new Engine");
  }

  @Test
  void addEngineWithInstanceAndCancelledAdds()
  {
    ServerControlCenter center = openControlCenter();
    Window dialog = add(center);
    type(dialog, "Instance Name", "Main");
    type(dialog, "Engine start executable", EXECUTABLE);
    // The checkbox next to the Show console label is ticked on the event thread, like every direct
    // change to a Swing component in these tests.
    onEdt(() -> {
      ((JCheckBox) after(dialog, "Show console")).setSelected(true);
      return null;
    });
    click(dialog, "Ok");
    // click only queues the press, so the list is polled until the second row appears.
    waitUntil(() -> engineNames(center).size() == 2);
    // The new row shows the instance name in parentheses and the console flag as a suffix.
    assertEquals(List.of(ENGINE, ENGINE + " (Main) [Console]"), engineNames(center));

    // Cancelling the Choose dialog must end the add before any form opens.
    click(center, "Add");
    answer("Choose", "cancel");
    click(add(center), "Cancel");
    // A form left as it opened is confirmed, and the test waits for it to close before counting,
    // so that the check cannot run ahead of the dialog.
    Window same = add(center);
    click(same, "Ok");
    waitUntil(() -> !same.isShowing());
    assertEquals(2, engineNames(center).size());
  }

  @Test
  void editChangesTheEngineInPlace()
  {
    ServerControlCenter center = openControlCenter();
    // Declining the confirmation must open no form; the edit helper then repeats the click and
    // confirms.
    click(center, "Edit");
    answer("Confirm", "No");
    Window dialog = edit(center);
    // The form opens filled with the engine's current executable.
    assertEquals(EXECUTABLE, onEdt(() -> ((JTextField) after(dialog, "Engine start executable")).getText()));
    type(dialog, "Instance Name", "B");
    describe(dialog, "changed");
    click(dialog, "Ok");

    // The details area shows the new description once Ok has taken effect.
    waitUntil(() -> "changed".equals(description(center)));
    // The engine stays the only row, now named with instance B.
    assertEquals(List.of(ENGINE + " (B)"), engineNames(center));
  }

  @Test
  void removeTakesTheEngineOutOfTheList()
  {
    ServerControlCenter center = openControlCenter();
    click(center, "Remove");
    answer("Confirm", "Yes");

    waitUntil(() -> engineNames(center).isEmpty());
    for (String button : List.of("Edit", "Remove", "Windows Service"))
    {
      // The button's name is passed as the assertion message, so a failure names the button that
      // was still enabled.
      assertFalse(onEdt(() -> button(center, button).isEnabled()), button);
    }
  }

  @Test
  void savedListIsReadBackAndUnreadableFileGivesDefaults() throws Exception
  {
    ServerControlCenter center = openControlCenter();
    // The row is added straight to the model and saved through the panel, bypassing the dialogs,
    // so that only saving and reading back are tested.
    onEdt(() -> {
      ((DefaultListModel<Server>) engines(center).getModel()).addElement(new IvyServer("Other", "X"));
      all(center, ServerControlCenterPanel.class).get(0).saveConfigServers();
      return null;
    });
    // A panel built afresh on the event thread reads the saved file back.
    assertEquals(List.of(ENGINE, "Other (X)"), names(onEdt(ServerControlCenterPanel::new)));

    // A file that does not parse as a saved list makes a new panel fall back to the default engine
    // alone.
    Files.writeString(CONFIGURATION, "not a list");
    assertEquals(List.of(ENGINE), names(onEdt(ServerControlCenterPanel::new)));
  }

  private static List<String> names(ServerControlCenterPanel panel)
  {
    ListModel<?> model = all(panel, JList.class).get(0).getModel();
    // Each entry is rendered through its toString, as the list shows it.
    return IntStream.range(0, model.getSize()).mapToObj(i -> model.getElementAt(i).toString()).toList();
  }

  @Test
  void helpNamesTheLinkWhenNoBrowserCanBeUsed()
  {
    click(openControlCenter(), "Help");
    // The link ends in an apostrophe, so it must appear closed by a quote in the message.
    String link = Path.of("doc").toAbsolutePath() + "/engine-guide/reference/control-center.html'";
    assertTrue(all(dialog("Message"), JLabel.class).stream().anyMatch(l -> l.getText().contains(link)));
  }

  @Test
  void browseEntersRelativeOrAbsolutePath() throws Exception
  {
    Window dialog = add(openControlCenter());
    File outside = File.createTempFile("engine", ".sh");
    outside.deleteOnExit();
    // The default executable's file, given as an absolute path; the field should show it relative
    // to the working directory.
    File inside = new File(EXECUTABLE).getAbsoluteFile();
    // First the file under the working directory, expected back as its relative path; then the
    // temporary file outside it, expected as its full path.
    for (String expected : List.of(EXECUTABLE, outside.getPath()))
    {
      browse(dialog, expected.equals(outside.getPath()) ? outside : inside, true);
      waitUntil(() -> expected.equals(onEdt(() -> ((JTextField) after(dialog, "Engine start executable")).getText())));
    }
  }
}
