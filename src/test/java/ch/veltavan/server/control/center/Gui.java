package ch.veltavan.server.control.center;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/**
 * Base of the tests: starts the platform once per test run, in the scratch engine folder that is
 * the working directory, closes the windows after each test and drives them as a user does.
 */
abstract class Gui
{
  /** The name and executable of the platform's default engine, taken from the code. */
  static String ENGINE;
  /**
   * A path relative to the working directory, as stored for the default engine; fields are
   * compared with this exact text.
   */
  static String EXECUTABLE;
  /**
   * Deleted before the run and after each test, so each test starts from the default engine list.
   */
  static final Path CONFIGURATION = Path.of("configuration/servercontrolcenter.configuration");

  private static boolean started;

  @BeforeAll
  static synchronized void startPlatform() throws Exception
  {
    // @BeforeAll runs for every test class, but the platform is started only once per run.
    if (started)
    {
      return;
    }
    // an empty configuration, whatever runs left in the template, and the default engine's script
    Files.createDirectories(CONFIGURATION.getParent());
    // Without the file, the defaults are read, whose first entry gives ENGINE and EXECUTABLE.
    Files.deleteIfExists(CONFIGURATION);
    IvyServer defaultEngine = (IvyServer) ServerConfig.readConfiguredServers()[0];
    ENGINE = defaultEngine.getServerName();
    EXECUTABLE = defaultEngine.getServerStartExecutable();
    // The build must set engine.template; Path.of throws NullPointerException on a null name.
    Path template = Path.of(System.getProperty("engine.template"));
    // EXECUTABLE must lie in a subfolder; getParent is null otherwise.
    Files.createDirectories(Path.of(EXECUTABLE).getParent());
    // with its attributes, so the script stays executable
    Files.copy(template.resolve(EXECUTABLE), Path.of(EXECUTABLE), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);

    // the bundles that the start command loads, with the plug-in as the folder that the build fills
    Properties launch = new Properties();
    try (Reader reader = Files.newBufferedReader(template.resolve("configuration/config.ini")))
    {
      launch.load(reader);
    }
    String platform = System.getProperty("platform.dir");
    Map<String, String> props = new HashMap<>();
    // "reference:" lets the platform use the built folder in place, without copying it.
    props.put("osgi.bundles", launch.getProperty("osgi.bundles").replace("ch.veltavan.ivy.server.control.center",
        "reference:file:" + System.getProperty("bundle.folder")));
    props.put("osgi.syspath", platform);
    // Bundles delegate to the application loader that also loaded the tests, so casts to
    // ServerControlCenter and instanceof checks work.
    props.put("org.osgi.framework.bootdelegation", "*");
    props.put("osgi.parentClassloader", "app");
    // Beside the platform folder: "/x/platform" gives "/x/osgi".
    props.put("osgi.configuration.area", Path.of(platform).resolveSibling("osgi").toString());
    // No application is started and the platform keeps running, so startup returns and the tests
    // drive the windows.
    props.put("eclipse.ignoreApp", "true");
    props.put("osgi.noShutdown", "true");
    EclipseStarter.setInitialProperties(props);
    EclipseStarter.startup(new String[0], null);
    // Set only after a successful start, so a failure is retried by the next class.
    started = true;
  }

  /** Opens the control center as the program does and returns it once it is shown. */
  static ServerControlCenter openControlCenter()
  {
    // Shown on the event thread; window() then waits up to 15 s for it.
    SwingUtilities.invokeLater(() -> new ServerControlCenter().setVisible(true));
    return (ServerControlCenter) window(w -> w instanceof ServerControlCenter);
  }

  /** Closes every window and ends the state pollers that they started. */
  @AfterEach
  void closeAll() throws Exception
  {
    // Matched by name; a poller with another name would outlive the test.
    Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Server State Updater")).forEach(Thread::interrupt);
    // The list is taken on the event thread; each dispose is queued rather than run while it is
    // built.
    onEdt(() -> Arrays.stream(Window.getWindows()).filter(Window::isShowing).toList()).forEach(w -> SwingUtilities.invokeLater(w::dispose));
    // Otherwise the next test's window() could pick up a window from this one.
    waitUntil(() -> Arrays.stream(Window.getWindows()).noneMatch(Window::isShowing));
    Files.deleteIfExists(CONFIGURATION);
  }

  /**
   * Must not be called on the event thread, where invokeAndWait throws; checked exceptions come
   * back wrapped twice.
   */
  static <T> T onEdt(Callable<T> callable)
  {
    AtomicReference<T> result = new AtomicReference<>();
    try
    {
      SwingUtilities.invokeAndWait(() -> {
        try
        {
          result.set(callable.call());
        }
        catch (Exception ex)
        {
          throw new IllegalStateException(ex);
        }
      });
    }
    catch (Exception ex)
    {
      throw new IllegalStateException(ex);
    }
    return result.get();
  }

  static void waitUntil(BooleanSupplier condition)
  {
    // Polled every 50 ms for 15 s, i.e. about 300 checks.
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > end)
      {
        fail("timed out");
      }
      try
      {
        Thread.sleep(50);
      }
      catch (InterruptedException ex)
      {
        // With the flag set, later sleeps throw at once, so the loop spins until the deadline.
        Thread.currentThread().interrupt();
      }
    }
  }

  static Window window(Predicate<Window> filter)
  {
    AtomicReference<Window> found = new AtomicReference<>();
    waitUntil(() -> {
      // If several windows match, the first in getWindows() order wins.
      Arrays.stream(Window.getWindows()).filter(w -> w.isShowing() && filter.test(w)).findFirst().ifPresent(found::set);
      return found.get() != null;
    });
    return found.get();
  }

  static Window dialog(String title)
  {
    // The title must match exactly.
    return window(w -> w instanceof Dialog && title.equals(((Dialog) w).getTitle()));
  }

  /**
   * Depth first in component order, so get(0) is the first in the tree, nested ones included.
   */
  static <T extends Component> List<T> all(Container container, Class<T> type)
  {
    List<T> found = new ArrayList<>();
    for (Component component : container.getComponents())
    {
      if (type.isInstance(component))
      {
        found.add(type.cast(component));
      }
      if (component instanceof Container)
      {
        found.addAll(all((Container) component, type));
      }
    }
    return found;
  }

  static AbstractButton button(Container container, String text)
  {
    // Fails at once when absent; it does not wait for the button.
    return all(container, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst()
        .orElseThrow(() -> new AssertionError("no button " + text));
  }

  /**
   * Clicks once the button is enabled, later on the event thread, since the button may open a
   * modal dialog.
   */
  static void click(AbstractButton button)
  {
    // Waits up to 15 s for the button to be enabled.
    waitUntil(() -> onEdt(button::isEnabled));
    // Queued so a modal dialog opened by the click cannot block the test thread; callers wait for
    // the effect.
    SwingUtilities.invokeLater(button::doClick);
  }

  static void click(Container container, String text)
  {
    click(button(container, text));
  }

  /** Chooses the first entry of a choice dialog. */
  static void chooseFirst(Window dialog)
  {
    onEdt(() -> {
      // An empty list fails here with IndexOutOfBoundsException.
      all(dialog, JList.class).get(0).setSelectedIndex(0);
      return null;
    });
    click(dialog, "ok");
  }

  /** Presses the button of the dialog with the given title and waits until it is closed. */
  static void answer(String title, String button)
  {
    Window dialog = dialog(title);
    click(dialog, button);
    // Waits so the next lookup cannot find this dialog again.
    waitUntil(() -> !dialog.isShowing());
  }

  /** The component placed right after the label with the given text. */
  static Component after(Container container, String label)
  {
    for (JLabel candidate : all(container, JLabel.class))
    {
      if (label.equals(candidate.getText()))
      {
        List<Component> siblings = Arrays.asList(candidate.getParent().getComponents());
        // The next sibling in the label's container; a label that comes last there throws
        // IndexOutOfBoundsException.
        return siblings.get(siblings.indexOf(candidate) + 1);
      }
    }
    throw new AssertionError("no label " + label);
  }

  static String status(ServerControlCenter center)
  {
    return onEdt(() -> ((JTextField) after(center, "Status")).getText());
  }

  /** The first text area: the details' or a dialog's description. */
  static String description(Container container)
  {
    return onEdt(() -> all(container, JTextArea.class).get(0).getText());
  }

  static void describe(Window dialog, String text)
  {
    onEdt(() -> {
      all(dialog, JTextArea.class).get(0).setText(text);
      return null;
    });
  }

  static void type(Container container, String label, String text)
  {
    onEdt(() -> {
      ((JTextField) after(container, label)).setText(text);
      return null;
    });
  }

  /** Opens the dialog's file chooser, highlights the file, then approves or cancels. */
  static void browse(Window dialog, File file, boolean approve)
  {
    click(dialog, "...");
    // The chooser is looked up inside the dialog titled "Open".
    JFileChooser chooser = all(dialog("Open"), JFileChooser.class).get(0);
    onEdt(() -> {
      chooser.setSelectedFile(file);
      if (approve)
      {
        chooser.approveSelection();
      }
      else
      {
        chooser.cancelSelection();
      }
      return null;
    });
    // Cancel must also close the chooser, so both ways end here.
    waitUntil(() -> !chooser.isShowing());
  }

  /** Edit on the selected engine, confirmed. */
  static Window edit(ServerControlCenter center)
  {
    click(center, "Edit");
    // The confirmation comes before the edit dialog opens.
    answer("Confirm", "Yes");
    return dialog("Edit Engine");
  }

  static void waitForStatus(ServerControlCenter center, String status)
  {
    waitUntil(() -> status.equals(status(center)));
  }

  @SuppressWarnings("unchecked")
  static JList<Server> engines(ServerControlCenter center)
  {
    // The first list in the window holds the engines.
    return all(center, JList.class).get(0);
  }

  static List<String> engineNames(ServerControlCenter center)
  {
    return onEdt(() -> {
      List<String> names = new ArrayList<>();
      for (int i = 0; i < engines(center).getModel().getSize(); i++)
      {
        names.add(engines(center).getModel().getElementAt(i).toString());
      }
      return names;
    });
  }

  /** The start and stop buttons, which show icons only. */
  static AbstractButton startButton(ServerControlCenter center)
  {
    // Start must be the first button with an icon and stop the second; another icon button placed
    // before them shifts both.
    return iconButtons(center).get(0);
  }

  static AbstractButton stopButton(ServerControlCenter center)
  {
    return iconButtons(center).get(1);
  }

  private static List<AbstractButton> iconButtons(ServerControlCenter center)
  {
    return all(center, AbstractButton.class).stream().filter(b -> b.getIcon() != null).toList();
  }
}
