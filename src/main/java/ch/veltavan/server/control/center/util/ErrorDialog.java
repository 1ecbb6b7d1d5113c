/*
 * Shows a modal error dialog with a message, an optional reason text and, when a call stack or
 * thread description is given, a hidden details pane that a More button expands. The public
 * showError overloads all go through createAndShowDialog, which starts the MemorySOS emergency,
 * builds the dialog on the Swing event thread and stops the emergency after the dialog closes. The
 * private constructors choose a Frame or Dialog owner, init stores the texts and joins the details
 * text, and createPanel lays everything out with AWTUtil.constrain. The buttons drive
 * switchDetails and copy, and all labels come from a resource bundle, falling back to the key
 * itself.
 */
package ch.veltavan.server.control.center.util;

import ch.veltavan.util.ExceptionUtil;
import ch.veltavan.util.MemorySOS;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.lang3.StringUtils;

/**
 * The ErrorDialog shows exceptions, respective messages to the user.
 * <p>
 * <b>Example for javadoc:</b>
 *
 * <pre>
 * try
 * {
 * 	//something
 * }
 * catch(Exception ex)
 * {
 *     ErrorDialog.showError(getContentPane(), \"Could not proceed ...\", ex, false);
 * }
 * </pre>
 *
 */
@SuppressWarnings({ "serial", "deprecation", "nls" })
public class ErrorDialog extends JDialog
{
  /**
   * Displays a error dialog.
   * @param parent
   * @param message
   */
  public static void showError(Component parent, final String message)
  {
    // With null call stack and thread info, init leaves extended null, so the dialog gets neither
    // a More button nor a details pane.
    createAndShowDialog(parent, message, null, null, null, false);
  }
  /**
   * Displays a error dialog.
   * @param parent
   * @param message
   * @param reason
   */
  public static void showError(Component parent, final String message, final String reason)
  {
    // A non-null reason adds the Reason label and a scrollable text area below the message, still
    // without details.
    createAndShowDialog(parent, message, reason, null, null, false);
  }

  /**
   * Displays a error dialog.
   * @param parent
   * @param msg
   * @param t
   * @param ser if true the dialog is titled as fatal error else as error
   */
  public static void showError(Component parent, String msg, Throwable t, boolean ser)
  {
    // t must not be null, since printStackTrace is called on it before any check.
    String errmsg = null;
    t.printStackTrace();
    try
    {
      // Any failure while reading the message becomes a null reason, which hides the Reason
      // section instead of aborting the dialog.
      errmsg = getErrorMessage(t);
    }
    catch(Throwable ee)
    {
      errmsg = null;
    }
    // The trace and thread text are taken here, on the calling thread, because the dialog itself
    // may be built later on the event thread, whose name would differ.
    String _callstack = getTrace(t);
    String _threadInfo = Thread.currentThread().toString();
    createAndShowDialog(parent, msg, errmsg, _callstack, _threadInfo, ser);
  }
  
  private String message;
  private String reason;
  private boolean serious;
  // Call stack and thread info joined for the details pane; null means createPanel adds no More
  // button and no details pane.
  private String extended;
  private String callstack;
  private String threadInfo;
  private JButton moreButton;

  // Passing true to the JDialog constructor makes the dialog modal, so setVisible(true) blocks
  // until it is closed.
  private ErrorDialog(Frame parent, String msg, String rs, String _callstack, String _threadInfo, boolean ser)
  {
    super(parent, true);
    init(parent, msg, rs, _callstack, _threadInfo, ser);
  }

  private ErrorDialog(Dialog parent, String msg, String rs, String callstack, String threadInfo, boolean ser)
  {
    super(parent, true);
    init(parent, msg, rs, callstack, threadInfo, ser);
  }

  private void init(Window parent, String msg, String rs, String _callstack, String _threadInfo, boolean ser)
  {
    getContentPane().setLayout(new GridBagLayout());
    setTitle(getResString(ser ? "FatalError" : "Error"));
    message = msg;
    reason = rs;
    callstack = _callstack;
    threadInfo = _threadInfo;
    // Example: callstack "trace" and threadInfo "Thread[main,5,main]" give "trace", the underscore
    // rule, then "\nThread[main,5,main]"; with only threadInfo the text is "\n" plus that info,
    // because no separator follows an empty string.
    if(callstack != null || threadInfo != null)
    {
      extended = "";
      if(callstack != null)
      {
        extended += callstack;
      }
      if(threadInfo != null)
      {
        if(extended.length() > 0)
        {
          extended += "__________________________________________";
        }
        extended += "\n" + threadInfo;
      }
    }
    serious = ser;
    // The fields above must be set first because createPanel reads them, and pack then sizes the
    // window from the finished components.
    createPanel();
    pack();
    AWTUtil.centerOn(this, parent);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
  }

  // Content pane grid: labelArea fills column 0 over rows 0 to 4, Close, Copy, a filler and More
  // sit in column 1 at rows 0, 1, 3 and 4, and the details pane spans both columns at row 5.
  private void createPanel()
  {
    // Counts the rows used in labelArea: 1 after the message, 3 when a reason follows. The icon
    // label later takes this count as its height.
    int index = 0;
    // Close button
    ActionListener closeAction = new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        setVisible(false);
        dispose();
      }
    };
    JButton closeButton = createJButton(getResString("Close"));
    // Enter presses Close as the default button, and Escape anywhere in the window runs the same
    // hide-and-dispose action.
    getRootPane().setDefaultButton(closeButton);
    closeButton.addActionListener(closeAction);
    getRootPane().registerKeyboardAction(closeAction, "close", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    //Copy button
    ActionListener copyAction = new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        copy();
      }
    };
    JButton copyButton = createJButton(getResString("Copy"));
    copyButton.addActionListener(copyAction);
    // Ctrl+C copies the full text report from anywhere in the window, the same as pressing Copy.
    getRootPane().registerKeyboardAction(copyAction, "copy", KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
    // panel for message etc
    JPanel labelArea = new JPanel();
    labelArea.setLayout(new GridBagLayout());
    AWTUtil.constrain(labelArea, createDescriptionField(message),
        //controls
        1, index++, 1, 1,
        //layout
        GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
        1, 0,
        0, 10, 0, 0);
    if(reason != null)
    {
      JLabel lbl = new JLabel(getResString("Reason"));
      AWTUtil.constrain(labelArea, lbl, 1, index++, 1, 1, GridBagConstraints.NONE,
          GridBagConstraints.WEST, 0, 0, 10, 10, 0, 0);
      // The area is read-only, transparent and cannot take focus on click, and the caret at 0
      // makes the scroll pane start at the first line.
      JTextArea ta = new JTextArea(reason, 5, 40);
      ta.setEditable(false);
      ta.setRequestFocusEnabled(false);
      ta.setOpaque(false);
      ta.setCaretPosition(0);
      JScrollPane scrp = new JScrollPane(ta);
      AWTUtil.constrain(labelArea, scrp, 1, index++, 1, 1,
          GridBagConstraints.BOTH, GridBagConstraints.WEST, 1, 1, 0, 10, 0, 0);
    }
    JLabel iconLbl = new JLabel();
    // Spans every row that labelArea uses, so the column to the left of the message stays as tall
    // as the message and the reason together.
    AWTUtil.constrain(labelArea, iconLbl, 0, 0, 1, index, GridBagConstraints.NONE,
        GridBagConstraints.NORTH, 0, 0, 0, 0, 0, 0);

    AWTUtil.constrain(getContentPane(), labelArea, 0, 0, 1, 5, GridBagConstraints.BOTH,
        GridBagConstraints.NORTHWEST, 0.6, 1, 10, 10, 10, 10);
    AWTUtil.constrain(getContentPane(), closeButton, 1, 0, 1, 1,
        GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
        0, 0,
        10, 10, 0, 10);
    AWTUtil.constrain(getContentPane(), copyButton, 1, 1, 1, 1, GridBagConstraints.HORIZONTAL,
        GridBagConstraints.NORTHWEST, 0, 0, 10, 10, 0, 10);
    // This empty panel takes all spare height (weighty 1), which keeps the buttons packed at the
    // top of column 1.
    AWTUtil.constrain(getContentPane(), new JPanel(), 1, 3, 1, 1,
        GridBagConstraints.BOTH, GridBagConstraints.NORTHWEST,
        0, 1,
        10, 10, 0, 10);
    // The details pane is added but hidden, so pack leaves it out of the first size, and
    // switchDetails shows it later.
    if(extended != null)
    {
      moreButton = createJButton(getResString("More"));
      moreButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          switchDetails();
        }
      });
      AWTUtil.constrain(getContentPane(), moreButton, 1, 4, 1, 1, GridBagConstraints.HORIZONTAL,
          GridBagConstraints.NORTHWEST, 0, 0, 10, 10, 10, 10);
      JTextArea ta = new JTextArea(extended, 8, 40);
      ta.setEditable(false);
      ta.setRequestFocusEnabled(false);
      detailScrollPane = new JScrollPane(ta);
      AWTUtil.constrain(getContentPane(), detailScrollPane,
          0, 5, 2, 1,
          GridBagConstraints.BOTH, GridBagConstraints.NORTHWEST,
          1, 1,
          10, 10, 10, 10);
      detailScrollPane.setVisible(false);
    }
    // addNotify creates the native window before copyButton asks for focus.
    addNotify();
    copyButton.requestFocus();
  }

  private static JButton createJButton(String label)
  {
    JButton button = new JButton();

    // AWTUtil splits the localized label into display text and mnemonic key, and a mnemonic is set
    // only if one was found.
    button.setText(AWTUtil.getWithoutMnemonic(label));
    char mnemonic = AWTUtil.getMnemonic(label);
    if (mnemonic != AWTUtil.NO_MNEMONIC)
    {
      button.setMnemonic(mnemonic);
    }
    return button;
  }

  private static JLabel createDescriptionField(String descr)
  {
    // Plain newlines would not break lines in a JLabel, so the text is switched to HTML mode and
    // each "\n" becomes "<br>".
    String html = "<html>"+StringUtils.replace(descr, "\n", "<br>");
    return new JLabel(html);
  }

  private boolean isDetailVisible = false;
  private JScrollPane detailScrollPane;

  // Resizes the window by the details pane plus 20 px. Example: at height 200 with a preferred
  // pane height of 150, expanding gives 370. Collapsing subtracts the pane's current height plus
  // 20, then relabels the button as More.
  private void switchDetails()
  {
    if(isDetailVisible)
    {
      detailScrollPane.setVisible(false);
      setSize(getSize().width, getSize().height - detailScrollPane.getHeight() - 20);
      doLayout();
      isDetailVisible = false;
      moreButton.setText(AWTUtil.getWithoutMnemonic(getResString("More")));
      moreButton.setMnemonic(AWTUtil.getMnemonic(getResString("More")));
      validate();
    }
    else
    {
      // The size grows before the pane turns visible, so validate lays the pane into room that is
      // already there.
      setSize(getSize().width, getSize().height + detailScrollPane.getPreferredSize().height
          + 20);
      detailScrollPane.setVisible(true);
      isDetailVisible = true;
      moreButton.setText(AWTUtil.getWithoutMnemonic(getResString("Less")));
      moreButton.setMnemonic(AWTUtil.getMnemonic(getResString("Less")));
      validate();
    }
  }

  // Builds a plain-text report between dashed rules. An empty or null reason, call stack or thread
  // info is printed as a "not available" line, while the message is appended as it stands.
  private void copy()
  {
    Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
    String txt  = "---------------------------------------------------------------------------";
           txt += "\nError Report";
           txt += "\n---------------------------------------------------------------------------";
           txt += "\nError Kind:";
    if(this.serious)             {txt += "\nSerious Error";}
    else                         {txt += "\nMinor error";}
           txt += "\n---------------------------------------------------------------------------";
           txt += "\nError Message:";
           txt += "\n" + this.message;
           txt += "\n---------------------------------------------------------------------------";
           txt += "\nError Reason:";
    if(reason != null && reason.length() > 0){txt += "\n" + reason;}
    else                         {txt += "\nNo reason available";}
           txt += "\n---------------------------------------------------------------------------";
           txt += "\nCallstack:";
    if(callstack != null && callstack.length() > 0){txt += "\n" + callstack;}
    else                {txt += "\nNo callstack available";}
           txt += "\n---------------------------------------------------------------------------";
           txt += "\nThread:";
    if(threadInfo != null && threadInfo.length() > 0){txt += "\n" + threadInfo;}
    else                {txt += "\nNo thread information available";}
           txt += "\n---------------------------------------------------------------------------";
    StringSelection ss = new StringSelection(txt);

    // StringSelection is also a ClipboardOwner, so it serves as both the contents and the owner.
    cb.setContents(ss, ss);
  }

  // Prints the nested traces into memory. On systems whose line separator has two characters, such
  // as "\r\n", the first one turns into a space and tabs become spaces. Example: "at A\r\n\tat B"
  // becomes "at A \n at B".
  private static String getTrace(Throwable throwable) {
    CharArrayWriter caw = new CharArrayWriter();
    PrintWriter pw = new PrintWriter(caw);
    addTrace(pw, throwable);
    pw.flush();
    String ret = caw.toString();
    String lineSeparator = System.getProperty("line.separator");
    if (lineSeparator.length() > 1)
      ret = ret.replace(lineSeparator.charAt(0), ' ');
    ret = ret.replace('\t', ' ');
    return ret;
  }

  // Recurses into the innermost throwable first, so the deepest trace comes first and each outer
  // one follows. Reflection is tried only when ExceptionUtil finds no inner throwable.
  private static void addTrace(PrintWriter pw, Throwable throwable) 
  {
    Throwable th2 = ExceptionUtil.getInnerThrowable(throwable);
    if (th2 != null)
      addTrace(pw, th2);
    else 
    {
      try 
      {
        // Looks up a public no-argument getInnerThrowable on the runtime class. Its absence or any
        // invocation error is swallowed, and the self-check stops endless recursion.
        Method m = throwable.getClass().getMethod("getInnerThrowable");
        th2 = (Throwable)m.invoke(throwable);
        if (th2 != null && th2 != throwable)
          addTrace(pw, th2);
      }
      catch (Throwable e) 
      {}
      try 
      {
        // Both lookups share one try block, so if getInnerMessage is missing, getInnerStacktrace
        // is never tried.
        Method m = throwable.getClass().getMethod("getInnerMessage");
        String innerMessage = (String)m.invoke(throwable);
        if (innerMessage != null)
          pw.println(innerMessage);
        m = throwable.getClass().getMethod("getInnerStacktrace");
        String innerStacktrace = (String)m.invoke(throwable);
        if (innerStacktrace != null)
          pw.println(innerStacktrace);
      }
      catch (Throwable e) 
      {}
    }
    throwable.printStackTrace(pw);
  }

  private static String getErrorMessage(Throwable th)
  {
    // Falls back to the fixed text "No message" when the throwable carries no message.
    String errmsg = th.getLocalizedMessage();
    if (errmsg != null)
      return errmsg;
    return "No message";
  }

  /**
   * @param key
   * @return Resource String
   */
  private static String getResString(String key)
  {
    // The bundle is looked up on every call. A missing bundle or key, or any other failure,
    // returns the key itself, so the title shows "Error" rather than nothing.
    try
    {
      ResourceBundle res = ResourceBundle.getBundle("veltavan.awtExt.TextRes", Locale.getDefault());
      return res.getString(key);
    }
    catch(Throwable e)
    {
      return key;
    }
  }

  private static void createAndShowDialog(
      final Component parent, final String msg, final String rs, final String callstack, final String threadInfo, final boolean ser)
  {
    // The emergency state stays on while the dialog is open, since the dialog is modal and both
    // calls below return only after it closes; it ends even when the dialog fails.
    MemorySOS.getDefault().startEmergency();
    try
    {
      // invokeAndWait cannot be called from the event thread, so there the dialog is built
      // directly, and the modal setVisible keeps processing events while it is open.
      if(SwingUtilities.isEventDispatchThread())
      {
        createAndShowDialogRaw(parent, msg, rs, callstack, threadInfo, ser);
      }
      else
      {
        try
        {
          // Blocks the calling thread until the dialog is closed. An interruption, or an exception
          // while building the dialog, lands in the catch below.
          SwingUtilities.invokeAndWait(new Runnable()
          {
            public void run()
            {
              createAndShowDialogRaw(parent, msg, rs, callstack, threadInfo, ser);
            }
          });
        }
        catch(Exception e1)
        {
          // The dialog could not be shown, so the error goes to the console instead.
          System.err.println(msg);
          e1.printStackTrace();
        }
      }
    }
    finally
    {
      MemorySOS.getDefault().stopEmergency();
    }
  }

  private static void createAndShowDialogRaw(
      Component parent, String msg,  String rs, String callstack, String threadInfo, boolean ser)
  {
    // With no window found, for example when parent is null, JOptionPane's shared root frame
    // becomes the owner.
    Window parentWindow = AWTUtil.getTopLevelWindow(parent);
    if(parentWindow == null)
    {
      parentWindow = JOptionPane.getRootFrame();
    }
    // The owner is cast to Frame or Dialog because the constructors take only those two owner
    // types.
    if(parentWindow instanceof Frame)
    {
      new ErrorDialog((Frame)parentWindow, msg, rs, callstack, threadInfo, ser).setVisible(true);
    }
    else
    {
      new ErrorDialog((Dialog)parentWindow, msg, rs, callstack, threadInfo, ser).setVisible(true);
    }
  }

  // Testing
  public static void main(String[] argv)
  {
    // Each call blocks until its dialog is closed, so the samples appear one after another; a
    // failure to set the look and feel is ignored.
    try
    {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch(Throwable e)
    {
    }
    showError(null, "Hello World\nSomething went wrong\nNot serious", new Exception("Extended message"), false);
    showError(null, "Hello World\nSomething went wrong\nSerious", new Exception("Extended message"), true);
    showError(null, "Only one simple message");
    showError(null, "message", "reason");
    showError(null, "Hello World\nSomething went wrong\nWith help id", new Exception("Extended message"), true);
    try
    {
      // getString with a key absent from the bundle throws MissingResourceException, which the
      // catch shows as a serious error.
      ResourceBundle res = ResourceBundle.getBundle("veltavan.awtExt.TextRes", Locale.getDefault());
      res.getString("jjajjajjaj");
    }
    catch(Exception e)
    {
      showError(null, "Missing Resource?", e, true);
    }
    Exception innerEx = new Exception("InnerException");
    // The cause chain here exercises the inner-throwable path of addTrace.
    Exception outerEx = new Exception("OuterException", innerEx);
    showError(null, "With inner throwable", outerEx, false);
    outerEx = new Exception("OuterException");
    // A plain Exception has none of the reflected getInner methods, so every lookup in addTrace
    // fails silently and only its own trace is printed.
    showError(null, "With inner message/trace", outerEx, false);
    // Ends the JVM explicitly, because the AWT threads started by the dialogs keep running after
    // the last dialog closes.
    System.exit(0);
  }

}
// EOF
