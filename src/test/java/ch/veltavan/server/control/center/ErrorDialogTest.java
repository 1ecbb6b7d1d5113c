/*
 * Checks that the error dialog's Copy button puts a plain-text report on the system clipboard,
 * holding the message, the exception's message as the reason and a call stack.
 */
package ch.veltavan.server.control.center;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;

import javax.swing.SwingUtilities;

import ch.veltavan.server.control.center.util.ErrorDialog;

import org.junit.jupiter.api.Test;

class ErrorDialogTest extends Gui
{
  @Test
  void copyPutsTheReportOnTheClipboard() throws Exception
  {
    // The dialog is opened later on the event thread, so this thread stays free to find it and
    // press Copy.
    SwingUtilities.invokeLater(() -> ErrorDialog.showError(null, "Could not start", new IllegalStateException("port in use"), false));
    Window dialog = dialog("Error");
    onEdt(() -> {
      button(dialog, "Copy").doClick();
      return null;
    });

    String report = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    assertTrue(report.contains("Error Message:\nCould not start"), report);
    assertTrue(report.contains("Error Reason:\nport in use"), report);
    // The exception is created in a lambda of this class, so the first frame of the stack starts
    // with its name.
    assertTrue(report.contains("Callstack:\njava.lang.IllegalStateException: port in use\n at " + getClass().getName()), report);
  }
}
