/*
 * Tests that start and stop the default engine from the control center and check the files it
 * leaves in the working directory, where a .server file holds the engine's process id. The tests
 * read that id to check for the process or to kill it. Further cases cover an engine that prints a
 * lot, one killed from outside, running engines found through their files, a console engine, and
 * engines whose executable is empty or missing. endEngines kills any process that a .server file
 * names and deletes the file, so no test inherits a running engine.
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
import java.util.Optional;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EngineTest extends Gui
{
  @AfterEach
  void endEngines() throws Exception
  {
    for (File file : new File(".").listFiles((dir, name) -> name.endsWith(".server")))
    {
      // A file that is empty or unreadable yields no id but is still deleted.
      pid(file.toPath()).flatMap(ProcessHandle::of).ifPresent(ProcessHandle::destroyForcibly);
      Files.delete(file.toPath());
    }
  }

  /**
   * Any read or parse failure, such as an empty file, gives an empty result rather than an
   * exception.
   */
  private static Optional<Long> pid(Path serverFile)
  {
    try
    {
      return Optional.of(Long.parseLong(Files.readString(serverFile).trim()));
    }
    catch (Exception ex)
    {
      return Optional.empty();
    }
  }

  /**
   * Presses start on the list as it opens and polls the status field until it reads Running, since
   * the press is only queued.
   */
  private static ServerControlCenter startFirstEngine()
  {
    ServerControlCenter center = openControlCenter();
    click(startButton(center));
    waitForStatus(center, "Running");
    return center;
  }

  @Test
  void startThenStop()
  {
    ServerControlCenter center = startFirstEngine();
    // The .server file must exist and hold a number once the status reads Running.
    long pid = pid(Path.of(ENGINE + ".server")).orElseThrow();
    assertFalse(onEdt(() -> startButton(center).isEnabled()));
    assertTrue(onEdt(() -> stopButton(center).isEnabled()));

    click(stopButton(center));
    // While the status reads Stopping the process must still exist; after Stopped, both the
    // process and its .server file must be gone.
    waitForStatus(center, "Stopping");
    assertTrue(ProcessHandle.of(pid).isPresent());
    waitForStatus(center, "Stopped");
    assertFalse(ProcessHandle.of(pid).isPresent());
    assertFalse(Files.exists(Path.of(ENGINE + ".server")));
  }

  @Test
  void engineThatPrintsMuchStillStarts() throws Exception
  {
    Path loud = Path.of(EXECUTABLE).resolveSibling("loud");
    // A wrapper script next to the executable prints 300000 zero bytes and then replaces itself
    // with the real executable, passing on the same arguments, so the engine starts only after a
    // large burst of output.
    Files.writeString(loud, "#!/bin/sh\nhead -c 300000 /dev/zero\nexec \"$(dirname \"$0\")/" + Path.of(EXECUTABLE).getFileName() + "\" \"$@\"\n");
    assertTrue(loud.toFile().setExecutable(true));
    ServerConfig.saveConfigServers(new Server[] {new IvyServer(ENGINE, "", loud.toString(), false, "")});
    startFirstEngine();
  }

  @Test
  void killedEngineIsReportedWithExitCodeAndOutput()
  {
    startFirstEngine();
    // The process is ended from outside the control center, which must notice this without any
    // button being pressed.
    ProcessHandle.of(pid(Path.of(ENGINE + ".server")).orElseThrow()).orElseThrow().destroy();

    Window dialog = dialog("Error");
    assertTrue(all(dialog, JLabel.class).stream().anyMatch(l -> l.getText().contains("Engine " + ENGINE + " has stopped unexpected with exit code 143.")));
    // The dialog shows everything the engine printed before it ended.
    assertEquals(ENGINE + " started\n" + ENGINE + " stopping\n", all(dialog, JTextArea.class).get(0).getText());
  }

  @Test
  void runningEnginesAreListedOnce() throws Exception
  {
    // Empty .server files mark three names as running. The default engine must not appear twice,
    // Other_Main must show as Other with instance Main, and Other_Cluster must not be listed.
    for (String name : List.of(ENGINE, "Other_Main", "Other_Cluster"))
    {
      Files.writeString(Path.of(name + ".server"), "");
    }
    ServerControlCenter center = openControlCenter();
    assertEquals(Set.of(ENGINE, "Other (Main)"), Set.copyOf(engineNames(center)));
    // The set comparison would hide a duplicate, so the size is checked as well.
    assertEquals(2, engineNames(center).size());
  }

  @Test
  void consoleEngineRunsInAConsoleWindow()
  {
    ServerConfig.saveConfigServers(new Server[] {new IvyServer(ENGINE, "", EXECUTABLE, true, "")});
    ServerControlCenter center = startFirstEngine();

    // A console engine writes its id under its name with _Console_ appended, not under the plain
    // name.
    ProcessHandle engine = ProcessHandle.of(pid(Path.of(ENGINE + "_Console_.server")).orElseThrow()).orElseThrow();
    // The engine's parent process must be an xterm window, found from the file name of the
    // parent's command.
    assertEquals("xterm", new File(engine.parent().orElseThrow().info().command().orElseThrow()).getName());
    click(stopButton(center));
    waitForStatus(center, "Stopped");
  }

  @Test
  void engineWithoutWorkingExecutableDoesNotStart()
  {
    ServerConfig.saveConfigServers(new Server[] {new IvyServer(ENGINE, "A", "", false, ""), new IvyServer(ENGINE, "B", "bin/missing", false, "")});
    ServerControlCenter center = openControlCenter();
    // For the first engine, whose executable is empty, start must stay disabled.
    assertFalse(onEdt(() -> startButton(center).isEnabled()));

    onEdt(() -> {
      engines(center).setSelectedIndex(1);
      return null;
    });
    // The second engine's executable is missing, so start is enabled but must fail with an error
    // naming the engine.
    click(startButton(center));
    assertTrue(all(dialog("Error"), JLabel.class).stream().anyMatch(l -> l.getText().contains("Could not start Engine '" + ENGINE + "'.")));
  }
}
